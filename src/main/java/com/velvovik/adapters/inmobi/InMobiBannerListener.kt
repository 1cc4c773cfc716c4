package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

/**
 * Turns InMobi banner callbacks into mediation results and events. The pending request is settled
 * once by load success or failure and then cleared. The ad reference is the target of display,
 * dismiss, impression and click events, which are dropped while it is null.
 */
internal class InMobiBannerListener : BannerAdEventListener() {

    private var ad: MediationAd? = null
    private var bannerRequest: MediationBannerAdRequest? = null

    override fun onAdDismissed(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdDismissed(ad)
        }
    }

    override fun onAdDisplayed(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdShowed(ad)
        }
    }

    /**
     * A failure reports to the pending request, if any, and clears both the request and the ad, so
     * later events from this banner are ignored.
     */
    override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        bannerRequest?.onFailure(InMobiHelper.toAdError(status))
        bannerRequest = null
        ad = null
    }

    /**
     * Without a pending request, for example after a failure or an earlier success, the load
     * result is ignored. Otherwise a new bridge wraps the banner and becomes the target of later
     * events.
     */
    override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
        val request = bannerRequest ?: return
        bannerRequest = null
        val ad = InMobiBannerBridge(banner)
        InMobiHelper.applyMetaInfo(info, ad, request)
        this.ad = ad
        request.onSuccess(ad)
    }

    fun setBannerRequest(bannerRequest: MediationBannerAdRequest?) {
        this.bannerRequest = bannerRequest
    }

    fun setAd(ad: MediationAd?) {
        this.ad = ad
    }

    override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
        // The helper decides whether the fetch already settled the request; when it reports true,
        // both references are cleared as after a failure.
        val result = InMobiHelper.handleFetchSuccessful(info, ad, bannerRequest)
        if (result) {
            bannerRequest = null
            ad = null
        }
    }

    /**
     * A load failure is handled exactly like a fetch failure.
     */
    override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        onAdFetchFailed(banner, status)
    }

    override fun onAdImpression(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdImpression(ad)
        }
    }

    override fun onAdClicked(banner: InMobiBanner, params: Map<Any, Any>) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdClicked(ad)
        }
    }
}
