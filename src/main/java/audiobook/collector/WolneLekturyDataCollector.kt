package audiobook.collector

import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.SectionDataRealm
import com.google.gson.JsonObject
import io.realm.RealmList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Polish audiobooks from the Wolne Lektury API, with their mp3 media as sections: books by slug, or
 * the audiobooks whose title or author holds a search term.
 */
class WolneLekturyDataCollector : AudiobookDataCollector() {

    private var searchterm = ""

    fun setSearchterm(searchterm: String) {
        this.searchterm = searchterm
    }

    /**
     * Collects the audiobooks whose title or author holds the search term. It blocks: run it off
     * the UI thread.
     */
    fun collect() {
        try {
            val audiobooks = fetchJson("https://wolnelektury.pl/api/audiobooks/") ?: throw IOException("No audiobook list")
            collectSlugs(audiobooks.asJsonArray.map { it.asJsonObject }
                .filter { book -> listOf("title", "author").any { book[it]?.asString.orEmpty().contains(searchterm, true) } }
                .map { it["slug"].asString })
        } catch (e: Exception) {
            reportError(e)
        }
    }

    suspend fun collectByIds(slugs: List<String>) = withContext(Dispatchers.IO) { collectSlugs(slugs) }

    /**
     * There are no further pages of these books: this only completes.
     */
    fun emptyList() = reportComplete()

    private fun collectSlugs(slugs: List<String>) {
        try {
            for (slug in slugs) {
                if (isCollectingStopped) return
                fetchJson("https://wolnelektury.pl/api/books/$slug/")?.let { reportBook(bookFrom(slug, it.asJsonObject)) }
            }
            reportComplete()
        } catch (e: Exception) {
            reportError(e)
        }
    }

    private fun bookFrom(slug: String, json: JsonObject) = AudiobookDataRealm().apply {
        identifier = slug
        key = slug
        title = json["title"].asString
        author = json.getAsJsonArray("authors").joinToString { it.asJsonObject["name"].asString }
        description = json["description"]?.takeIf { it.isJsonPrimitive }?.asString
        url = json["url"]?.asString
        coverUrl = json["cover"]?.asString
        setJSONAdress("https://wolnelektury.pl/api/books/$slug/")
        site = "wolnelektury.pl"
        sections = RealmList<SectionDataRealm>().apply {
            json.getAsJsonArray("media").map { it.asJsonObject }.filter { it["type"]?.asString == "mp3" }
                .forEach { add(newSection(it["name"].asString, it["url"].asString, it["duration"]?.asString)) }
        }
    }
}
