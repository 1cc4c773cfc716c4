/*
 * Passes the events of an SDK rewarded ad to MAX's rewarded adapter listener and gives
 * BaseAdBridge the format REWARDED. Unlike the interstitial bridge, it also reports the earned
 * reward.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

internal class RewardedAdapterBridge(
    private val listener: MaxRewardedAdapterListener
) : BaseAdBridge(AdFormat.REWARDED) {

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The base handling runs first; then MAX gets the loaded event with the creative bundle of
        // the ad.
        super.onAdLoadSuccess(request, ad)
        listener.onRewardedAdLoaded(creativeBundle(ad))
    }

    override fun onAdImpression(ad: MediationAd) {
        listener.onRewardedAdDisplayed()
    }

    override fun onAdClicked(ad: MediationAd) {
        listener.onRewardedAdClicked()
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        // MAX always receives the hub's defaultReward, not a reward taken from the ad.
        listener.onUserRewarded(AppLovinAdapterHub.defaultReward)
    }

    override fun onAdDismissed(ad: MediationAd) {
        listener.onRewardedAdHidden()
    }

    override fun reportLoadFailure(error: MaxAdapterError) {
        listener.onRewardedAdLoadFailed(error)
    }

    override fun reportDisplayFailure(error: MaxAdapterError, extraInfo: Bundle?) {
        listener.onRewardedAdDisplayFailed(error, extraInfo)
    }
}
