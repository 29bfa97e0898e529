package audiobook.collector

import audiobook.realmdata.AudiobookDataRealm
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * LibriVox books from archive.org's advanced search, a page at a time: new ones, popular ones (of
 * a category or a language) and free searches. Each book found goes to the found callback, then
 * the complete callback runs; a failure goes to the error callback and comes back as a failed
 * Result. Languages are ISO 639-2 codes as Locale.getISO3Language gives them ("eng", "deu", "pol").
 */
class ArchiveRetrofitCollector : AudiobookDataCollector() {

    private val api = Retrofit.Builder()
        .baseUrl(ServerAddress.map("https://archive.org/"))
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AdvancedSearch::class.java)

    suspend fun collectNew(page: Int, category: String? = null) =
        collect(query(category = category), "publicdate desc", page)

    suspend fun collectPopular(page: Int, category: String? = null, language: String? = null) =
        collect(query(category = category, language = language), "downloads desc", page)

    suspend fun searchCustomQuery(query: String? = null, page: Int = 1, sort: String? = null, language: String? = null) =
        collect(query(text = query, language = language), sort, page)

    /**
     * Identifier to description of the given books; empty when they cannot be had.
     */
    suspend fun collectDescriptions(ids: List<String>): Map<String, String> = try {
        api.search("identifier:(${ids.joinToString(" OR ")})", listOf("identifier", "description"), null, ids.size, 1)
            .response.docs.map { ArchiveOrgDataCollector.bookFrom(it) }
            .filter { it.description != null }
            .associate { it.identifier to it.description }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyMap()
    }

    private suspend fun collect(query: String, sort: String?, page: Int): Result<List<AudiobookDataRealm>> = try {
        val books = api.search(query, FIELDS, sort, ROWS, page).response.docs.map { ArchiveOrgDataCollector.bookFrom(it) }
        books.forEach { reportBook(it) }
        reportComplete()
        Result.success(books)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        reportError(e)
        Result.failure(e)
    }

    private fun query(text: String? = null, category: String? = null, language: String? = null) =
        listOfNotNull(text?.let { "($it)" }, "collection:librivoxaudio", category?.let { "subject:\"$it\"" },
            language?.let { "language:$it" }).joinToString(" AND ")

    internal interface AdvancedSearch {
        @GET("advancedsearch.php?output=json")
        suspend fun search(
            @Query("q") query: String,
            @Query("fl[]") fields: List<String>,
            @Query("sort[]") sort: String?,
            @Query("rows") rows: Int,
            @Query("page") page: Int
        ): SearchResult
    }

    internal class SearchResult(val response: SearchResponse)

    internal class SearchResponse(val docs: List<JsonObject>)

    private companion object {
        const val ROWS = 10
        val FIELDS = listOf("identifier", "title", "creator", "description")
    }
}
