package sanity.freeaudiobooks

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import app.browser.MediaLibrary
import audiobook.realmdata.AudiobookDataRealm

/**
 * Plays an audiobook's sections and is the app's media browser service.
 */
class URLPlayerService : MediaBrowserServiceCompat() {
    inner class LocalBinder : Binder() {
        fun getService(): URLPlayerService = this@URLPlayerService
    }

    private val binder = LocalBinder()
    private val mediaLibrary = MediaLibrary()
    private lateinit var mediaSession: MediaSessionCompat
    private var audiobook: AudiobookDataRealm? = null
    private var sectionIndex = 0

    fun getCurrentAudiobook(): AudiobookDataRealm? = audiobook

    fun getCurrentSectionIndex(): Int = sectionIndex

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "URLPlayerService")
        sessionToken = mediaSession.sessionToken
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(if (rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) == true) "__RECENT__" else "__ROOT__", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mediaLibrary.loadChildren(parentId, this))
    }

    override fun onDestroy() {
        mediaSession.release()
        super.onDestroy()
    }
}
