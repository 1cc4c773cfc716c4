/*
 * Wraps a LevelPlay interstitial as a mediation screen ad. Construction registers the request with
 * CoreAdRegistry, builds the LevelPlay ad and starts loading at once. The load outcome goes to the
 * request exactly once, through onSuccess or onFailure, and the request is then dropped. Display
 * callbacks are forwarded to the base-class listener. The auction id is tracked so that LevelPlay
 * impression data, which this wrapper subscribes to only while showing, can be matched to this ad.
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
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

internal class InterstitialAdWrapper(
    request: MediationScreenAdRequest
) : MediationAdBase(),
    MediationScreenAd,
    MediationAdLoader,
    LevelPlayInterstitialAdListener,
    LevelPlayImpressionDataListener {

    /**
     * Kept only until the first load result; clearing it makes any later load callback return
     * early.
     */
    private var request: MediationScreenAdRequest? = request
    /**
     * Set from CoreAdRegistry.applyAdInfo on load; when it is non-null, handleImpression copies
     * revenue from it instead of reading raw impression data.
     */
    private var ad: MediationAd? = null
    /**
     * Compared against each impression's auctionId; it is refreshed by the load, display and
     * info-change callbacks.
     */
    private var auctionId = ""

    private val interstitialAd: LevelPlayInterstitialAd

    init {
        CoreAdRegistry.registerAdapter(request)
        // Only a positive floor gets a bid-floor config; zero or negative falls through to the
        // plain constructor.
        interstitialAd = if (request.floor > 0.0) {
            val config = LevelPlayInterstitialAd.Config.Builder().setBidFloor(request.floor).build()
            LevelPlayInterstitialAd(request.unitId, config)
        } else {
            LevelPlayInterstitialAd(request.unitId)
        }
        // The listener must be attached before loadAd so that the load callbacks reach this
        // wrapper.
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }

    override fun destroy() {
        super.destroy()
        ad = null
        // Undoes the subscription made in showScreen.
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
        val request = request ?: return
        this.request = null
        // Drops the registry entry made in init, keyed by unitId, since a failed load yields no
        // ad.
        CoreAdRegistry.removeAdapter(request.unitId)
        request.onFailure(IronSourceAdMapper.fromLevelPlayError(error))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        val request = request ?: return
        this.request = null
        // The ad is stored before onSuccess so that impressions after success can use it.
        ad = CoreAdRegistry.applyAdInfo(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceAdMapper.handleImpression(this, impressionData, auctionId, ad)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context the call returns silently, and no show failure is reported.
        val activity = listener.requireUIContext(this) ?: return
        LevelPlay.addImpressionDataListener(this)
        interstitialAd.setListener(this)
        interstitialAd.showAd(activity)
    }
}
