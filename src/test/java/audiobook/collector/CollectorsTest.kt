/*
 * Checks each catalog collector against the books served through CatalogServerRule. Every book
 * identifier a collector reports is recorded in events, along with "complete" and "error" markers,
 * in the order they arrive. listen wires the three callbacks of any AudiobookDataCollector into
 * that list, so tests compare whole sequences. Suspending collectors run inside runBlocking, and
 * the URL reader is waited on through futures.
 */
package audiobook.collector

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sanity.freeaudiobooks.activity.CatalogServerRule
import sanity.freeaudiobooks.utils.URLIdentiferReader
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CollectorsTest {
    @get:Rule
    val catalog = CatalogServerRule()
    /**
     * Reads the server base address from a system property on each use; audio URLs are checked
     * against it.
     */
    private val base get() = System.getProperty(ServerAddress.PROPERTY)
    /**
     * Synchronized because the callbacks may arrive on threads other than the test's.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    private fun <T : AudiobookDataCollector> listen(collector: T) = collector.apply {
        setOnBookFoundCallback { events.add(it.identifier) }
        setOnCollectingCompleteCallback { events.add("complete") }
        setErrorCollectingCallback { events.add("error") }
    }

    @Test
    fun newBooksComeNewestFirstAndPageTwoContinuesPageOne() = runBlocking<Unit> {
        val collector = listen(ArchiveRetrofitCollector())
        // Each page ends with its own "complete", so page one's ten books are followed by a marker
        // before page two's two books.
        collector.collectNew(1).getOrThrow()
        collector.collectNew(2).getOrThrow()
        assertEquals(listOf("heidi", "persuasion", "sign", "scarlet", "emma", "raven", "odes", "faust", "miserables",
            "quijote", "complete", "kim", "walden", "complete"), events)
        events.clear()
        // A category limits new books to its two, newest first.
        listen(ArchiveRetrofitCollector()).collectNew(1, "Mystery")
        assertEquals(listOf("sign", "scarlet", "complete"), events)
    }

    @Test
    fun popularBooksOfACategoryAndOfALanguageComeMostDownloadedFirst() = runBlocking<Unit> {
        // Within Poetry, odes comes before raven and faust by download count; in German, faust
        // comes before heidi.
        listen(ArchiveRetrofitCollector()).collectPopular(1, "Poetry")
        listen(ArchiveRetrofitCollector()).collectPopular(1, language = "deu")
        assertEquals(listOf("odes", "raven", "faust", "complete", "faust", "heidi", "complete"), events)
    }

    @Test
    fun searchFindsByTitleAndByAuthorAndNothingForAMiss() = runBlocking<Unit> {
        listen(ArchiveRetrofitCollector()).searchCustomQuery("scarlet")
        // The upper-case query still finds both books by that author, so matching ignores case.
        listen(ArchiveRetrofitCollector()).searchCustomQuery("AUSTEN")
        // A miss still reports "complete" and returns an empty list.
        val miss = listen(ArchiveRetrofitCollector()).searchCustomQuery("no such book")
        assertEquals(listOf("scarlet", "complete", "emma", "persuasion", "complete", "complete"), events)
        assertEquals(emptyList<Any>(), miss.getOrThrow())
    }

    @Test
    fun aBookByIdHasItsSectionsInTrackOrder() {
        // getById gives sections in track order, with file names, play times and download URLs
        // built from the base address.
        val book = ArchiveOrgDataCollector().getById("emma")!!
        assertEquals(listOf("Emma", "Jane Austen", "Emma matches.", "emma"), listOf(book.title, book.author, book.description, book.key))
        assertEquals(listOf("Chapter 1", "Chapter 2"), book.sections.map { it.title })
        assertEquals(listOf("emma_01.mp3", "emma_02.mp3"), book.sections.map { it.filename })
        assertEquals(listOf(3080, 3723), book.sections.map { it.playtime })
        assertEquals("$base/download/emma/emma_01.mp3", book.sections[0].audioUrl)
        // An unknown identifier gives null instead of a book.
        assertNull(ArchiveOrgDataCollector().getAudiobookDataFromURL("https://archive.org/details/none?output=json"))
    }

    @Test
    fun collectingByIdsReportsEachBookThenCompletesAndAStoppedCollectorReportsNoMore() {
        // The unknown id none is skipped with no error, and one "complete" follows the last book.
        listen(ArchiveOrgDataCollector()).collectByIds(listOf("kim", "none", "raven"))
        assertEquals(listOf("kim", "raven", "complete"), events)
        events.clear()
        val collector = listen(ArchiveOrgDataCollector())
        // Stopping inside the first found-callback means raven is never reported and no "complete"
        // follows.
        collector.setOnBookFoundCallback { events.add(it.identifier); collector.stopCollecting() }
        collector.collectByIds(listOf("kim", "raven"))
        assertEquals(listOf("kim"), events)
    }

    @Test
    fun polishBooksComeByIdsAndBySearchTerm() = runBlocking<Unit> {
        val books = mutableListOf<String>()
        val collector = listen(WolneLekturyDataCollector())
        collector.setOnBookFoundCallback { book ->
            events.add(book.identifier)
            books.add("${book.author}: " + book.sections.joinToString { "${it.title} ${it.audioUrl} ${it.playtime}" })
        }
        // Each section is written as its title, audio URL and play time, and the two sections come
        // in order.
        collector.collectByIds(listOf("pan-tadeusz"))
        assertEquals(listOf("Adam Mickiewicz: Księga I $base/media/pan-tadeusz/pt-01.mp3 3492, " +
                "Księga II $base/media/pan-tadeusz/pt-02.mp3 3280"), books)
        val search = listen(WolneLekturyDataCollector())
        // A search term takes the place of ids: collect reports lalka, then completes.
        search.setSearchterm("prus")
        search.collect()
        assertEquals(listOf("pan-tadeusz", "complete", "lalka", "complete"), events)
    }

    @Test
    fun descriptionsComeByIds() = runBlocking<Unit> {
        assertEquals(mapOf("emma" to "Emma matches.", "persuasion" to "Anne waits."),
            ArchiveRetrofitCollector().collectDescriptions(listOf("emma", "persuasion", "kim")))
    }

    @Test
    fun withTheServerDownEachCollectorReportsAnErrorAndNoBook() = runBlocking<Unit> {
        // With the server stopped, each of the three collectors reports one error and no book, and
        // the suspending collector's result is a failure.
        catalog.server.stop()
        val result = listen(ArchiveRetrofitCollector()).collectPopular(1)
        listen(ArchiveOrgDataCollector()).collectByIds(listOf("kim"))
        listen(WolneLekturyDataCollector()).collect()
        assertEquals(listOf("error", "error", "error"), events)
        assertTrue(result.isFailure)
    }

    @Test
    fun theIdentifierListOfACategoryIsRead() {
        // The reader answers through a callback, so each result is waited on through a future for
        // at most ten seconds.
        val mystery = CompletableFuture<List<String>>()
        val none = CompletableFuture<List<String>>()
        URLIdentiferReader().readStringsFromUrl("Mystery") { mystery.complete(it) }
        URLIdentiferReader().readStringsFromUrl("Nothing") { none.complete(it) }
        assertEquals(listOf("scarlet", "sign"), mystery.get(10, TimeUnit.SECONDS))
        // An unknown category gives an empty list, not an error.
        assertEquals(emptyList<String>(), none.get(10, TimeUnit.SECONDS))
    }
}
