/*
 * Tests the main screen, MenuActivity. The checks cover its start (home fragment, notification
 * permission, drawer), the intents started by drawer entries and options menu items, and the
 * premium and purchase-restore paths. They also cover back with an open drawer, the deep link, the
 * rate prompt counters, and how preferences change the drawer. drawerRows maps visible labels to
 * rows, and started() returns the intents started since its last call. click and select call
 * started() once before acting, so they return only what their own action started.
 */
package sanity.freeaudiobooks.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.MultiSelectListPreference
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.audiobook.core.RateDialog
import app.audiobook.core.SettingsPrefs
import app.audiobook.ui.HomeFragment
import com.android.billingclient.api.TestPurchases
import audiobook.realmdata.AudiobookDataRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sanity.freeaudiobooks.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MenuActivityTest {
    @get:Rule
    val catalog = CatalogServerRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null intent builds a plain launch; setup() runs the screen through resume.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MenuActivity::class.java, intent).setup()

    /** Clicks the drawer entry shown with this label and returns what it started. */
    private fun click(activity: Activity, label: String): List<Intent> {
        // Drains any intents already started, so the result belongs to this click alone.
        started()
        drawerRows(activity).getValue(label).performClick()
        return started()
    }

    /**
     * Counts only dialogs still showing whose title is the rate dialog title, so dismissed or
     * other dialogs do not count.
     */
    private fun rateDialogsShown() = ShadowDialog.getShownDialogs().count {
        it.isShowing && it.findViewById<TextView?>(R.id.alertTitle)?.text == app.getString(R.string.rate_dialog_title)
    }


    @Test
    fun theStartShowsTheHomeScreenAndBuildsTheDrawer() {
        val activity = start().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) is HomeFragment)
        // The notification permission is the only one requested at start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val categories = app.resources.getStringArray(R.array.l_AudiobookCategoryString).toList()
        // The first run lists the device language; a free user gets the premium entry.
        assertEquals(listOf("Your languages", "librivox en", "Discover", "Remove ads", "Our recommendations",
            "BOOKMARKS", "DOWNLOADED", "PODCASTS", "Categories") + categories, drawerRows(activity).keys.toList())
        val urlParts = app.resources.getStringArray(R.array.AudiobookCategoryUrlPart).toList()
        // Each category, clicked in array order, starts one intent carrying the URL part at the
        // same index.
        assertEquals(urlParts, categories.map { click(activity, it).single().getStringExtra("CATEGORY_EXTRA") })
    }

    @Test
    fun eachDrawerEntryStartsItsScreenAndOfflineACategoryOnlyToasts() {
        val activity = start().get()
        val category = click(activity, "Mystery").single()
        assertEquals("AudiobookListActiviy COLLECT_CATEGORY_ACTION", "${category.screen()} ${category.action}")
        assertEquals("eng", click(activity, "librivox en").single().getStringExtra("LANGUAGE_EXTRA"))
        assertEquals("RecommendedBooksActivity", click(activity, "Our recommendations").single().screen())
        assertEquals("BookmarkEpisodeListActiviy", click(activity, "BOOKMARKS").single().screen())
        assertEquals("DownloadedListActiviy", click(activity, "DOWNLOADED").single().screen())
        assertEquals(Uri.parse("market://details?id=sanity.podcast.freak"), click(activity, "PODCASTS").single().data)
        // "Remove ads" starts nothing; it shows a dialog with a price field instead.
        assertEquals(listOf<Intent>(), click(activity, "Remove ads"))
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.price1) != null)

        goOffline()
        // Offline, a category starts nothing and shows the connection error toast.
        assertEquals(listOf<Intent>(), click(activity, "Mystery"))
        assertEquals(app.getString(R.string.error_dialog_body_connection), ShadowToast.getTextOfLatestToast())
        // Cleared so that the next check sees only new toasts.
        ShadowToast.reset()
        // The language entry does nothing offline, and shows no message (as the code has it).
        assertEquals(listOf<Intent>(), click(activity, "librivox en"))
        assertEquals(null, ShadowToast.getLatestToast())
    }

    @Test
    fun theOptionsMenuItemsOpenTheirScreens() {
        val activity = start().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Drains, performs the menu action, then returns only the intents that action started.
        fun select(id: Int): List<Intent> = started().let { menu.performIdentifierAction(id, 0); started() }
        assertEquals("SearchActivity", select(R.id.search).single().screen())
        assertEquals("PrefsActivity", select(R.id.action_preferences).single().screen())
        assertEquals("FeedbackActivity", select(R.id.contact).single().screen())
        assertEquals(Uri.parse("https://more-apps.example/profile"), select(R.id.moreApps).single().data)
        val share = select(R.id.shareOnFacebook).single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_dialog_body) + " https://goo.gl/Hbfp9Z", share.getStringExtra(Intent.EXTRA_TEXT))
        // No rate dialog is showing before the rate item is chosen.
        assertEquals(0, rateDialogsShown())
        select(R.id.rate)
        assertEquals(1, rateDialogsShown())
        // Only a premium user has the subscriptions entry.
        assertEquals(null, menu.findItem(9))
    }

    @Test
    fun aPremiumUserHasTheSubscriptionsEntryAndNoPremiumEntry() {
        // The purchase exists before start, so the drawer is built without the premium entry.
        buyPremium()
        val activity = start().get()
        assertFalse("Remove ads" in drawerRows(activity))
        started()
        // Item id 9 is the subscriptions entry that a premium user has.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(9, 0)
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), started().single().data)
    }

    @Test
    fun aStartThatRestoresAPurchaseWhileTheSampleBookIsFetchedRecreatesTheScreen() {
        catalog.serve("stubs/catalogserver/catalog.json") // it holds the home screen's sample book
        TestPurchases.add("remove_ads_lifetime", "token-1")
        // The steps run up to resume but stop before visible, so the restore and the fetch start
        // before the screen is shown.
        val controller = Robolectric.buildActivity(MenuActivity::class.java).create().start().postCreate(null).resume()
        val first = controller.get()
        Thread.sleep(1000) // the sample's fetch answers before the main looper runs
        controller.visible()
        // About 2 s of looper idling and real sleeping in turns, so the background answers can
        // post and the recreate can complete.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // The restored purchase made the user premium, and the screen was recreated: the first
        // instance is destroyed and the controller now holds a new, live one.
        assertTrue(SettingsPrefs.isPremium(app) && first.isDestroyed && !controller.get().isDestroyed)
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        val controller = start()
        val activity = controller.get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.material_drawer_layout)
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        // The first back closes the drawer and must not finish the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        // Frames as a screen draws them, while the drawer slides shut.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        // With the drawer shut, back finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Tears the screen down to the end of its life.
        controller.pause().stop().destroy()
    }

    @Test
    fun theDeepLinkOpensTheFetchedBook() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-links.example/book?archiveId=emma"))
        // The manifest routes the link to MenuActivity.
        assertEquals(MenuActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        start(link)
        val opened = mutableListOf<Intent>()
        // opened keeps every intent across the polls, because started() drains on each call.
        idleUntil { opened.addAll(started()); opened.any { it.screen() == "BookActivity" } }
        val book = opened.single { it.screen() == "BookActivity" }
        assertEquals("RECOMMENDATION_ACTION", book.action)
        assertEquals("emma", book.getParcelableExtra<AudiobookDataRealm>("AUDIOBOOK_DATA_EXTRA")!!.identifier)
    }

    @Test
    fun theRatePromptComesAtItsCountOnCreateAndOnResume() {
        val counters = PreferenceManager.getDefaultSharedPreferences(app)
        // Sets the rate count to 3; the first start shows the prompt once, and a second start
        // shows none.
        counters.edit().putInt("rate_count", 3).commit()
        start()
        assertEquals(1, rateDialogsShown())
        ShadowDialog.reset()
        val controller = start()
        assertEquals(0, rateDialogsShown())

        // The "on_resume" moment counts resumes and asks at twice the base.
        MenuActivity::class.java.getDeclaredField("rateDialogMoment").apply { isAccessible = true }
            .set(controller.get(), "on_resume")
        counters.edit().putInt("rate_count", 6).commit()
        // At count 6 the next resume shows the prompt; the resume after it shows nothing more.
        controller.pause().resume()
        assertEquals(1, rateDialogsShown())
        controller.pause().resume()
        assertEquals(1, rateDialogsShown())

        // The "heart" prompt opens the rate screen at its count.
        counters.edit().putInt("heart_rate_count", 3).commit()
        started()
        // Two calls with 3 at the heart count of 3 start RateActivity only once.
        RateDialog.maybeShowRateDialog(controller.get(), 3)
        RateDialog.maybeShowRateDialog(controller.get(), 3)
        assertEquals(listOf("RateActivity"), started().map { it.screen() })
    }

    @Test
    @Suppress("DEPRECATION")
    fun preferencesChangeTheDrawersLanguageEntriesAndTheDownloadSwitches() {
        val controller = start()
        // Settings are changed through PrefsActivity's own preferences, which store them where
        // SettingsPrefs reads them.
        val settings = Robolectric.buildActivity(PrefsActivity::class.java).setup().get()
        (settings.findPreference("prefLanguages") as MultiSelectListPreference).values = setOf("de", "pl")
        (settings.findPreference("prefSafeDownloading") as SwitchPreference).isChecked = true
        (settings.findPreference("prefMoveToSd") as SwitchPreference).isChecked = true
        assertTrue(SettingsPrefs.isSafeDownloadingEnabled(app) && SettingsPrefs.isMoveToSdEnabled(app))

        // Pausing and resuming makes the existing screen pick up the new languages.
        controller.pause().resume()
        val activity = controller.get()
        // The languages de and pl give two librivox entries and the wolnelektury.pl entry.
        assertEquals(setOf("librivox de", "librivox pl", "wolnelektury.pl"),
            drawerRows(activity).keys.filter { it.startsWith("librivox") || it.startsWith("wolne") }.toSet())
        // The drawer passes a three-letter language code: "deu" for "de".
        assertEquals("deu", click(activity, "librivox de").single().getStringExtra("LANGUAGE_EXTRA"))
        assertEquals("WolneLekturyActivity", click(activity, "wolnelektury.pl").single().screen())
    }
}
