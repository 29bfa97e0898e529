package sanity.freeaudiobooks.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audiobook.collector.ServerAddress
import billing.AdsPrefs
import catalogserver.CatalogServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.squareup.picasso.PicassoProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sanity.freeaudiobooks.R
import java.io.File

/**
 * Test support for the main screen's tests: the book server stand-in with the test catalog, Picasso's
 * provider, and no test purchase left behind.
 */
class MainScreenRule : ExternalResource() {
    private lateinit var server: CatalogServer

    override fun before() {
        server = CatalogServer(File(javaClass.getResource("/test-catalog.json")!!.toURI()).path, 0)
        server.start()
        System.setProperty(ServerAddress.PROPERTY, "http://localhost:${server.port}")
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    override fun after() {
        server.stop()
        System.clearProperty(ServerAddress.PROPERTY)
        BillingClient.testPurchases.clear()
    }
}

/** Makes the user premium, as only test code may: a lifetime purchase, already restored. */
fun buyPremium() {
    BillingClient.testPurchases.add(Purchase("remove_ads_lifetime", "token-1"))
    AdsPrefs.setPremium(RuntimeEnvironment.getApplication(), true)
}

/** Runs the main looper until the condition holds (background work posts back to it). */
fun idleUntil(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** The activities started since the last call, oldest first. */
fun started(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** The started screen's class name, without its package. */
fun Intent.screen() = component?.shortClassName?.substringAfterLast('.')

/** The drawer's rows as shown: name, and the description after a space where there is one. */
fun drawerRows(activity: Activity): Map<String, View> {
    shadowOf(Looper.getMainLooper()).idle()
    val list = activity.findViewById<RecyclerView>(R.id.material_drawer_recycler_view)
    return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { row ->
        val description = row.findViewById<TextView?>(R.id.material_drawer_description)
        listOfNotNull(row.findViewById<TextView>(R.id.material_drawer_name).text,
            description?.text?.takeIf { description.visibility == View.VISIBLE }).joinToString(" ")
    }
}
