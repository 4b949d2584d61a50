/*
 * Checks when reports reach the server through TaskRunner and what is kept in preferences: a send
 * on background, at most five sends a day with the rest deferred, deferred views sent at start-up,
 * nothing stored after a refused send, and each ad unit's screens sent once.
 */
package tracking

import core.TaskRunner
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskRunnerTest : TrackerTest() {

    /**
     * Stores five send times, all equal to the given time; the test below expects a report to be
     * deferred at this count.
     */
    private fun sentFiveTimesAt(time: Long) =
        tracker.store.setString("adrop_pages_invoke_list", JSONArray(List(5) { time }).toString())

    @Test
    fun whenNoActivityIsStartedTheViewsSinceTheLastSendAreSent() {
        val controller = launch(FragmentsActivity::class.java).pause().stop()
        idleWorker()
        val (path, body) = posts.single()
        assertEquals("/pages", path)
        assertEquals(setOf("FragmentsActivity", "HomeFragment"), JSONObject(body).keys().asSequence().toSet())
        assertEquals(1, JSONArray(prefs.getString("adrop_pages_invoke_list", null)).length())
        assertTrue(prefs.getLong("adrop_background_at", 0L) > 0L)

        controller.restart()
        idleWorker()
        controller.resume().get().show(DetailFragment())
        controller.pause().stop()
        idleWorker()
        // Only the first key of the second report is checked: DetailFragment, the view shown after
        // the restart.
        assertEquals("""{"DetailFragment"""", posts.last().second.substringBefore(":"))
        assertEquals(2, JSONArray(prefs.getString("adrop_pages_invoke_list", null)).length())
    }

    @Test
    fun fromTheFifthSendOfADayTheReportWaitsForAnotherDay() {
        // Five sends already today, so the test expects the report to be kept in preferences
        // instead of posted.
        sentFiveTimesAt(System.currentTimeMillis())
        launch(FragmentsActivity::class.java).pause().stop().destroy()
        idleWorker()
        assertTrue(posts.isEmpty())
        val deferred = JSONObject(prefs.getString("adrop_pages", null))

        // The same day of the year, a year ago, is another day.
        sentFiveTimesAt(Calendar.getInstance().run {
            val day = get(Calendar.DAY_OF_YEAR)
            add(Calendar.YEAR, -1)
            set(Calendar.DAY_OF_YEAR, day)
            timeInMillis
        })
        launch(FragmentsActivity::class.java).pause().stop()
        idleWorker()
        val sent = JSONObject(posts.single().second).getJSONArray("HomeFragment")
        // The two HomeFragment views are the deferred one from the first launch and the new one,
        // with the deferred one first.
        assertEquals(2, sent.length())
        assertEquals(deferred.getJSONArray("HomeFragment")[0], sent[0])
        assertFalse(prefs.contains("adrop_pages"))
        // Only this send's time is left; the test expects the five earlier times to be gone.
        assertEquals(1, JSONArray(prefs.getString("adrop_pages_invoke_list", null)).length())
    }

    @Test
    fun deferredViewsAreSentAtStartUp() {
        tracker.store.setString("adrop_pages", """{"Main":[1000]}""")
        ScreenViewTracker(app)
        idleWorker()
        assertEquals("""{"Main":[1000]}""", posts.single().second)
        assertFalse(prefs.contains("adrop_pages"))
    }

    @Test
    fun aRefusedSendChangesNoPreferences() {
        // The local server answers 500 from now on, so post returns false for both sends below.
        status = 500
        tracker.store.setString("adrop_pages", """{"Main":[1000]}""")
        tracker.flushPages()
        tracker.markAdAttached("u1", "Main")
        idleWorker()
        assertEquals(2, posts.size)
        assertEquals("""{"Main":[1000]}""", prefs.getString("adrop_pages", null))
        assertFalse(prefs.contains("adrop_pages_invoke_list") || prefs.contains("adrop_ad_attached"))
    }

    @Test
    fun eachScreenOfAnAdUnitIsSentOnce() {
        tracker.markAdAttached("u1", "HomeDetail")
        idleWorker()
        tracker.markAdAttached("u1", "HomeDetail")
        tracker.markAdAttached("u1", "")
        tracker.markAdAttached("PUBLIC_TEST_UNIT_ID", "Home")
        tracker.markAdAttached("u1", "Home")
        idleWorker()
        assertEquals(listOf("/ad-attached"), posts.map { it.first }.distinct())
        // The first mark posts ["HomeDetail"]. The repeat, the empty name and the
        // PUBLIC_TEST_UNIT_ID unit post nothing. "Home" then posts the unit's whole list, and
        // preferences keep it as one comma-joined string.
        assertEquals(listOf("""{"u1":["HomeDetail"]}""", """{"u1":["HomeDetail","Home"]}"""), posts.map { it.second })
        assertEquals("""{"u1":"HomeDetail,Home"}""", prefs.getString("adrop_ad_attached", null))
    }

    @Test
    fun viewsRecordedWhileTheWorkerFlushesLeaveTheReportWhole() {
        // The test expects exactly one /pages post when forty thousand views are recorded around a
        // flush queued on the worker.
        repeat(20000) { tracker.recordPage("A$it") }
        TaskRunner.getInstance().worker().post { tracker.flushPages() }
        repeat(20000) { tracker.recordPage("B$it") }
        idleWorker()
        assertEquals("/pages", posts.single().first)
    }
}
