package sanity.freeaudiobooks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sanity.freeaudiobooks.activity.CatalogServerRule
import sanity.freeaudiobooks.activity.MenuActivity
import java.io.File
import java.time.Duration

/**
 * The app's start (README "Start"), not a test: the normal test run leaves it out, as its name does
 * not end in "Test". `mvn -B test -Dtest=AppStart` runs the app as a user opens it, under
 * Robolectric: it starts the book server stand-in with stubs/catalogserver/catalog.json, points
 * the server setting at it, creates Picasso's content provider (as the Android host does), launches
 * MenuActivity from the launcher and saves a screenshot of the main screen to
 * target/start-screenshot.png (native graphics: real pixels).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        val root = activity.window.decorView
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        val file = File("target/start-screenshot.png")
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start: the main screen of ${activity.title} is saved to ${file.absolutePath}")
    }
}
