package app.audiobook.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.audiobook.core.RealmStore
import audiobook.collector.ArchiveOrgDataCollector
import audiobook.realmdata.AudiobookCollectionHelper
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.AudiobookList
import io.realm.RealmList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The recommended books, collected by their identifiers; the books found are stored as the
 * "RECOMMENDED" list that the home screen and the offline fallback read. They come in one page.
 */
class RecommendedBooksFragment : AudiobookListFragment() {

    override fun loadPage(page: Int) {
        if (page > 1) {
            loadingView.visibility = View.GONE
            return
        }
        val collector = ArchiveOrgDataCollector()
        setupCollector(collector)
        val listCallback = ListBookFoundCallback(this)
        val recommended = RealmList<AudiobookDataRealm>()
        collector.setOnBookFoundCallback { book ->
            recommended.add(book)
            listCallback.onBookFound(book)
        }
        val context = requireContext().applicationContext
        lifecycleScope.launch(Dispatchers.IO) {
            collector.collectByIds(AudiobookCollectionHelper.recommendations)
            if (recommended.isNotEmpty()) {
                RealmStore.saveAudiobookList(context, AudiobookList("RECOMMENDED", recommended))
            }
        }
    }
}
