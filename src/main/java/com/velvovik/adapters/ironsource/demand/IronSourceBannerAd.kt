/*
 * Adapts an IronSource bidding banner to the mediation banner contract. The constructor starts the
 * load, and the loader callback either keeps the view and reports success on the request or
 * reports a mapped error. createView then returns that view, whose shown and clicked events go to
 * the base listener until destroy releases it.
 */
package com.velvovik.adapters.ironsource.demand

import android.view.View
import com.velvovik.adapters.ironsource.IronSourceAdMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener

class IronSourceBannerAd(
    request: MediationBannerAdRequest,
    bidResponse: String
) : MediationAdBase(), MediationBannerAd, MediationAdLoader, BannerAdLoaderListener,
    BannerAdViewListener {

    /**
     * Cleared after the first load outcome, so each request is settled at most once and any later
     * loader callback is ignored.
     */
    private var loadRequest: MediationBannerAdRequest? = request
    private var bannerAdView: BannerAdView? = null

    init {
        // Size id 1 gives a large banner and 2 a medium rectangle; any other value, such as 0 or
        // 5, gives the standard banner.
        val format = when (request.adSizeId) {
            1 -> AdSize.large()
            2 -> AdSize.mediumRectangle()
            else -> AdSize.banner()
        }

        BannerAdLoader.loadAd(
            BannerAdRequest.Builder(
                request.context,
                request.unitId,
                bidResponse,
                format
            ).build(),
            this
        )
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Throws if the load has not succeeded yet or destroy already cleared the view.
        return bannerAdView!!
    }

    override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
        this.bannerAdView = bannerAdView
        // The view listener is attached only after loading, which routes shown and clicked events
        // to this object.
        bannerAdView.setListener(this)
        
        val adInfo = bannerAdView.adInfo
        setCreativeId(adInfo.adId)
        loadRequest?.onSuccess(this)
        loadRequest = null
    }

    override fun onBannerAdLoadFailed(error: IronSourceError) {
        loadRequest?.onFailure(IronSourceAdMapper.fromIronSourceError(error))
        loadRequest = null
    }

    override fun onBannerAdShown(bannerAd: BannerAdView) {
        getListener()?.onAdImpression(this)
    }

    override fun onBannerAdClicked(bannerAd: BannerAdView) {
        getListener()?.onAdClicked(this)
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared first, so a second destroy call finds null and skips the release.
        bannerAdView?.let {
            bannerAdView = null
            it.setListener(null)
            it.destroy()
        }
    }
}
