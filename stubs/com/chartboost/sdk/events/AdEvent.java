// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): what every ad event carries.
package com.chartboost.sdk.events;

public class AdEvent {

    private final String adID;

    public AdEvent(String adID) {
        this.adID = adID;
    }

    /** The cached creative the event is about. */
    public String getAdID() {
        return adID;
    }
}
