/*
 * Drives URLPlayerService through a local binding. onCreate starts the service with the launching
 * extras, onStart binds and onStop unbinds, so the screen can control playback only between
 * onStart and onStop. While bound, the connection keeps the service in playerService and registers
 * a listener that redraws the title, section and play label through showState. Button handlers
 * reach the service through the nullable field, so taps before the binding completes do nothing.
 */
package sanity.freeaudiobooks.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import audiobook.realmdata.AudiobookDataRealm
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.URLPlayerService

/**
 * The player screen: starts URLPlayerService with this screen's extras (book, section, time in
 * milliseconds), so that playing goes on when the screen is left, and controls it while bound.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * This is null whenever the screen is not bound. Every use goes through ?. or an early return.
     */
    private var playerService: URLPlayerService? = null
    private lateinit var titleView: TextView
    private lateinit var sectionView: TextView
    private lateinit var playButton: Button

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val service = (binder as URLPlayerService.LocalBinder).getService()
            playerService = service
            // The listener lets the service push later changes. The showState call right after
            // draws the current state without waiting for one.
            service.listener = { showState() }
            showState()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            playerService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        titleView = findViewById(R.id.tvTitle)
        sectionView = findViewById(R.id.tvSection)
        playButton = findViewById(R.id.btnPlay)
        // The title is taken from the extras first, so the screen is not blank before binding.
        // showState later replaces it with the service's current book.
        titleView.text = intent.getParcelableExtra<AudiobookDataRealm>("AUDIOBOOK_DATA_EXTRA")?.title
        // A saved state means the screen is being recreated, so starting the service again is
        // skipped.
        if (savedInstanceState == null) {
            startService(Intent(this, URLPlayerService::class.java).putExtras(intent))
        }
        playButton.setOnClickListener { playerService?.togglePlay() }
        findViewById<Button>(R.id.btnPrevious).setOnClickListener { playerService?.skip(-1) }
        findViewById<Button>(R.id.btnNext).setOnClickListener { playerService?.skip(1) }
        findViewById<Button>(R.id.btnBookmark).setOnClickListener { askBookmarkName() }
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, URLPlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // The listener is cleared before unbinding, so the service stops calling back into a
        // screen that is no longer shown.
        playerService?.listener = null
        playerService = null
        unbindService(connection)
    }

    private fun showState() {
        val service = playerService ?: return
        val book = service.getCurrentAudiobook() ?: return
        titleView.text = book.title
        // getOrNull keeps an index outside the list from throwing; for example, index 5 on a
        // three-section book leaves the section line empty.
        sectionView.text = book.sections?.getOrNull(service.getCurrentSectionIndex())?.title
        playButton.setText(if (service.isPlaying()) R.string.player_pause else R.string.book_play_action)
    }

    /** Asks the bookmark's name, the section's title by default, and adds it where playing is. */
    private fun askBookmarkName() {
        // The service captured here is the one the dialog's OK button uses, even if the screen
        // unbinds before OK is tapped.
        val service = playerService ?: return
        val nameField = EditText(this)
        // The default name is the section title currently shown.
        nameField.setText(sectionView.text)
        AlertDialog.Builder(this)
            .setTitle(R.string.player_add_bookmark)
            .setView(nameField)
            .setPositiveButton(android.R.string.ok) { _, _ -> service.addBookmark(nameField.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
