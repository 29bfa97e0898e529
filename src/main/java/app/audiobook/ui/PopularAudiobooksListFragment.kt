/*
 * Loads one page of popular audiobooks from the archive collector, narrowed to a category when the
 * hosting activity's intent carries the category action. When the default locale is not English, a
 * separate collector first requests the same page filtered to the locale's three-letter language
 * code, and then the shared collector requests the unfiltered page. Any exception is logged rather
 * than rethrown.
 */
package app.audiobook.ui

import androidx.lifecycle.lifecycleScope
import audiobook.collector.ArchiveRetrofitCollector
import kotlinx.coroutines.launch
import logging.DebugLog
import java.util.Locale

class PopularAudiobooksListFragment : AudiobookListFragment() {
    private val collector = ArchiveRetrofitCollector()

    override fun loadPage(page: Int) {
        setupCollector(collector)
        // isO3Language yields a three-letter code such as "eng" or "pol", which is why the checks
        // below compare against "eng".
        val currentPageLanguage = Locale.getDefault().isO3Language
        lifecycleScope.launch {
            try {
                // The coroutine can run after the fragment is detached, so a missing activity or
                // intent ends it quietly.
                val activity = activity ?: return@launch
                val intent = activity.intent ?: return@launch
                val action = activity.intent?.action
                if (action == "COLLECT_CATEGORY_ACTION") {
                    val category = intent.getStringExtra("CATEGORY_EXTRA") ?: return@launch
                    // Non-English locales also get popular books in their own language
                    if (currentPageLanguage != "eng") {
                        val languageCollector = ArchiveRetrofitCollector()
                        setupCollector(languageCollector)
                        // This call's result is not unwrapped, so only the shared collector's
                        // failure reaches the catch below.
                        languageCollector.collectPopular(page, category, currentPageLanguage)
                    }
                    // getOrThrow rethrows a failed result, and the catch below logs it.
                    collector.collectPopular(page, category).getOrThrow()
                } else {
                    if (currentPageLanguage != "eng") {
                        val languageCollector = ArchiveRetrofitCollector()
                        setupCollector(languageCollector)
                        languageCollector.collectPopular(page, language = currentPageLanguage)
                    }
                    collector.collectPopular(page).getOrThrow()
                }
            } catch (e: Exception) {
                DebugLog.e("Archive", "Unexpected error", e)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): PopularAudiobooksListFragment {
            return PopularAudiobooksListFragment()
        }

    }

}
