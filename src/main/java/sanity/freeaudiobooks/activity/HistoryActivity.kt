package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.HistoryFragment

/**
 * The listening history, newest first, each book with its progress.
 */
class HistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState) { HistoryFragment() }
    }
}
