/*
 * Adapts a Facebook SDK native ad to the mediation native-content contract. Loading starts in the
 * constructor with the bid and all media caching. When loading succeeds and the ad is still valid,
 * the text, images and icon are copied into the inherited content fields and the pending request
 * is resolved. At render time the clickable views and a shared media view are registered with the
 * SDK. On detach they are unregistered, and expiry also follows the SDK's invalidation flag.
 */
package com.velvovik.adapters.facebook

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.facebook.ads.Ad
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener

internal class FacebookNativeAd(request: MediationNativeAdRequest) :
    MediationNativeAdContent(), MediationAdLoader, NativeAdListener {

    /**
     * Created lazily by createMediaContentView and reused, so registration uses the same media
     * view that was handed out.
     */
    private var mediaView: MediaView? = null
    private val nativeAd = NativeAd(request.context, request.unitId)

    private var pendingRequest: MediationNativeAdRequest? = request

    init {
        FacebookAdHelper.prepare(nativeAd, request)

        val loadAdConfig = nativeAd.buildLoadAdConfig()
            .withAdListener(this)
            .withBid(request.bidResponse)
            .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
            .withPreloadedIconView(-1, -1)
            .build()
        nativeAd.loadAd(loadAdConfig)
    }

    override fun createMediaContentView(context: Context): MediaView {
        // The first call's context creates the view, and later calls return that view whatever
        // context they pass.
        return mediaView ?: MediaView(context).also { mediaView = it }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // A new options view is built on every call.
        return AdOptionsView(context, nativeAd, null).apply {
            setIconSizeDp(15)
            setSingleIcon(true)
        }
    }

    /**
     * Called only from onAdLoaded for an ad that is not invalidated. A missing cover or icon URL
     * leaves the matching Uri null.
     */
    private fun populateContent() {
        headline = nativeAd.adHeadline
        advertiser = nativeAd.advertiserName
        body = nativeAd.adUntrimmedBodyText
        callToAction = nativeAd.adCallToAction
        mediaImageUri = nativeAd.adCoverImage?.url?.let { Uri.parse(it) }
        icon = nativeAd.preloadedIconViewDrawable
        iconUri = nativeAd.adIcon?.url?.let { Uri.parse(it) }
        mediaContentAspectRatio = nativeAd.aspectRatio
        hasVideoContent = nativeAd.adCreativeType == NativeAd.AdCreativeType.VIDEO
    }

    override fun isExpired(): Boolean {
        // Expired if the base class says so or the SDK has invalidated the ad.
        return super.isExpired() || nativeAd.isAdInvalidated
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    override fun onAdClicked(ad: Ad?) {
        getListener()?.onAdClicked(this)
    }

    override fun onAdLoaded(ad: Ad?) {
        // The request is taken and cleared before anything else, so a repeated load callback
        // returns at once.
        val request = pendingRequest ?: return
        pendingRequest = null

        if (nativeAd.isAdInvalidated) {
            // An ad invalidated at load time fails the request as EXPIRED and its content is never
            // copied.
            request.onFailure(AdError.EXPIRED)
        } else {
            populateContent()
            request.onSuccess(this)
        }
    }

    override fun onMediaDownloaded(ad: Ad?) {
    }

    override fun onDetachFromView(
        rootView: ViewGroup,
        container: ViewGroup,
        views: NativeAdAssetViews
    ) {
        // Undoes the registerViewForInteraction call made in onRenderedInView.
        nativeAd.unregisterView()
    }

    override fun onError(ad: Ad?, error: com.facebook.ads.AdError) {
        pendingRequest?.onFailure(FacebookAdHelper.toAdError(error))
        pendingRequest = null
    }

    override fun onLoggingImpression(ad: Ad?) {
        getListener()?.onAdImpression(this)
    }

    override fun onRenderedInView(
        rootView: ViewGroup,
        container: ViewGroup,
        views: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val clickableViews = views.clickableViews
        // Nothing is registered when there are no clickable views.
        if (clickableViews.isNotEmpty()) {
            // The media view is appended to the caller's clickable list, so it becomes clickable
            // along with the other views.
            val mediaView = createMediaContentView(rootView.context).apply {
                clickableViews.add(this)
            }
            nativeAd.registerViewForInteraction(
                rootView, mediaView, views.iconView, clickableViews
            )
        }
    }
}
