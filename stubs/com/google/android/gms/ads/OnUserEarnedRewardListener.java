// Stands in for Google Mobile Ads (com.google.android.gms.ads): the reward of a rewarded ad.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {

    /**
     * Google's version receives a RewardItem.
     */
    void onUserEarnedReward();
}
