// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): the user earned the reward.
package com.chartboost.sdk.events;

public class RewardEvent extends AdEvent {

    public RewardEvent(String adID) {
        super(adID);
    }
}
