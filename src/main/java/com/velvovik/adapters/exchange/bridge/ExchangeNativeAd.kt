/*
 * Wraps parsed native ad data as mediation native content, mapping the data's numbered value slots
 * to text assets and choosing either an image or a video renderer as the media view. When
 * rendered, it takes over click and impression handling. A click opens the click URL or else the
 * fallback URL, and only a successful open fires the click trackers and reports the click.
 * Impression trackers are fired one at a time, each tracking success firing the next, and the
 * listener hears of the impression once none remain.
 */
package com.velvovik.adapters.exchange.bridge

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.nativead.NativeAdData
import com.velvovik.adapters.exchange.rendering.utils.helpers.IntentHelper
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.nativead.NativeAdAssetViews

class ExchangeNativeAd(data: NativeAdData) : MediationNativeAdContent(),
    MediationTrackingURLCallback {

    private val renderer = data.renderer
    private val clickUrl = data.clickUrl
    private val clickTrackingUrls = data.clickTrackers
    private val impressionUrls = data.impressionTrackers
    private val adChoicesLink = data.privacyUrl
    private val fallbackClickUrl = data.fallbackUrl

    /**
     * Caches the image view from the base class so repeated createMediaContentView calls return
     * the same view, which onRenderedInView then makes clickable.
     */
    private var cachedMediaView: View? = null

    init {
        headline = data.title

        // Each field takes the first non-null value among several data slots, in the order listed.
        body = data.dataValues.getOrNull(2)
            ?: data.dataValues.getOrNull(10)
                    ?: data.dataValues.getOrNull(9)
            ?: data.dataValues.getOrNull(0)

        callToAction = data.dataValues.getOrNull(12)

        advertiser = data.dataValues.getOrNull(1)
            ?: data.dataValues.getOrNull(11)
                    ?: data.dataValues.getOrNull(8)

        price = data.dataValues.getOrNull(7)
            ?: data.dataValues.getOrNull(6)

        // A rating string that does not parse as a number leaves starRating null instead of
        // failing.
        starRating = data.dataValues.getOrNull(3)?.toDoubleOrNull()

        reviewCount = data.dataValues.getOrNull(4)
            ?: data.dataValues.getOrNull(5)

        // An empty main image URL gives no icon rather than an empty Uri.
        iconUri = data.mainImage?.url?.takeIf { it.isNotEmpty() }?.let(Uri::parse)

        hasMediaContent = false
        data.altImage?.let { altImage ->
            if (altImage.url.isNotEmpty()) {
                hasMediaContent = true
                mediaImageUri = Uri.parse(altImage.url)
                // The aspect ratio is width over height, so 300x250 gives 1.2; a zero height is
                // skipped to avoid dividing by zero.
                if (altImage.width > 0 && altImage.height != 0) {
                    mediaContentAspectRatio =
                        altImage.width.toFloat() / altImage.height.toFloat()
                }
            }
        }

        // A video renderer takes over the media slot. Its ad size, when both sides are positive,
        // replaces any ratio taken from the alternate image.
        renderer?.let {
            hasMediaContent = true
            hasVideoContent = true
            it.setOnClickVideoListener(this)

            val size = it.container?.videoDetails?.adSize
            if (size != null && size.height > 0 && size.width > 0) {
                mediaContentAspectRatio = size.width.toFloat() / size.height.toFloat()
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View {
        return createAdChoicesContent(context, adChoicesLink)
    }

    override fun createMediaContentView(context: Context): View? {
        if (renderer != null) {
            // The renderer itself serves as the media view and plays automatically once shown.
            renderer.setAutoPlay(true)
            return renderer
        }
        if (cachedMediaView == null) {
            cachedMediaView = super.createMediaContentView(context)
        }
        return cachedMediaView
    }

    override fun destroy() {
        super.destroy()
        renderer?.destroy()
    }

    /**
     * Tries clickUrl first, then fallbackClickUrl, and swallows any failure to open either. A
     * false result means nothing opened, so onClick reports no click.
     */
    private fun openClickUrl(view: View): Boolean {
        try {
            clickUrl?.takeIf { it.isNotEmpty() }?.let {
                IntentHelper.openUrl(view.context, it)
                return true
            }
        } catch (ignored: Exception) {
        }
        fallbackClickUrl?.takeIf { it.isNotEmpty() }?.let {
            try {
                IntentHelper.openUrl(view.context, it)
                return true
            } catch (ignored: Exception) {
            }
        }
        return false
    }

    private fun fireImpressionTrackers() {
        // Trackers are taken from the end of the list, so they fire in reverse order and each
        // fires at most once. The impression is reported only when the list is already empty.
        val url = impressionUrls.removeLastOrNull()
        if (url != null) {
            MediationAdFactory.fireTrackingURL(url, this)
        } else {
            listener?.onAdImpression(this)
        }
    }

    override fun onClick(view: View?) {
        if (view == null) return
        if (openClickUrl(view)) {
            if (clickTrackingUrls.isNotEmpty()) {
                clickTrackingUrls.forEach { MediationAdFactory.fireTrackingURL(it, null) }
                // Clearing the list means click trackers fire only on the first successful click,
                // while later clicks still notify the listener.
                clickTrackingUrls.clear()
            }
            listener?.onAdClicked(this)
        }
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)
        renderer?.detachFromView()
    }

    override fun onRenderedInView(
        view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews, listener: MediationAdListener
    ) {
        val clickableViews = assets.clickableViews
        if (renderer != null) {
            // The renderer container attaches only when an activity is available, and the view is
            // then reset for this rendering.
            listener.contextService.activityOrNull?.let {
                renderer.container?.attachTo(it)
            }
            renderer.resetView()
        } else {
            // Without video, the cached image view is added to the clickable views as well.
            cachedMediaView?.let(clickableViews::add)
        }
        overrideClickHandling(clickableViews)
        overrideImpressionHandling(view)
    }

    override fun onViewImpression(view: View) {
        fireImpressionTrackers()
    }

    /**
     * Each successful tracker request starts the next one, chaining the impression trackers until
     * the listener is notified.
     */
    override fun onTrackingURLSuccess(url: String) {
        fireImpressionTrackers()
    }
}
