/*
 * Tests the book screen: BookActivity is opened with a book extra, and the tests drive its section
 * list, play button, more menu, download icons, share action and cover loader. Work the screen
 * runs on worker threads is awaited in one of two ways. waitFor polls for a condition, and
 * joinWorkers joins threads whose stack shows a BookActivity lambda. Either way the main looper is
 * then idled, so the results those threads posted reach the views. Before each test, setUp
 * installs the downloads provider and makes the player service unbindable, so the screen works
 * without a player.
 */
package sanity.freeaudiobooks.activity

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audiobook.core.RealmStore
import app.audiobook.core.installDownloadsProvider
import audiobook.collector.ArchiveOrgDataCollector
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.UserAudiobookDataRealm
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.view.IconicsImageView
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.URLPlayerService
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BookActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    @get:Rule
    val catalog = CatalogServerRule()

    @Before
    fun setUp() {
        // Runs before any screen opens, so the download and delete tests have their provider.
        installDownloadsProvider()
        // The player service is not running, so the book screen's binding finds nothing.
        shadowOf(context).declareComponentUnbindable(ComponentName(context, URLPlayerService::class.java))
    }

    /**
     * setup() takes the screen through create, start and resume before the test touches it.
     */
    private fun open(book: AudiobookDataRealm): BookActivity = Robolectric.buildActivity(BookActivity::class.java,
        Intent(context, BookActivity::class.java).putExtra("AUDIOBOOK_DATA_EXTRA", book)).setup().get()

    /**
     * The !! fails the test at once if the collector finds no "emma".
     */
    private fun emma() = ArchiveOrgDataCollector().getById("emma")!!

    /** Waits without idling: what a worker thread posts to the screen waits until it is done. */
    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s; on timeout it returns without failing, and the asserts
        // that follow report the problem.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Idles only after the poll, because idling earlier would run posted tasks before the
        // worker has finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Joins the screen's worker threads: those running one of BookActivity's lambdas. */
    private fun joinWorkers() = Thread.getAllStackTraces()
        .filter { (_, stack) -> stack.any { it.className.startsWith(BookActivity::class.java.name + "$") } }
        .keys.forEach { it.join(10_000) }

    private fun rows(activity: BookActivity): RecyclerView = activity.findViewById<RecyclerView>(R.id.list).apply {
        // Without measure and layout the RecyclerView creates no child views, and childCount stays
        // 0.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
    }

    /** The ivMore popup's list, found among the windows that the screen shows. */
    private fun popup(activity: BookActivity): ListView {
        // Each call clicks ivMore again, so every call opens a fresh popup.
        activity.findViewById<View>(R.id.ivMore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun find(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // reversed() searches the newest window first, and within it depth-first, so the popup
        // just opened is found before older ones.
        return Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.reversed().firstNotNullOf { find(it) }
    }

    /**
     * The popup's adapter holds MenuItems; their titles are what the user sees.
     */
    private fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as android.view.MenuItem).title.toString() }

    /**
     * An unknown title gives index -1.
     */
    private fun ListView.choose(title: String) = performItemClick(null, titles().indexOf(title), 0)

    @Test
    fun theSectionsOfABookWithoutThemAreFetchedAndListed() {
        // A book with only ids and a title and no sections, so the screen must fetch the sections
        // itself.
        val book = AudiobookDataRealm().apply { identifier = "emma"; key = "emma"; title = "Emma" }
        val activity = open(book)
        // Waits until the fetched sections reach the adapter: two rows for Emma.
        idleUntil { activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 2 }
        val list = rows(activity)
        assertEquals(listOf("Chapter 1", "Chapter 2"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvSectionTitle).text.toString() })
        assertEquals("Play", activity.findViewById<Button>(R.id.playButton).text)
    }

    @Test
    fun thePlayButtonResumesWhereTheHistoryLeftOff() {
        val book = emma()
        // History at section 1 and 30 s, so the button reads "Resume".
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("emma", book, 1, 30, 1000, 40))
        val activity = open(book)
        val play = activity.findViewById<Button>(R.id.playButton)
        assertEquals("Resume", play.text)
        play.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("SECTION_NUM_EXTRA", -1))
        // The 30 s of history are passed on as 30_000 ms.
        assertEquals(30_000L, started.getLongExtra("TIME_NUM_EXTRA", -1))
    }

    @Test
    fun allSectionsAreDownloadedAndDeletedFromTheMoreMenu() {
        val activity = open(emma())
        val urls = emma().sections!!.map { it.audioUrl }
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        // With nothing downloaded, the menu offers "Download all".
        assertEquals(listOf("Details", "Download all"), popup(activity).titles())
        popup(activity).choose("Download all")
        // Both sections reach state 1 once their requests are queued; the workers are then joined
        // so none are still running during the asserts.
        waitFor { urls.all { RealmStore.getSectionByUrl(context, it)?.downloadState == 1 } }
        joinWorkers()
        // One DownloadManager request per section, two in all.
        assertEquals(2, manager.requestCount)
        assertEquals(listOf(1, 1), urls.map { RealmStore.getSectionByUrl(context, it).downloadState })

        // The downloads complete, and the screen reads the sections again.
        for (download in RealmStore.getAllDownloads(context)) {
            // The file is written first, so the completed download has content, and then the
            // completion broadcast is sent with the download's own reference.
            File(download.section.filePath).writeText("audio")
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.downloadReference))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // With both sections downloaded, the menu offers deletion instead.
        assertEquals(listOf("Details", "Delete all downloads"), popup(activity).titles())
        popup(activity).choose("Delete all downloads")
        waitFor { urls.all { RealmStore.getSectionByUrl(context, it).downloadState == 0 } }
        assertEquals(listOf(0, 0), urls.map { RealmStore.getSectionByUrl(context, it).downloadState })
        // Deleting resets the state to 0 and also removes the files.
        assertEquals(listOf(false, false), urls.map { File(RealmStore.getSectionByUrl(context, it).filePath).exists() })
    }

    @Test
    fun aRowShowsCancelRightAfterItsDownloadStarts() {
        val activity = open(emma())
        // queuing signals that the worker has reached the download step; go holds the worker there
        // until the screen has idled.
        val queuing = CountDownLatch(1)
        val go = CountDownLatch(1)
        // While the download is queued (it logs its storage folders), the screen takes in what was announced.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            // Only the StorageUtils debug line blocks, inside the worker's own log call, so the
            // worker is paused mid-download.
            override fun println(x: String?) { if (x!!.startsWith("D/StorageUtils")) { queuing.countDown(); go.await() } }
        }
        rows(activity).getChildAt(0).findViewById<View>(R.id.ivDownload).performClick()
        queuing.await()
        // The main looper runs the screen's posted updates while the download is still unfinished.
        shadowOf(Looper.getMainLooper()).idle()
        go.countDown()
        // Restores normal log output for the following tests.
        ShadowLog.stream = null
        joinWorkers()
        shadowOf(Looper.getMainLooper()).idle()
        // After the download starts, the first row's icon is cancel.
        assertEquals(GoogleMaterial.Icon.gmd_cancel, rows(activity).getChildAt(0).findViewById<IconicsImageView>(R.id.ivDownload).icon!!.icon)
    }

    @Test
    fun aSectionNotDownloadedDoesNotPlayWithoutNetwork() {
        val activity = open(emma())
        goOffline()
        // Section 0 is not downloaded, so playing it needs the network.
        rows(activity).getChildAt(0).performClick()
        assertEquals(context.getString(R.string.playback_no_internet), ShadowToast.getTextOfLatestToast())
        // No player screen is opened offline.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareHandsTheArchiveLinkToTheChooser() {
        val activity = open(emma())
        activity.findViewById<View>(R.id.ivShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the identifier followed by the share link that carries archiveId.
        assertEquals("emma https://share.example/listen/?archiveId=emma",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theScreensCoverLoaderStopsItsThreadWithTheScreen() {
        fun dispatchers() = Thread.getAllStackTraces().keys.filter { it.name == "Picasso-Dispatcher" }.toSet()
        // The global Picasso instance is created first, so its dispatcher counts in before, and
        // only the screen's own loader thread shows as new.
        Picasso.get()
        val before = dispatchers()
        val screen = Robolectric.buildActivity(BookActivity::class.java,
            Intent(context, BookActivity::class.java).putExtra("AUDIOBOOK_DATA_EXTRA", emma())).setup()
        val started = dispatchers() - before
        // Opening the screen starts exactly one new dispatcher.
        assertEquals(1, started.size)
        screen.pause().stop().destroy()
        // Destroying the screen must end that thread; join waits up to 10 s.
        started.single().join(10_000)
        assertFalse(started.single().isAlive)
    }
}
