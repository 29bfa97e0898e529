package sanity.freeaudiobooks.activity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Interstitials are allowed only while remote config names an ad network to show them. */
object InterstitialPolicy {
    fun isAllowed(remoteConfig: FirebaseRemoteConfig): Boolean = remoteConfig.getString("primary_ad").isNotEmpty()
}
