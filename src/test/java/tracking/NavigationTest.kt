/*
 * Checks that NavActivity's Navigation destinations are recorded once each, with a pop not
 * counted. It also checks that, within thirty seconds of a background, skipping HomeFragment does
 * not stop StartFragment from being recorded.
 */
package tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NavigationTest : TrackerTest() {

    @Test
    fun recordsDestinationsButNotPopsAndSurvivesRecreation() {
        val controller = launch(NavActivity::class.java)
        val navController = controller.get().host.navController
        navController.navigate("detail")
        navController.popBackStack()

        val report = report()
        assertEquals(1, report.getJSONArray("StartFragment").length())
        assertEquals(1, report.getJSONArray("DetailFragment").length())
        // Recreation comes after the report, so this only checks that rebuilding the host and
        // graph runs without throwing.
        controller.recreate()
    }

    @Test
    fun aFragmentSkippedWithinThirtySecondsDoesNotHideTheNavHostAfterIt() {
        backgroundedSecondsAgo(1)
        launch(NavActivity::class.java)

        val report = report()
        assertFalse(report.has("HomeFragment"))
        assertEquals(1, report.getJSONArray("StartFragment").length())
    }
}
