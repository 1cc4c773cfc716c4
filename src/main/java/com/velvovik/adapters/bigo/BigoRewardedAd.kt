/*
 * Wraps a loaded Bigo rewarded video as a mediation screen ad and forwards Bigo's interaction
 * callbacks, including the reward, to the inherited listener. showScreen checks Bigo's expiry
 * flag, registers this object, and shows on the current activity. isExpired combines the base
 * check with Bigo's flag. destroy releases the Bigo ad after the base cleanup.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdSourceId

import com.cleversolutions.ads.AdError
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd

class BigoRewardedAd(private val rewardVideoAd: RewardVideoAd, id: String)
    : MediationAdBase(AdSourceId.BIGO, id), MediationScreenAd, RewardAdInteractionListener {

    override fun destroy() {
        super.destroy()
        // The video is released here, so a destroyed wrapper cannot be shown again.
        rewardVideoAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || rewardVideoAd.isExpired
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdError(adError: sg.bigo.ads.api.AdError) {
        listener?.onAdFailedToShow(this, adError.toCASError())
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    override fun onAdRewarded() {
        // The reward is forwarded as soon as Bigo reports it; it does not depend on a completion
        // flag or on the ad closing.
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Only Bigo's own expiry flag is checked; an expired ad is reported as NOT_READY without
        // being shown.
        if (rewardVideoAd.isExpired) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            rewardVideoAd.setAdInteractionListener(this)
            rewardVideoAd.show(listener.contextService.activityOrNull)
        }
    }

}
