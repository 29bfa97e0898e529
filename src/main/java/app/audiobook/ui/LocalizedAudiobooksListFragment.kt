/*
 * Loads one page of audiobooks into the list, choosing the source from the hosting activity's
 * intent and the fragment arguments. A category intent queries the archive collector with that
 * category. Without one, the Polish language code "pol" switches to the Wolne Lektury collector,
 * and any other language queries the archive collector for that language. Each branch calls
 * setupCollector on the collector it uses before requesting data.
 */
package app.audiobook.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import logging.DebugLog
import audiobook.collector.ArchiveRetrofitCollector
import audiobook.collector.WolneLekturyDataCollector
import audiobook.realmdata.AudiobookCollectionHelper
import java.util.Locale
import kotlinx.coroutines.launch

class LocalizedAudiobooksListFragment : AudiobookListFragment() {

    /**
     * ISO 639-2 three-letter code of the device locale, for example "pol" for Polish, which picks
     * the Wolne Lektury branch below.
     */
    private var language = Locale.getDefault().isO3Language
    private var sort = "avg_rating desc"
    private val archiveCollector = ArchiveRetrofitCollector()
    private lateinit var collectorPL: WolneLekturyDataCollector

    override fun loadPage(page: Int) {
        // Arguments are re-read on every page load, so values passed to newInstance(lang, sort)
        // replace the defaults each time.
        arguments?.getString("arg_lang")?.let { language = it }
        arguments?.getString("arg_sort")?.let { sort = it }
        lifecycleScope.launch {
            try {
                // With no activity or intent, nothing is requested.
                activity?.intent?.let {
                    when (activity?.intent?.action) {
                        "COLLECT_CATEGORY_ACTION" -> {
                            // A category intent without the extra ends this load without
                            // requesting anything.
                            val category = it.getStringExtra("CATEGORY_EXTRA") ?: return@launch
                            setupCollector(archiveCollector)
                            archiveCollector.searchCustomQuery(page = page, sort = sort, query = category, language = language)
                        }

                        else -> {
                            if (language.equals("pol", true)) {
                                // Only page 1 creates and assigns collectorPL, in a nested
                                // coroutine; later pages read it, so page 1 must have run first.
                                if (page == 1) {
                                    lifecycleScope.launch {
                                        collectorPL = WolneLekturyDataCollector()
                                        setupCollector(collectorPL)
                                        // The ids are shuffled, so their order differs on each
                                        // first-page load.
                                        collectorPL.collectByIds(AudiobookCollectionHelper.coverArrayPLWolneLektury.keys.toList().shuffled())
                                    }
                                } else {
                                    collectorPL.emptyList()
                                }
                            } else {
                                setupCollector(archiveCollector)
                                archiveCollector.searchCustomQuery(page = page, sort = sort, language = language)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged here and not rethrown.
                e.printStackTrace()
                DebugLog.e("Archive", "Unexpected error", e)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): LocalizedAudiobooksListFragment {
            val fragment = LocalizedAudiobooksListFragment()
            return fragment
        }

        @JvmStatic
        fun newInstance(
            lang: String,
            sort: String
        ): LocalizedAudiobooksListFragment {
            // Only this factory stores arguments; the no-argument one keeps the locale language
            // and the rating sort.
            val fragment = LocalizedAudiobooksListFragment()
            val args = Bundle()
            args.putString("arg_lang", lang)
            args.putString("arg_sort", sort)
            fragment.arguments = args
            return fragment
        }

    }
}
