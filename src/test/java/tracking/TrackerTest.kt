/*
 * Gives each tracking test a fresh ScreenViewTracker that sends to an HTTP server on a free local
 * port, which records every path and body in posts and answers with status. Helpers launch
 * activities with the worker idled at the right step, set a recent background time, and flush and
 * read the last report. The activities and fragments below are the screens the tests navigate.
 */
package tracking

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import com.sun.net.httpserver.HttpServer
import core.TaskRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The tracker as an app joins it, sending to a server on this machine that keeps each post.
@RunWith(RobolectricTestRunner::class)
abstract class TrackerTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The server's handler adds entries on its own thread while the test thread reads them, so the
     * list must allow concurrent use.
     */
    val posts = CopyOnWriteArrayList<Pair<String, String>>()
    var status = 200
    /**
     * Port 0 takes any free port, read back in startTracker. JUnit makes a new instance for each
     * test, so each test gets its own server, which is stopped after the test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            posts.add(exchange.requestURI.path to exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    lateinit var tracker: ScreenViewTracker
    val prefs get() = tracker.store.prefs

    @Before
    fun startTracker() {
        // TaskRunner is one shared instance, so each test points it at its own server, and does so
        // before the tracker is built, because building a tracker can post a deferred report.
        TaskRunner.getInstance().serverUrl = "http://127.0.0.1:${server.address.port}"
        tracker = ScreenViewTracker(app)
        idleWorker()
    }

    @After
    fun stopServer() = server.stop(0)

    fun idleWorker() = shadowOf(TaskRunner.getInstance().worker().looper).idle()

    // Starts an activity as setup() does, letting the tracker restore the background time first.
    fun <T : Activity> launch(type: Class<T>): ActivityController<T> =
        buildActivity(type).create().start().also { idleWorker() }.postCreate(null).resume().visible()

    /**
     * A value of 1 stores the current time minus 1000 ms as the background time, committed at
     * once.
     */
    fun backgroundedSecondsAgo(seconds: Int) =
        prefs.edit().putLong("adrop_background_at", System.currentTimeMillis() - seconds * 1000L).commit()

    // Flushes the recorded views and returns the report that reached the server.
    fun report(): JSONObject {
        tracker.flushPages()
        idleWorker()
        // The report is the last post, so if the flush posted nothing this returns an earlier
        // post, or throws when there is none.
        return JSONObject(posts.last().second)
    }
}

open class ViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FrameLayout(requireContext())
}
class HomeFragment : ViewFragment()
class DetailFragment : ViewFragment()
class StartFragment : ViewFragment()

// HomeFragment in container 2, added in onCreate.
open class FragmentsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            addView(FrameLayout(context).apply { id = 2 })
            addView(FrameLayout(context).apply { id = 3 })
        })
        // On recreation the fragment manager restores HomeFragment itself; adding it only on a
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(2, HomeFragment()).commitNow()
        }
    }

    fun show(fragment: Fragment) {
        // The fragment is added over HomeFragment, not in place of it, so a pop removes it and
        // reveals HomeFragment again. executePendingTransactions makes the change happen before
        // show returns.
        supportFragmentManager.beginTransaction().add(2, fragment).addToBackStack(null).commit()
        supportFragmentManager.executePendingTransactions()
    }
}

// Also a NavHostFragment in container 3, with a graph built in code.
class NavActivity : FragmentsActivity() {
    lateinit var host: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the restored host is found in container 3 instead of being added
        // again.
        host = supportFragmentManager.findFragmentById(3) as NavHostFragment? ?: NavHostFragment().also {
            supportFragmentManager.beginTransaction().add(3, it).setPrimaryNavigationFragment(it).commitNow()
        }
        // The graph is set on every creation, with "start" (StartFragment) as its first
        // destination.
        host.navController.graph = host.navController.createGraph("start") {
            fragment<StartFragment>("start")
            fragment<DetailFragment>("detail")
        }
    }
}
