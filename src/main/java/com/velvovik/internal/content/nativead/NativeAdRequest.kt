/*
 * Holds the per-request settings for native ads: the AdChoices placement (default 1) and whether
 * video starts muted (default true). bindRequest copies them from a mediation request, and loaded
 * native content is passed to onAdLoaded with a null first argument. BannerAdRequest builds on
 * this class to add sizing.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdContentRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class NativeAdRequest : AdContentRequest, MediationNativeAdRequest {

    /**
     * With only an id given, the format is always NATIVE.
     */
    constructor(casId: String)
            : this(AdFormat.NATIVE, casId)

    constructor(format: AdFormat, casId: String)
            : super(format, casId)

    final override var adChoicesPlacement = 1

    override var isStartVideoMuted = true

    final override fun onSuccess(ad: MediationNativeAdContent) {
        onAdLoaded(null, ad)
    }

    /**
     * Native ads have no size, so the value is ignored; BannerAdRequest overrides this.
     */
    override fun setAdSize(value: AdSize) {
        // Ignore
    }

    final override fun setVideoMuted(value: Boolean) {
        isStartVideoMuted = value
    }

    /**
     * A native request supplies both values, and a screen request supplies only the mute flag. Any
     * other request leaves the current values unchanged.
     */
    override fun bindRequest(request: MediationAdUnitRequest) {
        when {
            request is MediationNativeAdRequest -> {
                adChoicesPlacement = request.adChoicesPlacement
                isStartVideoMuted = request.isStartVideoMuted
            }
            request is MediationScreenAdRequest -> {
                isStartVideoMuted = request.isStartVideoMuted
            }
        }
    }
}
