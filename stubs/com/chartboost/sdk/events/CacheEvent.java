// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): a cache finished.
package com.chartboost.sdk.events;

public class CacheEvent extends AdEvent {

    public CacheEvent(String adID) {
        super(adID);
    }
}
