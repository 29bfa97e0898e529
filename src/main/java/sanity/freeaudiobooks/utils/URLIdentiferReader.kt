/*
 * Fetches a category's identifier list over HTTP on a new background thread and passes it to the
 * caller's callback from that thread. Callers must not assume the callback runs on their own
 * thread.
 */
package sanity.freeaudiobooks.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class URLIdentiferReader {
    fun readStringsFromUrl(category: String, callback: (List<String>) -> Unit) {
        thread {
            val identifiers = mutableListOf<String>()
            try {
                val url = URL(audiobook.collector.ServerAddress.map("https://identifiers.example/audiobooks/identifiers/$category.txt"))
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"

                val responseCode = connection.responseCode
                // Only an exact 200 status reads the body. Any other code, including other 2xx
                // codes, leaves the list empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    reader.use {
                        // Each line, including blank ones, is added unchanged as one identifier.
                        it.forEachLine { line ->
                            identifiers.add(line)
                        }
                    }
                } else {
                    println("Error: Server returned response code $responseCode")
                }
            } catch (e: Exception) {
                // Exceptions are logged, not rethrown, so a failure partway through still delivers
                // the lines read so far.
                e.printStackTrace()
            } finally {
                // The callback always receives whatever was read, even after an error.
                callback(identifiers)
            }
        }
    }
}
