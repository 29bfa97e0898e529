/*
 * Shows the search screen. showList places the results fragment in the search layout. The query
 * field's editor action trims the text and, if anything is left, has the fragment in
 * list_container collect books for that term.
 */
package sanity.freeaudiobooks.activity

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.SearchAudiobookFragment
import sanity.freeaudiobooks.R

/**
 * A query field above the search results: its search action hands the query to the list.
 */
class SearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState, R.layout.activity_search) { SearchAudiobookFragment.newInstance() }
        findViewById<EditText>(R.id.search_query).setOnEditorActionListener { view, _, _ ->
            val query = view.text.toString().trim()
            if (query.isNotEmpty()) {
                (supportFragmentManager.findFragmentById(R.id.list_container) as SearchAudiobookFragment)
                    .collectBySearchTerm(query)
            }
            // A blank query returns false, which leaves the editor action to its default handling.
            query.isNotEmpty()
        }
    }
}
