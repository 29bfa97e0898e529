/*
 * Runs audiobook searches against two sources and shows the results in the inherited list, with
 * paging switched off. Each query creates fresh collectors. Archive results arrive through a
 * callback, are posted to the UI thread and are appended one at a time with insert notifications.
 * Wolne Lektury is searched only under Polish locales, on its own thread, and each hit refreshes
 * the whole list. When an unstopped archive search completes, the loading view is hidden, and an
 * empty list shows an indefinite snackbar. collectBySearchTerm needs onCreateView to have run
 * first, because snackbarNoRes is lateinit.
 */
package app.audiobook.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import audiobook.collector.ArchiveRetrofitCollector
import audiobook.collector.WolneLekturyDataCollector
import audiobook.realmdata.AudiobookDataRealm
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import logging.DebugLog
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.activity.AudiobookListActiviy
import core.AppUtils
import java.util.Locale

class SearchAudiobookFragment : AudiobookListFragment() {

    private var archiveCollector: ArchiveRetrofitCollector? = null
    private var wolneCollector: WolneLekturyDataCollector? = null
    private lateinit var snackbarNoRes: Snackbar

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, parent, savedInstanceState)
        // Results come only from searches, so every new view starts with an empty list.
        books!!.clear()
        DebugLog.logSize(books!!.size)
        refreshList()
        loadingView!!.visibility = View.INVISIBLE
        // If the device is online, the snackbar action opens the list activity with
        // COLLECT_NEW_ACTION; otherwise it shows a toast.
        snackbarNoRes = Snackbar.make(view!!.findViewById(R.id.content_list), R.string.power_user_mode_tip,
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.later) {
            val ctx: Context = requireActivity()
            if (AppUtils.isNetworkConnected(ctx)) {
                startActivity(Intent(activity, AudiobookListActiviy::class.java).setAction("COLLECT_NEW_ACTION"))
            } else {
                Toast.makeText(activity, getString(R.string.netwrok_connect_powermode_activation),
                        Toast.LENGTH_SHORT).show()
            }
        }
        // Removing the scroll listeners disables endless paging, which matches the empty loadPage.
        recyclerView.clearOnScrollListeners()
        endlessScrollListener = null
        return view
    }

    override fun loadPage(page: Int) {}
    fun collectBySearchTerm(currentQuery: String) {
        // Hides a no-results snackbar left over from the previous query.
        if (snackbarNoRes.isShown) {
            snackbarNoRes.dismiss()
        }
        // requireActivity below throws when the fragment is detached, so the method returns early
        // in that case.
        if (activity == null) return

        AppUtils.logMessage("currentQuery = $currentQuery")
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(
                "searching", Bundle().also {
            it.putString("query", currentQuery)
        })

        // New instances are created per query, so the callbacks registered below belong only to
        // this search.
        archiveCollector = ArchiveRetrofitCollector()
        wolneCollector = WolneLekturyDataCollector()

        DebugLog.logQuery(currentQuery)
        if (snackbarNoRes.isShown) {
            snackbarNoRes.dismiss()
        }

        loadingView!!.visibility = View.VISIBLE
        books!!.clear()
        refreshList()
        wolneCollector?.setSearchterm(currentQuery)
        // The lambda's this is the fragment, so additions are synchronized on it. The contains
        // check drops duplicates, and only the appended row is notified.
        archiveCollector?.setOnBookFoundCallback { resultBook: AudiobookDataRealm? ->
            activity?.runOnUiThread(Runnable {
                synchronized(this) {
                    if (books != null && resultBook != null) {
                        if (!books!!.contains(resultBook)) {
                            mergeSections(resultBook, false)
                            books!!.add(resultBook)
                            adapter.notifyItemInserted(books!!.size - 1)
                        }

                    }
                }
            })
        }
        // Unlike the archive callback, this one does not post to the UI thread. It adds the book
        // only when absent, but it calls loadSections and refreshList for every hit.
        wolneCollector?.setOnBookFoundCallback { resultBook: AudiobookDataRealm? ->
            if (books != null && resultBook != null) {
                if (!books!!.contains(resultBook)) {
                    books!!.add(resultBook)
                }
                loadSections(resultBook)
                refreshList()
            }
        }
        archiveCollector?.setOnCollectingCompleteCallback(Runnable {
            if (activity != null) {
                // A stopped search leaves the loading view and snackbar untouched.
                if (archiveCollector?.isCollectingStopped == true) {
                    return@Runnable
                }
                activity?.runOnUiThread(Runnable {
                    loadingView!!.visibility = View.GONE
                    // For example, a query with no hits from either source leaves the list empty,
                    // so the snackbar appears.
                    if (books!!.isEmpty() ) {
                        snackbarNoRes.show()
                    }
                })
            }
        })
        // Launching in lifecycleScope ties the archive search to the fragment's lifecycle.
        lifecycleScope.launch {
            archiveCollector?.searchCustomQuery(currentQuery)
        }
        // language gives a two-letter code, so "pl" selects Polish locales.
        val lang: String = Locale.getDefault().language
        if (lang.startsWith("pl")) Thread { wolneCollector?.collect() }.start()
    }


    companion object {
        @JvmStatic
        fun newInstance(): AudiobookListFragment {
            return SearchAudiobookFragment()
        }
    }
}
