// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): the ad was clicked.
package com.chartboost.sdk.events;

public class ClickEvent extends AdEvent {

    public ClickEvent(String adID) {
        super(adID);
    }
}
