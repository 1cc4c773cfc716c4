/*
 * Wraps one loaded Bigo native ad as mediation native content. The constructor copies the ad's
 * text assets and metadata. The create methods build the Bigo AdChoices and media views, and
 * onRenderedInView tags the text views and registers the layout with Bigo. Bigo then reports
 * impressions, errors and clicks through the interaction callbacks, which pass them to the current
 * listener when one is set.
 */
package com.velvovik.adapters.bigo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.nativead.NativeAdAssetViews

import kotlin.math.roundToInt

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdOptionsView
import sg.bigo.ads.api.MediaView
import sg.bigo.ads.api.NativeAd

internal class BigoNativeAdContent(
    ad: NativeAd,
    placementId: String
) : MediationNativeAdContent(AdSourceId.BIGO, placementId), AdInteractionListener {

    private var nativeAd: NativeAd? = ad
    private var mediaView: MediaView? = null

    init {
        headline = ad.title
        body = ad.description
        callToAction = ad.callToAction
        // A non-empty warning fills the advertiser slot ahead of the advertiser name, and
        // onRenderedInView picks its tag by the same test.
        advertiser = when {
            !ad.warning.isNullOrEmpty() -> ad.warning
            ad.advertiser.isNotEmpty() -> ad.advertiser
            else -> null
        }
        hasVideoContent = ad.creativeType == NativeAd.CreativeType.VIDEO
        if (ad.hasIcon()) {
            // Only a transparent placeholder is set here to mark that an icon exists. The icon
            // view itself is handed to Bigo at registration.
            icon = ColorDrawable(Color.TRANSPARENT)
        }
        mediaContentHeightRequired = 0
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        creativeId = ad.creativeId
    }

    override fun isExpired(): Boolean {
        // After destroy the ad is null, so this content reports expired.
        return super.isExpired() || nativeAd?.isExpired() != false
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val adChoicesView = AdOptionsView(context)
        // This is 20 dp in pixels, so a density of 2.75 gives 55 px.
        val size = (20 * context.resources.displayMetrics.density).roundToInt()
        adChoicesView.layoutParams = FrameLayout.LayoutParams(size, size)
        return adChoicesView
    }

    override fun createMediaContentView(context: Context): View? {
        // One MediaView is kept so the instance in the layout is the one registered with Bigo. If
        // none was created, null is registered.
        return mediaView ?: MediaView(context).also { mediaView = it }
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup,
        assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        // Rendering after destroy throws. An expired ad reports expiry and is never registered.
        val nativeAd = nativeAd ?: throw UnsupportedOperationException()
        if (nativeAd.isExpired) {
            return listener.onAdExpired(this)
        }
        // Bigo identifies the text asset views by these tag codes
        assets.headlineView?.run {
            tag = 2
        }
        assets.bodyView?.run {
            tag = 6
        }
        assets.callToActionView?.run {
            tag = 7
        }
        assets.advertiserView?.run {
            tag = if (nativeAd.warning.isNullOrEmpty()) {
                3
            } else {
                8
            }
        }
        // The Bigo view is looked for as the first child of the AdChoices container, and any other
        // view type gives null.
        val adOptionsView = assets.adChoicesView?.getChildAt(0) as? AdOptionsView
        nativeAd.registerViewForInteraction(
            view,
            mediaView,
            assets.iconView,
            adOptionsView,
            assets.clickableViews
        )
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCASError())
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdOpened() = Unit

    override fun onAdClosed() = Unit

    override fun destroy() {
        super.destroy()
        // After this, isExpired is true and onRenderedInView throws.
        nativeAd?.destroy()
        nativeAd = null
    }
}
