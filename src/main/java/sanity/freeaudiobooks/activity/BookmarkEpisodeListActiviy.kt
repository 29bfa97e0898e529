/*
 * Hosts the bookmarks list. onCreate hands showList the saved state and a lambda that builds a new
 * BookmarksFragment, and showList places the fragment.
 */
package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.BookmarksFragment

/**
 * The bookmarks, one card per book.
 */
class BookmarkEpisodeListActiviy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState) { BookmarksFragment.newInstance() }
    }
}
