// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): the reward of a full-screen unit.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {

    void onAdRewarded(InneractiveAdSpot spot);
}
