package sanity.freeaudiobooks.activity

import ads.InterstitialAdHelper
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.audiobook.core.SettingsPrefs

/**
 * A screen that shows stored data: updateData runs when the screen comes to the front, and again
 * whenever a download completes or a section changes its download state.
 */
abstract class DataActivity : MyActivity() {
    protected val adConfig: InterstitialAdHelper by lazy {
        InterstitialAdHelper(this, "ca-app-pub-0000000000000000/0000000000")
    }

    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateData()
        }
    }

    abstract fun updateData()

    /** Premium users see no ads, so the backfill after starting the player is skipped for them. */
    protected fun shouldSkipBackfill(config: InterstitialAdHelper): Boolean = SettingsPrefs.isPremium(this)

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        filter.addAction("COMPLETE_ACTION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(refreshReceiver, filter)
        }
        updateData()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(refreshReceiver)
    }
}
