// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): the cached ad expired.
package com.chartboost.sdk.events;

public class ExpirationEvent extends AdEvent {

    public ExpirationEvent(String adID) {
        super(adID);
    }
}
