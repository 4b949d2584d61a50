/*
 * Drives the example under Robolectric against a running server. It points the shared TaskRunner
 * at the given address, shows two screens, sends the app to the background, and then drains the
 * worker so the queued report is really posted before the activity is destroyed.
 */
package example

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import core.TaskRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tracking.ScreenViewTracker

// The example app: its Application creates the tracker; its activity shows one screen, marks an ad
// on it, and moves to a second. ExampleRun hosts it under Robolectric (see README).
class ExampleApp : Application() {
    lateinit var tracker: ScreenViewTracker

    override fun onCreate() {
        super.onCreate()
        tracker = ScreenViewTracker(this)
    }
}

open class TextScreen : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(requireContext()).apply { text = this@TextScreen.javaClass.simpleName }
}
class FirstScreen : TextScreen()
class SecondScreen : TextScreen()

class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = 1 })
        // commitNow adds FirstScreen synchronously, so it is in place before the ad is marked on
        // it.
        supportFragmentManager.beginTransaction().add(1, FirstScreen()).commitNow()
        (application as ExampleApp).tracker.markAdAttached("example-unit", "FirstScreen")
    }

    fun showSecond() {
        supportFragmentManager.beginTransaction().replace(1, SecondScreen()).addToBackStack(null).commit()
    }
}

// Runs the example against the ad server at -DadServer; not a test that `mvn test` picks up.
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    @Test
    fun run() {
        val runner = TaskRunner.getInstance()
        // Without the property, the runner keeps its current address.
        runner.serverUrl = System.getProperty("adServer", runner.serverUrl)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        controller.get().showSecond()
        // showSecond's commit is only queued; idling the main looper performs the replace, so
        // SecondScreen is showing before the pause.
        shadowOf(Looper.getMainLooper()).idle()
        // The app goes to the background: the tracker sends its report.
        controller.pause().stop()
        // The send runs as a job on the worker's looper; idling that looper performs it here,
        // while the activity still exists.
        shadowOf(runner.worker().looper).idle()
        controller.destroy()
    }
}
