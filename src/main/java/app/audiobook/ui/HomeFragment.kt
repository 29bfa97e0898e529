/*
 * Builds the home screen: a pager of up to ten audiobooks, plus cards that open history, new
 * books, categories and search. When the view is created, a coroutine reads the latest history
 * entry and a shuffled recommended list from RealmStore. It drops recommendations already shown
 * from history, may reorder items by a remote-config flag, and falls back to one built-in sample
 * book when nothing is found. The sample's details are then refetched from archive.org and swapped
 * into slot 0. Books with blank descriptions are backfilled from archive.org, both on screen and
 * in the stored recommended list. Opening another activity is reported to the host through
 * NavigationListener, and attaching fails unless the host implements CategoriesListener.
 */
package app.audiobook.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import core.AppUtils
import app.audiobook.core.AudiobookListAdapter
import app.audiobook.core.RealmStore
import app.audiobook.core.SettingsPrefs
import audiobook.collector.ArchiveOrgDataCollector
import audiobook.collector.ArchiveRetrofitCollector
import audiobook.realmdata.AudiobookDataRealm
import billing.PremiumDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.relex.circleindicator.CircleIndicator3
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.URLPlayerService
import sanity.freeaudiobooks.activity.AudiobookListActiviy
import sanity.freeaudiobooks.activity.BookActivity
import sanity.freeaudiobooks.activity.HistoryActivity
import sanity.freeaudiobooks.activity.PlayerActivity
import sanity.freeaudiobooks.activity.SearchActivity

/**
 * A simple [Fragment] subclass.
 * Use the [HomeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class HomeFragment : Fragment(), View.OnClickListener {
    /**
     * Set only when the host context implements NavigationListener and cleared on detach, so
     * navigation reports made after detach do nothing.
     */
    private var navigationListener: NavigationListener? = null
    /**
     * Mandatory: onAttach throws a RuntimeException if the host does not implement
     * CategoriesListener.
     */
    private var categoriesListener: CategoriesListener? = null
    private var audiobooks: MutableList<AudiobookDataRealm> = mutableListOf()
    /**
     * Assigned inside the coroutine started in onCreateView, so code that can run earlier must
     * check isInitialized first, as replaceFirstAudiobook does.
     */
    private lateinit var pagerAdapter: AudiobookListAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var historyCard: CardView
    private lateinit var newCard: CardView
    private lateinit var categoriesCard: CardView

    interface NavigationListener {
        fun onNavigated()
    }

    interface CategoriesListener {
        fun onCategoriesClick()
    }

    companion object {
        /**
         * Takes no arguments; all content is loaded in onCreateView, not from a bundle.
         */
        fun newInstance(): HomeFragment {
            val fragment = HomeFragment()
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The navigation listener is optional, unlike the categories listener checked next.
        if (context is NavigationListener) navigationListener = context
        if (context is CategoriesListener) {
            categoriesListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        navigationListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        viewPager = view.findViewById(R.id.view_pager)
        // Keeps three pages on each side of the current one alive, so swiping through a short list
        // of cards does not rebind them.
        viewPager.offscreenPageLimit = 3
        historyCard = view.findViewById(R.id.history_card)
        newCard = view.findViewById(R.id.new_card)
        categoriesCard = view.findViewById(R.id.categories_card)
        // All four cards share this fragment as listener; onClick dispatches on the view id.
        historyCard.setOnClickListener(this)
        newCard.setOnClickListener(this)
        categoriesCard.setOnClickListener(this)
        view.findViewById<View>(R.id.search_card).setOnClickListener(this)

        setupTopBar(view)

        audiobooks = mutableListOf()
        // lifecycleScope resumes on the main thread, so the history read and the adapter setup run
        // there, while the recommended list is built on Dispatchers.Default.
        lifecycleScope.launch {
            context?.let { context ->
                // Get most recent history item
                val historyList = RealmStore.getRecentHistory(context, 1)
                // Holds at most one book, from the latest history entry; it is placed ahead of
                // every recommendation.
                val cards = mutableListOf<AudiobookDataRealm>()
                if (historyList.isNotEmpty()) {
                    cards.add(historyList[0].getAudiobookData())
                }

                val selected = withContext(Dispatchers.Default) {
                    // Get recommended audiobooks from Realm
                    val recommendedList = RealmStore.getAudiobookList(context, "RECOMMENDED").getAudiobooks()
                    // Shuffles a copy, so the stored list keeps its order and each view creation
                    // can show a different selection.
                    val recommendedCopy = recommendedList.toMutableList()
                    recommendedCopy.shuffle()

                    // Filter out history items
                    val filteredRecommended = recommendedCopy.filter { recommended ->
                        cards.none { card -> card.getIdentifier() == recommended.getIdentifier() }
                    }

                    // When this Firebase Remote Config flag is true, items whose coverUrl contains
                    // the marker substring move ahead of the rest. Sorting on a Boolean key in
                    // descending order puts true first, and the sort is stable, so the shuffled
                    // order survives within each group.
                    val myBucket = FirebaseRemoteConfig.getInstance().getBoolean("recommend_my")
                    val candidates = if (myBucket) {
                        filteredRecommended.sortedByDescending { item -> item.coverUrl?.contains("kofii") == true }
                    } else {
                        filteredRecommended
                    }

                    // Example: one history book and 15 filtered recommendations make 16 items, cut
                    // to 10, which are the history book and the first nine recommendations. With
                    // the flag on, the sort below can move marked recommendations ahead of an
                    // unmarked history book.
                    val selectedList = (cards + candidates).take(10).toMutableList()
                    if (myBucket && selectedList.size > 1) {
                        selectedList.sortByDescending { item -> item.coverUrl?.contains("kofii") == true }
                    }
                    // Reached only when there is no history and no recommendation, so the sample
                    // becomes the only item, at index 0, which replaceFirstAudiobook depends on.
                    if (selectedList.isEmpty()) {
                        addSampleAudiobook(selectedList)
                    }
                    selectedList
                }

                // The adapter and the click handler share the same selected list, so a clicked
                // position maps to the book shown at that position.
                pagerAdapter = AudiobookListAdapter(context, selected)

                pagerAdapter.setOnItemClickListener { _, position ->
                    val audiobookData = selected[position]
                    val intent = Intent(activity, PlayerActivity::class.java)
                    intent.putExtra("AUDIOBOOK_DATA_EXTRA", audiobookData)

                    // Check if this book is in history
                    val recentHistory = RealmStore.getHistoryForBook(context, audiobookData)
                    // A book from history opens the player at its saved section. This happens only
                    // if it has download state 2, the network is up, or URLPlayerService is
                    // already running; otherwise a no-internet toast is shown.
                    if (recentHistory != null) {
                        // Book is in history - continue from last position
                        if (audiobookData.getDownloadState() == 2 ||
                            AppUtils.isNetworkConnected(context) ||
                            AppUtils.isServiceRunning(context, URLPlayerService::class.java)) {
                            intent.putExtra("SECTION_NUM_EXTRA", recentHistory.getSectionNum())
                            startActivity(intent)
                            notifyNavigationListener()
                        } else {
                            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        }
                    } else if (audiobookData.getSections().isNullOrEmpty()) {
                        // Book has no sections - open it as a recommendation
                        val book = Intent(context, BookActivity::class.java)
                        // A book with null or empty sections opens BookActivity with
                        // RECOMMENDATION_ACTION. A book that has sections opens BookActivity with
                        // no action.
                        book.putExtra("AUDIOBOOK_DATA_EXTRA", audiobookData)
                        book.setAction("RECOMMENDATION_ACTION")
                        startActivity(book)
                        notifyNavigationListener()
                    } else {
                        val book = Intent(context, BookActivity::class.java)
                        book.putExtra("AUDIOBOOK_DATA_EXTRA", audiobookData)
                        context.startActivity(book)
                        notifyNavigationListener()
                    }
                }

                // Returns at once: the backfill launches its own coroutine and does nothing if no
                // book qualifies.
                startBackfill(context, selected)
            }

            // Runs after the block above, once the selection has been built and the adapter
            // created.
            viewPager.setAdapter(pagerAdapter)
            val indicator: CircleIndicator3? = view.findViewById(R.id.indicator)
            indicator?.setViewPager(viewPager)
        }

        val indicator: CircleIndicator3 = view.findViewById(R.id.indicator)
        indicator.setViewPager(viewPager)
        return view
    }

    /**
     * Appends a hard-coded sample book, then starts a plain thread to replace it with fetched
     * details. The adapter already holds this list, so the later swap shows up in the pager.
     */
    private fun addSampleAudiobook(audiobookList: MutableList<AudiobookDataRealm>) {
        val sample = AudiobookDataRealm()
        sample.setAuthor("Jane Austen")
        sample.setTitle("Emma")
        sample.setIdentifier("emma_v4_1207_librivox")
        sample.setDescription("<a href=\"http://librivox.org/\" rel=\"nofollow\">LibriVox</a> recording of Emma, by Jane Austen. Read by Edith Marlowe Grant, Nora Blakely and Iris Helen Holloway.\n" +
                "\n" +
                "Emma, by Jane Austen, is a novel about youthful hubris and the perils of misconstrued romance. As in her other novels, Austen explores the concerns and difficulties of genteel women living in Georgian-Regency England; she also creates a lively comedy of manners.\n" +
                "Before she began the novel, Austen wrote, \"I am going to take a heroine whom no one but myself will much like.\" In the very first sentence she introduces the title character as \"Emma Woodhouse, handsome, clever, and rich.\" Emma, however, is also spoiled, headstrong, and self-satisfied; she greatly overestimates her own matchmaking abilities; she is blind to the dangers of meddling in other people's lives, and her imagination often leads her astray. (Summary by Wikipedia and Nora)\n" +
                "\n" +
                "For further information, including links to online text, reader information, RSS feeds, CD cover or other formats (if available), please go to the <a href=\"http://librivox.org/emma-version-4-by-jane-austen/\" rel=\"nofollow\">LibriVox catalog page</a> for this recording.\n" +
                "\n" +
                "For more free audio books or to become a volunteer reader, visit <a href=\"http://librivox.org/\" rel=\"nofollow\">LibriVox.org</a>.\n" +
                "\n" +
                "<a href=\"https://archive.org/download/emma_v4_1207_librivox/EmmaVersion4_01-28_librivox.m4b\" rel=\"nofollow\">Download M4B 01-28 (222MB)</a>\n" +
                "<a href=\"https://archive.org/download/emma_v4_1207_librivox/EmmaVersion4_29-55_librivox.m4b\" rel=\"nofollow\">Download M4B 29-55 (219MB)</a><br />")
        audiobookList.add(sample)

        // Fetch remote details in background
        Thread { fetchRemoteDetails(sample, audiobookList) }.start()
    }

    /**
     * Blocks on a network fetch of the archive.org JSON for the sample identifier. A null result
     * or empty title returns early and leaves the sample as it is.
     */
    private fun fetchRemoteDetails(sample: AudiobookDataRealm, audiobookList: MutableList<AudiobookDataRealm>) {
        val archiveOrgDataCollector = ArchiveOrgDataCollector()
        val data = archiveOrgDataCollector.getAudiobookDataFromURL(
            "https://archive.org/details/${sample.getIdentifier()}?output=json"
        )

        if (data?.getTitle().isNullOrEmpty()) {
            return
        }

        // Cleans the title before it is shown.
        data?.removeBracketFromTitle()
        // The swap is posted to the UI thread. If the fragment no longer has an activity, or is gone
        // by then (replaced, as when the activity is recreated), the result is dropped.
        activity?.runOnUiThread {
            // Runs on the UI thread because it changes the list the adapter reads and notifies the
            // adapter.
            if (isAdded) replaceFirstAudiobook(audiobookList, data!!)
        }
    }

    private fun replaceFirstAudiobook(audiobookList: MutableList<AudiobookDataRealm>, newAudiobook: AudiobookDataRealm) {
        // Overwrites slot 0 of the shared list, which is the same list the adapter displays, so
        // the list must be non-empty.
        audiobookList[0] = newAudiobook
        // Before the adapter exists there is nothing to notify: it is built from this list.
        if (::pagerAdapter.isInitialized) pagerAdapter.notifyItemChanged(0, false)
    }

    private fun startBackfill(context: Context, audiobooks: List<AudiobookDataRealm>) {
        // A book qualifies if its description is blank, its identifier is not blank and its cover
        // URL contains archive.org. Example: of ten books, two blank archive.org ones are fetched,
        // and a blank book whose cover is hosted elsewhere is skipped.
        val missing = audiobooks.filter { book ->
            val desc = book.getDescription()
            (desc.isNullOrBlank()) &&
                !book.getIdentifier().isNullOrBlank() &&
                book.coverUrl?.contains("archive.org") == true
        }
        if (missing.isEmpty()) return

        lifecycleScope.launch {
            // The result is looked up by identifier below, so it is treated as a map from
            // identifier to description.
            val descriptions = withContext(Dispatchers.IO) {
                val collector = ArchiveRetrofitCollector()
                collector.collectDescriptions(missing.mapNotNull { it.getIdentifier() })
            }
            // Stops if nothing came back, or if the fragment was removed while the request ran.
            if (descriptions.isEmpty() || !isAdded) return@launch

            // Update the in-memory items shown by the pager
            missing.forEach { book ->
                val desc = book.getIdentifier()?.let { descriptions[it] }
                if (desc != null) {
                    book.setDescription(desc)
                }
            }
            // A full refresh, because any number of pager positions may have changed.
            pagerAdapter.notifyDataSetChanged()

            // Update the cached recommended list on disk
            withContext(Dispatchers.IO) {
                // Reloads the stored list rather than reusing the books shown on screen, and fills
                // only entries that are still blank. It saves only if at least one entry changed,
                // which avoids a write when nothing changed.
                val list = RealmStore.getAudiobookList(context, "RECOMMENDED")
                var updated = false
                list.getAudiobooks().forEach { stored ->
                    val desc = stored.getIdentifier()?.let { descriptions[it] }
                    if (desc != null && (stored.getDescription().isNullOrBlank())) {
                        stored.setDescription(desc)
                        updated = true
                    }
                }
                if (updated) {
                    RealmStore.saveAudiobookList(context, list)
                }
            }
        }
    }

    private fun setupTopBar(view: View) {
        val upgradeButton = view.findViewById<View>(R.id.btn_upgrade)
        // Premium users never see the upgrade button; the settings button opens the premium dialog
        // either way.
        if (SettingsPrefs.isPremium(activity))
            upgradeButton.visibility = View.GONE
        view.findViewById<View>(R.id.btn_settings).setOnClickListener { showPremiumDialog(it) }
    }

    private fun showPremiumDialog(@Suppress("UNUSED_PARAMETER") view: View?) {
        val activity = requireActivity()
        // Logs premium_show when the dialog opens and premium_bought with the purchase bundle
        // after a purchase.
        val listener = object : PremiumDialog.PurchaseCallback {
            override fun onPurchased(bundle: Bundle) {
                FirebaseAnalytics.getInstance(requireActivity()).logEvent("premium_bought", bundle)
            }

            override fun onDialogOpening() {
                FirebaseAnalytics.getInstance(requireActivity()).logEvent("premium_show", null)
            }
        }
        val dialog = PremiumDialog(activity, listener)
        dialog.show()
    }

    override fun onClick(view: View?) {
        // Click listeners are set only on existing views, so the view is expected to be non-null.
        // New and search need a network connection, while history also opens offline.
        when (view!!.getId()) {
            R.id.history_card -> {
                startActivity(Intent(activity, HistoryActivity::class.java))
                notifyNavigationListener()
                return
            }
            R.id.new_card -> {
                val activity = requireActivity()
                if (AppUtils.isNetworkConnected(activity)) {
                    startActivity(
                        Intent(activity, AudiobookListActiviy::class.java)
                        .setAction("COLLECT_NEW_ACTION"))
                    notifyNavigationListener()
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
                return
            }
            // Handled by the host, so no navigation report is sent here.
            R.id.categories_card -> categoriesListener?.onCategoriesClick()
            R.id.search_card -> {
                val activity = requireActivity()
                if (AppUtils.isNetworkConnected(activity)) {
                    startActivity(Intent(activity, SearchActivity::class.java))
                    notifyNavigationListener()
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Called after each activity this fragment starts, so the host can react to the navigation.
     */
    private fun notifyNavigationListener() {
        navigationListener?.onNavigated()
    }
}
