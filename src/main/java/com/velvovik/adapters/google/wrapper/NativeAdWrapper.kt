package com.velvovik.adapters.google.wrapper

import android.content.Context
import com.velvovik.mediation.MediationNativeAdContent
import com.google.android.gms.ads.mediation.NativeAdMapper

/**
 * The native ad the bridge hands to Google: a NativeAdMapper carrying the assets of the bridge's
 * native content.
 */
internal class NativeAdWrapper(context: Context, bridge: MediationAdBridge) : NativeAdMapper() {

    init {
        // The bridge's ad must be a MediationNativeAdContent, or this cast throws
        // ClassCastException.
        val content = bridge.ad as MediationNativeAdContent
        headline = content.headline
        body = content.body
        callToAction = content.callToAction
        advertiser = content.advertiser
    }
}
