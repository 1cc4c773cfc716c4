package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

/**
 * Loads one InMobi native ad and also receives its events. The constructor creates the ad with
 * this loader as its listener and starts loading, from the bid response bytes when one is present.
 * The first load result settles the request, and later results are ignored. Content created on
 * success is the target of click, full-screen and impression events, which are dropped until it
 * exists.
 */
internal class InMobiNativeAdLoader(
    request: MediationNativeAdRequest,
    placementId: Long
) : NativeAdEventListener(), MediationAdLoader {

    private val nativeAd: InMobiNative
    private var nativeContent: InMobiNativeAdContent? = null
    /**
     * Cleared after the first success or failure, so the request gets exactly one result.
     */
    private var request: MediationNativeAdRequest? = request

    init {
        nativeAd = InMobiNative(request.context, placementId, this)
        nativeAd.setExtras(InMobiHelper.createExtras(request))

        val bidResponse = request.bidResponse
        if (bidResponse != null) {
            nativeAd.load(bidResponse.toByteArray())
        } else {
            nativeAd.load()
        }
    }

    override fun onAdClicked(ad: InMobiNative) {
        // The content is non-null past the safe call, so the assertion holds on the same thread.
        nativeContent?.listener?.onAdClicked(nativeContent!!)
    }

    override fun onAdFullScreenDismissed(ad: InMobiNative) {
        nativeContent?.listener?.onAdDismissed(nativeContent!!)
    }

    override fun onAdFullScreenDisplayed(ad: InMobiNative) {
        nativeContent?.listener?.onAdShowed(nativeContent!!)
    }

    override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
        val request = request ?: return
        this.request = null
        // The content is built from the callback's ad, metadata is applied, and the content is
        // stored before success is reported.
        val content = InMobiNativeAdContent(ad)
        InMobiHelper.applyMetaInfo(info, content, request)
        nativeContent = content
        request.onSuccess(content)
    }

    override fun onAdLoadFailed(ad: InMobiNative, requestStatus: InMobiAdRequestStatus) {
        request?.onFailure(InMobiHelper.toAdError(requestStatus))
        request = null
    }

    override fun onAdImpression(ad: InMobiNative) {
        nativeContent?.listener?.onAdImpression(nativeContent!!)
    }
}
