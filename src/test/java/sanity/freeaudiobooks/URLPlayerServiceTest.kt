/*
 * Tests the player service under Robolectric. Each test stores a book in RealmStore, builds
 * URLPlayerService, and reaches it the way the player screen, a start intent or a media browser
 * would. It then checks the shadow player's data source and position, the stored history and
 * bookmarks, and the browse tree the service offers. setUp gives every shadow player 100 seconds
 * of media and records each player created. The service's work only happens when the main looper
 * runs, so every action is followed by idle().
 */
package sanity.freeaudiobooks

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media.MediaBrowserServiceCompat
import app.audiobook.core.RealmStore
import app.browser.MediaLibrary
import audiobook.realmdata.BookmarkDataRealm
import audiobook.realmdata.UserAudiobookDataRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import sanity.freeaudiobooks.activity.PlayerActivity
import sanity.freeaudiobooks.activity.book
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class URLPlayerServiceTest {
    /**
     * The application context, shared by RealmStore calls, intents and the bind registrations.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every MediaPlayer the service creates, in order, filled by the create listener; single()
     * asserts that the service made exactly one player and kept using it across sections.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        // Every section lasts 100 seconds.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(100_000, 0) }
        // Registered before any service is built, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /** A stored book of three sections; the middle one is downloaded. */
    private fun storedBook(key: String, title: String, downloaded: Int = 1) =
        book(key, title, *Array(3) { "https://archive.org/download/$key/$it.mp3" }).apply {
            // Zero-based section n shows as "Chapter n+1", so section 1 is expected on screen as
            // "Chapter 2".
            sections.forEachIndexed { n, section -> section.title = "Chapter ${n + 1}" }
            // getOrNull makes an out-of-range index such as -1 mean that no section is downloaded;
            // the chosen one gets state 2 and a file under filesDir, which the player must then
            // read instead of audioUrl.
            sections.getOrNull(downloaded)?.apply { setDownloadState(2, context); setFilePath(File(context.filesDir, "$key-1.mp3")) }
            // Saved before any service starts, so the history and bookmark calls find the book.
            RealmStore.saveBook(context, this)
        }

    /**
     * With the default of 0 this runs only the tasks already due; a larger value also moves the
     * looper's clock, which is how playback reaches the end of a section.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The source the service last set on this player.
     */
    private fun source(player: MediaPlayer) = shadowOf(player).dataSource

    @Test
    fun playerPlaysFromTheGivenSectionAndTimeAndAddsABookmark() {
        val book = storedBook("alice", "Alice's Adventures in Wonderland")
        val service = Robolectric.buildService(URLPlayerService::class.java).create().get()
        // The service is never started by Robolectric, so the built instance's binder is
        // registered; the activity's bindService then connects to this same service.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, URLPlayerService::class.java),
            service.onBind(Intent(context, URLPlayerService::class.java))
        )
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("AUDIOBOOK_DATA_EXTRA", book)
            .putExtra("SECTION_NUM_EXTRA", 1)
            .putExtra("TIME_NUM_EXTRA", 90_000L)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The activity's start intent is handed to onStartCommand by hand, carrying the book,
        // section 1 and 90_000 ms.
        service.onStartCommand(shadowOf(activity).nextStartedService, 0, 1)
        idle()

        val player = players.single()
        // Section 1 is downloaded, so the player reads its file path rather than its URL.
        assertEquals(DataSource.toDataSource(book.sections[1].filePath), source(player))
        // 90_000 ms from the extra, checked as 90 seconds.
        assertEquals(90, player.currentPosition / 1000)
        assertTrue(player.isPlaying)
        assertEquals("Chapter 2", activity.findViewById<TextView>(R.id.tvSection).text.toString())
        assertEquals("Pause", activity.findViewById<Button>(R.id.btnPlay).text.toString())
        val history = RealmStore.getHistoryForBook(context, book)
        assertEquals(1, history.sectionNum)
        // History keeps the time in seconds: 90, not 90_000.
        assertEquals(90, history.time)
        // 1.9 of 3 sections is 63.3 per cent, stored as 63.
        assertEquals(63, history.completePercentage) // (1 + 90/100) of 3 sections

        activity.findViewById<Button>(R.id.btnBookmark).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The bookmark dialog's name field is the first child of the AlertDialog's custom frame,
        // and it is prefilled with the section title.
        val nameField = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        assertEquals("Chapter 2", nameField.text.toString())
        nameField.setText("Tea party")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Bookmarks are looked up by book title; exactly one must exist.
        val bookmark = RealmStore.getBookmarks(context, book.title).single()
        assertEquals("Tea party", bookmark.name)
        assertEquals(1, bookmark.userAudiobookData.sectionNum)
        assertEquals(90, bookmark.userAudiobookData.time)
        // Playing the book also put it into recent history, as the only entry.
        assertEquals(listOf("alice"), RealmStore.getRecentHistory(context, -1).map { it.key })
    }

    @Test
    fun withoutATimeResumesFromHistoryAndMovesOnToTheNextSection() {
        val book = storedBook("emma", "Emma", downloaded = -1)
        // History at section 1, 40 seconds, which the service must resume from because the intent
        // carries no time.
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("emma", book, 1, 40, 1L, 45))
        val start = Intent(context, URLPlayerService::class.java)
            .putExtra("AUDIOBOOK_DATA_EXTRA", book)
            .putExtra("SECTION_NUM_EXTRA", 1)
        // Built with its start intent and started directly, without an activity.
        val service = Robolectric.buildService(URLPlayerService::class.java, start).create().startCommand(0, 1).get()
        idle()
        val player = players.single()
        // downloaded = -1 leaves every section undownloaded, so the player streams audioUrl.
        assertEquals(DataSource.toDataSource(book.sections[1].audioUrl), source(player))
        assertEquals(40, player.currentPosition / 1000)

        // From 40 s, the 100 s section ends after 60 s; 61 s crosses that end, and the same player
        // moves on to section 2.
        idle(61)
        assertEquals(DataSource.toDataSource(book.sections[2].audioUrl), source(player))
        assertEquals(2, service.getCurrentSectionIndex())
        // Moving to the next section also updates the stored history.
        assertEquals(2, RealmStore.getHistoryForBook(context, book).sectionNum)

        // Section 2 is the last of three.
        service.skip(1) // past the last section: nothing changes
        // This pauses the playing player; the index stays at 2.
        service.togglePlay()
        assertEquals(2, service.getCurrentSectionIndex())
        assertEquals(false, player.isPlaying)
    }

    @Test
    fun aRecentRootSectionPlaysFromItsHistoryTime() {
        val book = book("emma", "Emma", "https://archive.org/download/emma/0.mp3", "https://archive.org/download/emma/1.mp3")
        book.sections.forEach { it.audiobookKey = null } // not downloaded
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("emma", book, 1, 40, 1L, 45))
        val service = Robolectric.buildService(URLPlayerService::class.java).create().get()
        // Takes the second child of the recent list as a browser would see it, so the id comes
        // from the same MediaLibrary the service uses.
        val mediaId = MediaLibrary().loadChildren("__RECENT__", context)[1].mediaId
        // A media browser's playFromMediaId reaches the session's callback through this dispatch.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<MediaSessionCompat>(service, "mediaSession").mediaSession as MediaSession,
            "dispatchPlayFromMediaId", from(RemoteUserInfo::class.java, RemoteUserInfo("auto", 0, 0)), from(String::class.java, mediaId), from(Bundle::class.java, null))
        idle()
        // The id alone is enough: section 1 and 40 s come from the stored history.
        assertEquals(DataSource.toDataSource(book.sections[1].audioUrl), source(players.single()))
        assertEquals(40, players.single().currentPosition / 1000)
    }

    @Test
    fun mediaBrowserListsRootNewAndDownloadedBooks() {
        val alice = storedBook("alice", "Alice's Adventures in Wonderland", downloaded = -1)
        storedBook("emma", "Emma")
        // Alice has history and no downloaded section; Emma keeps her middle section downloaded.
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("alice", alice, 1, 40, 2L, 45))
        RealmStore.addBookmark(
            context,
            BookmarkDataRealm("b1", "Tea", UserAudiobookDataRealm("bookmarkcheck1", alice, 0, 5, 3L, 1))
        )
        val service = Robolectric.buildService(URLPlayerService::class.java).create().get()
        val component = ComponentName(context, URLPlayerService::class.java)
        // The browser binds with the media browser service action, so onBind is given that intent.
        shadowOf(context).setComponentNameAndServiceForBindService(
            component,
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )

        // Null root hints give the normal root; the EXTRA_RECENT hint further down gives the
        // recent root.
        val browser = MediaBrowserCompat(context, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        idle()
        assertEquals("__ROOT__", browser.root)
        // Subscribes and idles once; if no result arrives, the list stays empty and the asserts
        // that follow fail.
        fun children(parentId: String): List<MediaBrowserCompat.MediaItem> {
            var items: List<MediaBrowserCompat.MediaItem> = emptyList()
            browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(id: String, children: List<MediaBrowserCompat.MediaItem>) {
                    items = children
                }
            })
            idle()
            return items
        }

        val root = children("__ROOT__")
        // The root holds only the two browsable folders, in this order.
        assertEquals(listOf("__MEDIA_ID_NEW__", "__MEDIA_ID_DOWNLOADED__"), root.map { it.mediaId })
        assertEquals(listOf("New", "Downloaded"), root.map { it.description.title.toString() })
        assertEquals(
            listOf("ic_media_new", "ic_media_downloaded"),
            root.map { it.description.iconUri!!.lastPathSegment }
        )
        assertTrue(root.all { it.isBrowsable })

        val new = children("__MEDIA_ID_NEW__").single()
        assertEquals("alice", new.mediaId)
        assertEquals(1, new.description.extras!!.getInt("android.media.extra.PLAYBACK_STATUS"))
        // The history's 45 reaches the browser as the fraction 0.45.
        assertEquals(0.45, new.description.extras!!.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE"), 0.0)

        val downloaded = children("__MEDIA_ID_DOWNLOADED__").single()
        assertEquals("emma", downloaded.mediaId)
        assertEquals("Emma", downloaded.description.title.toString())
        // Emma's downloaded section shows as download status 2.
        assertEquals(2L, downloaded.description.extras!!.getLong("android.media.extra.DOWNLOAD_STATUS"))
        assertTrue(downloaded.isPlayable)

        val recentHints = Bundle().apply { putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true) }
        val recent = MediaBrowserCompat(context, component, MediaBrowserCompat.ConnectionCallback(), recentHints)
        recent.connect()
        idle()
        // Asking for recent items makes the service offer the recent root instead of the normal
        // one.
        assertEquals("__RECENT__", recent.root)
    }
}
