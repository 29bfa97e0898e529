/*
 * Turns the typed text into an e-mail. Tapping send builds a SENDTO intent with a bare mailto
 * address, the feedback subject and the text, and hands it to startActivity.
 */
package sanity.freeaudiobooks.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import sanity.freeaudiobooks.R

/** A feedback form: the message is handed to an e-mail app. */
class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val message = findViewById<EditText>(R.id.feedback_text)
        findViewById<Button>(R.id.feedback_send).setOnClickListener {
            // The URI names no recipient, so only the subject and body are filled in.
            val email = Intent(Intent.ACTION_SENDTO, "mailto:".toUri())
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))
                .putExtra(Intent.EXTRA_TEXT, message.text.toString())
            try {
                startActivity(email)
                // finish comes after startActivity. When no e-mail app exists, the exception skips
                // it and the form keeps its text.
                finish()
            } catch (exception: ActivityNotFoundException) {
                Toast.makeText(this, R.string.feedback_no_email_app, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
