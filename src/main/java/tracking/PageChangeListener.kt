/*
 * Tells the tracker about each page a ViewPager selects, named by the simple class name of the
 * fragment that the adapter's getItem returns for that position.
 */
package tracking

import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

// 선택된 ViewPager 페이지의 프래그먼트를 화면으로 기록
class PageChangeListener(
    private val adapter: PagerAdapter?,
    val viewPager: ViewPager,
    private val tracker: ScreenViewTracker
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        val fragment = when (adapter) {
            is FragmentPagerAdapter -> adapter.getItem(position)
            is FragmentStatePagerAdapter -> adapter.getItem(position)
            else -> null
        }
        // Any other adapter, or a null one, records an empty name.
        tracker.recordPage(fragment?.javaClass?.simpleName ?: "")
    }
}
