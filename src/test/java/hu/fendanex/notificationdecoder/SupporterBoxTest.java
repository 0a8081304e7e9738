/*
 * Exercises the supporter box on MainActivity's main screen, driven through AppTestBase helpers.
 * It covers opening and closing the row of buy buttons and the "already a supporter" check with
 * its timed button texts. It also covers how billing updates turn into a stored SKU, and the
 * donate-link path when the Play Store package is missing. One test swaps the activity's private
 * billing client for a stub by reflection, and this must happen before onPurchasesUpdated receives
 * an unacknowledged purchase.
 */
package hu.fendanex.notificationdecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SupporterBoxTest extends AppTestBase {
    /**
     * Without the finished-tutorial flag, start() would open tutorial page 1 (see TutorialTest),
     * and the pay rows could not be reached.
     */
    @Before
    public void tutorialDone() {
        settings().setTutorialDone(true);
    }

    /**
     * Builds a BillingResult with only its response code set; it is used both to feed
     * onPurchasesUpdated and as the stub's acknowledgement reply.
     */
    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void supportOpensTheBuyButtonsAndBuyingWithoutPlayBillingBuysNothing() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rowPay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rowPayButtons).getVisibility());

        click(activity, R.id.buttonPay);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rowPayButtons).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rowPay).getVisibility());
        // Each buy button's label must equal its SKU's toString, so the labels follow the order
        // and content of Constants.ITEM_SKUS.
        for (Constants.ITEM_SKU item : Constants.ITEM_SKUS) {
            assertEquals(item.toString(), text(activity, item.buttonResource));
        }

        // No billing flow can run here, so tapping a buy button must neither store a purchase nor
        // start an activity; the wait lets any delayed work run before the checks.
        click(activity, R.id.buttonPay2);
        wait(2000);
        assertFalse(settings().isPurchased());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.buttonPayCancel);
        assertEquals(View.GONE, activity.findViewById(R.id.rowPayButtons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rowPay).getVisibility());
    }

    @Test
    public void alreadyASupporterFindsNoPurchaseAndSaysSo() {
        MainActivity activity = start();
        click(activity, R.id.buttonPay);
        click(activity, R.id.buttonPayCheck);
        // The button text changes at once to the checking message; after the first wait it shows
        // the error text with a toast, and after the second it returns to its normal label with
        // nothing stored.
        assertEquals(activity.getString(R.string.already_a_supporter_checking), text(activity, R.id.buttonPayCheck));

        wait(2100);
        assertEquals(activity.getString(R.string.already_a_supporter_error), text(activity, R.id.buttonPayCheck));
        assertEquals(activity.getString(R.string.already_a_supporter_error_toast), ShadowToast.getTextOfLatestToast());
        wait(2000);
        assertEquals(activity.getString(R.string.already_a_supporter), text(activity, R.id.buttonPayCheck));
        assertFalse(settings().isPurchased());
    }

    @Test
    public void purchaseUpdatesStoreOwnedAndAcknowledgedItemsButNotCancelledOnes() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.buttonPay);
        click(activity, R.id.buttonPay5);

        // A cancelled update with a null purchase list must leave the settings with no purchase.
        activity.myBilling.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertFalse(settings().isPurchased());

        // ITEM_ALREADY_OWNED with a null list still stores the SKU of the button tapped earlier:
        // supporter_5, from buttonPay5.
        activity.myBilling.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("supporter_5", settings().getPurchaseSKU());

        // Clearing the purchase first proves that the later SKU is written by the OK path and not
        // left over from the step above.
        settings().clearPurchase();
        List<String> acknowledged = new ArrayList<>();
        // billingClient is private in MyBillingImpl, so setAccessible must precede set, or set
        // throws IllegalAccessException.
        Field client = MainActivity.MyBillingImpl.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(activity.myBilling, new AcknowledgingBillingClient(acknowledged));
        // The JSON marks the purchase unacknowledged, so the OK path has to pass its token to
        // acknowledgePurchase; its productId supplies the SKU to store.
        Purchase purchase = new Purchase("{\"productId\":\"supporter_10\",\"purchaseState\":0,"
                + "\"acknowledged\":false,\"purchaseToken\":\"token-10\"}", "");
        activity.myBilling.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        // Exactly one acknowledgement must be sent, carrying this purchase's token.
        assertEquals(Collections.singletonList("token-10"), acknowledged);
        assertEquals("supporter_10", settings().getPurchaseSKU());
    }

    @Test
    public void withoutThePlayStoreSupportOpensTheDonateLink() {
        // With the Play Store package removed, the app counts the user as a free supporter, shows
        // the done row, and makes the pay button open a browser link instead of the buy buttons.
        shadowOf(ctx.getPackageManager()).deletePackage("com.android.vending");
        MainActivity activity = start();
        assertTrue(settings().wasFreeSupporter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rowPayDone).getVisibility());

        click(activity, R.id.buttonPay);
        assertEquals("https://donate.example/paypal/?source=hu.fendanex.notificationdecoder",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Play's answer to an acknowledgement, which this machine can't reach: it records the token and says OK. */
    private static class AcknowledgingBillingClient extends BillingClient {
        /**
         * The list is the one the test holds, so the test can read the recorded tokens after the
         * call; the stub only appends to it.
         */
        private final List<String> acknowledged;

        AcknowledgingBillingClient(List<String> acknowledged) {
            this.acknowledged = acknowledged;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The stub replies OK synchronously, so the token is already recorded when
            // onPurchasesUpdated returns and the test asserts.
            acknowledged.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        }

        /**
         * The stub reports itself connected, and isReady returns true, so readiness checks pass;
         * every other member does nothing or returns null, because only acknowledgement is
         * exercised.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return null; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
        @Override public Purchase.PurchasesResult queryPurchases(String skuType) { return null; }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { }
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
        @Override public void startConnection(BillingClientStateListener listener) { }
        @Override public boolean isReady() { return true; }
    }
}
