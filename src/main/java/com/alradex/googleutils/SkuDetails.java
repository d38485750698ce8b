package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from the details JSON that the billing service returns.
 */
public class SkuDetails {
    final String mSku;
    private final String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        final JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mDescription = o.optString("description");
    }

    public String getDescription() {
        return mDescription;
    }
}
