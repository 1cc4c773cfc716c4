// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): fills every cache with a plain ad, answered on
// the main thread, and checks a show against the cache.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import java.util.concurrent.atomic.AtomicInteger;

final class AdCache {

    private static final AtomicInteger creatives = new AtomicInteger();

    private final String location;
    private final AdCallback callback;
    String adId;

    AdCache(String location, AdCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    void cache() {
        CacheError.Code code = Chartboost.isSdkStarted()
                ? Chartboost.takeCacheError()
                : CacheError.Code.SESSION_NOT_STARTED;
        String newId = location + "-" + creatives.incrementAndGet();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code != null) {
                callback.onAdLoaded(new CacheEvent(newId), new CacheError(code, null));
            } else {
                adId = newId;
                callback.onAdLoaded(new CacheEvent(newId), null);
            }
        });
    }

    /** Starts a show: the cached ad id, or null after the show was failed. */
    String beginShow(boolean visible) {
        ShowEvent event = new ShowEvent(adId);
        callback.onAdRequestedToShow(event);
        ShowError.Code code = Chartboost.takeShowError();
        if (code == null) {
            if (!Chartboost.isSdkStarted()) code = ShowError.Code.SESSION_NOT_STARTED;
            else if (visible) code = ShowError.Code.AD_ALREADY_VISIBLE;
            else if (adId == null) code = ShowError.Code.NO_CACHED_AD;
        }
        if (code != null) {
            callback.onAdShown(event, new ShowError(code, null));
            return null;
        }
        return adId;
    }
}
