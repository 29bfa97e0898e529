package sanity.freeaudiobooks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import sanity.freeaudiobooks.activity.CatalogServerRule
import sanity.freeaudiobooks.activity.MenuActivity
import java.io.File
import java.time.Duration

/**
 * The app's start (README "Start"), not a test: the normal test run leaves it out, as its name does
 * not end in "Test". `mvn -B test -Dtest=AppStart` runs the app as a user opens it, under
 * Robolectric: it starts the book server stand-in with stubs/catalogserver/catalog.json, points
 * the server setting at it, creates Picasso's content provider (as the Android host does), launches
 * MenuActivity from the launcher and prints what the main screen shows, read from its views. With
 * -Drobolectric.graphicsMode=NATIVE (native graphics, Linux x86_64 here) it also saves a screenshot
 * of the main screen to target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val catalog = CatalogServerRule("stubs/catalogserver/catalog.json")

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MenuActivity::class.java, launch).setup().get()
        // Let the home screen fetch its first book from the server and show its cover.
        val looper = shadowOf(Looper.getMainLooper())
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        for (i in 0 until 100) {
            looper.idleFor(Duration.ofMillis(300))
            val cover = pager.findViewById<ImageView>(R.id.cover)
            if (cover?.drawable?.javaClass?.simpleName == "PicassoDrawable") break
            Thread.sleep(100)
        }
        val cards = listOf(R.id.history_card, R.id.new_card, R.id.categories_card, R.id.search_card)
            .map { (activity.findViewById<ViewGroup>(it).getChildAt(0) as TextView).text }
        println("Start: ${activity.title} shows ${pager.findViewById<TextView>(R.id.title).text} by " +
            "${pager.findViewById<TextView>(R.id.author).text}, and the cards ${cards.joinToString(", ")}")
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        val root = activity.window.decorView
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        val file = File("target/start-screenshot.png")
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: the main screen is saved to ${file.absolutePath}")
    }
}
