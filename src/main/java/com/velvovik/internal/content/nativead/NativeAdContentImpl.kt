/*
 * Presents a mediation native ad as the public NativeAdContent. Asset getters delegate to `ad`,
 * and the instance registers itself as the ad's listener when it is created, so mediation events
 * arrive here. Impression, click and show-failure events update the shared AdContentInfoImpl
 * record. Callbacks to the app's listener or NativeAdContentCallback are then posted through
 * CASHandler.main, and any exception they throw is caught and logged. Call destroy() once per ad:
 * it pools the ad, unbinds the view held in viewHolder, destroys the ad and clears the listener,
 * which finalize() checks to report a leak.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.AdContentInfoImpl
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.AdapterHolder
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

class NativeAdContentImpl(
    @JvmField val ad: MediationNativeAdContent,
    @JvmField val callback: NativeAdContentCallback,
    @JvmField val impression: AdContentInfoImpl,
    @JvmField val adChoicesPlacement: Int
) : NativeAdContent(), MediationAdListener {

    /**
     * Backing field for onImpressionListener. While it is null, no impression callback is posted.
     */
    @JvmField
    var impressionListener: OnAdImpressionListener? = null

    /**
     * Holds the CASNativeView the ad is bound to, if any. destroy() clears it and asks that view's
     * renderer to unbind the ad.
     */
    @JvmField
    val viewHolder = AdapterHolder<CASNativeView>(null)

    /**
     * Registering here routes events from `ad` to this object from construction until destroy()
     * sets the listener back to null.
     */
    init {
        ad.setListener(this)
    }

    override fun getLogTag(): String = AdFormat.NATIVE.label

    override val contextService: ContextService
        get() = AppServices.contextService

    override val mediaImage: Drawable?
        get() = ad.mediaImage
    override val mediaImageUri: Uri?
        get() = ad.mediaImageUri
    override val mediaContentAspectRatio: Float
        get() = ad.mediaContentAspectRatio
    override val hasVideoContent: Boolean
        get() = ad.hasVideoContent
    override val hasImageContent: Boolean
        get() = ad.hasImageContent
    override val contentInfo: AdContentInfo
        get() = impression
    override var onImpressionListener: OnAdImpressionListener?
        get() = impressionListener
        set(value) {
            impressionListener = value
        }

    override val store: String?
        get() = ad.store
    override val price: String?
        get() = ad.price
    override val advertiser: String?
        get() = ad.advertiser
    override val starRating: Double?
        get() = ad.starRating
    override val reviewCount: String?
        get() = ad.reviewCount

    override val icon: Drawable?
        get() = ad.icon

    override val iconUri: Uri?
        get() = ad.iconUri

    override val headline: String?
        get() = ad.headline

    override val callToAction: String?
        get() = ad.callToAction

    override val body: String?
        get() = ad.body

    override val adLabel: String?
        get() = ad.adLabel

    override val isExpired: Boolean
        get() = ad.isExpired

    override fun onUserEarnedReward(ad: MediationAd) {}

    override fun onAdImpression(ad: MediationAd) {
        // The app listener is notified only when updateBidRevenue returns true and a listener is
        // set. The listener is read again inside the posted block, so clearing it in the meantime
        // skips the call.
        if (impression.updateBidRevenue(ad, this)
            && impressionListener != null
        ) {
            CASHandler.main {
                try {
                    impressionListener?.onAdImpression(impression)
                } catch (e: Throwable) {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        logTag + ": On Ad Impression" + ExceptionFormatter.format(e, StringBuilder(": "))
                    )
                }
            }
        }
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (CAS.settings.debugMode) {
            // Custom sources log their own name, and other sources map sourceId to a display name.
            val source = if (ad.sourceId == AdSourceId.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", logTag + " > " + source + ": " + "Show Failed: " + error)
        }
        CASHandler.main {
            try {
                callback.onNativeAdFailedToShow(this, error)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": On Ad Failed To Show" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }
        // This uses the same checkAndSetFlag(2) guard as destroy(), so the ad is saved to the pool
        // only when that call returns false.
        if (!impression.checkAndSetFlag(2)) {
            AppServices.adPool.saveAdInPool(ad)
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        // impression.onClick runs on the calling thread before the click callback is queued.
        impression.onClick(ad, this)
        CASHandler.main {
            try {
                callback.onNativeAdClicked(this, impression)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    logTag + ": On Ad Clicked" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry is handled as a show failure with AdError.EXPIRED, so it also logs in debug mode,
        // notifies the callback and may pool the ad.
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    override fun onAdShowed(ad: MediationAd) {
        impression.onShown(ad, this)
    }

    override fun onAdDismissed(ad: MediationAd) {}

    /**
     * Returns the current activity when there is one. Otherwise it reports a show failure with
     * AdError(13) and returns null, so callers must handle null.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.contextService.activityOrNull
        if (activity != null) return activity
        onAdFailedToShow(ad, AdError(13))
        return null
    }

    override fun destroy() {
        if (!impression.checkAndSetFlag(2)) {
            AppServices.adPool.saveAdInPool(ad)
        }
        // The holder is cleared before unbindAd, so it no longer points at the view being unbound.
        val oldView = viewHolder.reference?.get()
        if (oldView != null) {
            viewHolder.reference = null
            oldView.renderer.unbindAd(oldView, ad)
        }
        // The listener is cleared only after ad.destroy(), so events raised during destroy still
        // reach this object. Once it is cleared, finalize() stops logging.
        ad.destroy()
        ad.setListener(null)
    }

    fun finalize() {
        // A listener still set to this object means destroy() was never called, so the finalizer
        // logs an error that names the ad source.
        if (ad.listener === this) {
            val mediationAd: MediationAd? = ad
            val source = if (mediationAd == null) {
                "null"
            } else if (mediationAd.sourceId == AdSourceId.CUSTOM) {
                mediationAd.sourceName
            } else {
                AdNetwork.getDisplayName(mediationAd.sourceId)
            }
            Log.println(
                Log.ERROR,
                "CAS.AI",
                AppServices.logTag + " > " + source +
                        ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad."
            )
        }
    }
}
