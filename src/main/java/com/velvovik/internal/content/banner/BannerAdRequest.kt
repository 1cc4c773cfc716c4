/*
 * Extends the native request with a banner size that can change. The size starts from the format:
 * a medium rectangle for MEDIUM_RECTANGLE and NATIVE, a standard banner otherwise. setAdSize or
 * bindRequest can replace it. The size drives layout creation and request matching, and setAdSize
 * also keeps the size id and, for non-native requests, the format in step with the new size.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerAdRequest(
    format: AdFormat,
    casId: String
) : NativeAdRequest(format, casId), MediationBannerAdRequest {

    /**
     * currentAdSize reads this id during construction, so this property must stay declared first.
     */
    final override var adSizeId = if (format === AdFormat.MEDIUM_RECTANGLE
        || format === AdFormat.NATIVE
    ) 2 else 0
        private set

    private var currentAdSize = if (adSizeId == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

    final override fun canHandle(request: AdContentRequest): Boolean {
        // Another request matches only if it is a banner request of an equal size.
        return request is MediationBannerAdRequest && request.adSize == adSize
    }

    final override fun createAdLayout(): ViewGroup.LayoutParams {
        return AdLayoutUtils.createLayoutParams(adSize, context, adSizeId)
    }

    final override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return AdLayoutUtils.createAdaptiveLayoutParams(adSize, context)
    }

    final override val adSize: AdSize
        get() = currentAdSize

    final override fun onSuccess(ad: MediationBannerAd) {
        onAdLoaded(null, ad)
    }

    final override fun setAdSize(value: AdSize) {
        if (adSize == value) return
        currentAdSize = value
        // The id follows the closest standard size: 0 for banner, 1 for leaderboard, 2 for medium
        // rectangle and 3 for anything else.
        adSizeId = when (value.findClosestSize()) {
            AdSize.BANNER -> 0
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> 3
        }

        // A native request keeps its format. For example, a non-inline leaderboard size gives id 1
        // and the BANNER format.
        if (format !== AdFormat.NATIVE) {
            format = when {
                value.isInline -> AdFormat.INLINE_BANNER
                adSizeId == 2 -> AdFormat.MEDIUM_RECTANGLE
                else -> AdFormat.BANNER
            }
        }
    }

    final override fun bindRequest(
        request: MediationAdUnitRequest
    ) {
        super.bindRequest(request)
        // The size and id are copied directly rather than through setAdSize, so the format is left
        // as it was.
        if (request is MediationBannerAdRequest) {
            currentAdSize = request.adSize
            adSizeId = request.adSizeId
        }
    }
}
