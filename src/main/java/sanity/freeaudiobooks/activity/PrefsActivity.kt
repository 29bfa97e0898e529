package sanity.freeaudiobooks.activity

import android.os.Bundle
import android.preference.PreferenceActivity
import sanity.freeaudiobooks.R

/**
 * The settings: the book languages listed in the drawer ("prefLanguages"), and the downloading
 * switches that SettingsPrefs reads. Values go to the default shared preferences.
 */
@Suppress("DEPRECATION")
class PrefsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
