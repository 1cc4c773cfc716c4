/*
 * Runs a LevelPlay banner for one mediation banner request and reports the result back to it. The
 * constructor registers a core loader for the unit, maps the size, starts the load and pauses auto
 * refresh. LevelPlay's listener calls then settle the request once, link any core ad through
 * CoreAdRegistry, and forward impressions tagged with the latest auction id.
 */
package com.velvovik.adapters.ironsource

import android.view.View
import com.velvovik.adapters.ironsource.IronSourceAdMapper.fromLevelPlayError
import com.velvovik.adapters.ironsource.core.CoreAdRegistry
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

internal class LevelPlayBannerAd(
    request: MediationBannerAdRequest
) : MediationAdBase(), LevelPlayImpressionDataListener, LevelPlayBannerAdViewListener,
    MediationAdLoader, MediationBannerAd {

    private lateinit var bannerView: LevelPlayBannerAdView

    private var ad: MediationAd? = null
    private var auctionId = ""
    /**
     * Cleared by the first load success or failure, so later LevelPlay load callbacks never report
     * to the request again.
     */
    private var adRequest: MediationBannerAdRequest? = request

    init {
        // Done before loadAd so the core loader already exists when LevelPlay asks for a core
        // instance of this unit.
        CoreAdRegistry.registerAdapter(request)

        // Convert CAS.AI Ad Size to LevelPlay Ad Size
        val size = request.adSize
        val format = when (request.adSizeId) {
            2 -> LevelPlayAdSize.MEDIUM_RECTANGLE
            1 -> LevelPlayAdSize.LARGE
            else -> LevelPlayAdSize.BANNER
        }
        // Adaptive or inline sizes become a custom size, e.g. adaptive 360x60 with size id 0 gives
        // a custom 360x60 size carrying BANNER, while size id 2 always stays a plain medium
        // rectangle.
        val lpSize = if ((size.isAdaptive || size.isInline) && request.adSizeId != 2) {
            LevelPlayAdSize(size.width, size.height, "CUSTOM", true, format)
        } else {
            format
        }
        val config = LevelPlayBannerAdView.Config.Builder().apply {
            setAdSize(lpSize)
            if (request.floor > 0) setBidFloor(request.floor)
        }.build()
        bannerView = LevelPlayBannerAdView(request.context, request.unitId, config).apply {
            setBannerListener(this@LevelPlayBannerAd)
        }
        bannerView.loadAd()
        // Paused right after starting the load so the view does not refresh on its own.
        bannerView.pauseAutoRefresh()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View = bannerView.also {
        // Registered on LevelPlay globally rather than on the view, so destroy must remove it
        // again.
        LevelPlay.addImpressionDataListener(this)
    }


    override fun destroy() {
        super.destroy()
         ad = null
        LevelPlay.removeImpressionDataListener(this)
        bannerView.destroy()
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        listener?.onAdFailedToShow(this, fromLevelPlayError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        val request = adRequest ?: return
        adRequest = null
        // Removing the loader makes it report a loss for any core ad it still holds.
        CoreAdRegistry.removeAdapter(request.unitId)

        request.onFailure(fromLevelPlayError(error))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Set before the guard, so later refresh loads still update the auction id used for
        // impressions.
        auctionId = adInfo.auctionId
        // Apply information about the loaded ad
        val request = adRequest ?: return
        adRequest = null

        ad = CoreAdRegistry.applyAdInfo(this, request, adInfo)

        request.onSuccess(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceAdMapper.handleImpression(this, impressionData, auctionId, ad)
    }

}
