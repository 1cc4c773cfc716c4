/*
 * Extends the interstitial adapter for rewarded video. Loads with a bid token go through the
 * parent's ad-service path. Other loads preload an AppLovinIncentivizedInterstitial with this
 * adapter as its load listener, so adReceived and failedToReceiveAd still complete the request.
 * When playback ends, the adapter records whether the video completed. adHidden reads that flag to
 * grant the reward before it reports dismissal. The reward-validation callbacks do nothing.
 */
package com.velvovik.adapters.applovin.demand

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

class AppLovinRewardedAdapter : AppLovinInterstitialAdapter(),
    AppLovinAdRewardListener,
    AppLovinAdVideoPlaybackListener {

    /**
     * Set by a preload, or created lazily by showScreen when the load used a bid token.
     */
    private var incentivizedAd: AppLovinIncentivizedInterstitial? = null
    /**
     * Reset at each show and set by videoPlaybackEnded; it is read only when the ad is hidden.
     */
    private var videoCompleted = false

    override fun adHidden(ad: AppLovinAd) {
        // The reward is reported before dismissal, and only if the last playback reported
        // completion.
        if (videoCompleted) {
            listener?.onUserEarnedReward(this)
        }
        super.adHidden(ad)
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        if (request.bidResponse != null) {
            super.loadAd(request)
        } else {
            // The request is set before the preload so that the inherited adReceived and
            // failedToReceiveAd can complete it.
            pendingRequest = request
            incentivizedAd = AppLovinIncentivizedInterstitial(request.unitId).apply {
                preload(this@AppLovinRewardedAdapter)
            }
        }
    }

    override fun destroy() {
        super.destroy()
        incentivizedAd = null
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = loadedAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // Cleared so that a completion from an earlier show cannot grant a reward for this one.
        videoCompleted = false
        // A preloaded incentivized ad is shown without passing an ad. When none exists, as after a
        // bid-token load, a new one is created for unitId, stored, and shown with loadedAd. This
        // adapter fills every listener slot.
        incentivizedAd?.show(
            null, this,
            this, this, this
        ) ?: AppLovinIncentivizedInterstitial(unitId).also { incentivizedAd = it }.show(
            ad, this, this, this, this
        )
    }

    override fun validationRequestFailed(ad: AppLovinAd, responseCode: Int) {
    }

    override fun userRewardRejected(ad: AppLovinAd, options: MutableMap<*, *>) {
    }

    override fun userOverQuota(ad: AppLovinAd, options: MutableMap<*, *>) {
    }

    override fun userRewardVerified(ad: AppLovinAd, options: MutableMap<*, *>) {
    }

    override fun videoPlaybackBegan(ad: AppLovinAd) {
    }

    override fun videoPlaybackEnded(ad: AppLovinAd, percentViewed: Double, completed: Boolean) {
        // A partial view leaves this false, so a later adHidden grants no reward.
        videoCompleted = completed
    }

}
