/*
 * Main launcher screen of the app: it hosts HomeFragment, builds a navigation drawer of categories
 * and audiobook sources, and connects remote config, analytics, ads, rating prompts, premium
 * offers and casting. onCreate first copies remote-config values into fields (initAnalytics), then
 * builds the fragment, toolbar, ads, drawer and startup tasks in a fixed order, and finally
 * handles a deep link and asks for notification permission. Those fields are shared state: the
 * back handler, onResume and the drawer click handler all decide what to show from them. onResume
 * rebuilds the language-dependent drawer entries and advances the counters that trigger the rate
 * dialog and the forced premium dialog.
 */
package sanity.freeaudiobooks.activity

import ads.BackfillAdHelper
import ads.InterstitialAdHelper
import billing.FreeUserHelper
import billing.PremiumDialog
import app.audiobook.core.AppPreferences
import core.AppUtils
import app.audiobook.core.ChangelogDialog
import app.audiobook.core.LanguageUtils
import app.audiobook.core.RateDialog
import app.audiobook.core.RealmStore
import app.audiobook.core.SettingsPrefs
import app.audiobook.core.StorageUtils
import logging.DebugLog
import rating.StarRatingDialog
import app.audiobook.ui.HomeFragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.net.toUri

import audiobook.collector.ArchiveOrgDataCollector
import audiobook.realmdata.AudiobookDataRealm

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import io.realm.Realm

import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.MissingResourceException
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.mikepenz.materialdrawer.model.SectionDrawerItem

import sanity.freeaudiobooks.R

/**
 * Acts as the HomeFragment listener: a categories tap opens the drawer, and each navigation may
 * show an interstitial.
 */
class MenuActivity : MyActivity(), HomeFragment.CategoriesListener, HomeFragment.NavigationListener {

    private lateinit var toolbar: Toolbar
    private lateinit var drawer: com.mikepenz.materialdrawer.Drawer
    private lateinit var logger: AppEventsLogger
    /**
     * True from runStartupTasks until the end of the first onResume, so the on_resume_exclusive
     * rate moment ignores the resume that directly follows creation.
     */
    private var firstResume = true
    private lateinit var backfillHandler: BackfillAdHelper
    /**
     * Gate for every interstitial shown through showInterstitial; it starts true and
     * applyRemoteConfig overwrites it.
     */
    private var exploreInterstitialOn = true

    private var rateOnExit = false
    /**
     * Number of skips for the exit rating dialog, taken as a Long from remote config and narrowed
     * to Int when the dialog is shown.
     */
    private var exitRateSkip = 0L
    private var rateDialogType = ""
    private var rateDialogMoment = ""
    /**
     * Base for the rate counter thresholds; initAds sets it to 3, so the on-create moment fires at
     * a count of 3 and the on-resume moments at 6.
     */
    private var rateCountBase = 0
    private var primaryAd = ""
    private lateinit var interstitialAd: InterstitialAdHelper
    /**
     * Created only for non-premium users when no changelog is shown; onDestroy releases it if
     * present.
     */
    private var freeUserHelper: FreeUserHelper? = null
    private var premium = false
    private lateinit var premiumHelper: PremiumDialog
    private lateinit var callbackManager: CallbackManager
    /**
     * All category drawer items share this identifier, so the click handler tells them apart by
     * their displayed name, not by id.
     */
    private val categoryItemId = 2L
    private val wolneLekturyItemId = 3L
    private val librivoxItemId = 4L
    /**
     * Lazy so that one listener instance is created and reused by every PremiumDialog this
     * activity builds.
     */
    private val premiumListenerLazy by lazy { PremiumListener(this) }

    /**
     * Requires toolbar to be set and logger to exist, because the click handler logs through it;
     * initialize calls setupToolbar and initAds before this.
     */
    private fun setupDrawer() {
        val categories = resources.getStringArray(R.array.l_AudiobookCategoryString)
        val categoriesUrls = resources.getStringArray(R.array.AudiobookCategoryUrlPart)

        // The name-to-URL-part map is filled before sorting, so each display name stays paired
        // with the URL part at its original index, e.g. categories[2] maps to categoriesUrls[2]
        // whatever position the name ends up in.
        val map = HashMap<String, String>()
        for (index in categories.indices) {
            map[categories[index]] = categoriesUrls[index]
        }
        // Sorting happens after the map is filled, so only the drawer order becomes alphabetical.
        categories.sort()

        // Fixed entries use identifiers 8, 5, 6 and 7 that onDrawerItemClick switches on;
        // withSelectedItem(-1) leaves no entry highlighted at start.
        val drawerBuilder =
            DrawerBuilder().withActivity(this).withToolbar(toolbar).addDrawerItems(SectionDrawerItem().withName(R.string.drawer_item_categories).withDivider(false))
                .addDrawerItems(
                    PrimaryDrawerItem().withName(R.string.drawer_item_name_discover_new).withIdentifier(8)
                        .withIcon(CommunityMaterial.Icon.cmd_star_circle)
                        .withTextColorRes(R.color.color_primary)
                        .withIconColorRes(R.color.color_primary),
                    PrimaryDrawerItem()
                        .withName(resources.getString(R.string.drawer_item_your_favorites).uppercase())
                        .withIdentifier(5)
                        .withIcon(CommunityMaterial.Icon.cmd_bookmark),
                    PrimaryDrawerItem()
                        .withName(resources.getString(R.string.drawer_item_downloaded).uppercase())
                        .withIdentifier(6)
                        .withIcon(CommunityMaterial.Icon.cmd_download),
                    PrimaryDrawerItem().withName(resources.getString(R.string.list_bar_main_item).uppercase()).withIdentifier(7)
                        .withIcon(R.drawable.home_library_logo)
                        .withIconColorRes(R.color.colorPhoneSecondary).withIconTintingEnabled(true),
                    SectionDrawerItem().withName(R.string.drawer_item_main_categories).withDivider(false)
                ).withOnDrawerItemClickListener { _, _, drawerEntry ->
                    onDrawerItemClick(map, drawerEntry)
                }.withSelectedItem(-1)

        for (category in categories) {
            drawerBuilder.addDrawerItems(
                PrimaryDrawerItem().withName(category).withIdentifier(categoryItemId)
            )
        }
        drawer = drawerBuilder.build()

        // premium is read here and is later used by runStartupTasks, onCreateOptionsMenu and
        // onResume, so this method must run before them.
        premium = SettingsPrefs.isPremium(this)

        // premiumHelper is assigned only in this branch; onResume and the id 9 drawer entry use it
        // only when premium is false, which is exactly when it exists.
        if (!premium) {
            premiumHelper = PremiumDialog(this, premiumListener)
            premiumHelper.loadProducts()
            drawer.addItemAtPosition(
                PrimaryDrawerItem().withName(R.string.drawer_item_premium).withIdentifier(9).withIcon(CommunityMaterial.Icon.cmd_star).withIconColorRes(R.color.color_orange_dark)
                    .withTextColorRes(R.color.color_orange_dark), 1
            )
        }
    }

    /**
     * Dispatches by drawer identifier; the map turns a category's display name back into its URL
     * part, and the Boolean is returned to the drawer's click listener.
     */
    private fun onDrawerItemClick(
        map: HashMap<String, String>,
        drawerEntry: IDrawerItem<*, *>
    ): Boolean {
        val drawerItemId = drawerEntry.identifier
        when (drawerItemId) {
            // Opens the store page for this app, falling back to the web page when no activity can
            // handle the store URI.
            1L -> {
                val appPackageName = packageName
                AppUtils.logEvent(logger, "drawer-rate")
                try {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "market://details?id=$appPackageName".toUri()
                        )
                    )
                } catch (exception: ActivityNotFoundException) {
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=$appPackageName".toUri()
                        )
                    )
                }
                return true
            }

            // Category entries pass the URL part looked up by name to AudiobookListActiviy;
            // without a network connection only a toast is shown and nothing is logged.
            categoryItemId -> {
                val categoryIntent = Intent(this, AudiobookListActiviy::class.java)
                categoryIntent.action = "COLLECT_CATEGORY_ACTION"
                val categoryItem = drawerEntry as PrimaryDrawerItem
                // The lookup needs the name exactly as stored in the map, so renaming an item
                // changes its code to null.
                val categoryName = categoryItem.name.toString()
                val categoryCode = map[categoryName]
                categoryIntent.putExtra("CATEGORY_EXTRA", categoryCode)

                DebugLog.info(categoryItem.name.toString())
                if (AppUtils.isNetworkConnected(this)) {
                    AppUtils.logEvent(logger, "drawer_cat-$categoryCode")
                    AppUtils.logEvent(logger, "drawer_cat_CLICKED")
                    startActivity(categoryIntent)
                    showInterstitial()
                } else {
                    val text = this.getString(R.string.error_dialog_body_connection)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
            }

            8L -> {
                val bookRecommendationIntent = Intent(this, RecommendedBooksActivity::class.java)
                DebugLog.info((drawerEntry as PrimaryDrawerItem).name.toString())
                if (AppUtils.isNetworkConnected(this)) {
                    AppUtils.logEvent(logger, "drawer_our_CLICKED")
                    startActivity(bookRecommendationIntent)
                    showInterstitial()
                } else {
                    val text = this.getString(R.string.error_dialog_body_connection)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
            }

            // Unlike the category entry, no toast is shown here when offline; the click is simply
            // ignored.
            wolneLekturyItemId -> {
                val collectAudiobookIntent = Intent(this, WolneLekturyActivity::class.java)
                if (AppUtils.isNetworkConnected(this)) {
                    AppUtils.logEvent(logger, "drawer_cat-wolnelektury")
                    startActivity(collectAudiobookIntent)
                    showInterstitial()
                }
                return true
            }

            // The item's description holds the language code that updateDrawerItems put there.
            librivoxItemId -> {
                val collectAudiobookIntent = Intent(this, LocalizedLibrivoxActivity::class.java)

                if (AppUtils.isNetworkConnected(this)) {
                    val localizedItem = drawerEntry as PrimaryDrawerItem
                    val categoryNameEng = localizedItem.name.toString()
                    val categoryCodeEng = map[categoryNameEng]
                    AppUtils.logEvent(logger, "drawer_cat-localized-librivox-$categoryCodeEng")
                    val code = localizedItem.description.text.toString()
                    var iso3LanguageCode = "eng"
                    try {
                        // Converts a two-letter code to a three-letter one, e.g. "pl" becomes
                        // "pol"; if the locale has no three-letter code, the "eng" default is
                        // kept.
                        iso3LanguageCode = Locale(code).isO3Language
                    } catch (exception: MissingResourceException) {
                    }
                    collectAudiobookIntent.putExtra("LANGUAGE_EXTRA", iso3LanguageCode)
                    startActivity(collectAudiobookIntent)
                    showInterstitial()
                }
            }

            5L -> {
                val bookmarksIntent = Intent(this, BookmarkEpisodeListActiviy::class.java)
                startActivity(bookmarksIntent)
                return true
            }

            6L -> {
                logger.logEvent("drawer-downloaded")
                val downloadedAudiobooksIntent = Intent(this, DownloadedListActiviy::class.java)
                startActivity(downloadedAudiobooksIntent)
                showInterstitial()
            }

            // Starts the other app if it is installed; otherwise it opens its store listing, with
            // the same store-then-web fallback as the rate entry.
            7L -> {
                analytics.setUserProperty("drawer_podcasts", rateDialogType.replace("_", ""))

                val launchIntent =
                    packageManager.getLaunchIntentForPackage("sanity.podcast.freak")

                if (launchIntent != null) {
                    startActivity(launchIntent)
                } else {
                    val appId = "sanity.podcast.freak"

                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, "market://details?id=$appId".toUri()
                            )
                        )
                    } catch (exception: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "https://play.google.com/store/apps/details?id=$appId".toUri()
                            )
                        )
                    }
                }
            }

            9L -> {
                analytics.logEvent("premium_from_drawer", null)
                premiumHelper.show()
                return true

            }

            // Builds a fresh PremiumDialog to consume purchases, not the premiumHelper field, so
            // it works even when premium is true.
            10L -> {
                PremiumDialog(
                    this, premiumListener
                ).consumeInAppPurchases()
                return true
            }

            else -> {

                return false
            }
        }
        // Branches that do not return early (categories, 8, source entries, downloaded, other app)
        // reach this line and report the click as handled.
        return true
    }

    /**
     * Copies remote-config values into fields and AppPreferences so other screens and the handlers
     * here can read them; user-property values have underscores removed, e.g. "on_resume" is sent
     * as "onresume".
     */
    private fun applyRemoteConfig() {
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Interstitials stay on only when both the remote flag and InterstitialPolicy allow them.
        exploreInterstitialOn = remoteConfig.getBoolean("is_explore_interstitial_on") && InterstitialPolicy.isAllowed(remoteConfig)
        rateOnExit = remoteConfig.getBoolean("activity_on_exit_rate")
        exitRateSkip = remoteConfig.getLong("activity_on_exit_rate_skip")

        val loadFacebookAd = remoteConfig.getBoolean("load_facebook_ad")
        val showNotification = remoteConfig.getBoolean("custom_notification")
        primaryAd = remoteConfig.getString("primary_ad")
        // The remote load_facebook_ad flag is used only when primary_ad is "admob"; for any other
        // primary ad the stored value is forced to true.
        AppPreferences.setLoadFacebookAd(this, if (primaryAd == "admob") loadFacebookAd else true)
        AppPreferences.setCustomNotification(this, showNotification)

        rateDialogType = remoteConfig.getString("rate_dialog_type")
        AppPreferences.setRateDialogType(this, rateDialogType)
        analytics.setUserProperty("rate_dialog_type", rateDialogType.replace("_", ""))

        rateDialogMoment = remoteConfig.getString("rate_dialog_moment")
        AppPreferences.setRateDialogMoment(this, rateDialogMoment)
        analytics.setUserProperty("rate_dialog_moment", rateDialogMoment.replace("_", ""))

        analytics.setUserProperty("show_custom_notification", showNotification.toString())
        analytics.setUserProperty("explore_interstitials", exploreInterstitialOn.toString())

        // showPlayerControlBar is inherited state that this method sets from remote config.
        showPlayerControlBar = remoteConfig.getBoolean("show_player_control_bar")

        analytics.setUserProperty("showcontrolbar", showPlayerControlBar.toString())

        rateDialogType = remoteConfig.getString("rate_dialog_type")
        rateDialogMoment = remoteConfig.getString("rate_dialog_moment")
        primaryAd = remoteConfig.getString("primary_ad")

        analytics.setUserProperty("rate_dialog_test", "true")

        analytics.logEvent("rate_dialog_test", null)
    }

    /**
     * Subscribes to a topic built from the device language, e.g. "language-de" for a German
     * default locale, plus a shared news topic.
     */
    private fun subscribeLanguageTopics() {
        val languageCode = Locale.getDefault().language.lowercase()

        DebugLog.info("language-$languageCode")

        val messagingService = FirebaseMessaging.getInstance()
        messagingService.subscribeToTopic("language-${Locale.getDefault().language.lowercase()}")
        messagingService.subscribeToTopic("news")
    }

    private val premiumListener: PremiumListener
        get() = premiumListenerLazy

    /**
     * Opens an audiobook only when the intent has an action, its data URI has the expected host
     * and a non-empty archiveId query parameter.
     */
    private fun handleIntent(intent: Intent) {
        val deepLinkUri = intent.data

        if (deepLinkUri != null && intent.action != null && deepLinkUri.host == "app-links.example") {
            deepLinkUri.getQueryParameter("archiveId")?.takeIf { it.isNotEmpty() }?.let { archiveId ->
                openArchiveAudiobook(archiveId)
            }
        }
    }

    /**
     * Needs premium, set by setupDrawer, and analytics; a failure in trackRetention is logged and
     * does not stop the remaining steps.
     */
    private fun runStartupTasks() {
        // File cleanup runs once per version change, on a plain background thread so onCreate is
        // not blocked.
        if (AppUtils.isVersionChanged(this, "delete_unhandled_files")) {
            Thread { cleanUnhandledFiles() }.start()
        }
        trackOpenCount()

        firstResume = true

        try {
            trackRetention()
        } catch (exception: Exception) {
            exception.printStackTrace()
            AppUtils.logException(exception)
        }

        when {
            // A changelog takes precedence: when it is shown, no FreeUserHelper is created in the
            // same launch, even for non-premium users.
            ChangelogDialog.hasVersionChanged(this) -> {
                ChangelogDialog.showChangelog(this)
            }
            !premium ->
                freeUserHelper = FreeUserHelper(this)
        }
    }

    private fun cleanUnhandledFiles() {
        StorageUtils.deleteUnhandledFiles(this)
    }

    /**
     * Called from initAds at creation; the "heart" dialog type wins over any moment setting.
     */
    private fun maybeShowRateDialog() {
        when {
            remoteConfig.getString("rate_dialog_type") == "heart" -> {
                RateDialog.maybeShowRateDialog(this, rateCountBase)
            }

            // Both spellings of the on-create moment are accepted; the dialog appears only on the
            // launch where the rate_count counter equals rateCountBase.
            Arrays.asList("on_create", "oncreate").contains(rateDialogMoment) -> {
                DebugLog.debug("rate_dialog_moment")
                val rateDialogCount = AppUtils.getAndIncrementCounter(this, "rate_count")
                if (rateDialogCount == rateCountBase) {
                    showRateRequest()
                }
            }
        }
    }

    /**
     * Must run before initialize, because applyRemoteConfig fills the fields that the drawer, ads
     * and rate logic read.
     */
    private fun initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this)

        applyRemoteConfig()
        subscribeLanguageTopics()

        analytics.logEvent("app_opened", null)

        val bundle = Bundle()
        bundle.putString("content_type", "start")
        bundle.putString("item_name", LanguageUtils.getLanguageCode())
        bundle.putString("item_id", "${LanguageUtils.getLanguageCode()}-id")

        analytics.logEvent("test", bundle)
    }

    /**
     * Restores existing purchases at every creation, reusing the shared premium listener for its
     * callbacks.
     */
    private fun showPremiumPrompt() {
        PremiumDialog(this, premiumListener).restorePurchases(true)
    }

    /**
     * Called on every resume, so the language preference can change in settings and the drawer
     * follows on return.
     */
    private fun updateDrawerItems() {
        var librivoxAddedPreviously = 0
        // The section header added below also carries librivoxItemId, so it is counted and removed
        // together with the language entries.
        for (drawerItem in drawer.drawerItems) {
            if (drawerItem.identifier == librivoxItemId || drawerItem.identifier == wolneLekturyItemId)
                librivoxAddedPreviously++
        }

        // removeItems is repeated once per matching item counted, so every earlier header and
        // language entry is cleared before rebuilding.
        for (i in 0 until librivoxAddedPreviously)
            drawer.removeItems(librivoxItemId, wolneLekturyItemId)

        // The section header goes to the top and the language entries are then inserted at
        // position 1 under it.
        drawer.addItemAtPosition(SectionDrawerItem().withName(R.string.drawer_subitem_download).withDivider(false).withIdentifier(librivoxItemId), 0)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val languages = sharedPreferences.getStringSet("prefLanguages", null)
        DebugLog.dump(languages)
        // Each insert at position 1 pushes earlier ones down, so languages appear in reverse of
        // the set's iteration order; with no stored set, only the header is added.
        languages?.forEach { language ->
            if (language.startsWith("pl")) {
                // A language starting with "pl" also gets this entry; since the librivox entry for
                // the same language is inserted at position 1 afterwards, it sits just below that
                // entry.
                val wolneLekturyItem = PrimaryDrawerItem().withIcon(R.drawable.wolnelektury_logo).withIdentifier(wolneLekturyItemId).withName("wolnelektury.pl")
                drawer.addItemAtPosition(wolneLekturyItem, 1)
            }
            val localizedLibrivoxItem = PrimaryDrawerItem().withIcon(LanguageUtils.getFlagResource(language)).withIdentifier(librivoxItemId).withName("librivox").withDescription(language)
            drawer.addItemAtPosition(localizedLibrivoxItem, 1)
        }
    }

    // Logs the open event once per whole unit of the multiplier, and once more with the fractional part as probability
    private fun trackOpenCount() {
        val multiplier = remoteConfig.getDouble("multiplier")
        DebugLog.debug("multiplier = $multiplier")

        // Example: a multiplier of 2.3 gives 2 guaranteed logs and a third with a chance of about
        // 0.3; a negative value gives a non-positive fraction and no logs at all, since nextDouble
        // never falls below 0.
        val multiplierFraction = multiplier % 1
        val multiplierNaturalPart = (multiplier - multiplierFraction).toInt()

        for (i in 0 until multiplierNaturalPart) {
            DebugLog.info("open_count")
            analytics.logEvent("first_run_my", null)
            analytics.logEvent("open_count", null)
        }

        val random = Random()
        val randomNumber = random.nextDouble()
        if (randomNumber <= multiplierFraction) {
            DebugLog.info("open_count fracture")
            analytics.logEvent("first_run_my", null)
            analytics.logEvent("open_count", null)
        }

        // Only on the very first run the language preference is seeded with the current language
        // code, which updateDrawerItems later reads.
        val localPrefs = getSharedPreferences(packageName, MODE_PRIVATE)
        val firstRun = localPrefs.getBoolean("firstrun", true)

        if (!firstRun)
            return

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentLanguageSet = mutableSetOf<String>()
        currentLanguageSet.add(LanguageUtils.getLanguageCode())
        DebugLog.info("language - ${LanguageUtils.getLanguageCode()}")
        val preferencesEditor = preferences.edit()
        preferencesEditor.putStringSet("prefLanguages", currentLanguageSet)
        preferencesEditor.apply()

        val editor = localPrefs.edit()
        editor.putBoolean("firstrun", false)
        editor.apply()
    }

    /**
     * The progress dialog cannot be cancelled, so it stays until fetchAudiobook dismisses it after
     * the download ends.
     */
    private fun openArchiveAudiobook(archiveId: String) {
        val progressDialog = ProgressDialog(this).apply {
            setTitle(getString(R.string.recommendation_dialog_header))
            setMessage(getString(R.string.progress_dialog_message))
            setCancelable(false)
            show()
        }

        // The network fetch runs on a separate thread so the main thread is not blocked.
        Thread { fetchAudiobook(archiveId, progressDialog) }.start()
    }

    /**
     * Fetches the JSON form of the archive page; when no data comes back, the dialog is only
     * dismissed and no screen opens.
     */
    private fun fetchAudiobook(archiveId: String, progressDialog: ProgressDialog) {
        val archiveAudiobookDataCollector = ArchiveOrgDataCollector()
        val baseUrl = "https://archive.org/details/$archiveId"
        val url = baseUrl.plus("?output=json")
        val audiobookData =
            archiveAudiobookDataCollector.getAudiobookDataFromURL(url)

        progressDialog.dismiss()
        if (audiobookData != null) {
            // Starting the activity is moved back to the main thread.
            runOnUiThread { openBookActivity(audiobookData) }
        }
    }

    /**
     * Passes the audiobook as an extra with an action that marks it as a recommendation for
     * BookActivity.
     */
    private fun openBookActivity(audiobookData: AudiobookDataRealm) {
        val activityIntent = Intent(this, BookActivity::class.java).apply {
            putExtra("AUDIOBOOK_DATA_EXTRA", audiobookData)
            action = "RECOMMENDATION_ACTION"
        }
        startActivity(activityIntent)
    }

    /**
     * Runs only on Android 13 and later; request code 1 is passed for both branches.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            when {
                // The user has denied before: ask again only after a version change
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    if (AppUtils.isVersionChanged(this, "notification")) {
                        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                        requestPermissions(
                            permissions,
                            1
                        )
                    }
                }

                else -> {
                    // Request a permission in Android 13+
                    val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                    requestPermissions(
                        permissions,
                        1
                    )
                }
            }

        }
    }

    /**
     * The country property is updated when the setCountryProp counter is a multiple of 5, e.g. at
     * counts 0, 5 and 10.
     */
    private fun trackRetention() {
        val setCountryCounter = AppUtils.getAndIncrementCounterWithDefault(this, "setCountryProp", 0)
        if (setCountryCounter % 5 == 0) {
            val countryCode = AppUtils.getCountryCode(this)
            analytics.setUserProperty("Country", countryCode)
        }

        val currentDate = Calendar.getInstance().time
        val firstRunDate = AppPreferences.getFirstRunDate(this)

        // Needs a stored first-run date, otherwise this throws and runStartupTasks catches it; the
        // day count is truncated, so 47 hours counts as 1 day.
        val diff = abs(currentDate.time - firstRunDate!!.time)
        val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)

        // Only set days are reported; for example 45 days is sent as "30", while 2, 4, 6 or 8 to
        // 13 days give null and the property is left unchanged.
        val daysLabel: String? = when (days) {
            0L -> "0"
            1L -> "1"
            3L -> "3"
            5L -> "5"
            7L -> "7"
            in 14L..29L -> "14"
            in 30L..59L -> "30"
            in 60L..179L -> "60"
            in 180L..359L -> "180"
            in 360L..Long.MAX_VALUE -> "360"
            else -> {
                null
            }
        }
        if (daysLabel != null) analytics.setUserProperty("Retention", daysLabel)
    }

    /**
     * Creates the event logger used by many handlers, so it must run before setupDrawer;
     * rateCountBase must be set before maybeShowRateDialog reads it.
     */
    private fun initAds() {
        logger = AppEventsLogger.newLogger(this)
        rateCountBase = 3

        interstitialAd = InterstitialAdHelper(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            null,
            true
        )

        // The backfill helper wraps the interstitial, and showInterstitial goes only through it.
        backfillHandler = BackfillAdHelper(interstitialAd, null)

        maybeShowRateDialog()
    }

    /**
     * The cast context arrives through a callback; a null context means casting is unavailable.
     */
    private fun initCast() {
        AppUtils.getCastContext(this) { castContext ->
            onCastContextReady(castContext)
        }
    }

    private fun onCastContextReady(castContext: CastContext?) {
        if (castContext == null)
            showUpdateGooglePlayServicesMessage()
    }

    /**
     * The home_fragment config value is only logged; the same HomeFragment is always shown.
     */
    @SuppressLint("CommitTransaction")
    private fun showHomeFragment() {
        val mainScreenAction = remoteConfig.getString("home_fragment")
        DebugLog.debug(mainScreenAction)

        val homeFragment = HomeFragment.newInstance()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.nav_host_fragment, homeFragment)
            .commit()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The order matters: the toolbar before the drawer that attaches to it, ads before the drawer
     * that uses the logger, the drawer before startup tasks that read premium.
     */
    private fun initialize() {
        showHomeFragment()

        setupToolbar()

        initAds()

        setupDrawer()

        runStartupTasks()

        initCast()
    }

    /**
     * Turns purchase-dialog callbacks into analytics events, reaching analytics through the
     * activity it holds.
     */
    class PremiumListener internal constructor(private val activity: MenuActivity) :
        PremiumDialog.PurchaseCallback {

        override fun onPurchased(params: Bundle) {
            activity.analytics.logEvent("premium_bought", params)
        }

        override fun onDialogOpening() {
            activity.analytics.logEvent("premium_show", null)
        }
    }

    /**
     * A new CallbackManager is made on each share and stored in the field; the callback only logs
     * success, cancel or error.
     */
    private fun shareOnFacebook() {
        callbackManager = CallbackManager.Factory.create()
        val shareDialog = ShareDialog(this@MenuActivity)

        val shareLinkContent = ShareLinkContent.Builder()
            .setContentUrl("https://goo.gl/Hbfp9Z".toUri())
            .setQuote(getString(R.string.share_dialog_body))
            .build()

        shareDialog.registerCallback(
            callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    DebugLog.info("onSuccess")
                    AppUtils.logEvent(logger, "shareOnFacebook - onSuccess")
                }

                override fun onCancel() {
                    DebugLog.info("onCancel")
                    AppUtils.logEvent(logger, "shareOnFacebook - onCancel")
                }

                override fun onError(error: FacebookException) {
                    DebugLog.error("onError", error)
                    AppUtils.logEvent(logger, "shareOnFacebook - onError")
                }
            })

        // When the dialog cannot show link content, only a warning is logged.
        if (ShareDialog.canShow(ShareLinkContent::class.java))
            shareDialog.show(shareLinkContent)
        else
            DebugLog.warn("ShareDialog cannot show ShareLinkContent")
    }

    /**
     * Enabled from the start and registered in onCreate, so every back press first closes an open
     * drawer.
     */
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (drawer.isDrawerOpen) {
                drawer.closeDrawer()
            } else {
                // With the onexit moment, back shows the star dialog instead, and the activity
                // finishes only through the dialog's finish callback.
                if (rateDialogMoment == "onexit") {
                    val rateDialog = StarRatingDialog(
                        this@MenuActivity,
                        "a"
                    )
                    rateDialog.setOnFinish { finish() }
                    rateDialog.setCancelable(true).setThreshold(4).showWithSkip(exitRateSkip.toInt())
                } else {
                    // The callback is turned off before back is dispatched again, so the
                    // dispatcher's default handling runs instead of calling this method in a loop.
                    isEnabled = false

                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    private fun showInterstitial() {
        if (exploreInterstitialOn) {
            backfillHandler.show()
        }
    }

    /**
     * Only the "stars_plus_feedback" type shows a dialog here; any other type logs the request
     * event and shows nothing.
     */
    private fun showRateRequest() {
        DebugLog.debug("showRateRequest")
        analytics.logEvent("rate_requestshown", null)

        when (rateDialogType) {

            "stars_plus_feedback" -> {
                StarRatingDialog(
                    this,
                    "a"
                )
                    .setCancelable(true).setThreshold(4).show()
            }
        }
    }

    /**
     * Shown at most once: the flag is cleared right away, while the toast appears after a 4 second
     * delay on the main thread.
     */
    private fun showUpdateGooglePlayServicesMessage() {
        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        val showUpdateGPServices = prefs.getBoolean("showUpdateGPServices", true)

        if (showUpdateGPServices) {

            CoroutineScope(Dispatchers.Main).launch {
                delay(4000L)
                Toast.makeText(
                    this@MenuActivity,
                    R.string.update_google_play_services,
                    Toast.LENGTH_LONG
                ).show()
            }

            prefs.edit(commit = false) { putBoolean("showUpdateGPServices", false) }
        }
    }

    override fun onCategoriesClick() {
        drawer.openDrawer()
    }

    override fun onNavigated() {
        showInterstitial()
    }

    /**
     * super must run first; initAnalytics then fills the remote-config fields before initialize
     * builds the UI that reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        onBackPressedDispatcher.addCallback(this, callback)

        initAnalytics()

        showPremiumPrompt()

        initialize()

        handleIntent(intent)

        requestNotificationPermission()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)

        try {
            // Cast button setup can throw when cast support is missing; the menu still appears
            // without the button.
            CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // Premium users get an extra item with id 9, which onOptionsItemSelected opens as the
        // store's subscription page.
        if (premium) {

            menu.add(1, 9, 0, R.string.premium_subscribtion)
        }

        return true
    }

    /**
     * Files are deleted here synchronously, and the Realm instance count is logged before
     * compaction, since compaction needs no instance to be open.
     */
    override fun onDestroy() {
        super.onDestroy()
        freeUserHelper?.destroy()
        StorageUtils.deleteUnhandledFiles(this)
        DebugLog.debug("compact instances = " + Realm.getGlobalInstanceCount(RealmStore.buildRealmConfiguration()))
        Realm.compactRealm(RealmStore.buildRealmConfiguration())

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> {
                AppUtils.logEvent(logger, "optmenu-search")

                if (AppUtils.isNetworkConnected(this)) {
                    val searchActivityIntent = Intent(this, SearchActivity::class.java)
                    startActivity(searchActivityIntent)
                } else {
                    val text = this.getString(R.string.error_dialog_body_connection)
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
                return true
            }

            R.id.rate -> {

                AppUtils.logEvent(logger, "optmenu-rate")
                showRateRequest()

                return true
            }

            R.id.action_preferences -> {
                AppUtils.logEvent(logger, "optmenu-preferences")
                startActivity(
                    Intent(
                        this, PrefsActivity::class.java
                    )
                )
                return true
            }

            R.id.moreApps -> {
                AppUtils.logEvent(logger, "optmenu-moreApps")

                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "https://more-apps.example/profile".toUri()
                    )
                )

                return true
            }

            R.id.contact -> {
                AppUtils.logEvent(logger, "optmenu-feedback")
                startActivity(Intent(this, FeedbackActivity::class.java))
                return true
            }

            9 -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        "https://play.google.com/store/account/subscriptions".toUri()
                    )
                )
                return true
            }

            R.id.shareOnFacebook -> {
                AppUtils.logEvent(logger, "optmenu-shareOnFacebook")

                shareOnFacebook()

                return true
            }


        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Runs after onCreate, so premiumHelper, drawer and the remote-config fields are already set.
     */
    override fun onResume() {
        super.onResume()

        // With force_ad_dialog on, the premium dialog shows whenever the ad_dialog counter is a
        // multiple of 5, i.e. on one resume in five.
        if (!premium && remoteConfig.getBoolean("force_ad_dialog")) {
            var adDialogCount = AppUtils.getAndIncrementCounter(this, "ad_dialog")
            adDialogCount %= 5
            if (adDialogCount == 0) {
                premiumHelper.show()
            }
        }

        // Both resume moments share the rate_count key with the on-create path and show the dialog
        // once the count equals twice rateCountBase, i.e. 6.
        when (rateDialogMoment) {
            "on_resume" -> {
                DebugLog.debug("rate_dialog_moment")
                val rateDialogCount = AppUtils.getAndIncrementCounter(this, "rate_count")
                if (rateDialogCount == 2 * rateCountBase) {
                    showRateRequest()
                }
            }

            "on_resume_exclusive" -> {
                if (!firstResume) {
                    DebugLog.debug("rate_dialog_moment")
                    val rateDialogCount = AppUtils.getAndIncrementCounter(this, "rate_count")
                    if (rateDialogCount == 2 * rateCountBase) {
                        showRateRequest()
                    }
                }
            }
        }

        // Rebuilt on each resume so language changes made in settings appear when returning to
        // this screen.
        updateDrawerItems()

        // Cleared last so the on_resume_exclusive check above still sees true on the first resume.
        firstResume = false
    }

    companion object
}
