// Stands in for AppLovin's SDK (com.applovin.adview): an exchange rewarded ad of a zone, preloaded and shown as a
// full-screen dialog in the activity last resumed; its video plays to the end before the ad hides.
package com.applovin.adview;

import com.velvovik.stubs.AdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {

    private final String zoneId;
    private AppLovinAd preloadedAd;

    public AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public void preload(AppLovinAdLoadListener listener) {
        new AppLovinAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                preloadedAd = ad;
                listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    /** Shows the ad given, or the preloaded one for null. */
    public void show(AppLovinAd ad, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener videoListener, AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad != null ? ad : preloadedAd;
        AdDialog.show(AppLovinSdk.getActivity(), "AppLovin rewarded ad", () -> clickListener.adClicked(shown), () -> {
            // This stub always reports full playback and a verified reward; AppLovin reports the
            // percentage watched and can reject the reward.
            videoListener.videoPlaybackEnded(shown, 100, true);
            rewardListener.userRewardVerified(shown, new HashMap<>());
            displayListener.adHidden(shown);
        });
        displayListener.adDisplayed(shown);
        videoListener.videoPlaybackBegan(shown);
    }
}
