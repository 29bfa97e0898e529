/*
 * Loads one page of the newest archive audiobooks into the list. The collector is registered with
 * setupCollector before the coroutine starts. collectNew then receives the page number and, for a
 * category intent, the category. Without an activity or intent nothing is requested, and
 * exceptions are logged rather than rethrown.
 */
package app.audiobook.ui

import androidx.lifecycle.lifecycleScope
import logging.DebugLog
import audiobook.collector.ArchiveRetrofitCollector
import kotlinx.coroutines.launch

class NewAudiobooksListFragment : AudiobookListFragment() {

    private val archiveCollector = ArchiveRetrofitCollector()
    override fun loadPage(page: Int) {
        setupCollector(archiveCollector)
        lifecycleScope.launch {
            try {
                activity?.intent?.let {
                    when (activity?.intent?.action) {
                        "COLLECT_CATEGORY_ACTION" -> {
                            // A missing category extra ends this load without falling back to the
                            // uncategorised query.
                            val category = it.getStringExtra("CATEGORY_EXTRA") ?: return@launch
                            archiveCollector.collectNew(page, category)
                        }
                        else -> {
                            archiveCollector.collectNew(page)
                        }
                    }
                }
            } catch (e: Exception) {
                DebugLog.e("Archive", "Unexpected error", e)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): NewAudiobooksListFragment {
            val fragment = NewAudiobooksListFragment()
            return fragment
        }
    }
}
