/*
 * Adapts a Facebook SDK rewarded video to the mediation screen-ad contract. Loading starts in the
 * constructor with the request's unit id and bid. The first load or error callback resolves the
 * pending request and clears it. Impressions, clicks, video completion and closing are forwarded
 * to the listener from getListener. showScreen refuses an invalidated ad with an expired failure
 * sent to its own listener argument.
 */
package com.velvovik.adapters.facebook

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class FacebookRewardedAd(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationScreenAd, MediationAdLoader, RewardedVideoAdListener {

    private val rewardedVideoAd = RewardedVideoAd(request.context, request.unitId)
    private var pendingRequest: MediationScreenAdRequest? = request

    init {
        FacebookAdHelper.prepare(rewardedVideoAd, request)

        val loadAdConfig = rewardedVideoAd.buildLoadAdConfig()
            .withAdListener(this)
            .withBid(request.bidResponse)
            .build()
        rewardedVideoAd.loadAd(loadAdConfig)
    }

    override fun destroy() {
        super.destroy()
        rewardedVideoAd.destroy()
    }

    override fun onAdClicked(ad: Ad?) {
        getListener()?.onAdClicked(this)
    }

    override fun onAdLoaded(ad: Ad?) {
        // Clearing after resolving makes any later load or error callback leave the request alone.
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onError(ad: Ad, error: AdError) {
        pendingRequest?.onFailure(FacebookAdHelper.toAdError(error))
        pendingRequest = null
    }

    override fun onLoggingImpression(ad: Ad?) {
        getListener()?.onAdImpression(this)
    }

    override fun onRewardedVideoCompleted() {
        // The reward is reported when the video completes, separately from the dismissal sent on
        // close.
        getListener()?.onUserEarnedReward(this)
    }

    override fun onRewardedVideoClosed() {
        getListener()?.onAdDismissed(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        if (rewardedVideoAd.isAdInvalidated) {
            // Reported to the listener passed to showScreen, and show is not called.
            listener.onAdFailedToShow(this, com.cleversolutions.ads.AdError.EXPIRED)
        } else {
            rewardedVideoAd.show()
        }
    }
}
