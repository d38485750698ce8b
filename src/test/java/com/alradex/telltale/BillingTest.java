/*
 * Runs GoogleActivity under Robolectric against a PlayStoreBillingService built with the SKUs
 * season_pass and episode_2, and checks what the activity reports to the engine through
 * NativeEngine's recorded calls. Before each test the recorded calls are cleared, the service is
 * registered, and a fresh activity is set up. Inventory work answers on the main looper, so
 * updatePurchases alternates idling that looper with short sleeps until isDataAvailable turns
 * true. The tests cover owned items reported at inventory time, a paid and a cancelled purchase,
 * failed receipt verification, and setup ending when in-app billing is unsupported.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alradex.gameapp.R;
import com.android.vending.billing.PlayStoreBillingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private GoogleActivity activity;
    private PlayStoreBillingService billing;

    @Before
    public void launch() throws Exception {
        NativeEngine.clear();
        billing = new PlayStoreBillingService("season_pass", "episode_2").register();
        activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    }

    /** The engine asks for the inventory; setup and the inventory answer on the main thread. */
    private void updatePurchases(String... skus) throws InterruptedException {
        TelltaleActivity.updatePurchases(skus);
        // At most 500 rounds with a 10 ms sleep each, about 5 s plus idling; on timeout it returns
        // quietly, so callers assert isDataAvailable themselves.
        for (int i = 0; i < 500 && !TelltaleActivity.isDataAvailable(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Builds one recorded call's argument list, in the form NativeEngine.calls returns, for
     * comparison with equals.
     */
    private static List<Object> call(Object... args) {
        return Arrays.asList(args);
    }

    /**
     * Requires exactly one verifyPurchaseAsync call, with the SKU first and a JSON second whose
     * vendordata holds the signed purchase JSON (its productId is the SKU) and a non-empty
     * signature.
     */
    private static void assertReceiptSent(String sku) throws Exception {
        List<List<Object>> sent = NativeEngine.calls("verifyPurchaseAsync");
        assertEquals(1, sent.size());
        assertEquals(sku, sent.get(0).get(0));
        JSONObject vendorData = new JSONObject((String) sent.get(0).get(1)).getJSONObject("vendordata");
        assertEquals(sku, new JSONObject(vendorData.getString("purchaseSigned")).getString("productId"));
        assertFalse(vendorData.getString("purchaseSignature").isEmpty());
    }

    @Test
    public void inventoryGivesEachSkuStateAndReportsOwnedOnes() throws Exception {
        billing.pay("season_pass");
        // season_pass was paid before the query, so it is reported available and owned, and is
        // sent for verification; not_offered is not among the service's SKUs, so it is neither.
        updatePurchases("season_pass", "not_offered");

        assertTrue(TelltaleActivity.isDataAvailable());
        assertEquals(Arrays.asList(call("season_pass", true, true), call("not_offered", false, false)),
                NativeEngine.calls("setProductState"));
        assertEquals(Collections.singletonList(call("season_pass", true, "Purchased")),
                NativeEngine.calls("nativeOnPurchaseComplete"));
        assertReceiptSent("season_pass");
    }

    @Test
    public void paidPurchaseSucceedsAndCancelledOneFails() throws Exception {
        updatePurchases("season_pass", "episode_2");
        // Cleared so the inventory's calls do not count toward the purchase assertions.
        NativeEngine.clear();

        TelltaleActivity.onPurchase("season_pass");
        assertEquals(GoogleActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        billing.pay("season_pass");
        // The buy result is fed straight to onActivityResult with the flow's request code.
        activity.onActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_OK, billing.buyResult("season_pass"));
        // A successful purchase updates only the bought SKU's state.
        assertEquals(Collections.singletonList(call("season_pass", true, true)), NativeEngine.calls("setProductState"));
        assertEquals(Collections.singletonList(call("season_pass", true, "Purchase Successful")),
                NativeEngine.calls("nativeOnPurchaseComplete"));
        assertReceiptSent("season_pass");

        NativeEngine.clear();
        TelltaleActivity.onPurchase("episode_2");
        // A cancelled result reports a failure whose message starts "Error purchasing: " and sends
        // nothing for verification.
        activity.onActivityResult(GoogleActivity.RC_REQUEST, Activity.RESULT_CANCELED, billing.buyResult("episode_2"));
        List<Object> failed = NativeEngine.calls("nativeOnPurchaseComplete").get(0);
        assertEquals(call("episode_2", false), failed.subList(0, 2));
        assertTrue(((String) failed.get(2)).startsWith("Error purchasing: "));
        assertTrue(NativeEngine.calls("verifyPurchaseAsync").isEmpty());
    }

    @Test
    public void failedVerificationTakesThePurchaseAway() {
        // A passed verification reports nothing; a failed one marks the SKU unpurchased and
        // reports the purchase_verified_illegitimate message.
        TelltaleActivity.mTelltaleSingleton.onPurchaseVerificationResult("p1", "t1", "season_pass", true);
        assertTrue(NativeEngine.calls("nativeOnPurchaseComplete").isEmpty());

        TelltaleActivity.mTelltaleSingleton.onPurchaseVerificationResult("p1", "t1", "season_pass", false);
        assertEquals(Collections.singletonList(call("season_pass", false)), NativeEngine.calls("setProductPurchased"));
        assertEquals(Collections.singletonList(call("season_pass", false,
                activity.getString(R.string.purchase_verified_illegitimate))),
                NativeEngine.calls("nativeOnPurchaseComplete"));
    }

    @Test
    public void unsupportedBillingEndsSetupWithoutQuery() throws Exception {
        billing.inappSupported = false;
        TelltaleActivity.updatePurchases(new String[] {"season_pass"});
        // A single idle runs the pending setup answer; with billing unsupported no inventory query
        // starts, so data stays unavailable and no product state is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TelltaleActivity.isDataAvailable());
        assertTrue(NativeEngine.calls("setProductState").isEmpty());
    }
}
