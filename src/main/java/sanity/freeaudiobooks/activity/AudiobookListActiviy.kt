package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.audiobook.ui.AudiobookPagerAdapter
import app.audiobook.ui.NewAudiobooksListFragment
import app.audiobook.ui.PopularAudiobooksListFragment
import com.google.android.material.tabs.TabLayout
import sanity.freeaudiobooks.R

/**
 * The new books ("COLLECT_NEW_ACTION"), or a category's ("COLLECT_CATEGORY_ACTION" with
 * "CATEGORY_EXTRA") popular and new books as two tabs; the fragments read the action and extra.
 */
class AudiobookListActiviy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action == "COLLECT_CATEGORY_ACTION") {
            val adapter = AudiobookPagerAdapter(supportFragmentManager)
            adapter.addFragment(PopularAudiobooksListFragment.newInstance())
            adapter.addFragment(NewAudiobooksListFragment.newInstance())
            showTabs(adapter, R.string.tab_popular, R.string.media_new)
        } else {
            showList(savedInstanceState) { NewAudiobooksListFragment.newInstance() }
        }
    }
}

/**
 * Shows a screen's one list in its layout's list_container; the fragment is made only on a first
 * start (later the fragment manager restores it).
 */
internal fun AppCompatActivity.showList(savedInstanceState: Bundle?, layout: Int = R.layout.activity_list,
                                        fragment: () -> Fragment) {
    setContentView(layout)
    if (savedInstanceState == null) {
        supportFragmentManager.beginTransaction().replace(R.id.list_container, fragment()).commit()
    }
}

/**
 * Shows a screen's lists as swipeable tabs with the given titles, in the adapter's order.
 */
internal fun AppCompatActivity.showTabs(adapter: PagerAdapter, vararg titles: Int) {
    setContentView(R.layout.activity_tabs)
    val pager = findViewById<ViewPager>(R.id.pager)
    pager.adapter = adapter
    val tabs = findViewById<TabLayout>(R.id.tabs)
    tabs.setupWithViewPager(pager)
    titles.forEachIndexed { index, title -> tabs.getTabAt(index)?.setText(title) }
}
