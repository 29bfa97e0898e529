package audiobook.collector

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The one setting for where the book lists come from: the system property
 * "freeaudiobooks.server" holds a base address (such as http://localhost:8080, where the stand-in
 * in stubs/catalogserver answers) that takes the place of each real host. Unset, the real hosts
 * are used.
 */
object ServerAddress {
    const val PROPERTY = "freeaudiobooks.server"
    private val hosts = listOf("https://archive.org/", "https://wolnelektury.pl/", "https://identifiers.example/")

    @JvmStatic
    fun map(url: String): String {
        val base = System.getProperty(PROPERTY) ?: return url
        val host = hosts.firstOrNull { url.startsWith(it) } ?: return url
        return base.trimEnd('/') + "/" + url.substring(host.length)
    }
}

internal val httpClient = OkHttpClient()

/**
 * The JSON at the address (mapped by ServerAddress); null when the server answers with an error
 * such as 404. Throws when the server cannot be reached.
 */
internal fun fetchJson(url: String): JsonElement? =
    httpClient.newCall(Request.Builder().url(ServerAddress.map(url)).build()).execute().use { response ->
        if (response.isSuccessful) JsonParser.parseString(response.body!!.string()) else null
    }
