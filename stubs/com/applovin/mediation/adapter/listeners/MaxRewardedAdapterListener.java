// Stands in for AppLovin MAX (com.applovin.mediation.adapter.listeners): what a rewarded adapter tells MAX.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxRewardedAdapterListener {
    void onRewardedAdLoaded(Bundle extraInfo);

    void onRewardedAdLoadFailed(MaxAdapterError error);

    void onRewardedAdDisplayed();

    void onRewardedAdClicked();

    void onRewardedAdHidden();

    void onRewardedAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);

    void onUserRewarded(MaxReward reward);
}
