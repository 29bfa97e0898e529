/*
 * Drives the rating prompt in three forms through Robolectric: the StarRatingDialog from the
 * rating package, RateActivity and FeedbackActivity. Each test then reads the screens they started
 * through started(), which empties the record as it reads, and names them with screen(). What
 * RateActivity was told on one instance (rate, later or never) decides whether a new instance
 * within the same test finishes as soon as it is set up. The dialog's finish callback is counted,
 * so the test can tell a skipped showing from one that was answered.
 */
package sanity.freeaudiobooks.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rating.StarRatingDialog
import sanity.freeaudiobooks.R

@RunWith(RobolectricTestRunner::class)
class RateAndFeedbackTest {
    /**
     * The address that every store-bound intent must carry as its data.
     */
    private val store = Uri.parse("market://details?id=sanity.freeaudiobooks")

    @Test
    fun theStarDialogSendsHighRatingsToTheStoreAndLowOnesToFeedbackAfterItsSkippedCalls() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Raised by setOnFinish: once for each answered dialog and once for each call that
        // showWithSkip skips.
        var finished = 0
        fun rate(stars: Float): List<Intent> {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Runs the work posted to the main thread, so the dialog's views are in place before
            // they are looked up.
            shadowOf(Looper.getMainLooper()).idle()
            // The bar sits as the first child of the dialog's custom-view frame.
            val bar = dialog.findViewById<FrameLayout>(R.id.custom)!!.getChildAt(0) as RatingBar
            // A tap a fifth into this drawn star (a star is as wide as the bar's drawable).
            val x = bar.paddingLeft + (stars - 0.8f) * bar.progressDrawable.intrinsicWidth
            // A press and a release at the same x: the bar takes its rating from where it was
            // touched.
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bar.onTouchEvent(MotionEvent.obtain(0, 0, it, x, 1f, 0)) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // started() empties the record of started screens, so each call returns only the
            // screens that this rating opened.
            return started()
        }
        val stars = StarRatingDialog(activity, "a").setThreshold(4).setOnFinish { finished++ }
        stars.show()
        // 4 stars meet the threshold of 4, so the store opens; 3 stars fall below it, so the
        // feedback form opens.
        assertEquals(store, rate(4f).single().data)
        stars.show()
        assertEquals("FeedbackActivity", rate(3f).single().screen())
        assertEquals(2, finished)

        // Two skipped calls finish at once; the third shows the dialog.
        stars.showWithSkip(2)
        stars.showWithSkip(2)
        assertEquals(4, finished)
        // The count is taken just before the third call, so the check proves that exactly one more
        // dialog appeared.
        val shown = ShadowDialog.getShownDialogs().size
        stars.showWithSkip(2)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theRateScreenOpensTheStoreOnceAndItsFeedbackButtonTheForm() {
        val rate = Robolectric.buildActivity(RateActivity::class.java).setup().get()
        // The feedback button both opens the form and closes the rate screen.
        rate.findViewById<android.view.View>(R.id.feedback).performClick()
        assertEquals("FeedbackActivity", started().single().screen())
        assertTrue(rate.isFinishing)

        Robolectric.buildActivity(RateActivity::class.java).setup().get().findViewById<android.view.View>(R.id.rate).performClick()
        assertEquals(store, started().single().data)
        // After the store was opened once, a fresh rate screen finishes at once.
        assertTrue(Robolectric.buildActivity(RateActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun laterAsksAgainNextTimeAndNeverDoesNot() {
        Robolectric.buildActivity(RateActivity::class.java).setup().get().findViewById<android.view.View>(R.id.later).performClick()
        val again = Robolectric.buildActivity(RateActivity::class.java).setup().get()
        // After later, the next rate screen stays open.
        assertFalse(again.isFinishing)
        again.findViewById<android.view.View>(R.id.never).performClick()
        assertTrue(Robolectric.buildActivity(RateActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun feedbackHandsItsTextToAnEmailApp() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<EditText>(R.id.feedback_text).setText("The player stops after a section.")
        feedback.findViewById<android.view.View>(R.id.feedback_send).performClick()
        val email = started().single()
        // Action, data and text are compared as one string, so a failure shows all three together.
        assertEquals("${Intent.ACTION_SENDTO} mailto: The player stops after a section.",
            "${email.action} ${email.data} ${email.getStringExtra(Intent.EXTRA_TEXT)}")
    }
}
