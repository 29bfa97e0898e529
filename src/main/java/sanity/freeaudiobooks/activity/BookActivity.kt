/*
 * Shows one audiobook's cover, title, author and section list, and lets the user play, download or
 * delete sections. onCreate reads the book from the launching intent, swaps in the stored copy if
 * one exists, and builds the views and an adapter over sectionList. If the book has no sections, a
 * background thread fetches them from ArchiveOrgDataCollector; when that fails while offline, a
 * network callback retries once connectivity returns. updateData replaces each section with its
 * stored record and rebuilds the overflow menu. Binding to URLPlayerService between onStart and
 * onStop lets refreshPlayingSection highlight and scroll to the section being played. sectionList
 * is shared by the adapter, the UI thread and the worker threads that download or delete files.
 */
package sanity.freeaudiobooks.activity

import ads.BackfillAdHelper
import ads.InterstitialAdHelper
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import audiobook.collector.ArchiveOrgDataCollector
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.SectionDataRealm
import com.google.firebase.analytics.FirebaseAnalytics
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.squareup.picasso.Picasso
import core.AppUtils
import app.audiobook.core.AudiobookDownloader
import app.audiobook.core.RealmStore
import app.audiobook.core.SectionListAdapter
import io.realm.RealmList
import logging.DebugLog
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.URLPlayerService
import app.browser.AudiobookSharing

/**
 * Implements SectionListAdapter.OnItemClickListener so the adapter sends both row taps and
 * download-icon taps to onItemClick.
 */
class BookActivity : DataActivity(), SectionListAdapter.OnItemClickListener {
    // Views
    private lateinit var tvTitle: TextView
    private lateinit var tvAuthor: TextView
    private lateinit var tvDescription: TextView
    private lateinit var ivCover: ImageView
    /**
     * Kept so onDestroy can shut down this screen's own Picasso instance.
     */
    private var coverPicasso: Picasso? = null
    private lateinit var playButton: Button

    // Player service
    private var playerService: URLPlayerService? = null
    private var serviceBound = false

    // RecyclerView
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var sectionAdapter: SectionListAdapter
    /**
     * The same list object is handed to the adapter, so changing it and calling a notify method
     * updates the rows; updateData copies it back into audiobookData.sections.
     */
    private lateinit var sectionList: MutableList<SectionDataRealm>

    private lateinit var audiobookData: AudiobookDataRealm
    private lateinit var more: IconicsImageView
    private lateinit var backfillExplore: BackfillAdHelper
    private var downloadInProgress = false
    /**
     * Section index reported by the player service; -1 means none.
     */
    private var playingIndex: Int = -1
    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Tracks whether the callback is registered with the system, so it is unregistered at most
     * once per registration.
     */
    private var networkCallbackRegistered = false
    /**
     * Only created when the screen was opened with RECOMMENDATION_ACTION.
     */
    private var interstitialAd: InterstitialAdHelper? = null
    private lateinit var informationView: View

    private val playerServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            val binder = iBinder as URLPlayerService.LocalBinder
            playerService = binder.getService()
            serviceBound = true
            // Highlights the playing section now that the service is reachable, then redraws all
            // rows.
            refreshPlayingSection()
            sectionAdapter.notifyDataSetChanged()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Only the flag is cleared; playerService keeps its old reference, so
            // refreshPlayingSection checks serviceBound as well.
            serviceBound = false
        }
    }

    /**
     * Highlights the section the player is on. Example: if this book plays section 5, row 4 is
     * scrolled to the top with a 20-pixel offset so row 5 shows just below it, and row 5 is
     * selected. A different book, or an index past the section count, clears the selection with
     * -1.
     */
    private fun refreshPlayingSection() {
        DebugLog.logStep(1)
        val player = playerService // Local copy so the mutable property can be smart cast
        if (serviceBound && player != null) {
            if (player.getCurrentAudiobook() != null) {
                // Uses the != operator, so AudiobookDataRealm's equals decides whether the playing
                // book is this one.
                if (audiobookData != player.getCurrentAudiobook()) {
                    sectionAdapter.setSelectedPosition(-1)
                    return
                }
                playingIndex = player.getCurrentSectionIndex()
                if (playingIndex >= audiobookData.sections!!.size) {
                    sectionAdapter.setSelectedPosition(-1)
                    return
                }
                // Section 0 needs no scroll, because there is no row above it.
                if (playingIndex > 0) {
                    linearLayoutManager.scrollToPositionWithOffset(playingIndex - 1, 20)
                }
                sectionAdapter.setSelectedPosition(playingIndex)

            }
        }
    }

    private fun startFetchingSections() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        // The network fetch runs off the main thread; results go back through runOnUiThread. When
        // started from onCreate, the posted block runs only after onCreate returns, so sectionList
        // and sectionAdapter already exist.
        Thread {
            val audiobook = ArchiveOrgDataCollector().getById(audiobookData.identifier)
            runOnUiThread {
                progressBar.visibility = View.GONE
                sectionList.clear()
                if (audiobook != null && audiobook.sections != null) {
                    // The fetched book replaces the current data, including any stored copy set in
                    // onCreate.
                    audiobookData = audiobook
                    updatePlayButton()
                    sectionList.addAll(audiobook.sections!!)
                    sectionAdapter.notifyItemRangeInserted(0, sectionList.size)
                    // A successful fetch no longer needs the network-retry callback.
                    unregisterNetworkCallback()
                } else {
                    // With no sections, the play button turns grey, loses its click action and
                    // shows the no-sections text.
                    updatePlayButton(true)
                    informationView.visibility = View.VISIBLE
                    // When online, the fetch is reported as failed; when offline, the fetch waits
                    // for a network and retries.
                    if (AppUtils.isNetworkConnected(this)) {
                        findViewById<TextView>(R.id.tvInformationText)
                            .setText(R.string.book_fetch_fail)
                        findViewById<IconicsImageView>(R.id.ivInfo).setIcon(
                            IconicsDrawable(
                                this,
                                GoogleMaterial.Icon.gmd_error
                            )
                        )
                    } else {
                        registerNetworkCallback()
                    }
                }
                // Runs on both success and failure, so stored sections are merged and the menu is
                // set up either way.
                updateData()
            }
        }.start()
    }

    /**
     * Sets the play button to one of two states. With no sections, it is grey and inert. Otherwise
     * it is green and starts PlayerActivity, resuming from the stored history if there is one.
     */
    private fun updatePlayButton(removeSectionsMessage: Boolean = false) {
        val sections = audiobookData.sections
        if (sections == null || sections.isEmpty()) {
            with(playButton) {
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@BookActivity,
                        R.color.grey_sm3
                    )
                )
                if (removeSectionsMessage) {
                    setText(R.string.book_fetch_no_sections)
                }
                setOnClickListener(null)
            }
            return
        }
        with(playButton) {
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this@BookActivity,
                    R.color.green_sm3
                )
            )
        }
        val audiobookHistory = RealmStore.getHistoryForBook(this, audiobookData)
        // The intent is built now, so the button keeps this history until updatePlayButton runs
        // again.
        val playIntent = Intent(this, PlayerActivity::class.java)
        playIntent.putExtra("AUDIOBOOK_DATA_EXTRA", audiobookData)
        if (audiobookHistory != null) {
            playIntent.putExtra(
                "SECTION_NUM_EXTRA",
                audiobookHistory.sectionNum
            )
            // The stored time is multiplied by 1000 before it is passed on; for example, 90
            // becomes 90000.
            playIntent.putExtra("TIME_NUM_EXTRA", audiobookHistory.time * 1000)
        }
        playButton.setText(if (audiobookHistory == null) R.string.book_play_action else R.string.book_resume_action)
        playButton.setOnClickListener { startActivity(playIntent) }
    }

    private fun registerNetworkCallback() {
        // networkCallback is never reset to null, so a callback is created and registered at most
        // once for each activity instance.
        if (networkCallback != null) {
            return
        }
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable is not called on the main thread, so the view change and the refetch
                // are posted to the UI thread.
                this@BookActivity.runOnUiThread {
                    informationView.visibility = View.GONE
                    startFetchingSections()
                }
            }
        }
        val builder = NetworkRequest.Builder()
        // Only networks with internet capability trigger a retry.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivityManager.registerNetworkCallback(
            builder.build(),
            networkCallback!!
        )
        networkCallbackRegistered = true
    }

    private fun unregisterNetworkCallback() {
        // Both conditions must hold, so a second call, as in onDestroy after a successful fetch,
        // does nothing.
        if (networkCallbackRegistered && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
            networkCallbackRegistered = false
        }
    }

    /**
     * Replaces each section with its stored record, looked up by audio URL, so download state and
     * file path match what is persisted. Then it mirrors the list into audiobookData and sets up
     * the overflow menu.
     */
    override fun updateData() {
        DebugLog.log("updateData")
        for (i in 0 until sectionList.size) {
            DebugLog.logWarn(
                "",
                "$i. ${sectionList[i].filePath}"
            )
            val section = RealmStore.getSectionByUrl(this, sectionList[i].audioUrl)
            if (section != null) {
                sectionList[i] = section
            }
            DebugLog.logVerbose(
                "",
                "$i. ${sectionList[i].filePath}"
            )
        }
        // A new RealmList is built from sectionList, so play intents built later carry the updated
        // sections in the same order.
        val list = RealmList<SectionDataRealm>()
        list.addAll(sectionList)
        audiobookData.sections = list
        sectionAdapter.notifyDataSetChanged()

        // The listener is replaced on each call; its conditions are checked each time the menu
        // opens.
        more.setOnClickListener {
            val popup = PopupMenu(
                this,
                more
            )
            // Menu item ids, all added to group 1 with order 1.
            val details = 1
            val download = 2
            val delete = 3
            popup.menu.add(
                1,
                details,
                1,
                R.string.book_details
            )
            // Offered only when some section is in state 0, that is, not downloaded.
            if (sectionList.any { it.downloadState == 0 }) {
                popup.menu.add(
                    1,
                    download,
                    1,
                    R.string.book_download_all
                )
            }
            // Offered only when some section is downloaded (state 2), but the deletion below also
            // handles sections still downloading (state 1).
            if (sectionList.any { it.downloadState == 2 }) {
                popup.menu.add(
                    1,
                    delete,
                    1,
                    R.string.book_delete_all_downloads
                )
            }
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    details -> {
                        AppUtils.showBookDetailsDialog(
                            this,
                            audiobookData
                        )
                        true
                    }
                    download -> {
                        // Sections are started one by one on a worker thread; each is saved after
                        // its download starts, and only its own row is refreshed.
                        Thread {
                            sectionList.forEachIndexed { index, sectionDataRealm ->
                                downloadInProgress = true
                                if (sectionDataRealm.downloadState == 0) {
                                    downloadSection(sectionDataRealm)
                                    RealmStore.saveSection(this, sectionDataRealm)
                                    runOnUiThread {
                                        sectionAdapter.notifyItemChanged(
                                            index
                                        )
                                    }
                                }
                            }
                        }.start()
                        true
                    }
                    delete -> {
                        sectionList.forEachIndexed { i, sectionDataRealm ->
                            DebugLog.logVerbose("$i - ${sectionDataRealm.downloadState}")
                        }
                        Thread {
                            sectionList.forEachIndexed { index, sectionDataRealm ->
                                DebugLog.log("$index - ${sectionDataRealm.downloadState}")
                                if (sectionDataRealm.downloadState == 2 ||
                                    sectionDataRealm.downloadState == 1
                                ) {
                                    DebugLog.logCount(sectionDataRealm.downloadState)
                                    // An active download is cancelled before its files are removed
                                    // from disk.
                                    if (sectionDataRealm.downloadState == 1) {
                                        AudiobookDownloader.cancelDownload(this, sectionDataRealm)
                                    }
                                    sectionDataRealm.deleteFromDisk()
                                    // The reset to state 0 is saved, so updateData later loads the
                                    // section as not downloaded.
                                    sectionDataRealm.setDownloadState(0, this)
                                    RealmStore.saveSection(this, sectionDataRealm)
                                    runOnUiThread {
                                        sectionAdapter.notifyItemChanged(
                                            index
                                        )
                                    }
                                }
                            }
                        }.start()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
            popup.show() //showing popup menu
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return
        }

        if (view.id == R.id.ivDownload) {
            downloadInProgress = false
            // downloadSection runs on a worker thread; for a section that is already downloading
            // or downloaded, it posts a confirmation dialog back to the UI thread.
            Thread {
                downloadSection(sectionList[position])
            }.start()
            return
        }

        val playIntent = Intent(this, PlayerActivity::class.java)
        playIntent.putExtra(
            "AUDIOBOOK_DATA_EXTRA",
            audiobookData
        )
        playIntent.putExtra("SECTION_NUM_EXTRA", position)
        // Indexed by the adapter position, which assumes audiobookData.sections has the same order
        // as sectionList; updateData rebuilds it from sectionList.
        val section = audiobookData.sections!![position]
        // Downloaded sections play offline; any other section needs a network connection.
        if (section?.downloadState != 2 && !AppUtils.isNetworkConnected(
                this
            )
        ) {
            Toast.makeText(
                this,
                R.string.playback_no_internet,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        startActivity(playIntent)
        // The backfill ad is shown after the player starts, unless shouldSkipBackfill says to skip
        // it for adConfig.
        if(!shouldSkipBackfill(adConfig)){
            backfillExplore.show()
        }
    }

    // Download state: 0 not downloaded, 1 downloading, 2 downloaded
    private fun downloadSection(item: SectionDataRealm) {
        // State 0 starts a download; any other state asks whether to cancel and delete.
        if (item.downloadState == 0) {
            // The book is stored and its key is set on the section before the download starts,
            // linking the section to a saved book record.
            RealmStore.saveBook(this, audiobookData)
            item.audiobookKey = audiobookData.key
            AudiobookDownloader.downloadSection(
                this,
                item
            )
            runOnUiThread {
                sectionAdapter.notifyDataSetChanged()
            }

        } else {
            runOnUiThread {
                AlertDialog.Builder(this).setTitle(R.string.book_delete_confirm)
                    .setMessage(R.string.book_delete_confirm_text)
                    .setNegativeButton(android.R.string.no) { _: DialogInterface, _ -> }
                    .setPositiveButton(android.R.string.yes) { _: DialogInterface, _ ->
                        AudiobookDownloader.cancelDownload(
                            this@BookActivity,
                            item
                        )
                        // The section is cancelled, deleted from disk and set back to state 0,
                        // then saved before the rows are redrawn.
                        item.deleteFromDisk()
                        item.setDownloadState(
                            0,
                            this
                        )
                        RealmStore.saveSection(
                            this,
                            item
                        )
                        runOnUiThread {
                            sectionAdapter.notifyDataSetChanged()
                        }
                    }.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)
        // Assigned before the early return below; unregisterNetworkCallback only touches it when a
        // callback is registered.
        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        informationView = findViewById(R.id.infoView)
        audiobookData = intent.getParcelableExtra<AudiobookDataRealm>("AUDIOBOOK_DATA_EXTRA")
            ?: let {
                // Without book data, the screen closes at once and the other views are never set
                // up.
                finish()
                return
            }
        DebugLog.log("BookActivity", audiobookData.identifier)
        // Starts the fetch when the intent's copy has no sections; its result is applied after
        // onCreate finishes.
        if (audiobookData.sections == null || audiobookData.sections!!.isEmpty()) {
            startFetchingSections()
        }
        val storedBook = RealmStore.getBookByIdentifier(
            this,
            audiobookData
        )
        if (storedBook != null) {
            // A stored copy wins over the intent's copy, so saved download states and history are
            // used.
            audiobookData = storedBook
        }
        // Opening from a recommendation creates an interstitial for the back action and logs an
        // analytics event.
        if (intent.action == "RECOMMENDATION_ACTION") {
            interstitialAd = InterstitialAdHelper(this, "ca-app-pub-0000000000000000/0000000000")
            val analytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "opened")
            analytics.logEvent("recommendation_opened", bundle)
        }
        tvTitle = findViewById(R.id.tvTitle)
        tvAuthor = findViewById(R.id.tvAuthor)
        tvDescription = findViewById(R.id.tvDescription)
        ivCover = findViewById(R.id.ivCover)
        playButton = findViewById(R.id.playButton)

        updatePlayButton()

        tvTitle.text = audiobookData.title
        tvAuthor.text = audiobookData.author
        tvDescription.text = audiobookData.site

        recyclerView = findViewById(R.id.list)
        // Works on a copy of the sections, or an empty list when there are none.
        sectionList = audiobookData.sections?.toMutableList() ?: ArrayList()
        sectionAdapter = SectionListAdapter(
            this,
            sectionList
        )
        sectionAdapter.setOnItemClickListener(this)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = sectionAdapter

        loadCoverImage()

        more = findViewById(R.id.ivMore)

        // Share book
        findViewById<View>(R.id.ivShare).setOnClickListener(View.OnClickListener {
            val sharing: AudiobookSharing.Companion = AudiobookSharing.Companion
            sharing.shareAudiobook(
                audiobookData,
                this
            )
        })
        backfillExplore = BackfillAdHelper(InterstitialAdHelper(this, "ca-app-pub-0000000000000000/0000000000", null, true), null)
        DebugLog.log("onCreate")
    }

    private fun loadCoverImage() {
        // The cover is a square of screen width divided by 2.2; for example, 1080 pixels gives
        // 490.
        val defaultCoverWidth = (windowManager.defaultDisplay.width / 2.2).toInt()
        val picassoBuilder = Picasso.Builder(this)
        // If loading fails, the listener loads a default audio-track icon through the shared
        // Picasso instance into the same view, at the same size.
        picassoBuilder.listener { _, _, _ ->
            Picasso.get().load(
                R.drawable.ic_audiotrack_black_24dp
            ).resize(defaultCoverWidth, defaultCoverWidth)
                .into(ivCover)
        }
        val coverLoader = picassoBuilder.build()
        coverPicasso = coverLoader
        coverLoader.load(audiobookData.coverUrl)
            .resize(defaultCoverWidth, defaultCoverWidth).into(ivCover)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // For recommendation launches, going back opens MenuActivity and shows the interstitial.
        if (intent.action == "RECOMMENDATION_ACTION") {
            startActivity(Intent(this@BookActivity, MenuActivity::class.java))
            interstitialAd?.show(false)
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, URLPlayerService::class.java)
        // Flags of 0 bind without creating the service, so the connection only forms while the
        // service exists.
        bindService(intent, playerServiceConnection, 0)
        DebugLog.log("onStart")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The screen's own cover loader stops its threads with the screen.
        coverPicasso?.shutdown()
        unregisterNetworkCallback()
    }

    override fun onStop() {
        super.onStop()
        // Exceptions from unbinding are caught and printed, so onStop continues to its log line.
        try {
            unbindService(playerServiceConnection)
            serviceBound = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        DebugLog.log("onStop")
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        // Only logs; the new intent is not stored, so later checks of intent.action still see the
        // launching intent.
        super.onNewIntent(intent)
        DebugLog.log("onNewIntent")
    }
}
