// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): display helpers.
package com.velvovik.adapters.exchange.rendering.utils.helpers;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int toPixels(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
