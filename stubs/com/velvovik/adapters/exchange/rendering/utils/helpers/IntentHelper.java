// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): opens a link; throws when it can't.
package com.velvovik.adapters.exchange.rendering.utils.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    private IntentHelper() {
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
