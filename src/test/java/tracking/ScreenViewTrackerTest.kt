/*
 * Checks which activities and fragments the tracker records. A pop back to a fragment already seen
 * is not counted again. Close to a recent background, a fragment counts only when a pop reveals
 * it. Destroying the last activity resets what was recorded.
 */
package tracking

import org.junit.Assert.assertEquals
import org.junit.Test

class ScreenViewTrackerTest : TrackerTest() {

    @Test
    fun recordsActivitiesAndFragmentsButNotAPopToASeenOne() {
        val activity = launch(FragmentsActivity::class.java).get()
        activity.show(DetailFragment())
        activity.supportFragmentManager.popBackStackImmediate()

        val report = report()
        assertEquals(1, report.getJSONArray("FragmentsActivity").length())
        assertEquals(1, report.getJSONArray("HomeFragment").length())
        assertEquals(1, report.getJSONArray("DetailFragment").length())
    }

    @Test
    fun withinThirtySecondsOfBackgroundAFragmentCountsOnlyWhenAPopOnItsOwnManagerRevealsIt() {
        backgroundedSecondsAgo(1)
        // Both launches fall within a second of the stored background time, so HomeFragment does
        // not count at either launch. Only the pop on the second activity's own manager brings it
        // to 1.
        launch(FragmentsActivity::class.java).pause()
        val second = launch(FragmentsActivity::class.java)
        second.get().show(DetailFragment())
        second.get().supportFragmentManager.popBackStackImmediate()

        val report = report()
        assertEquals(1, report.getJSONArray("HomeFragment").length())
        assertEquals(1, report.getJSONArray("DetailFragment").length())
    }

    @Test
    fun destroyingTheLastActivityResetsTheViews() {
        val controller = launch(FragmentsActivity::class.java)
        controller.pause().stop()
        idleWorker()
        assertEquals(1, posts.size)
        controller.destroy()
        assertEquals(false, prefs.contains("adrop_background_at"))

        // The test expects a flush after destroy to post nothing, so the count stays at one.
        tracker.flushPages()
        idleWorker()
        assertEquals(1, posts.size)
    }
}
