/*
 * One request type serves app open, interstitial and rewarded ads. It holds the callbacks a loader
 * fires and a mute override read through isStartVideoMuted. A successful mediation result goes to
 * the inherited onAdLoaded with a null first argument.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS

internal class ScreenAdRequest(format: AdFormat, casId: String) :
    NativeAdRequest(format, casId),
    MediationAppOpenAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest {

    // The ad size is ignored for screen ads.
    override fun setAdSize(value: AdSize) {}

    /**
     * A value set here wins; while it is null the global mutedAdSounds setting applies.
     */
    override var isStartVideoMuted: Boolean
        get() = mutedOverride ?: CAS.settings.mutedAdSounds
        set(muted) {
            mutedOverride = muted
        }
    
    /**
     * Written only by the isStartVideoMuted setter in this class, which never sets it back to
     * null.
     */
    @JvmField
    var mutedOverride: Boolean? = null

    /**
     * AppOpenAdLoader invokes this for the first load result and then sets it to null.
     */
    @JvmField
    var loadCallback: LoadAdCallback? = null

    @JvmField
    var screenCallback: ScreenAdContentCallback? = null

    @JvmField
    var adCallback: AdCallback? = null

    override fun onSuccess(ad: MediationScreenAd) {
        onAdLoaded(null, ad)
    }

}
