/*
 * Wraps a LevelPlay rewarded ad as a mediation screen ad. It follows the same flow as the
 * interstitial wrapper: it registers with CoreAdRegistry, creates and loads the ad in init, and
 * reports a single load outcome to the request. It forwards display, click, close and reward
 * callbacks to the base-class listener. The auction id from LevelPlay callbacks gates the
 * impression data this wrapper receives after showScreen subscribes it.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.core.CoreAdRegistry
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

internal class RewardedAdWrapper(
    request: MediationScreenAdRequest
) : MediationAdBase(),
    MediationAdLoader,
    MediationScreenAd,
    LevelPlayRewardedAdListener,
    LevelPlayImpressionDataListener {

    /**
     * Non-null only until the first load result, so the request hears one outcome.
     */
    private var request: MediationScreenAdRequest? = request
    /**
     * The registry result from a successful load; it is passed to handleImpression as the
     * preferred revenue source.
     */
    private var ad: MediationAd? = null
    /**
     * Impressions whose auctionId differs from this are ignored by handleImpression.
     */
    private var auctionId = ""

    private val rewardedAd: LevelPlayRewardedAd

    init {
        CoreAdRegistry.registerAdapter(request)
        // Only a positive floor is sent as a bid floor; zero or negative uses the default
        // constructor.
        if (request.floor > 0.0) {
            val config = LevelPlayRewardedAd.Config.Builder().setBidFloor(request.floor).build()
            rewardedAd = LevelPlayRewardedAd(request.unitId, config)
        } else {
            rewardedAd = LevelPlayRewardedAd(request.unitId)
        }
        // Attached before loadAd so the load callbacks reach this wrapper.
        rewardedAd.setListener(this)
        rewardedAd.loadAd()
    }

    override fun destroy() {
        super.destroy()
        // Removes the impression subscription added in showScreen.
        LevelPlay.removeImpressionDataListener(this)
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        listener?.onAdDismissed(this)
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, IronSourceAdMapper.fromLevelPlayError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        listener?.onAdShowed(this)
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // The safe call makes a repeat failure, or a failure after success, report nothing.
        request?.onFailure(IronSourceAdMapper.fromLevelPlayError(error))
        request = null
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        // A load after the request was consumed still updates auctionId above but reports nothing.
        val request = request ?: return
        this.request = null
        // Stored before onSuccess so impressions after success can copy revenue from it.
        ad = CoreAdRegistry.applyAdInfo(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        // The reward amount and name are not passed on; the listener receives only this wrapper.
        listener?.onUserEarnedReward(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceAdMapper.handleImpression(this, impressionData, auctionId, ad)
    }

    override fun showScreen(listener: MediationAdListener) {
        // With no UI context the show is skipped with no callback.
        val activity = listener.requireUIContext(this) ?: return
        // Subscribed only at show time, since impressions matter only once the ad is displayed.
        LevelPlay.addImpressionDataListener(this)
        rewardedAd.setListener(this)
        rewardedAd.showAd(activity)
    }
}
