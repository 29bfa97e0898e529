package sanity.freeaudiobooks

import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import app.audiobook.core.RealmStore
import app.browser.MediaLibrary
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.BookmarkDataRealm
import audiobook.realmdata.UserAudiobookDataRealm
import logging.DebugLog
import java.io.IOException
import java.util.UUID

/**
 * Plays an audiobook's sections in order with MediaPlayer (a downloaded section from its file,
 * else from its audio URL), keeps the listening history and adds bookmarks. It is also the app's
 * media browser service, its children coming from MediaLibrary.
 */
class URLPlayerService : MediaBrowserServiceCompat() {
    inner class LocalBinder : Binder() {
        fun getService(): URLPlayerService = this@URLPlayerService
    }

    private val binder = LocalBinder()
    private val mediaLibrary = MediaLibrary()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var mediaSession: MediaSessionCompat
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var audiobook: AudiobookDataRealm? = null
    private var sectionIndex = 0

    /** Told on the main thread when the book, the section or the play state changes. */
    var listener: (() -> Unit)? = null

    private val historySaver = object : Runnable {
        override fun run() {
            saveHistory()
            handler.postDelayed(this, HISTORY_INTERVAL_MS)
        }
    }

    fun getCurrentAudiobook(): AudiobookDataRealm? = audiobook

    fun getCurrentSectionIndex(): Int = sectionIndex

    fun isPlaying(): Boolean = prepared && mediaPlayer?.isPlaying == true

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "URLPlayerService")
        mediaSession.setCallback(SessionCallback())
        mediaSession.isActive = true
        sessionToken = mediaSession.sessionToken
    }

    /**
     * Plays the book of the extras from the given section and time (milliseconds). Without a time
     * a section that plays already plays on, else it resumes where the history left it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val book = intent?.getParcelableExtra<AudiobookDataRealm>(AUDIOBOOK_DATA_EXTRA)
        if (book != null) {
            val index = intent.getIntExtra(SECTION_NUM_EXTRA, 0)
            val time = intent.getLongExtra(TIME_NUM_EXTRA, -1)
            if (time >= 0) {
                play(book, index, time)
            } else if (book != audiobook || index != sectionIndex) {
                play(book, index, historyTime(book, index))
            }
        }
        return START_NOT_STICKY
    }

    private fun historyTime(book: AudiobookDataRealm, index: Int): Long {
        val history = RealmStore.getHistoryForBook(this, book)
        return if (history != null && history.sectionNum == index) history.time * 1000 else 0
    }

    private fun play(book: AudiobookDataRealm, index: Int, timeMs: Long) {
        val sections = book.sections ?: return
        if (index !in sections.indices) return
        saveHistory()
        audiobook = book
        sectionIndex = index
        prepared = false
        // The stored section knows of a download that ended after the book was handed over.
        val section = RealmStore.getSectionByUrl(this, sections[index].audioUrl) ?: sections[index]
        val player = mediaPlayer ?: MediaPlayer().also { created ->
            mediaPlayer = created
            created.setOnCompletionListener { onSectionCompleted() }
            // Playing starts once the seek to the given time is done, so the history gets that time.
            created.setOnSeekCompleteListener { startPlaying() }
            created.setOnErrorListener { _, what, extra ->
                DebugLog.error("player error $what/$extra")
                prepared = false
                playStateChanged()
                true
            }
        }
        player.reset()
        try {
            player.setDataSource(if (section.downloadState == 2) section.filePath else section.audioUrl)
            player.setOnPreparedListener {
                prepared = true
                if (timeMs > 0) it.seekTo(timeMs.toInt()) else startPlaying()
            }
            player.prepareAsync()
        } catch (e: IOException) {
            DebugLog.error(e)
        }
        playStateChanged()
    }

    private fun startPlaying() {
        mediaPlayer?.start()
        saveHistory()
        playStateChanged()
    }

    fun togglePlay() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        if (player.isPlaying) {
            player.pause()
            saveHistory()
        } else {
            player.start()
        }
        playStateChanged()
    }

    /** Moves to the section offset places away, from its start; nothing past either end. */
    fun skip(offset: Int) {
        audiobook?.let { play(it, sectionIndex + offset, 0) }
    }

    private fun onSectionCompleted() {
        val book = audiobook ?: return
        if (sectionIndex + 1 < book.sections.size) {
            play(book, sectionIndex + 1, 0)
        } else {
            saveHistory()
            playStateChanged()
        }
    }

    private fun playStateChanged() {
        handler.removeCallbacks(historySaver)
        if (isPlaying()) handler.postDelayed(historySaver, HISTORY_INTERVAL_MS)
        val state = if (isPlaying()) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(state, if (prepared) mediaPlayer!!.currentPosition.toLong() else 0, 1f)
                .build()
        )
        listener?.invoke()
    }

    /** The history entry of the book: section, time in seconds, used date and completion. */
    private fun historyEntry(key: String?): UserAudiobookDataRealm? {
        val book = audiobook ?: return null
        val player = mediaPlayer ?: return null
        if (!prepared) return null
        val position = player.currentPosition
        val fraction = if (player.duration > 0) position.toFloat() / player.duration else 0f
        val percentage = ((sectionIndex + fraction) * 100 / book.sections.size).toInt()
        // The stored book keeps the download states that the handed-over copy may lack.
        val stored = RealmStore.getBookByKey(this, book.key) ?: book
        return UserAudiobookDataRealm(key, stored, sectionIndex, position / 1000L, System.currentTimeMillis(), percentage)
    }

    private fun saveHistory() {
        val book = audiobook ?: return
        historyEntry(book.key)?.let { RealmStore.addBookToHistory(this, it) }
    }

    /** Its history entry's key starts with "bookmarkcheck", which keeps it out of the history. */
    fun addBookmark(name: String) {
        val id = UUID.randomUUID().toString()
        historyEntry("bookmarkcheck$id")?.let { RealmStore.addBookmark(this, BookmarkDataRealm(id, name, it)) }
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(if (rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) == true) "__RECENT__" else "__ROOT__", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mediaLibrary.loadChildren(parentId, this))
    }

    override fun onDestroy() {
        saveHistory()
        handler.removeCallbacks(historySaver)
        mediaPlayer?.release()
        mediaSession.release()
        super.onDestroy()
    }

    /** The media browser's items: a book's key (new, downloaded) or a section's URL (recent). */
    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            if (!isPlaying()) togglePlay()
        }

        override fun onPause() {
            if (isPlaying()) togglePlay()
        }

        override fun onSkipToNext() = skip(1)

        override fun onSkipToPrevious() = skip(-1)

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            val context = this@URLPlayerService
            val section = RealmStore.getSectionByUrl(context, mediaId)
            // A recent-root section carries no book key unless downloaded: its book is the last history's.
            val book = RealmStore.getBookByKey(context, section?.audiobookKey ?: mediaId)
                ?: RealmStore.getLastHistory(context)?.audiobookData?.takeIf { section != null } ?: return
            val index = if (section != null) book.sections.indexOf(section) else
                RealmStore.getHistoryForBook(context, book)?.sectionNum ?: 0
            play(book, index, historyTime(book, index))
        }
    }

    companion object {
        const val AUDIOBOOK_DATA_EXTRA = "AUDIOBOOK_DATA_EXTRA"
        const val SECTION_NUM_EXTRA = "SECTION_NUM_EXTRA"
        const val TIME_NUM_EXTRA = "TIME_NUM_EXTRA"
        private const val HISTORY_INTERVAL_MS = 10_000L
        private const val SESSION_ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
    }
}
