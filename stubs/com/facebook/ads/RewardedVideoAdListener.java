// Stands in for Meta's Audience Network SDK (com.facebook.ads): rewarded video events.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
