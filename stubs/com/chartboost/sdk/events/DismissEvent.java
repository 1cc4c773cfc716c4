// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): the ad was closed.
package com.chartboost.sdk.events;

public class DismissEvent extends AdEvent {

    public DismissEvent(String adID) {
        super(adID);
    }
}
