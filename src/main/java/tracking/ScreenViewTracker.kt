/*
 * Records when each screen of the app is shown and batches those times for sending. Activity
 * lifecycle callbacks drive everything: a created activity is logged directly, and a resumed one
 * has listeners hooked onto its fragment manager, any ViewPager and any NavHostFragment, all
 * feeding recordPage. The back stack depth in backStackCount and the background time in
 * backgroundAt decide whether a fragment or destination counts as newly shown. When the last
 * started activity stops, flushPages merges the recorded times into stored JSON and either sends
 * them or keeps them in prefs, at most five sends per calendar day.
 */
package tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import core.TaskRunner
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import storage.PrefsStore

class ScreenViewTracker(application: Application) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Maps a screen's simple class name to the epoch-millisecond times it was recorded, in call
     * order.
     */
    private val pages = HashMap<String, JSONArray>()
    /**
     * When non-empty, flushPages reads from this instead of pages, and markAdAttached does
     * nothing.
     */
    private val pendingPages = HashMap<String, JSONArray>()
    /**
     * Count of activities started and not yet stopped; reaching zero in onActivityStopped triggers
     * a flush.
     */
    private var startedActivities = 0
    var currentActivity: Activity? = null
    private var pageChangeListener: PageChangeListener? = null
    private var fragmentAttachListener: FragmentOnAttachListener? = null
    private var destinationChangedListener: NavController.OnDestinationChangedListener? = null
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null
    /**
     * The FragmentManager that backStackListener is currently registered on, so a change of
     * manager can unregister from the old one first.
     */
    private var backStackManager: FragmentManager? = null
    internal val store = PrefsStore(application)

    // 백 스택 상태 유지 (새로 생기는 화면만 측정하기 위함)
    private var backStackCount = 0
    /**
     * Epoch millis loaded from prefs in onActivityStarted; flushPages drops times at or before it,
     * and the 30-second grace checks measure from it.
     */
    private var backgroundAt = 0L

    init {
        // Registering here means callbacks begin with the next activity event after construction.
        application.registerActivityLifecycleCallbacks(this)

        // 이전 실행에서 보류된 페이지 정보를 처리
        TaskRunner.getInstance().worker().post {
            // Posted to the worker so data kept by an earlier run under adrop_pages is merged and
            // sent without blocking the constructor.
            flushPages()
        }
    }

    /**
     * Runs on every resume, so each registration below removes before adding to avoid stacking
     * duplicate listeners.
     */
    private fun trackActivity(activity: Activity) {
        if(activity is FragmentActivity) {
            activity.supportFragmentManager.run {
                registerFragmentListener(this)
                registerBackStackListener(this)
                fragments.forEach { fragment ->
                    // ViewPager 안의 프래그먼트는 페이지 전환으로 화면 변화를 감지
                    when(val parent: Any? = fragment.view?.parent) {
                        is ViewPager -> {
                            val adapter = parent.adapter

                            // A new listener is built only when the fragment sits in a different
                            // ViewPager; the old one is first detached from its own pager.
                            if(pageChangeListener?.viewPager !== parent) {
                                pageChangeListener?.let { it.viewPager.removeOnPageChangeListener(it) }
                                pageChangeListener = PageChangeListener(adapter, parent, this@ScreenViewTracker)
                            }

                            pageChangeListener?.let {
                                parent.removeOnPageChangeListener(it)
                                parent.addOnPageChangeListener(it)
                            }
                        }
                        else -> Unit
                    }

                    when (fragment) {
                        is NavHostFragment -> {
                            registerNavListener(fragment)
                        }
                        else -> {
                            // Stores the fragment manager's depth so the back stack listener can
                            // tell a pop from a push.
                            backStackCount = this.backStackEntryCount

                            // 포어그라운드 진입 후 ... 30초가 지나도록 동일한 화면에서 작업중일 수 있으므로
                            // 일정 시간 지나면 페이지 뷰 카운트
                            if(System.currentTimeMillis() - backgroundAt < 1000L * 30) {
                                return@forEach
                            }
                            recordPage(fragment.javaClass.simpleName)
                        }
                    }
                }
            }
        }
    }

    // 화면별 노출 시각 기록
    @Synchronized
    internal fun recordPage(screen: String) {
        // Empty names come from a destination whose text has no class, and are dropped.
        if(screen.isEmpty()) return
        val t = System.currentTimeMillis()
        if (pages.containsKey(screen)) {
            pages[screen]?.put(t)
        } else {
            pages[screen] = JSONArray(arrayOf(t))
        }
    }

    /**
     * One attach listener is created and reused for every fragment manager it is added to.
     */
    private fun registerFragmentListener(fm: FragmentManager) {
        if (fragmentAttachListener == null) {
            fragmentAttachListener = FragmentOnAttachListener { _, fragment ->
                // NavHostFragment 가 자동으로 attach 되므로 영향 받지 않도록 처리
                if (fragment is NavHostFragment) return@FragmentOnAttachListener
                // Every non-NavHost fragment attach counts as a view, with no 30-second check.
                recordPage(fragment.javaClass.simpleName)
            }
        }

        fragmentAttachListener?.run {
            fm.removeFragmentOnAttachListener(this)
            fm.addFragmentOnAttachListener(this)
        }
    }

    private fun registerNavListener(fragment: NavHostFragment) {
        if (destinationChangedListener == null) {
            destinationChangedListener =
                NavController.OnDestinationChangedListener { controller, destination, _ ->

                    // 백 스택이 줄어든 경우(pop)는 카운트하지 않음
                    // currentBackStack is updated only after the listeners run, so the entry now
                    // shown is found in it after a pop and is missing from it after a push.
                    val stack = controller.currentBackStack.value
                    // Example: stack [A,B,C] popped to B finds B at index 1, giving depth 2
                    // against a previous 3, so it returns; pushing D onto [A,B] finds D missing,
                    // giving depth 3 against 2, so it is recorded.
                    val shown = stack.indexOf(controller.currentBackStackEntry)
                    val backStackEntryCount = if (shown < 0) stack.size + 1 else shown + 1
                    val prevCount = backStackCount
                    backStackCount = backStackEntryCount
                    if (backStackEntryCount < prevCount) return@OnDestinationChangedListener
                    // Equal depth, as when one destination replaces another, is counted only once
                    // 30 seconds have passed since backgroundAt.
                    if(backStackEntryCount == prevCount) {
                        // 포어그라운드 진입 후 ... 30초가 지나도록 동일한 화면에서 작업중일 수 있으므로
                        // 일정 시간 지나면 페이지 뷰 카운트
                        if(System.currentTimeMillis() - backgroundAt < 1000L * 30) {
                            return@OnDestinationChangedListener
                        }
                    }

                    // Takes the class from the destination's text; "class=a.b.HomeFragment" yields
                    // "HomeFragment", and no match yields "", which recordPage ignores.
                    val classPattern = "class=([\\w.]+)".toRegex()
                    val m = classPattern.find(destination.toString())
                    val screen = m?.groupValues?.get(1)?.substringAfterLast(".") ?: ""
                    recordPage(screen)
                }
        }

        destinationChangedListener?.run {
            fragment.navController.removeOnDestinationChangedListener(this)
            fragment.navController.addOnDestinationChangedListener(this)
        }
    }

    /**
     * Only one manager holds this listener at a time; the object is rebuilt whenever the manager
     * changes.
     */
    private fun registerBackStackListener(fm: FragmentManager) {
        if (backStackManager !== fm) {
            backStackListener?.let { backStackManager?.removeOnBackStackChangedListener(it) }
            backStackManager = fm
            backStackListener = object : FragmentManager.OnBackStackChangedListener {

                override fun onBackStackChanged() {
                    // The first fragment in the manager's list is taken as the one now shown.
                    val activeFragment = if(fm.fragments.size > 0) {
                        fm.fragments[0].javaClass.simpleName
                    } else {
                        ""
                    }
                    val newerStackCount = fm.backStackEntryCount
                    val prevStackCount = backStackCount
                    // On a pop, the revealed fragment is recorded only if pages has no entry for
                    // it yet; pushes only update the depth.
                    if(newerStackCount < prevStackCount) {
                        if(activeFragment.isNotEmpty() && !pages.containsKey(activeFragment)) {
                            recordPage(activeFragment)
                        }
                    }
                    backStackCount = fm.backStackEntryCount
                }

            }
        }

        backStackListener?.run {
            fm.removeOnBackStackChangedListener(this)
            fm.addOnBackStackChangedListener(this)
        }
    }

    /**
     * Keeps, per ad unit, the set of screens an ad was attached to, and hands both the stored and
     * array forms to sendAdAttached.
     */
    fun markAdAttached(unitId: String, screen: String) {
        // Test unit IDs, empty screens and held page data all skip recording.
        if(pendingPages.isNotEmpty() || screen.isEmpty() || unitId.contains("PUBLIC_TEST_UNIT_ID")) {
            return
        }

        // Stored form is a JSON object from unit ID to a comma-joined string of screen names.
        val data = store.prefs.getString("adrop_ad_attached", "{}") ?: "{}"
        val prevData = JSONObject(data)

        if(prevData.has(unitId)) {
            val t = prevData[unitId] as String
            // A screen already listed for this unit is not added again.
            if(t.split(",").contains(screen)) return
        }

        // 유닛ID별로 광고가 붙은 화면들을 쉼표로 이어 저장
        val screens = if(prevData.has(unitId)) "${prevData[unitId]},$screen" else screen

        // Example: {"u1":"Home"} plus "Detail" becomes "Home,Detail", and newData becomes
        // {"u1":["Home","Detail"]}; nothing is written to prefs here.
        prevData.put(unitId, screens)
        val newData = JSONObject()
        prevData.keys().forEach { k ->
            val v = prevData.getString(k).split(",")
            newData.put(k, JSONArray(v))
        }

        val runner = TaskRunner.getInstance()
        runner.worker().post {
            runner.sendAdAttached(newData, this@ScreenViewTracker, prevData)
        }
    }

    /**
     * Activities are counted on creation without the 30-second check, using the part of
     * localClassName after the last dot.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val screen = activity.localClassName.substringAfterLast(".")
        currentActivity = activity
        recordPage(screen)
    }

    /**
     * The background time is read on the worker, not on this thread.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        ++startedActivities

        TaskRunner.getInstance().worker().post {
            // 백그라운드 전환 시각 복원
            backgroundAt = store.prefs.getLong("adrop_background_at", 0L)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        trackActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        --startedActivities
        // Zero started activities means none is visible, so the collected pages are flushed.
        if (startedActivities <= 0) {
            TaskRunner.getInstance().worker().post {
                flushPages()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    @Synchronized
    override fun onActivityDestroyed(activity: Activity) {
        // Resets only when no activity is started, clearing memory and removing the stored
        // background time synchronously.
        if (startedActivities <= 0) {
            pages.clear()
            pendingPages.clear()
            startedActivities = 0
            backgroundAt = 0L
            backStackCount = 0
            store.prefs.edit(commit = true) { remove("adrop_background_at") }
        }
    }

    // Runs on the worker, so it shares the tracker's lock with recordPage and the reset.
    @Synchronized
    fun flushPages() {
        // Starts from data held back by an earlier flush, so held times accumulate with new ones.
        val data = store.prefs.getString("adrop_pages", null) ?: "{}"
        val invoked = JSONObject(data)

        val src = if(pendingPages.isNotEmpty()) pendingPages else pages

        // 백그라운드 전환 이후에 기록된 페이지만 JSON에 합침
        src.keys.forEach { k ->
            val v = src[k] ?: JSONArray()
            for (i in 0 until v.length()) {
                val t = v.get(i) as Long
                // Example: backgroundAt 5,000 and times [4,000, 6,000] keep only 6,000.
                if(t <= backgroundAt) continue
                if(invoked.has(k)) {
                    val prevItem = invoked.get(k) as JSONArray
                    prevItem.put(t)
                } else {
                    invoked.put(k, JSONArray(arrayOf(t)))
                }
            }
        }

        // 습득한 페이지가 있을 때만 전송 로직 수행
        if (invoked.length() == 0) return

        // The merged object is serialized once here; this snapshot is what gets sent.
        val last = invoked.toString()

        // 같은 날에 5번 이상 전송 X
        val invokeListData = store.prefs.getString("adrop_pages_invoke_list", "[]") ?: "[]"
        // The list holds send times; only its last entry is checked, and a missing or non-Long
        // entry reads as 0.
        val prevInvokeList = JSONArray(invokeListData)
        var invokeInADay = true
        if (prevInvokeList.length() != 0) {
            val lastIndex = prevInvokeList.length() - 1
            val v = if (prevInvokeList.isNull(lastIndex)) null else prevInvokeList.get(lastIndex)
            val latest = (v as? Long ?: 0L)
            val current = System.currentTimeMillis()

            val latestDay = Calendar.getInstance()
            latestDay.timeInMillis = latest

            val today = Calendar.getInstance()
            today.timeInMillis = current

            // A different year or day of year clears the stored list, and sending stays allowed.
            if (latestDay.get(Calendar.YEAR) != today.get(Calendar.YEAR) ||
                latestDay.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
                // 다른 날짜이면 전송 기록 리셋
                store.prefs.edit(commit = true) { remove("adrop_pages_invoke_list") }
            } else {
                // Five or more sends listed for today hold the data back.
                if (prevInvokeList.length() >= 5) {
                    invokeInADay = false
                }
            }
        }

        // 같은 날 전송 횟수가 5번 미만일 때만 전송
        if(invokeInADay) {
            val runner = TaskRunner.getInstance()
            runner.worker().post {
                // The send itself runs as a separate worker task after this method returns.
                runner.sendPages(last, this@ScreenViewTracker)
            }
        } else { // 보류 ...
            // Held data is written under adrop_pages, which the next flushPages reads as its
            // starting object.
            val pending: String? = invoked.toString()
            if (pending == null) {
                store.prefs.edit(commit = true) { remove("adrop_pages") }
            } else {
                store.setString("adrop_pages", pending)
            }
        }
    }

}
