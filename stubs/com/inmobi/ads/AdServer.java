// Stands in for InMobi's ads SDK (com.inmobi.ads): fills every fetch with a plain ad, answered on the main thread.
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class AdServer {

    interface FetchListener {
        void onFetched(AdMetaInfo info);

        void onFailed(InMobiAdRequestStatus status);
    }

    private static final AtomicInteger creatives = new AtomicInteger();

    private AdServer() {
    }

    /** A bid markup carries the price as a number; an ad fetched without one has no price. */
    static void fetch(long placementId, byte[] markup, FetchListener listener) {
        InMobiAdRequestStatus error = InMobiSdk.takeLoadError();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                listener.onFailed(error);
            } else {
                listener.onFetched(new AdMetaInfo(priceOf(markup), placementId + "-" + creatives.incrementAndGet()));
            }
        });
    }

    private static double priceOf(byte[] markup) {
        if (markup == null) return 0.0;
        try {
            return Double.parseDouble(new String(markup, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
