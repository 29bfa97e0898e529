/*
 * Shows local and in-progress books as two tabs. A pager adapter on the support fragment manager
 * receives the local-books fragment and then the stored-books fragment, and showTabs gets the
 * downloaded and downloading titles in that same order.
 */
package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.FragmentListPagerAdapter
import app.audiobook.ui.LocalBooksFragment
import app.audiobook.ui.StoredBooksFragment
import sanity.freeaudiobooks.R

/**
 * The downloaded books and the books still downloading, as two tabs.
 */
class DownloadedListActiviy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = FragmentListPagerAdapter(supportFragmentManager)
        adapter.addFragment(LocalBooksFragment.newInstance())
        adapter.addFragment(StoredBooksFragment.newInstance())
        showTabs(adapter, R.string.media_downloaded, R.string.tab_downloading)
    }
}
