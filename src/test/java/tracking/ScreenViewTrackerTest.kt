package tracking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric.buildActivity

class ScreenViewTrackerTest : TrackerTest() {

    @Test
    fun recordsActivitiesAndFragmentsButNotAPopToASeenOne() {
        val activity = buildActivity(FragmentsActivity::class.java).setup().get()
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
        val controller = buildActivity(FragmentsActivity::class.java).setup()
        controller.pause().stop()
        idleWorker()
        assertEquals(1, posts.size)
        controller.destroy()
        assertEquals(false, prefs.contains("adrop_background_at"))

        tracker.flushPages()
        idleWorker()
        assertEquals(1, posts.size)
    }
}
