package app.audiobook.ui

import android.view.View
import app.audiobook.core.RealmStore

/**
 * The listening history as a list, newest first, each row with its progress bar; the whole
 * history comes at once, so there are no further pages.
 */
class HistoryFragment : AudiobookListFragment() {

    override fun loadPage(page: Int) {
        loadingView.visibility = View.GONE
        if (page > 1) return
        // The adapter reads the progress by position, so the books keep the history's order.
        val history = RealmStore.getRecentHistory(context, -1)
        adapter.setUserAudiobooks(history)
        adapter.setShowProgress(true)
        history.forEach { books.add(it.audiobookData) }
        refreshList()
    }
}
