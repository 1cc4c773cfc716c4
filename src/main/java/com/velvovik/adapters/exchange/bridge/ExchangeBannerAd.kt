/*
 * Wraps an exchange bid markup as a banner ad for the mediation layer. The constructor sizes the
 * render view from the bid, or from the requested banner size when the bid has none, and sets the
 * render configuration to a banner. loadAdUI stores the request and starts rendering with this
 * object as the BidListener. The first render outcome resolves the pending request and clears it.
 * createView reports an impression and returns the render view that was sized at construction.
 */
package com.velvovik.adapters.exchange.bridge

import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.api.data.CreativeFormat
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.AdRenderView
import com.velvovik.adapters.exchange.configuration.AdConfiguration
import com.velvovik.adapters.exchange.rendering.bidding.BidListener
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup
import com.velvovik.adapters.exchange.rendering.utils.helpers.DisplayUtils
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class ExchangeBannerAd(
    request: MediationBannerAdRequest,
    private val bidResponse: BidMarkup
) : MediationAdBase(), MediationBannerAd, MediationAdLoaderUI, BidListener {

    private val adConfiguration = AdConfiguration()
    private val renderView = AdRenderView(request.context, adConfiguration)

    /**
     * Resolved at most once: the first onAdLoaded or onAdFailed uses it and sets it to null, so
     * later outcomes are ignored until loadAdUI sets it again.
     */
    private var pendingRequest: MediationBannerAdRequest? = request

    init {
        // Use the requested banner size when the bid carries no size
        if (bidResponse.width == 0 && bidResponse.height == 0) {
            // Only applies when both sides are zero, and it changes the shared bidResponse itself.
            // For example, a 0x0 bid with a 320x50 request becomes a 320x50 bid. A bid with only
            // one zero side is left as it is.
            bidResponse.width = request.adSize.width
            bidResponse.height = request.adSize.height
        }
        val context = request.context
        // Layout params get the bid size after DisplayUtils.toPixels, while adSize below keeps the
        // unconverted bid values.
        renderView.layoutParams = ViewGroup.LayoutParams(
            DisplayUtils.toPixels(bidResponse.width, context),
            DisplayUtils.toPixels(bidResponse.height, context))

        adConfiguration.apply {
            adSize = Size(bidResponse.width, bidResponse.height)
            setFormat(CreativeFormat.BANNER)
        }
    }

    override fun onAdLoaded() {
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onAdFailed(exception: ExchangeException) {
        pendingRequest?.let {
            BridgeUtils.failRequest(it, exception)
        }
        pendingRequest = null
    }

    override fun onAdClicked() {
        getListener()?.onAdClicked(this)
    }

    override fun onAdClosed() {}

    override fun onAdResumed() {}

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // An impression is reported on every call, before the view is returned, and every call
        // returns the same renderView instance.
        listener.onAdImpression(this)
        return renderView
    }

    override fun destroy() {
        super.destroy()
        renderView.destroy()
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        // Replaces the request from the constructor, so the load outcome goes to the banner form
        // of this unit request.
        pendingRequest = request.forBannerAd()
        val uiContext = request.uiContext
        if (uiContext != null) {
            // With no uiContext the render view is not given an activity here.
            renderView.setActivityForVideo(uiContext)
        }

        // Passing this as listener routes the render callbacks to onAdLoaded, onAdFailed and
        // onAdClicked above.
        renderView.load(bidResponse, this, null)
    }
}
