/*
 * Keeps the purchase JSON and its signature as given and parses only productId, the SKU that
 * queryPurchases uses as the inventory key. The constructor throws JSONException when the JSON is
 * malformed or has no productId, so no Purchase exists without a SKU.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from the purchase data JSON that the billing service returns and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
