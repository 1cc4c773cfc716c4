// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): a show was requested or done.
package com.chartboost.sdk.events;

public class ShowEvent extends AdEvent {

    public ShowEvent(String adID) {
        super(adID);
    }
}
