/*
 * Wraps a loaded Pangle native ad as mediation native content. The constructor copies the title,
 * description, button text, icon URL and media flags from the ad data. The view factories hand out
 * Pangle's own logo and media views. onRenderedInView registers the rendered views with Pangle,
 * using this object as the interaction listener, so click and show events then reach the mediation
 * listener.
 */
package com.velvovik.adapters.pangle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.nativead.NativeAdAssetViews

import java.util.ArrayList

import kotlin.math.roundToInt

class PangleNativeAdContent(private val nativeAd: PAGNativeAd, placementId: String) :
    MediationNativeAdContent(AdSourceId.PANGLE, placementId), PAGNativeAdInteractionListener {

    init {
        val data = nativeAd.nativeAdData
        setHeadline(data.title)
        setBody(data.description)
        setCallToAction(data.buttonText)
        // A missing icon or icon URL leaves the icon URI null.
        setIconUri(data.icon?.imageUrl?.let { Uri.parse(it) })
        setAdLabel(null)

        // Video content is flagged only for the video media type. Media content is flagged
        // whenever a media view exists.
        setHasVideoContent(data.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo)
        setMediaContentHeightRequired(0)
        setHasMediaContent(data.mediaView != null)
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // Without a logo view no AdChoices view is returned.
        val adLogo = nativeAd.nativeAdData?.adLogoView ?: return null
        val density = context.resources.displayMetrics.density
        // The logo is sized 25 by 15 dp converted to pixels, so at density 2.0 it becomes 50 by 30
        // px.
        val width = (25f * density).roundToInt()
        val height = (density * 15f).roundToInt()
        adLogo.layoutParams = FrameLayout.LayoutParams(width, height)
        return adLogo
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.nativeAdData?.mediaView
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val clickableViews = assets.clickableViews

        // Only the call-to-action view is passed as a creative view, while the clickable views
        // come from the assets unchanged.
        val creativeViews = ArrayList<View>()
        assets.callToActionView?.let {
            creativeViews.add(it)
        }
        // Passing this object as the listener is what makes Pangle call onAdClicked and onAdShowed
        // below.
        nativeAd.registerViewForInteraction(
            view, clickableViews, creativeViews, null, this
        )
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    /**
     * Dismissal is not forwarded to the listener.
     */
    override fun onAdDismissed() {
    }

    override fun onAdShowed() {
        listener?.onAdImpression(this)
    }
}
