/*
 * Runs PremiumDialog against a resumed AppCompatActivity. TestPurchases holds the purchases the
 * store returns, and a callback records when the dialog opens and what was bought. Before each
 * test the purchases are cleared and the dialog's static billing client connection is ended, so
 * every test begins with no purchase. Store answers arrive on the main looper, so tests idle it
 * before checking prices or premium state.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.audiobook.core.SettingsPrefs;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;
import com.sanityaudio.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * opened records onDialogOpening and purchased holds the bundle given to onPurchased; they
     * stay false and null while the callback is not called.
     */
    private boolean opened;
    private Bundle purchased;
    private final PremiumDialog.PurchaseCallback callback = new PremiumDialog.PurchaseCallback() {
        @Override
        public void onPurchased(Bundle bundle) {
            purchased = bundle;
        }

        @Override
        public void onDialogOpening() {
            opened = true;
        }
    };

    @Before
    public void startWithNoPurchaseAndANewStoreConnection() {
        TestPurchases.clear();
        // The billing client is static, so a connection left by an earlier test is ended here.
        if (PremiumDialog.getBillingClient() != null) {
            PremiumDialog.getBillingClient().endConnection();
        }
    }

    /** The texts that a price view shows, each followed by "|". */
    private static String shown(View priceView) {
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) priceView;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView child = (TextView) group.getChildAt(i);
            // Hidden children are skipped, so a price without a trial line shows only two entries.
            if (child.getVisibility() == View.VISIBLE) {
                text.append(child.getText()).append('|');
            }
        }
        return text.toString();
    }

    @Test
    public void showsTheStorePricesAndATapStartsAPurchaseThatTheUserCancels() {
        new PremiumDialog(activity, callback).show();
        // Idling lets the store answer with prices before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The price status layout is gone once the prices show.
        assertEquals(View.GONE, dialog.findViewById(R.id.priceStatusLayout).getVisibility());
        assertEquals("2.99 USD|2.99 / month|", shown(dialog.findViewById(R.id.price1)));
        // 1.67 per month matches 19.99 spread over twelve months, and only this price shows a free
        // trial line.
        assertEquals("19.99 USD|1.67 / month|Free trial|", shown(dialog.findViewById(R.id.price2)));
        assertEquals("29.99 USD|Pay only once|", shown(dialog.findViewById(R.id.price3)));

        // With no purchase stored for this product, the tap closes the dialog and ends as a
        // cancelled purchase: the app is not premium and the callback gets nothing.
        dialog.findViewById(R.id.price2).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsPrefs.isPremium(activity));
        assertNull(purchased);
    }

    @Test
    public void moreInfoExplainsAndCloseDismisses() {
        new PremiumDialog(activity, callback).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView moreInfo = dialog.findViewById(R.id.moreInfoTextView);
        moreInfo.performClick();
        assertEquals(activity.getString(R.string.more_info_content), moreInfo.getText().toString());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restoreFindsOnlyAnExistingPurchase() {
        // With no stored purchase, a restore leaves the app not premium.
        new PremiumDialog(activity, callback).restorePurchases(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdsPrefs.isPremium(activity));

        TestPurchases.add("remove_ads_lifetime", "token-1");
        new PremiumDialog(activity, callback).restorePurchases(false);
        assertFalse(AdsPrefs.isPremium(activity)); // the store answers later, on the main thread
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdsPrefs.isPremium(activity));
    }

    @Test
    public void aBoughtProductIsAcknowledgedAndMakesTheAppPremiumSoTheDialogNoLongerOpens() {
        // The purchase is stored first, so the tap on price1 finds it as bought.
        Purchase purchase = TestPurchases.add("remove_ads_1m", "token-1");
        new PremiumDialog(activity, callback).show();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.price1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the purchase is acknowledged, the app is premium, and the callback got the
        // product id.
        assertTrue(purchase.isAcknowledged());
        assertTrue(SettingsPrefs.isPremium(activity));
        assertEquals("remove_ads_1m", purchased.getString("product"));

        opened = false;
        // Once the app is premium, show no longer calls onDialogOpening.
        new PremiumDialog(activity, callback).show();
        assertFalse(opened);
    }
}
