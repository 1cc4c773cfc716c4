/*
 * Loads one Google native ad through an AdLoader built in the init block, and exposes its text
 * assets as mediation native content. On load, the Google NativeAd is kept, and its headline,
 * body, call to action and advertiser are copied before the response is applied and the request
 * succeeds. Once the ad is rendered, impression and click detection on the view are taken over, so
 * each detected impression or click is recorded on the Google ad itself.
 */
package com.velvovik.adapters.google

import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.VideoOptions

/**
 * A Google native ad of one unit, loading when constructed; the impression and clicks in the
 * rendered view are recorded with Google, whose events reach the mediation listener.
 */
internal class GoogleNativeAd(private val request: MediationNativeAdRequest) :
    MediationNativeAdContent(AdSourceId.GOOGLE_ADS, request.unitId), MediationAdLoader {

    private val load = GoogleLoad(this, request)
    /**
     * Null until the load succeeds and again after destroy, so impression and click calls outside
     * that window do nothing.
     */
    private var nativeAd: NativeAd? = null

    init {
        AdLoader.Builder(request.context, request.unitId)
            .forNativeAd { ad ->
                nativeAd = ad
                headline = ad.headline
                body = ad.body
                callToAction = ad.callToAction
                advertiser = ad.advertiser
                load.applyResponse(ad.responseInfo)
                request.onSuccess(this)
            }
            .withAdListener(load)
            .withNativeAdOptions(NativeAdOptions(request.adChoicesPlacement, VideoOptions(request.isStartVideoMuted)))
            .build()
            .loadAd(load.adRequest)
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup,
        assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        overrideImpressionHandling(view)
        // Clicks are tracked on the clickable asset views plus the call-to-action view;
        // listOfNotNull drops the call-to-action when the assets have none.
        overrideClickHandling(assets.clickableViews + listOfNotNull(assets.callToActionView))
    }

    override fun onViewImpression(view: View) {
        nativeAd?.recordImpression()
    }

    override fun onClick(view: View) {
        nativeAd?.performClick()
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        // Cleared after destroying it, so a later impression or click skips the destroyed ad.
        nativeAd = null
        load.destroy()
    }
}
