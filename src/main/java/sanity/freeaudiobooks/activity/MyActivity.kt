package sanity.freeaudiobooks.activity

import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Base of the app's screens: analytics, remote config, and whether the player control bar is
 * shown (set from remote config by the main screen).
 */
open class MyActivity : AppCompatActivity() {
    lateinit var analytics: FirebaseAnalytics
    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    var showPlayerControlBar = false
}
