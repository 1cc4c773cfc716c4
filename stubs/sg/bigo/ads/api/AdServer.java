// Stands in for Bigo's ads SDK (sg.bigo.ads.api): fills every load with a plain ad, answered on the main thread.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

final class AdServer {

    interface AdFactory {
        Ad create(String creativeId, AdBid bid);
    }

    private static final AtomicInteger creatives = new AtomicInteger();

    private AdServer() {
    }

    static void load(AdLoadListener listener, String slotId, String bid, AdFactory factory) {
        AdError error = BigoAdSdk.isInitialized()
                ? BigoAdSdk.takeLoadError()
                : new AdError(AdError.ERROR_CODE_UNINITIALIZED, "Bigo SDK is not initialized");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (error != null) {
                listener.onError(error);
            } else {
                Double slotBid = BigoAdSdk.slotBid(slotId);
                AdBid adBid = bid != null ? new AdBid(priceOf(bid)) : slotBid != null ? new AdBid(slotBid) : null;
                listener.onAdLoaded(factory.create(slotId + "-" + creatives.incrementAndGet(), adBid));
            }
        });
    }

    // The bid payload carries the price as a number; any other payload bids 0.
    private static double priceOf(String bid) {
        try {
            return Double.parseDouble(bid.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
