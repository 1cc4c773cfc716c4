// Stands in for AppLovin's internals (com.applovin.impl.sdk.utils): a Bundle as JSON.
package com.applovin.impl.sdk.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleUtils {

    private BundleUtils() {
    }

    public static JSONObject toJSONObject(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }
}
