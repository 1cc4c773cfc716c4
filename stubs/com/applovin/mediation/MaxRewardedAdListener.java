// Stands in for AppLovin MAX (com.applovin.mediation): the events of a rewarded MAX ad.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
