/*
 * Wraps an IronSource bidding rewarded ad for the mediation layer. Loading starts in the
 * constructor, and the loader callbacks store the ad and settle the pending request once.
 * showScreen checks readiness, gets an activity and shows the ad, after which impression, click,
 * dismissal, show failure and earned reward are forwarded to the base listener. destroy releases
 * the ad, and isExpired also treats an ad that is missing or not ready as expired.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceAdMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest

class IronSourceRewardedAd(
    request: MediationScreenAdRequest,
    bidResponse: String
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, RewardedAdLoaderListener,
    RewardedAdListener {

    private var rewardedAd: RewardedAd? = null
    /**
     * Set to null after the first load outcome, so only one success or failure reaches the
     * request.
     */
    private var loadRequest: MediationScreenAdRequest? = request

    init {
        RewardedAdLoader.loadAd(
            RewardedAdRequest.Builder(
                request.unitId,
                bidResponse
            ).build(),
            this
        )
    }

    override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
        this.rewardedAd = rewardedAd
        setCreativeId(rewardedAd.adInfo.adId)
        loadRequest?.onSuccess(this)
        loadRequest = null
    }

    override fun onRewardedAdLoadFailed(error: IronSourceError) {
        loadRequest?.onFailure(IronSourceAdMapper.fromIronSourceError(error))
        loadRequest = null
    }

    override fun onRewardedAdShown(rewardedAd: RewardedAd) {
        getListener()?.onAdImpression(this)
    }

    override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
        getListener()?.onAdFailedToShow(this, IronSourceAdMapper.fromIronSourceError(error))
    }

    override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
        getListener()?.onAdClicked(this)
    }

    override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
        getListener()?.onAdDismissed(this)
    }

    override fun onUserEarnedReward(rewardedAd: RewardedAd) {
        // The reward is forwarded as soon as the SDK reports it, independent of when the ad is
        // dismissed.
        getListener()?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = rewardedAd
        // An ad that is missing or no longer ready fails with NOT_READY, and show is not called.
        if (ad == null || !ad.isReadyToShow()) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // If the listener gives no UI context, the method stops silently, and no listener is
            // attached.
            val activity = listener.requireUIContext(this) ?: return
            // Attaching the listener only when showing means the ad callbacks, the reward
            // included, start after this call.
            ad.setListener(this)
            ad.show(activity)
            listener.onAdShowed(this)
        }
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared before release, so a repeated destroy finds null and skips it.
        rewardedAd?.let {
            rewardedAd = null
            it.setListener(null)
            it.destroy()
        }
    }

    override fun isExpired(): Boolean {
        // Before a load, rewardedAd is null, so null != true yields true and the ad counts as
        // expired even if the base check says false.
        return super.isExpired() || rewardedAd?.isReadyToShow() != true
    }
}
