// Stand-in for the Play Store's in-app billing service (a billing service is not rebuilt). It
// offers the products that a run gives it, owns none, and answers unpaid: its buy flow ends
// cancelled unless a test's own call to pay() makes that purchase paid; then it gives the purchase
// JSON and its signature. register() binds it for the billing BIND intent under Robolectric.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7;

    /** When false, the service says that "inapp" billing is unsupported. */
    public boolean inappSupported = true;
    private final List<String> offered = new ArrayList<String>();
    /** sku -> {purchase JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final KeyPair key;

    public PlayStoreBillingService(String... offeredSkus) throws GeneralSecurityException {
        for (String sku : offeredSkus) {
            offered.add(sku);
        }
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public PlayStoreBillingService register() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), this);
        return this;
    }

    /** The test's own call: the user pays for the SKU, which is then owned. */
    public void pay(String sku) throws Exception {
        // The JSON has no developerPayload field, unlike store purchases made with a payload. It
        // is signed with an RSA key made per instance rather than the app's Play Console key, so
        // only a verifier holding this instance's public key accepts it.
        String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        owned.put(sku, new String[] {json, Base64.getEncoder().encodeToString(signer.sign())});
    }

    /** The buy flow's result data for the SKU: the purchase when it is paid, else cancelled. */
    public Intent buyResult(String sku) {
        String[] purchase = owned.get(sku);
        if (purchase == null) {
            return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return inappSupported && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (offered.contains(sku)) {
                    // Every offered SKU gets the fixed price $0.99 and its id as title, where the
                    // store returns the configured listing.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", "$0.99").put("title", sku)
                            .put("description", "The product " + sku).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle result = new Bundle();
        if (!offered.contains(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        // Ignores type and continuationToken and returns all owned purchases in one bundle, never
        // a continuation token as the store may for long lists.
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
