package sanity.freeaudiobooks.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audiobook.collector.ServerAddress
import audiobook.realmdata.AudiobookDataRealm
import audiobook.realmdata.SectionDataRealm
import billing.AdsPrefs
import catalogserver.CatalogServer
import com.android.billingclient.api.TestPurchases
import com.squareup.picasso.PicassoProvider
import io.realm.RealmList
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sanity.freeaudiobooks.R
import java.time.Duration

/**
 * Test support: the book server stand-in with a catalog (the test catalog unless given), the server
 * setting pointed at it, Picasso's provider, and no test purchase left behind.
 */
class CatalogServerRule(private val catalog: String = "src/test/resources/test-catalog.json") : ExternalResource() {
    lateinit var server: CatalogServer

    override fun before() {
        serve(catalog)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Serves this catalog on a new port in place of any before it; points the server setting at it. */
    fun serve(catalog: String) {
        if (::server.isInitialized) server.stop()
        server = CatalogServer(catalog)
        server.start()
        System.setProperty(ServerAddress.PROPERTY, "http://localhost:${server.port}")
    }

    override fun after() {
        server.stop()
        System.clearProperty(ServerAddress.PROPERTY)
        TestPurchases.clear()
    }
}

/** A book whose sections have these audio addresses, each in the given download state. */
fun book(id: String, title: String = id, vararg audio: String, downloadState: Int = 0) = AudiobookDataRealm().apply {
    key = id
    identifier = id
    this.title = title
    url = "https://archive.org/details/$id"
    sections = RealmList<SectionDataRealm>().apply {
        audio.forEach { add(SectionDataRealm().apply { audioUrl = it; audiobookKey = id; setDownloadState(downloadState, RuntimeEnvironment.getApplication()) }) }
    }
}

/** Makes the user premium, as only test code may: a lifetime purchase, already restored. */
fun buyPremium() {
    TestPurchases.add("remove_ads_lifetime", "token-1")
    AdsPrefs.setPremium(RuntimeEnvironment.getApplication(), true)
}

/** Runs the main looper (and its clock) until the condition holds, while other threads work. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The activities started since the last call, oldest first. */
fun started(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** The started screen's class name, without its package. */
/** Takes the network away: the connectivity service reports no active network. */
fun goOffline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    .setActiveNetworkInfo(null)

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
