/*
 * Holds stateless helpers shared by the Pangle adapters. They apply optional user data to Pangle's
 * global config, choose a banner size from the request, and map Pangle error codes to mediation
 * AdError values.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError

object PangleRequestHelper {

    fun applyUserData(request: MediationAdRequest) {
        // Without the parameter PAGConfig is left untouched. When present, the value is set on the
        // global config and is not scoped to this request.
        val userDataJson = request.getStrParameter("pag_config_user_data") ?: return
        PAGConfig.setUserData(userDataJson)
    }

    fun getBannerSize(request: MediationBannerAdRequest): PAGBannerSize {
        // Adaptive size wins over inline, and inline wins over the fixed sizes chosen by adSizeId.
        if (request.adSize.isAdaptive) {
            return PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                request.context,
                request.adSize.width
            )
        }

        if (request.adSize.isInline) {
            return PAGBannerSize.getInlineAdaptiveBannerAdSize(
                request.adSize.width,
                request.adSize.height
            )
        }

        return when (request.adSizeId) {
            // 1 gives 728x90 and 2 gives 300x250. Any other ID gives 320x50.
            1 -> PAGBannerSize.BANNER_W_728_H_90
            2 -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50
        }
    }

    /**
     * Has no body, so the calls in the load listeners change nothing.
     */
    fun reportAdLoaded(request: MediationAdRequest, ad: PangleAd) {
    }

    fun reportError(request: MediationAdUnitRequest?, code: Int, message: String?) {
        // A null request, such as one already cleared by a listener, returns without reporting.
        request ?: return
        request.onFailure(toAdError(code, message))
    }

    fun toAdError(code: Int, message: String?): AdError {
        return when {
            // Ranges are inclusive, so code 40005 gives AdError(10, message) and code 601 gives
            // NO_CONNECTION. An unmatched code such as 500 with message "x" gives AdError(0, "x
            // Code: 500"), and a null message becomes the text "null" in front.
            code == -16 || code == 20001 -> AdError.NO_FILL
            code in 40000..40034 -> AdError(10, message)
            code == -11 -> AdError.EXPIRED
            code == -2 -> AdError.NO_CONNECTION
            code == 10000 -> AdError.NOT_INITIALIZED
            code in 601..602 -> AdError.NO_CONNECTION
            else -> AdError(0, message + " Code: $code")
        }
    }

}
