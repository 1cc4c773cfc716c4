package com.velvovik.adapters.applovin

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.velvovik.adapters.applovin.core.AppLovinAdListener
import com.velvovik.adapters.applovin.core.AppLovinNativeAd
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Wraps a loaded MaxNativeAd and its MaxAd info as mediation native content. The constructor
 * copies text and image assets. When the native ad is an AppLovinNativeAd, its wrapped network
 * content overrides video, height, review count, label, price and store. onRenderedInView binds
 * the asset views into an AppLovinNativeAdView and renders through the loader's native ad service;
 * onDetachFromView undoes that swap. destroy clears maxAd, after which rendering fails with
 * NOT_READY and isExpired returns true.
 */
internal class AppLovinNativeAdContent(
    ad: MaxNativeAd,
    info: MaxAd,
    private val loader: AppLovinNativeAdLoader,
) : MediationNativeAdContent(AdSourceId.APPLOVIN, "") {

    private var maxAd: MaxAd? = info

    init {
        headline = ad.title
        body = ad.body
        advertiser = ad.advertiser
        callToAction = ad.callToAction
        starRating = ad.starRating
        adLabel = "Ad"
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        mediaContentHeightRequired = 0
        // Video is inferred from the presence of a media view; a main image below can still set
        // hasMediaContent.
        hasVideoContent = ad.mediaView != null
        hasMediaContent = hasVideoContent

        val icon = ad.icon
        if (icon != null) {
            this.icon = icon.drawable
            iconUri = icon.uri
        }

        val image = ad.mainImage
        if (image != null) {
            mediaImage = image.drawable
            mediaImageUri = image.uri
            hasMediaContent = true
        }

        // Applied after the generic fields so network values win; for example, the "Ad" label is
        // replaced by the network's label.
        if (ad is AppLovinNativeAd) {
            val network = ad.adContent
            hasVideoContent = network.hasVideoContent
            mediaContentHeightRequired = network.mediaContentHeightRequired
            reviewCount = network.reviewCount
            adLabel = network.adLabel
            price = network.price
            store = network.store
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        val view = maxAd?.nativeAd?.optionsView ?: return null
        // A view can have only one parent, so the options view is detached first and any error is
        // ignored. It is then wrapped in a 15dp square FrameLayout, for example 45px at density
        // 3.0.
        try {
            (view.parent as? ViewGroup)
                ?.removeView(view)
        } catch (e: Throwable) {
            // ignore exception
        }
        return FrameLayout(context).apply {
            addView(view)
            // Placeholder size
            val size = (15 * context.resources.displayMetrics.density).roundToInt()
            layoutParams = FrameLayout.LayoutParams(size, size)
        }
    }

    override fun createMediaContentView(context: Context): View? {
        val mediaView = maxAd?.nativeAd?.mediaView
        // Falls back to the base implementation when AppLovin gives no media view.
        return mediaView ?: super.createMediaContentView(context)
    }

    override fun destroy() {
        super.destroy()
        val ad = maxAd
        if (ad != null) {
            // maxAd is cleared before the service destroy call, so a second destroy does nothing.
            maxAd = null
            loader.nativeAdService.destroy(ad)
        }
    }

    override fun isExpired(): Boolean {
        if (super.isExpired())
            return true
        val ad = maxAd?.nativeAd
        // Missing info or a missing native ad counts as expired; with a listener and debug mode
        // on, the log says which one was missing.
        if (ad == null) {
            val adListener = listener
            if (adListener != null && CAS.settings.debugMode) {
                val sourceName = if (sourceId == AdSourceId.CUSTOM) this.sourceName else AdNetwork.getDisplayName(sourceId)
                Log.println(Log.DEBUG, "CAS.AI", adListener.logTag + " > " + sourceName + ": " + if (maxAd == null) {
                        "AL Ad Info not found"
                } else {
                        "AL Native Ad not found"
                }
                )
            }
            return true
        }
        if (ad.isExpired)
            return true
        // Also expired when the wrapped network content reports expiry, even if AppLovin's own
        // flag does not.
        if (ad is AppLovinNativeAd && ad.adContent.isExpired) {
            val adListener = listener
            if (adListener != null && CAS.settings.debugMode) {
                val sourceName = if (sourceId == AdSourceId.CUSTOM) this.sourceName else AdNetwork.getDisplayName(sourceId)
                Log.println(Log.DEBUG, "CAS.AI", adListener.logTag + " > " + sourceName + ": " + "Content in Wrapper is Expired")
            }
            return true
        }
        return false
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
    ) {
        // Expects the AppLovinNativeAdView that onRenderedInView added as child 0, otherwise
        // nothing changes. Network detach errors are swallowed, so the container is still put back
        // into view after leaving any other parent.
        val adView = view.getChildAt(0) as? AppLovinNativeAdView ?: return
        val ad = maxAd?.nativeAd
        if (ad is AppLovinNativeAd) {
            try {
                ad.adContent
                    .onDetachFromView(adView, container, assets)
            } catch (e: Throwable) {
            }
        }
        view.removeView(adView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup, assets: NativeAdAssetViews,
        listener: MediationAdListener,
    ) {
        val ad = maxAd
        val nativeAd = ad?.nativeAd
        if (ad == null || nativeAd == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // The container leaves view and the AppLovinNativeAdView built from the binder is added in
        // its place; onDetachFromView reverses this.
        view.removeView(container)
        val binder = MaxNativeAdViewBinder.Builder(container)
            .setTitleTextViewId(assets.headlineView.ensureViewId())
            .setBodyTextViewId(assets.bodyView.ensureViewId())
            .setCallToActionButtonId(assets.callToActionView.ensureViewId())
            .setAdvertiserTextViewId(assets.advertiserView.ensureViewId())
            .setIconImageViewId(assets.iconView.ensureViewId())
            .setMediaContentViewGroupId(assets.mediaView.ensureViewId())
            .setOptionsContentViewGroupId(assets.adChoicesView?.getChildAt(0).ensureViewId())
            .build()
        val adView = AppLovinNativeAdView(binder, view.context)
        view.addView(adView)
        if (nativeAd is AppLovinNativeAd) {
            val network = nativeAd.adContent
            (network.listener as? AppLovinAdListener)
                ?.setWeakListener(WeakReference(listener))
            network.onRenderedInView(adView, container, assets, listener)
        }
        val success = loader.nativeAdService.render(adView, ad)
        // A false result from the native ad service is turned into an exception for the caller.
        if (!success)
            throw Exception("Internal AppLovinSdk native ad render exception")
    }

    fun getMaxAd(): MaxAd? = maxAd

    /**
     * A null view maps to -1, and a view without an id gets a generated one, so the binder always
     * receives an id.
     */
    private fun View?.ensureViewId(): Int {
        if (this == null) return -1
        if (id == View.NO_ID) id = View.generateViewId()
        return id
    }

}
