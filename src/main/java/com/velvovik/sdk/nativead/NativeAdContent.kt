/*
 * Abstract model of a loaded native ad: text, rating and image assets, media flags, expiry and
 * impression details, where a subclass supplies every value and frees the ad in destroy.
 */
package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * Loaded native ad: its assets to show in a CASNativeView, and its impression details.
 */
abstract class NativeAdContent {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val advertiser: String?
    abstract val store: String?
    abstract val price: String?
    abstract val reviewCount: String?
    abstract val adLabel: String?
    abstract val starRating: Double?
    abstract val icon: Drawable?
    abstract val iconUri: Uri?
    abstract val mediaImage: Drawable?
    abstract val mediaImageUri: Uri?
    abstract val mediaContentAspectRatio: Float
    abstract val hasVideoContent: Boolean
    abstract val hasImageContent: Boolean
    abstract val isExpired: Boolean
    abstract val contentInfo: AdContentInfo
    /**
     * The only mutable member, so the app can set or swap the listener that hears this ad's
     * impressions.
     */
    abstract var onImpressionListener: OnAdImpressionListener?

    abstract fun destroy()
}
