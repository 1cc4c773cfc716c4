/*
 * Copies the text, rating, icon, media and store fields of a loaded InMobi native ad into
 * mediation native content. Later sources override earlier ones. The ad's own fields come first,
 * then the media view's layout size, then the ad's JSON content. The wrapped native ad also
 * provides the AdChoices and media views, and it handles view tracking, expiry and destruction.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.inmobi.ads.InMobiNative
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import kotlin.math.roundToInt

internal class InMobiNativeAdContent(ad: InMobiNative) : MediationNativeAdContent() {

    private val nativeAd: InMobiNative

    init {

        nativeAd = ad
        headline = ad.adTitle
        body = ad.adDescription
        callToAction = ad.ctaText
        advertiser = ad.advertiserName
        // A rating of 0 is treated as absent and stored as null.
        starRating = ad.adRating.toDouble().takeIf { it != 0.0 }
        hasVideoContent = ad.isVideo

        ad.adIcon?.url?.let { iconUri = Uri.parse(it) }

        // Default media aspect ratio
        mediaContentAspectRatio = 1.9050859f
        // The media view's size overrides the default when its height is positive; 320 by 180, for
        // example, gives about 1.78. A zero or negative height keeps the default and avoids
        // dividing by zero.
        ad.mediaView?.layoutParams?.let { params ->
            if (params.height > 0) {
                mediaContentAspectRatio =
                    params.width.toFloat() / params.height.toFloat()
            }
        }


        // Empty JSON content is skipped. Otherwise the JSON rating replaces the earlier one, and
        // it becomes null when the key is missing or not numeric.
        ad.adContent?.takeIf { json -> json.length() > 0 }?.also { json ->
            starRating = json.opt("rating")?.toString()?.toDoubleOrNull()
            price = json.opt("price")?.toString()
            // The store is set from the presence of the package_name key, whatever its value.
            if (json.has("package_name")) {
                store = "Google Play"
            }

            json.optJSONObject("screenshots")?.also { shots ->
                val ratio = shots.optDouble("aspectRatio")
                if (!ratio.isNaN()) {
                    mediaContentAspectRatio = ratio.toFloat()
                }
                // A missing or empty url leaves the media image unset.
                mediaImageUri = shots.opt("url")?.toString()
                    .takeIf { !it.isNullOrEmpty() }?.let { Uri.parse(it) }
            }
            if (hasVideoContent) {
                json.optJSONObject("video")?.also { clip ->
                    val ratio = clip.optDouble("aspectRatio")
                    if (!ratio.isNaN()) {
                        mediaContentAspectRatio = ratio.toFloat()
                    }
                }
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // Sizes the AdChoices icon to 20 by 15 dp; at density 2.0 that is 40 by 30 pixels,
        // rounded.
        return nativeAd.adChoiceIcon?.apply {
            val metrics = context.resources.displayMetrics
            layoutParams = FrameLayout.LayoutParams(
                (20f * metrics.density).roundToInt(),
                (15f * metrics.density).roundToInt()
            )
        }
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.mediaView
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    override fun isExpired(): Boolean {
        // The content also counts as expired once the InMobi ad is no longer ready.
        return super.isExpired() || !nativeAd.isReady
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        // Stops InMobi tracking after the base detach.
        nativeAd.unTrackViews()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener,
    ) {
        // Passes the rendered asset views to InMobi so it can track them.
        val viewData = InMobiNativeViewData.Builder(view)
            .setTitleView(assets.headlineView)
            .setCTAView(assets.callToActionView)
            .setAdvertiserView(assets.advertiserView)
            .setRatingView(assets.starRatingView)
            .setDescriptionView(assets.bodyView)
            .setIconView(assets.iconView)
            .build()
        nativeAd.registerViewForTracking(viewData)
    }
}
