/*
 * Robolectric tests of the home screen in MenuActivity, with CatalogServerRule serving the
 * catalog. The intents started during setup are drained through started(), so each test sees only
 * the intents its own taps start. Each intent is checked through screen(), its action and the
 * identifier of the book it carries.
 */
package app.audiobook.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.audiobook.core.RealmStore
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.AudiobookList
import audiobook.realmdata.UserAudiobookDataRealm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sanity.freeaudiobooks.R
import sanity.freeaudiobooks.activity.CatalogServerRule
import sanity.freeaudiobooks.activity.MenuActivity
import sanity.freeaudiobooks.activity.book
import sanity.freeaudiobooks.activity.buyPremium
import sanity.freeaudiobooks.activity.goOffline
import sanity.freeaudiobooks.activity.idleUntil
import sanity.freeaudiobooks.activity.screen
import sanity.freeaudiobooks.activity.started

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @get:Rule
    val catalog = CatalogServerRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun home() = Robolectric.buildActivity(MenuActivity::class.java).setup().get().also { started() }

    /** Taps the carousel's page and returns what it started. */
    private fun tapPage(home: MenuActivity, position: Int): List<Intent> {
        val pages = home.findViewById<ViewPager2>(R.id.view_pager).getChildAt(0) as RecyclerView
        // Carousel pages are laid out lazily, so the test waits until the holder at that position
        // exists before clicking it.
        idleUntil { pages.findViewHolderForAdapterPosition(position) != null }
        pages.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return started()
    }

    /**
     * Reads the identifier of the book in AUDIOBOOK_DATA_EXTRA, and throws if the extra is absent.
     */
    private fun Intent.book() = getParcelableExtra<AudiobookDataRealm>("AUDIOBOOK_DATA_EXTRA")!!.identifier

    @Test
    fun theCarouselOpensABookWithHistoryInThePlayerAtItsSectionAndOneWithoutSectionsAsARecommendation() {
        RealmStore.addBookToHistory(app, UserAudiobookDataRealm("emma", book("emma"), 2, 5000, 1L, 40))
        RealmStore.saveAudiobookList(app, AudiobookList("RECOMMENDED", RealmList<AudiobookDataRealm>().apply { add(book("raven")) }))
        val home = home()
        val player = tapPage(home, 0).single()
        // emma's history entry is at section 2, so the player opens there.
        assertEquals("PlayerActivity emma 2", "${player.screen()} ${player.book()} ${player.getIntExtra("SECTION_NUM_EXTRA", -1)}")
        // raven comes only from the RECOMMENDED list and has no history, so it opens in
        // BookActivity as a recommendation.
        val recommendation = tapPage(home, 1).single()
        assertEquals("BookActivity RECOMMENDATION_ACTION raven",
            "${recommendation.screen()} ${recommendation.action} ${recommendation.book()}")
    }

    @Test
    fun theHistoryNewAndSearchCardsOpenTheirScreensAndNewAndSearchNeedTheNetwork() {
        val home = home()
        fun tap(card: Int) = home.findViewById<View>(card).performClick().let { started() }
        assertEquals("HistoryActivity", tap(R.id.history_card).single().screen())
        val new = tap(R.id.new_card).single()
        assertEquals("AudiobookListActiviy COLLECT_NEW_ACTION", "${new.screen()} ${new.action}")
        assertEquals("SearchActivity", tap(R.id.search_card).single().screen())

        goOffline()
        // Offline, the New and Search cards start nothing and show the no-internet toast.
        assertEquals(0, tap(R.id.new_card).size + tap(R.id.search_card).size)
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePremiumButtonOffersPremiumWhoseUsersSeeNoFreeVersionMark() {
        val home = home()
        val mark = home.findViewById<TextView>(R.id.btn_upgrade)
        // Before purchase, btn_upgrade is a visible plain TextView reading Free version, not a
        // button.
        assertEquals("true false Free version", "${mark.isShown} ${mark is Button} ${mark.text}")
        val premium = home.findViewById<Button>(R.id.btn_settings)
        assertEquals("Premium", premium.text)
        premium.performClick()
        // The premium dialog is recognised by its price1 view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View?>(R.id.price1) != null)

        buyPremium()
        // A home screen built after buyPremium hides the free-version mark.
        assertEquals(View.GONE, home().findViewById<View>(R.id.btn_upgrade).visibility)
    }
}
