package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.LocalizedAudiobooksListFragment

/**
 * The Polish list: the Wolne Lektury books, which the localized list collects for "pol".
 */
class WolneLekturyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState) { LocalizedAudiobooksListFragment.newInstance("pol", "avg_rating desc") }
    }
}
