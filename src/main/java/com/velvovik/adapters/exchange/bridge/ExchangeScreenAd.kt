/*
 * Presents an interstitial or rewarded ad from a bid markup. The constructor fixes the render
 * configuration from the request format and whether the bid is VAST. loadAdUI starts loading into
 * an InterstitialView, and showScreen attaches that view to an activity and shows it. The pending
 * request receives onSuccess or a failure built by BridgeUtils and is cleared after either, so
 * only the first outcome reaches it. Later view events go to the mediation listener.
 */
package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.data.CreativeFormat
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.InterstitialView
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup
import com.velvovik.adapters.exchange.rendering.bidding.InterstitialViewListener
import com.velvovik.adapters.exchange.rendering.models.AdDetails
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat

class ExchangeScreenAd(request: MediationScreenAdRequest, private val bidResponse: BidMarkup) :
    MediationAdBase(), MediationScreenAd, MediationAdLoaderUI, InterstitialViewListener {

    private val interstitialView = InterstitialView(request.context)
    private val renderConfig = AdConfiguration()
    /**
     * Set by loadAdUI and cleared on the first load result, so any later onError or onLoaded call
     * is ignored.
     */
    private var pendingRequest: MediationScreenAdRequest? = null

    init {
        renderConfig.setRewarded(request.format == AdFormat.REWARDED)
        renderConfig.setFormat(if (bidResponse.vast) CreativeFormat.VAST else CreativeFormat.INTERSTITIAL)
        renderConfig.startVideoMuted = request.isStartVideoMuted
    }

    override fun destroy() {
        super.destroy()
        interstitialView.destroy()
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        pendingRequest = request.forScreenAd()
        interstitialView.setInterstitialViewListener(this)
        interstitialView.setPubBackGroundOpacity(1.0f)
        interstitialView.load(renderConfig, bidResponse)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Returns without showing anything when no UI context is available.
        val activity = listener.requireUIContext(this) ?: return
        interstitialView.container.attachTo(activity)
        // The render settings are refreshed at show time so they match the configuration used for
        // loading.
        interstitialView.settingsHolder.renderSettings().apply {
            vastEnabled = bidResponse.vast
            startVideoMuted = renderConfig.startVideoMuted
        }
        // VAST bids are shown with the render configuration, while other bids are shown with the
        // activity alone.
        if (bidResponse.vast) {
            interstitialView.show(activity, renderConfig)
        } else {
            interstitialView.show(activity)
        }
    }

    override fun onImpression(view: InterstitialView) {
        listener?.onAdImpression(this)
    }

    override fun onClick(view: InterstitialView) {
        listener?.onAdClicked(this)
    }

    override fun onError(view: InterstitialView, error: ExchangeException) {
        pendingRequest?.let {
            BridgeUtils.failRequest(it, error)
        }
        pendingRequest = null
    }

    override fun onLoaded(view: InterstitialView, adDetails: AdDetails) {
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onAdReady(view: InterstitialView) {
    }

    override fun onAdStarted(view: InterstitialView) {
    }

    /**
     * When a rewarded ad is dismissed, the reward is granted before the dismissal is reported, so
     * the listener sees the reward first.
     */
    override fun onRewardedDismissed(view: InterstitialView) {
        listener?.onUserEarnedReward(this)
        listener?.onAdDismissed(this)
    }

}
