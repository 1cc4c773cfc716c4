/*
 * Creates an InMobi banner for a mediation request and starts loading it as soon as the object is
 * constructed. The banner listener is linked to this ad and the request before any load begins, so
 * results can be delivered. The load path depends on the request. With a bid response, the banner
 * loads from its bytes. A bid request only preloads the banner, and loadAdContent later finishes
 * the load on the main thread. Otherwise a plain load runs. The banner sits in a FrameLayout sized
 * by the request's ad layout.
 */
package com.velvovik.adapters.inmobi

import android.widget.FrameLayout
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.InMobiBanner

internal class InMobiBannerAd(
    request: MediationBannerAdRequest,
    placementId: Long
) : MediationAdBase(), MediationAdBid, MediationAdLoader {

    private val eventListener = InMobiBannerListener()
    private val banner: InMobiBanner
    private val container: FrameLayout

    init {
        sourceId = AdSourceId.INMOBI
        costPerMille = request.floor
        unitId = request.unitId

        // Linked before the banner gets the listener and before load is called, so callbacks fired
        // by the load can reach the request.
        eventListener.setAd(this)
        eventListener.setBannerRequest(request)

        val app = request.context
        banner = InMobiBanner(app, placementId)
        banner.setExtras(InMobiHelper.createExtras(request))
        // Auto-refresh and animation are turned off.
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(eventListener)

        container = FrameLayout(app)
        val params = request.createAdLayout()
        container.layoutParams = params
        // The banner gets the same width and height as the container's layout params.
        container.addView(banner, FrameLayout.LayoutParams(params.width, params.height))

        val bidResponse = request.bidResponse
        if (bidResponse != null) {
            // Both bid-based paths set revenue precision 1, and the plain load sets 2.
            revenuePrecision = 1
            banner.load(bidResponse.toByteArray())
        } else if (request is MediationAdBidRequest) {
            revenuePrecision = 1
            banner.preloadManager.preload()
        } else {
            revenuePrecision = 2
            banner.load()
        }
    }

    override fun getBidResponse(): String {
        return "Not used"
    }

    override fun noticeLoss(reason: Int, price: Double, winnerSource: Int) {
    }

    override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        // Replaces the listener's pending request with the banner form of the content request, so
        // the result of the preloaded load settles that request.
        eventListener.setBannerRequest(request.forBannerAd())
        CASHandler.main {
            loadBanner(banner)
        }
    }

    private fun loadBanner(banner: InMobiBanner) {
        banner.preloadManager.load()
    }
}
