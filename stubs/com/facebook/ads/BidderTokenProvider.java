// Stands in for Meta's Audience Network SDK (com.facebook.ads): the token a bid request carries for this app install.
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class BidderTokenProvider {

    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.ads.bidder", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
