package sanity.freeaudiobooks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.audiobook.ui.LocalizedAudiobooksListFragment

/**
 * The books in the language of "LANGUAGE_EXTRA" (an ISO 639-2 code such as "deu"); without it,
 * the device's language.
 */
class LocalizedLibrivoxActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showList(savedInstanceState) {
            intent.getStringExtra("LANGUAGE_EXTRA")?.let { LocalizedAudiobooksListFragment.newInstance(it, "avg_rating desc") }
                ?: LocalizedAudiobooksListFragment.newInstance()
        }
    }
}
