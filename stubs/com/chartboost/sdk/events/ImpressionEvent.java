// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): an impression was recorded.
package com.chartboost.sdk.events;

public class ImpressionEvent extends AdEvent {

    public ImpressionEvent(String adID) {
        super(adID);
    }
}
