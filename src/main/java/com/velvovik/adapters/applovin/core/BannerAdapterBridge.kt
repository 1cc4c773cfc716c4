/*
 * Routes mediation events for banner-style ads to the host's ad view listener. On a successful
 * load, BaseAdBridge attaches the listener, then a view is built through CASHandler.main and
 * reported with its size in dp and its creative id. If the view cannot be built, a load failure is
 * reported and the ad is destroyed. Clicks and impressions map to the host's clicked and displayed
 * callbacks.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import android.util.Log
import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork

internal class BannerAdapterBridge(
    private val listener: MaxAdViewAdapterListener,
    format: AdFormat
) : BaseAdBridge(format) {

    override fun onAdClicked(ad: MediationAd) {
        listener.onAdViewAdClicked()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener.onAdViewAdDisplayed()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The banner request is taken here because the view is created later, in the posted block.
        val bannerRequest = request.forBannerAd()
        super.onAdLoadSuccess(request, ad)
        CASHandler.main {
            createAdView(ad, this, bannerRequest)
        }
    }

    override fun reportLoadFailure(error: MaxAdapterError) {
        listener.onAdViewAdLoadFailed(error)
    }

    override fun reportDisplayFailure(error: MaxAdapterError, extraInfo: Bundle?) {
        listener.onAdViewAdDisplayFailed(error, extraInfo)
    }

    companion object {

        private fun createAdView(
            ad: MediationAd,
            listener: BannerAdapterBridge,
            adapterRequest: MediationBannerAdRequest
        ) {
            try {
                ad.setListener(listener)
                // A non-banner ad fails this cast, and the catch below turns that into a load
                // failure.
                val view = (ad as MediationBannerAd).createView(adapterRequest, listener)
                // Report the view's own size when it has one, else the requested size.
                var viewWidth: Int
                var viewHeight: Int
                val layoutParams = view.layoutParams
                // Example: layout params of 640x100 px at density 2 report 320x50 dp. MATCH_PARENT
                // or WRAP_CONTENT are negative, so the requested size is used instead.
                if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0) {
                    viewWidth = AppLovinSdkUtils.pxToDp(view.context, layoutParams.width)
                    viewHeight = AppLovinSdkUtils.pxToDp(view.context, layoutParams.height)
                } else {
                    viewWidth = adapterRequest.adSize.width
                    viewHeight = adapterRequest.adSize.height
                }
                if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
                val extraInfo = Bundle(3)
                extraInfo.putInt("ad_width", viewWidth)
                extraInfo.putInt("ad_height", viewHeight)
                val creativeId = ad.creativeId
                if (creativeId != null) extraInfo.putString("creative_id", creativeId)
                listener.listener.onAdViewAdLoaded(view, extraInfo)
            } catch (tr: Throwable) {
                // Custom sources are named by their own sourceName in the log.
                val netName = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "${listener.logTag} > $netName: Create ad view failed: " + Log.getStackTraceString(tr)
                )
                listener.reportLoadFailure(MaxAdapterError.INTERNAL_ERROR)
                // The failure is reported first, then the ad is destroyed because it was never
                // handed to the host.
                ad.destroy()
            }
        }
    }
}
