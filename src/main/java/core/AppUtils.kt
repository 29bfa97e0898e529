/*
 * Groups stateless helpers used across the app: crash and debug logging, Cast context loading, a
 * night-mode colour choice, connectivity, package and service checks, opening a book screen or
 * details dialog, and preference-backed counters and version tracking. The details dialog routes
 * the raw book description through extractDescription, which turns HTML into trimmed plain text by
 * cutting fixed marker phrases. The counters persist in the default SharedPreferences, while the
 * version check keeps its own keys in a file named "prefs". Functions without @JvmStatic are
 * reached from Java through AppUtils.INSTANCE.
 */
package core

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import android.text.Html
import android.view.Window
import android.widget.TextView
import androidx.core.text.HtmlCompat
import audiobook.realmdata.AudiobookDataRealm
import callbacks.Callback
import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.DebugLog
import logging.Logger
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.activity.BookActivity
import java.util.Locale
import java.util.concurrent.Executors

object AppUtils {

    /**
     * Records the exception in Crashlytics as a non-fatal report; the app keeps running.
     */
    @JvmStatic
    fun logException(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    @JvmStatic
    fun log(message: String) {
        DebugLog.log(message)
    }

    /**
     * Adds a breadcrumb to the Crashlytics log that is sent along with the next crash or non-fatal
     * report, unlike log, which goes to DebugLog.
     */
    @JvmStatic
    fun logMessage(log: String) {
        FirebaseCrashlytics.getInstance().log(log)
    }

    /**
     * Result arrives through the callback, not a return value: a CastContext on success, or null
     * when loading fails or the call itself throws.
     */
    @JvmStatic
    fun getCastContext(context: Context, callback: (CastContext?) -> Unit) {

        try {

            val executor = Executors.newSingleThreadExecutor()

            // Listeners added without an executor run on the main thread, so the callback may
            // touch UI.
            CastContext.getSharedInstance(context, executor)
                .addOnSuccessListener { castContext ->

                    callback.invoke(castContext) // Deliver the CastContext asynchronously

                }
                .addOnFailureListener { exception ->
                    callback.invoke(null) // Indicate failure
                }
            // The loading task is already queued; its thread ends once the task is done.
            executor.shutdown()
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invoke(null) // Indicate failure
        }
    }

    /* use instead of getResources().getColor(R.color.nameofColor); */
    @JvmStatic
    fun getThemeColor(context: Context): Int {
        val currentNightMode: Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Night mode maps to black, day mode to white, and an undefined or unexpected mode also
        // falls back to black.
        return when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> context.resources.getColor(R.color.black)
            Configuration.UI_MODE_NIGHT_NO -> context.resources.getColor(R.color.white)
            Configuration.UI_MODE_NIGHT_UNDEFINED -> context.resources.getColor(R.color.black)
            else -> context.resources.getColor(R.color.black)
        }
    }

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when no network is active, which the next line reports as not connected.
        val activeNetworkInfo = cm.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    @JvmStatic
    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        val installed = try {
            // Only the lookup's success matters; the returned PackageInfo is discarded, and a
            // missing package throws NameNotFoundException, which becomes false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return installed
    }

    @JvmStatic
    fun logEvent(logger: Logger, message: String?) {
        logger.log(message)
    }

    @JvmStatic
    fun openBookActivity(activity: Activity, book: AudiobookDataRealm?, callback: Callback?) {
        val intent = Intent(activity, BookActivity::class.java)
        // The receiving activity has to read this same key; a null book is still put under it.
        intent.putExtra("AUDIOBOOK_DATA_EXTRA", book)
        activity.startActivity(intent)
        // Runs right after the start request, before BookActivity is shown, so it signals that the
        // launch was requested, not that the screen finished.
        callback?.onComplete()
    }


    @JvmStatic
    fun showBookDetailsDialog(context: Context, audiobookData: AudiobookDataRealm) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_book_details);

        val textViewTitle = dialog.findViewById<TextView>(R.id.textView_title)
        textViewTitle.text = audiobookData.title

        val textViewAuthor = dialog.findViewById<TextView>(R.id.textView_author_name)
        textViewAuthor.text = audiobookData.author

        val textViewDescription = dialog.findViewById<TextView>(R.id.textView_description)
        val cleanDescription = extractDescription(audiobookData.description)

        // Only a null description gets the fallback string; a description that cleans down to
        // empty text still shows as an empty view.
        if (cleanDescription != null) {
            textViewDescription.text = Html.fromHtml(cleanDescription)
        } else {
            textViewDescription.setText(R.string.details_not_available)
        }
        dialog.show()
    }

    /**
     * Returns null only for null input, otherwise plain text with leading credits and trailing
     * boilerplate cut off.
     */
    @JvmStatic
    fun extractDescription(originalDescription: String?): String? {
        if (originalDescription == null) {
            return null
        }

        // Convert the HTML description to plain text
        var descriptionContent: String
        descriptionContent = HtmlCompat.fromHtml(originalDescription, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        // The second pass handles two spaces before a newline: "a  \nb" becomes "a \nb" and then
        // "a\nb".
        descriptionContent = descriptionContent.replace(" \n", "\n").replace(" \n", "\n")

        // Define the regular expression to match the desired pattern
        val regex1 = "Libri(.*?)[^A-Z](?<!\\()\\.(?![\\w\\s]*[\\)])".toRegex()
        // Lazily matches "Libri" up to the first period that follows a non-uppercase character and
        // is not inside parentheses; for "Intro Libri text. Story" the split gives ["Intro ", "
        // Story"].
        val result1 = descriptionContent.split(regex1)

        result1.dropLastWhile {
            it.isEmpty()
        }.toTypedArray().apply {
            // No match leaves one piece, so the converted text is returned as is, skipping the
            // later cuts and trimming.
            if (size < 2) {
                return descriptionContent
            } else {
                val stringBuilder = StringBuilder()
                // Keeps everything after the first match, dropping the prefix; later matches are
                // removed and their surrounding pieces joined without separators.
                for (i in 1 until result1.size) {
                    stringBuilder.append(result1[i])
                }
                descriptionContent = stringBuilder.toString()
            }
        }


        // Keeps only the text before the first "For further"; if the phrase opens the text, the
        // result becomes empty.
        val regex2 = "For further".toRegex()
        val result2 = descriptionContent.split(regex2)

        result2.dropLastWhile {
            it.isEmpty()
        }.toTypedArray().apply {
            if (size > 1) {
                descriptionContent = StringBuilder(result2[0]).toString()
            }
        }

        // Same cut for "For more free", applied to the already shortened text.
        val regex3 = "For more free".toRegex()
        val result3 = descriptionContent.split(regex3)
        result3.dropLastWhile {
            it.isEmpty()
        }.toTypedArray().apply {
            if (size > 1) {
                descriptionContent = StringBuilder(result3[0]).toString()
            }
        }

        //remove white spaces at beginning and end:

        descriptionContent =
            StringBuilder(descriptionContent.trim { it <= ' ' }).toString()

        if (descriptionContent.contains("For more infor")) {
            // Unlike the earlier cuts, this keeps text after the match, which runs from "For more
            // infor" to the first "/ ".
            val regex4 = "For more infor(.*?)/ ".toRegex()
            val result4 = descriptionContent.split(regex4)
            result4.dropLastWhile {
                it.isEmpty()
            }.toTypedArray().apply {
                if (size > 1) {
                    val stringBuilder = StringBuilder()
                    for (i in 1 until result4.size) {
                        stringBuilder.append(result4[i])
                    }
                    descriptionContent = stringBuilder.toString()
                }
            }
        }

        // Removes one fixed literal wherever it occurs, then trims again since removal can leave
        // edge whitespace.
        val descriptionContentNew = descriptionContent.replace("John Ormsby).", "")
        descriptionContent = descriptionContentNew.trim { it <= ' ' }

        return descriptionContent
    }

    /**
     * Returns the stored value and writes value plus one, so the first call for a key returns 1
     * and stores 2; at Int.MAX_VALUE the increment wraps to Int.MIN_VALUE.
     */
    fun getAndIncrementCounter(context: Context?, key: String?): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Retrieve the counter value from SharedPreferences or set it to 1 if it doesn't exist.
        val counter = sharedPreferences.getInt(key, 1)

        // Increment the counter value by 1.
        val newCounter = counter + 1
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate second call already sees the new value.
        val editor = sharedPreferences.edit()
        editor.putInt(key, newCounter)
        editor.apply()

        // Return the original counter value before incrementing.
        return counter
    }

    /**
     * Same read-then-increment as getAndIncrementCounter, but a missing key starts from
     * defaultValue, e.g. 10 is returned and 11 stored.
     */
    fun getAndIncrementCounterWithDefault(context: Context?, key: String?, defaultValue: Int): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Retrieve the counter value from SharedPreferences or use defaultValue if it doesn't exist.
        val counter = sharedPreferences.getInt(key, defaultValue)

        // Increment the counter value by 1.
        val newCounter = counter + 1
        val editor = sharedPreferences.edit()
        editor.putInt(key, newCounter)
        editor.apply()

        // Return the original counter value before incrementing.
        return counter
    }


    fun getCountryCode(context: Context): String {
        var countryCode: String
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Check local simcard country iso code
            var iso = manager.simCountryIso
            // Only two-letter ISO codes are accepted; other lengths fall through to the next
            // source.
            if (iso != null && iso.length == 2) {
                countryCode = iso.lowercase().uppercase(Locale.ROOT)
                return countryCode
            }

            // Get phone type 1 = gsm sim card, 2=cdma
            val phoneType = manager.phoneType

            // if device is not in CDMA mode, user's current specific country code
            // can be retrieved from: getNetworkCountryIso().
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                // Network country is read only outside CDMA mode, where it reflects the current
                // network.
                iso = manager.networkCountryIso
                if (iso != null && iso.length == 2) {
                    countryCode = iso.lowercase().uppercase(Locale.ROOT)
                    return countryCode
                }
            }
        } catch (ignored: Exception) {
        }
        // System common one if nothing found!
        countryCode = Locale.getDefault().country
        // Reached when neither telephony source yields a two-letter code or when telephony access
        // throws, so the device locale supplies the country.
        countryCode = countryCode.uppercase(Locale.ROOT)
        return countryCode
    }

    /**
     * Returns true once per version code for each checkTag, because the current code is stored
     * under a tag-specific key after a mismatch; the first run compares against 0.
     */
    fun isVersionChanged(context: Context, checkTag: String): Boolean {
        val versionNameTag = "versionName$checkTag"
        val pm = context.packageManager
        var result = false
        try {
            val pInfo = pm.getPackageInfo(context.packageName, 0)
            val versionCode = pInfo.versionCode
            val pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            // Each checkTag has its own key, so separate callers each see the same upgrade once.
            val storedVersion = pref.getInt(versionNameTag, 0)

            if (versionCode != storedVersion) {
                val edit = pref.edit()
                edit.putInt(versionNameTag, versionCode)
                edit.apply()
                result = true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return result
    }

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Compares fully qualified class names; the first match returns true and logs, otherwise
        // every listed service is checked before returning false.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                DebugLog.log("service IS running")
                return true
            }
        }
        DebugLog.log("service is NOT running")
        return false
    }
}
