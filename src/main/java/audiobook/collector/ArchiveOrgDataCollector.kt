package audiobook.collector

import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.SectionDataRealm
import com.google.gson.JsonObject
import io.realm.RealmList
import logging.DebugLog

/**
 * Books from archive.org by identifier, read from their details JSON, with their audio files in
 * track order as sections. These calls block: run them off the UI thread.
 */
class ArchiveOrgDataCollector : AudiobookDataCollector() {

    /**
     * Reports each book found, in the given order, and then completes; an identifier that the
     * server does not know is skipped, and a server that cannot be reached is reported as an error.
     */
    fun collectByIds(ids: List<String>) {
        try {
            for (id in ids) {
                if (isCollectingStopped) return
                fetchBook(detailsUrl(id))?.let { reportBook(it) }
            }
            reportComplete()
        } catch (e: Exception) {
            reportError(e)
        }
    }

    fun getById(identifier: String?): AudiobookDataRealm? = getAudiobookDataFromURL(detailsUrl(identifier))

    /**
     * The book at a details address such as https://archive.org/details/<id>?output=json, or null
     * when it cannot be had.
     */
    fun getAudiobookDataFromURL(url: String): AudiobookDataRealm? = try {
        fetchBook(url)
    } catch (e: Exception) {
        DebugLog.e("ArchiveOrgDataCollector", "Cannot read $url", e)
        null
    }

    private fun fetchBook(url: String): AudiobookDataRealm? {
        val details = fetchJson(url)?.asJsonObject ?: return null
        val book = bookFrom(details.getAsJsonObject("metadata"))
        // LibriVox items hold each part in several formats; the 64 kbit/s MP3 files are the parts.
        val files = details.getAsJsonObject("files").entrySet()
            .map { (name, file) -> name.trimStart('/') to file.asJsonObject }
            .filter { (_, file) -> file["format"]?.asString == "64Kbps MP3" }
            .sortedBy { (_, file) -> file["track"]?.asString?.substringBefore('/')?.toIntOrNull() ?: Int.MAX_VALUE }
        book.sections = RealmList<SectionDataRealm>().apply {
            for ((name, file) in files) {
                add(newSection(file["title"]?.asString ?: name,
                    ServerAddress.map("https://archive.org/download/${book.identifier}/$name"), file["length"]?.asString))
            }
        }
        return book
    }

    companion object {
        private fun detailsUrl(identifier: String?) = "https://archive.org/details/$identifier?output=json"

        /**
         * A book from archive.org metadata (a details page or a search result), whose values may
         * stand alone or in arrays.
         */
        internal fun bookFrom(metadata: JsonObject) = AudiobookDataRealm().apply {
            fun text(name: String) = metadata[name]?.let { if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString else it.asString }
            identifier = text("identifier")
            key = identifier
            title = text("title")
            author = text("creator")
            description = text("description")
            url = "https://archive.org/details/$identifier"
            setJSONAdress(detailsUrl(identifier))
            coverUrl = ServerAddress.map("https://archive.org/services/img/$identifier")
            site = "archive.org"
        }
    }
}
