/*
 * Robolectric tests of RealmStore against its Realm file, using the shared book helper. They cover
 * history order and limits, bookmark grouping and edits, download records looked up two ways, and
 * books, sections and named lists read back after saving.
 */
package app.audiobook.core

import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.AudiobookList
import audiobook.realmdata.BookmarkDataRealm
import audiobook.realmdata.DownloadInfo
import audiobook.realmdata.UserAudiobookDataRealm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sanity.freeaudiobooks.activity.book
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RealmStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun history(key: String, book: AudiobookDataRealm, section: Int, time: Long, used: Long) =
        UserAudiobookDataRealm(key, book, section, time, used, 0)

    @Test
    fun historyComesNewestFirstWithinTheLimitWithoutBookmarkEntries() {
        RealmStore.addBookToHistory(context, history("emma", book("emma"), 0, 5, 100))
        RealmStore.addBookToHistory(context, history("kim", book("kim"), 1, 7, 300))
        // This key starts with bookmarkcheck-, so the entry must stay out of history, even though
        // its used value of 900 is the highest.
        RealmStore.addBookToHistory(context, history("bookmarkcheck-kim", book("kim"), 2, 9, 900))
        RealmStore.addBookToHistory(context, history("raven", book("raven"), 0, 1, 200))
        // History is ordered by the used value, not by time: kim has 300, raven 200 and emma 100,
        // although raven's time is 1. A limit of -1 returns all three.
        assertEquals(listOf("kim", "raven", "emma"), RealmStore.getRecentHistory(context, -1).map { it.key })
        assertEquals(listOf("kim", "raven"), RealmStore.getRecentHistory(context, 2).map { it.key })
        // A limit above the number of entries returns all of them.
        assertEquals(3, RealmStore.getRecentHistory(context, 5).size)
        assertEquals("kim", RealmStore.getLastHistory(context).key)
        // A book built afresh with the same key finds raven's entry, with its stored time of 1.
        assertEquals(1L, RealmStore.getHistoryForBook(context, book("raven", "Raven")).time)
    }

    @Test
    fun bookmarksAreGroupedPerBookInSectionAndTimeOrderAndCanBeRenamedAndDeleted() {
        val emma = book("emma", "Emma")
        val walden = book("walden", "Walden")
        // Each bookmark's position is a history entry keyed bookmarkcheck- plus the bookmark's
        // name.
        fun mark(name: String, book: AudiobookDataRealm, section: Int, time: Long) = BookmarkDataRealm(name, name,
            history("bookmarkcheck-$name", book, section, time, 0)).also { RealmStore.addBookmark(context, it) }
        mark("e-late", emma, 1, 50)
        mark("w", walden, 0, 0)
        val first = mark("e-first", emma, 0, 90)
        mark("e-mid", emma, 1, 10)
        val books = RealmStore.getBookmarkedBooks(context)
        // Walden comes before Emma, although an Emma bookmark was added first.
        assertEquals(listOf("Walden", "Emma"), books.map { it.title })
        // Within a book, bookmarks are sorted by section and then by time: e-first (0, 90), e-mid
        // (1, 10), e-late (1, 50).
        assertEquals(listOf("e-first", "e-mid", "e-late"), books[1].bookmarkList.map { it.name })
        assertEquals(listOf("e-first", "e-mid", "e-late"), RealmStore.getBookmarks(context, "Emma").map { it.name })

        RealmStore.renameBookmark(context, first, "Start")
        // A bookmark built with only the name e-mid is enough to delete the stored one.
        RealmStore.deleteBookmark(context, BookmarkDataRealm("e-mid", null, null))
        assertEquals(listOf("Start", "e-late"), RealmStore.getBookmarks(context, "Emma").map { it.name })
    }

    @Test
    fun downloadsAreFoundByReferenceAndBySectionUntilDeleted() {
        val section = book("emma", "Emma", "http://a/emma_01.mp3").sections!![0]
        RealmStore.saveDownload(context, DownloadInfo(section, 7))
        assertTrue(RealmStore.hasDownload(context, 7))
        assertFalse(RealmStore.hasDownload(context, 8))
        // An unknown reference gives false from hasDownload and null from the lookup.
        assertNull(RealmStore.getDownloadByReference(context, 8))
        assertEquals("http://a/emma_01.mp3", RealmStore.getDownloadByReference(context, 7).section.audioUrl)
        assertEquals(7L, RealmStore.getDownloadBySection(context, section).downloadReference)
        // Deleting the record removes it from both lookups and from the full list.
        RealmStore.deleteDownload(context, DownloadInfo(section, 7))
        assertFalse(RealmStore.hasDownload(context, 7))
        assertNull(RealmStore.getDownloadBySection(context, section))
        assertEquals(0, RealmStore.getAllDownloads(context).size)
    }

    @Test
    fun storedDataIsReadBackFromTheFile() {
        RealmStore.saveBook(context, book("emma", "Emma", "http://a/1.mp3", "http://a/2.mp3"))
        // A section saved on its own changes the book's linked section on the next read.
        RealmStore.saveSection(context, RealmStore.getSectionByUrl(context, "http://a/2.mp3").apply { setDownloadState(2, context) })
        // The store writes userdata.realm in the app's files directory.
        assertTrue(File(context.filesDir, "userdata.realm").exists())
        assertEquals(listOf(0, 2), RealmStore.getBookByKey(context, "emma").sections!!.map { it.downloadState })
        // Emma is listed as downloaded with one of its two sections at state 2.
        assertEquals(listOf("Emma"), RealmStore.getDownloadedAudiobooks(context).map { it.title })
        // Case is ignored, so EMM finds the book keyed emma.
        assertEquals("emma", RealmStore.searchBooks(context, "EMM").key)

        RealmStore.saveAudiobookList(context, AudiobookList("RECOMMENDED", RealmList<AudiobookDataRealm>().apply { add(book("kim", "Kim")); add(book("blank", "")) }))
        // The book with an empty title is dropped when the list is read back.
        assertEquals(listOf("Kim"), RealmStore.getAudiobookList(context, "RECOMMENDED").audiobooks.map { it.title })
        // An unknown list name gives an empty list, not null.
        assertEquals(0, RealmStore.getAudiobookList(context, "NONE").audiobooks.size)
    }
}
