package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.RecommendedBooksFragment

/**
 * The recommended books, kept as the stored "RECOMMENDED" list that the home screen reads.
 */
class RecommendedBooksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState) { RecommendedBooksFragment() }
    }
}
