/*
 * Drives each list screen through Robolectric as a user would. open builds and resumes an
 * activity, idleUntil runs until a list reaches the expected size, and rows and shown read the
 * rows back by binding every adapter position. Catalog lists come from CatalogServerRule, whose
 * server some tests stop to reach the error paths. History, bookmarks and downloads are written
 * straight into RealmStore before the screen opens. Tabbed screens are read through their
 * ViewPager's FragmentPagerAdapter by tabsShown, and tests that swap an uncaught-exception handler
 * or the ShadowLog stream restore it before asserting.
 */
package app.audiobook.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.audiobook.core.RealmStore
import audiobook.realmdata.AudiobookCollectionHelper
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.BookmarkDataRealm
import audiobook.realmdata.UserAudiobookDataRealm
import com.google.android.material.tabs.TabLayout
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.view.IconicsImageView
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.activity.AudiobookListActiviy
import sanity.freeaudiobooks.activity.BookmarkEpisodeListActiviy
import sanity.freeaudiobooks.activity.CatalogServerRule
import sanity.freeaudiobooks.activity.DownloadedListActiviy
import sanity.freeaudiobooks.activity.HistoryActivity
import sanity.freeaudiobooks.activity.LocalizedLibrivoxActivity
import sanity.freeaudiobooks.activity.PlayerActivity
import sanity.freeaudiobooks.activity.RecommendedBooksActivity
import sanity.freeaudiobooks.activity.SearchActivity
import sanity.freeaudiobooks.activity.WolneLekturyActivity
import sanity.freeaudiobooks.activity.book
import sanity.freeaudiobooks.activity.idleUntil
import sanity.freeaudiobooks.activity.screen
import sanity.freeaudiobooks.activity.started

/**
 * The list screens as a user opens them, against the server stand-in with the test catalog; history
 * and bookmarks from the data store.
 */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    /**
     * The rule is exposed through its getter because JUnit finds rules on public fields or
     * methods, and a Kotlin property's backing field is private.
     */
    @get:Rule
    val catalog = CatalogServerRule()
    /**
     * A getter rather than a stored value, so each use reads the application of the current
     * Robolectric environment.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun newBooksShowAndTheNextPageComesOnScroll() {
        val list = open(AudiobookListActiviy::class.java) { action = "COLLECT_NEW_ACTION" }.findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil { list.adapter!!.itemCount == 10 }
        assertEquals(listOf("Heidi", "Persuasion", "The Sign of the Four", "A Study in Scarlet", "Emma", "The Raven", "Odes",
            "Faust", "Les Misérables", "Don Quijote"), shown(list))
        // The first page holds ten books. Scrolling to the last of them, position 9, makes the
        // screen fetch the next page, which adds the two remaining books for twelve rows.
        list.scrollToPosition(9)
        idleUntil { list.adapter!!.itemCount == 12 }
        assertEquals(listOf("Kim", "Walden"), shown(list).drop(10))
    }

    @Test
    fun aCategoryShowsItsPopularAndNewBooksAsTwoTabs() {
        // Tab zero lists the category by popularity and tab one by newness, so the same two books
        // appear in opposite orders.
        val activity = open(AudiobookListActiviy::class.java) { action = "COLLECT_CATEGORY_ACTION"; putExtra("CATEGORY_EXTRA", "Mystery") }
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Popular", "New"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf(listOf("A Study in Scarlet", "The Sign of the Four"), listOf("The Sign of the Four", "A Study in Scarlet")),
            tabsShown(activity, 2))
    }

    @Test
    fun aLanguageListAndThePolishListShowTheirBooks() {
        val german = open(LocalizedLibrivoxActivity::class.java) { putExtra("LANGUAGE_EXTRA", "deu") }.findViewById<RecyclerView>(R.id.recyclerview)
        val polish = open(WolneLekturyActivity::class.java).findViewById<RecyclerView>(R.id.recyclerview)
        // Both screens are opened before the wait, so a single idleUntil covers both loads.
        idleUntil { german.adapter!!.itemCount == 2 && polish.adapter!!.itemCount == 2 }
        assertEquals(listOf("Faust", "Heidi"), shown(german))
        // The Polish titles are sorted before comparing, so the assertion does not depend on the
        // order the screen shows them in.
        assertEquals(listOf("Lalka", "Pan Tadeusz"), shown(polish).sorted())
    }

    @Test
    fun aLanguageListTakesACategoryAndItsOwnSort() {
        // The category extra narrows the German list to its one Poetry book.
        val poetry = open(LocalizedLibrivoxActivity::class.java) {
            action = "COLLECT_CATEGORY_ACTION"; putExtra("CATEGORY_EXTRA", "Poetry"); putExtra("LANGUAGE_EXTRA", "deu")
        }.findViewById<RecyclerView>(R.id.recyclerview)
        val german = open(LocalizedLibrivoxActivity::class.java)
        // commitNow puts the fragment with the "downloads asc" sort in place at once, so the
        // recycler view found next belongs to it. With that sort Heidi comes before Faust, the
        // reverse of the order in the language test.
        german.supportFragmentManager.beginTransaction()
            .replace(R.id.list_container, LocalizedAudiobooksListFragment.newInstance("deu", "downloads asc")).commitNow()
        val byDownloads = german.findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil { poetry.adapter!!.itemCount == 1 && byDownloads.adapter!!.itemCount == 2 }
        assertEquals(listOf(listOf("Faust"), listOf("Heidi", "Faust")), listOf(shown(poetry), shown(byDownloads)))
    }

    @Test
    fun theQueryFieldSearchesAndAServerThatIsDownDoesNotCrashTheScreen() {
        val activity = open(SearchActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        val query = activity.findViewById<EditText>(R.id.search_query)
        query.setText("austen")
        // onEditorAction with the search action runs the query the way the keyboard's search key
        // would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Emma", "Persuasion"), shown(list))

        // Once the server is stopped, the second search must fail without a crash.
        catalog.server.stop()
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions on the test thread are gathered in crashes, and the handler is
        // cleared again before the assertions.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        query.setText("kim")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // pause gives the failing request real time to finish while the looper keeps running.
        pause()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
        // Zero rows means the two results of the first search did not stay on screen.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun withTheServerDownTheNoInternetDialogShowsOnceAndTheStoredBooksShow() {
        // errorDialogShown is static (it is set with a null receiver), so it is reset to false
        // before the screen opens, whatever an earlier test in the same process left in it.
        AudiobookListFragment::class.java.getDeclaredField("errorDialogShown").apply { isAccessible = true }.setBoolean(null, false)
        // Emma is stored in the history, so a book exists to show once the server is down.
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("h-emma", book("emma", "Emma"), 0, 0, 1, 0))
        catalog.server.stop()
        val activity = open(AudiobookListActiviy::class.java) { action = "COLLECT_CATEGORY_ACTION"; putExtra("CATEGORY_EXTRA", "Mystery") }
        // With the server stopped, each of the two tabs shows the one stored book.
        assertEquals(listOf(listOf("Emma"), listOf("Emma")), tabsShown(activity, 1))
        val message = context.getString(R.string.no_internet_desc)
        // Both tab fragments fail to load, yet the number of shown dialogs carrying the
        // no-internet text must be exactly one.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text == message })
    }

    @Test
    fun theRowIconsOpenTheMenuAndTheDownloadToggleAndADownloadBroadcastRefreshesTheRow() {
        val activity = open(AudiobookListActiviy::class.java) { action = "COLLECT_NEW_ACTION" }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        // Waits until the first row is attached, so its icons can be clicked.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView

        // The info icon opens a popup menu. Its item 2 opens a dialog titled with the row's book,
        // and item 4 starts a chooser whose wrapped intent carries the share text.
        row.findViewById<View>(R.id.info).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        assertEquals("Heidi", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textView_title).text.toString())
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(4))
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Listening to Heidi - Johanna Spyri - free audiobooks"))

        // For a book with nothing downloaded, the sections icon asks whether to download it.
        row.findViewById<View>(R.id.sections).performClick()
        assertEquals(context.getString(R.string.dialog_download_audiobook_message), latestMessage())
        // The book is downloaded elsewhere (the book screen), and the download's broadcast comes.
        RealmStore.saveBook(context, book("heidi", "Heidi", "heidi/0.mp3", downloadState = 2))
        context.sendBroadcast(Intent("COMPLETE_ACTION"))
        // The looper is moved 300 ms ahead, so the screen handles the broadcast before the row is
        // clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The view holder is looked up again instead of reusing row, since the list may have
        // replaced the view when it redrew.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.sections).performClick()
        // Now that the stored book's section is in state 2, the same icon offers to cancel the
        // download instead.
        assertEquals(context.getString(R.string.dialog_cancel_audiobook_download_message), latestMessage())
    }

    @Test
    fun theDownloadedScreenShowsTheDownloadedAndTheDownloadingBooksAsTwoTabs() {
        // A book whose section is in state 2 shows under Downloaded, and one in state 1 shows
        // under Downloading, as the tab assertion checks.
        RealmStore.saveBook(context, book("emma", "Emma", "emma/0.mp3", downloadState = 2))
        RealmStore.saveBook(context, book("kim", "Kim", "kim/0.mp3", downloadState = 1))
        val activity = open(DownloadedListActiviy::class.java)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Downloaded", "Downloading"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf(listOf("Emma"), listOf("Kim")), tabsShown(activity, 1))
        val downloaded = (activity.findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter).getItem(0)
        // In the Downloaded tab, the single row's sections icon stays visible.
        assertEquals(View.VISIBLE, rows(downloaded.requireView().findViewById(R.id.recyclerview)).single().findViewById<View>(R.id.sections).visibility)
    }

    @Test
    fun leavingTheDownloadedScreenBeforeItsBooksAreReadDoesNotCrash() {
        // reading is released when a worker thread starts reading the downloaded books. go holds
        // that thread until the screen is gone, so the read finishes after destroy.
        val reading = CountDownLatch(1)
        val go = CountDownLatch(1)
        val readers = mutableListOf<Thread>()
        // The downloaded books are read off the main thread (the read logs the count of downloaded sections).
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            // Only the matching debug line from a background thread is held. Main-thread lines and
            // all other lines go to the null stream and are dropped.
            override fun println(x: String?) {
                if (x!!.startsWith("D/DebugLog: downloaded sections") && Looper.myLooper() != Looper.getMainLooper()) {
                    readers.add(Thread.currentThread()); reading.countDown(); go.await()
                }
            }
        }
        val crashes = mutableListOf<Throwable>()
        // The default handler, unlike a per-thread one, also catches exceptions thrown on the
        // reader threads.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val screen = Robolectric.buildActivity(DownloadedListActiviy::class.java).setup()
        reading.await()
        // The screen is taken down while the reader is blocked in the middle of its work.
        screen.pause().stop().destroy()
        // Logging goes back to Robolectric's default before the reader resumes, so no later line
        // is intercepted.
        ShadowLog.stream = null
        go.countDown()
        // Each held reader gets up to ten seconds to finish after release, so its exceptions reach
        // crashes before the handler is cleared.
        readers.forEach { it.join(10_000) }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun theRecommendedBooksShowAndAreStoredAsTheRecommendedList() {
        // The rule is pointed at the catalog file before the screen asks for recommendations.
        catalog.serve("stubs/catalogserver/catalog.json")
        val list = open(RecommendedBooksActivity::class.java).findViewById<RecyclerView>(R.id.recyclerview)
        // Waits for both the three rows on screen and the three books stored under RECOMMENDED,
        // since the two may finish at different times.
        idleUntil { list.adapter!!.itemCount == 3 && RealmStore.getAudiobookList(context, "RECOMMENDED").audiobooks.size == 3 }
        // The stored order must match the helper's recommendations list, and the screen must show
        // the stored books' titles in that same order.
        assertEquals(AudiobookCollectionHelper.recommendations,
            RealmStore.getAudiobookList(context, "RECOMMENDED").audiobooks.map { it.identifier })
        assertEquals(RealmStore.getAudiobookList(context, "RECOMMENDED").audiobooks.map { it.title }, shown(list))
    }

    @Test
    fun theHistoryShowsItsBooksNewestFirstWithTheirProgress() {
        // Emma is added after Kim, so newest first puts Emma on top. The last constructor argument
        // shows as the row's progress: 75 for Kim and 40 for Emma.
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("h-kim", book("kim", "Kim"), 0, 10, 100, 75))
        RealmStore.addBookToHistory(context, UserAudiobookDataRealm("h-emma", book("emma", "Emma"), 2, 30, 200, 40))
        val list = open(HistoryActivity::class.java).findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(listOf("Emma", "Kim"), shown(list))
        assertEquals(listOf(40, 75), rows(list).map { it.findViewById<ProgressBar>(R.id.progressBar).progress })
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        started()
        // Tapping the top row opens the book screen.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("BookActivity"), started().map { it.screen() })
    }

    @Test
    fun aBookmarkOpensThePlayerAtItsSectionAndTimeIsRenamedAndDeletedAndThenTheEmptyStateShows() {
        // With three sections, a bookmark in section index 1 reads as section 2 of 3.
        val emma = book("emma", "Emma", "emma/0.mp3", "emma/1.mp3", "emma/2.mp3")
        // Section 1 at 65 seconds shows as "2/3 - 01:05", and the player receives section 1 and
        // 65000 ms.
        RealmStore.addBookmark(context, BookmarkDataRealm("b1", "Ball", UserAudiobookDataRealm("bookmarkcheck-b1", emma, 1, 65, 5, 0)))
        val activity = open(BookmarkEpisodeListActiviy::class.java)
        val cards = activity.findViewById<RecyclerView>(R.id.recyclerview)
        idleUntil { cards.findViewHolderForAdapterPosition(0) != null }
        val card = cards.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Emma", card.findViewById<TextView>(R.id.card_title).text.toString())
        // Each book card holds its own inner list of bookmarks, under its own view id.
        val bookmarks = card.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { bookmarks.findViewHolderForAdapterPosition(0) != null }
        val row = bookmarks.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("2/3 - 01:05", row.findViewById<TextView>(R.id.time).text.toString())

        // Clicking the row starts PlayerActivity with the book, the zero-based section and the
        // time in milliseconds.
        row.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("emma", player.getParcelableExtra<AudiobookDataRealm>("AUDIOBOOK_DATA_EXTRA")!!.identifier)
        assertEquals(1, player.getIntExtra("SECTION_NUM_EXTRA", -1))
        assertEquals(65000L, player.getLongExtra("TIME_NUM_EXTRA", -1))

        row.findViewById<View>(R.id.info).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 1 opens an AlertDialog whose custom view's first child is the name field.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        (rename.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("Ballroom")
        // Confirming stores the new name. Idling the looper lets both the store and the inner list
        // update before they are checked.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Ballroom"), RealmStore.getBookmarks(context, "Emma").map { it.name })
        idleUntil { bookmarks.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.bookmark_text)?.text == "Ballroom" }

        // Item 2 of the same menu deletes the bookmark. With the only one gone, no book is
        // bookmarked, the card list is empty, and the empty-state text and icon show.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<AudiobookDataRealm>(), RealmStore.getBookmarkedBooks(context))
        assertEquals(0, cards.adapter!!.itemCount)
        assertEquals(context.getString(R.string.empty_bookmarks_text), activity.findViewById<TextView>(R.id.empty_text).text.toString())
        assertEquals(CommunityMaterial.Icon.cmd_bookmark_outline, activity.findViewById<IconicsImageView>(R.id.empty_icon).icon?.icon)

        // The view is made again (the fragment is detached and attached), and the placeholder comes with it.
        val fragment = activity.supportFragmentManager.fragments.single()
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals(context.getString(R.string.empty_bookmarks_text), activity.findViewById<TextView>(R.id.empty_text).text.toString())
    }

    /**
     * Builds the activity with an intent that the extras lambda fills in, runs it through setup
     * (create, start and resume), and returns the instance.
     */
    private fun <T : Activity> open(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(context, type).apply(extras)).setup().get()

    /**
     * Reads the message of the most recent dialog and fails if no dialog has been shown.
     */
    private fun latestMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Runs the main looper for half a second while other threads work. */
    private fun pause() {
        // Ten rounds of 50 ms: the looper clock moves half a second and the test thread sleeps
        // half a second of real time, so background work can post results that a later round runs.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** The list's rows, each bound by its adapter. */
    private fun rows(list: RecyclerView): List<View> {
        // The cast lets a holder of unknown type be created and bound through the generic adapter.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder of view type 0 is made and bound for every position, so rows off screen
        // are read too, without relying on the list's own layout.
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    /** The titles that the screen's two tabs show, once each lists this many books. */
    private fun tabsShown(activity: Activity, count: Int): List<List<String>> {
        // Each page's fragment is taken from the pager adapter and must already have its view, or
        // requireView throws.
        val pages = activity.findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter
        val lists = (0..1).map { pages.getItem(it).requireView().findViewById<RecyclerView>(R.id.recyclerview) }
        // Waits until both tabs hold exactly count rows; a tab with more or fewer keeps the wait
        // going.
        idleUntil { lists.all { it.adapter!!.itemCount == count } }
        return lists.map { shown(it) }
    }

    /** The titles that the list's rows show. */
    private fun shown(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.title).text.toString() }
}
