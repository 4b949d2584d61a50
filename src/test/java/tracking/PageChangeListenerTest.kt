/*
 * Runs two activities, each with a two-page ViewPager, and moves between them and their pages. It
 * checks how often each page is counted, so each pager's selections are tracked separately and a
 * page is not counted twice for one selection.
 */
package tracking

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test

class PageA : ViewFragment()
class PageB : ViewFragment()
class PageC : ViewFragment()
class PageD : ViewFragment()

/**
 * Pages come in as fragment factories so that subclasses keep the no-argument constructor
 * Robolectric needs to build them.
 */
open class PagerActivity(private vararg val pages: () -> Fragment) : FragmentActivity() {
    lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FragmentPagerAdapter rejects a ViewPager without an id, so the pager is given one.
        pager = ViewPager(this).apply { id = 4 }
        // With this behaviour, only the current page's fragment is resumed; the other page stays
        // started.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            // Each call builds a new fragment through the constructor reference.
            override fun getItem(position: Int) = pages[position]()
        }
        setContentView(pager)
    }
}
class FirstPagerActivity : PagerActivity(::PageA, ::PageB)
class SecondPagerActivity : PagerActivity(::PageC, ::PageD)

class PageChangeListenerTest : TrackerTest() {

    @Test
    fun eachPagerRecordsItsOwnSelectedPagesOnce() {
        backgroundedSecondsAgo(1)
        // The pages are attached at the first layout; the pagers are found on the next resume.
        val first = launch(FirstPagerActivity::class.java).pause().resume()
        first.get().pager.currentItem = 1
        first.pause()
        val second = launch(SecondPagerActivity::class.java).pause().resume()
        second.get().pager.currentItem = 1
        second.pause()
        first.resume().get().pager.currentItem = 0

        val report = report()
        assertEquals(2, report.getJSONArray("PageA").length())
        assertEquals(2, report.getJSONArray("PageB").length())
        assertEquals(1, report.getJSONArray("PageC").length())
        assertEquals(2, report.getJSONArray("PageD").length())
    }
}
