// Stands in for InMobi's ads SDK (com.inmobi.ads.listeners): banner events; apps override the ones they need.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public abstract class BannerAdEventListener {

    /** The ad is fetched (with its price) but not yet rendered. */
    public void onAdFetchSuccessful(InMobiBanner banner, AdMetaInfo info) {
    }

    public void onAdFetchFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
    }

    /** The ad is rendered in the banner. */
    public void onAdLoadSucceeded(InMobiBanner banner, AdMetaInfo info) {
    }

    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
    }

    /** The ad opened content over the app. */
    public void onAdDisplayed(InMobiBanner banner) {
    }

    /** The content opened over the app was closed. */
    public void onAdDismissed(InMobiBanner banner) {
    }

    public void onAdImpression(InMobiBanner banner) {
    }

    public void onAdClicked(InMobiBanner banner, Map<Object, Object> params) {
    }
}
