/*
 * Binds one loaded mediation ad at a time to an ad unit and routes that ad's callbacks back to
 * subclass hooks. Load results arrive in onAdLoadSuccess, which decides whether the new ad
 * replaces the current one. bindAd then makes this unit the ad's listener and snapshots an
 * AdContentInfoImpl impression. Click, impression, expiry and show-failure callbacks update that
 * impression and are posted through CASHandler.main to companion helpers, which call the abstract
 * subclass methods. releaseAd clears currentAd at once and defers destruction to the main thread,
 * so a later expiry for the old ad no longer matches currentAd.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.services.AdTrackingEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal abstract class BaseAdUnit(context: Context?, request: NativeAdRequest) : BaseAdLoader(context, request),
    MediationAdListener {

    /**
     * The impression snapshot made in bindAd; its flag bits are read by onAdImpression and by
     * subclasses.
     */
    var impressionListener: OnAdImpressionListener? = null
    var impression: AdContentInfoImpl? = null

    /**
     * In this class it is set only by bindAd and cleared by releaseAd.
     */
    var currentAd: MediationAd? = null

    final override val contextService: ContextService
        get() = AppServices.contextService

    /**
     * Returns the current activity only while it is usable. A missing, finishing or destroyed
     * activity is reported to onAdFailedToShow with AdError(13) and gives null, so callers must
     * stop showing on null.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.contextService.getActivityOrNull()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onAdFailedToShow(ad, AdError(13))
            return null
        }
        return activity
    }

    fun bindAd(ad: MediationAd) {
        currentAd = ad
        ad.setListener(this)
        // The format is switched before the impression below is created, so rewarded units record
        // REWARDED in their impression.
        if (this is RewardedAdUnit) {
            adRequest.format = AdFormat.REWARDED
        }
        val request = adRequest
        impression = AdContentInfoImpl(ad, request.format, request.casId, request.elapsedMillis, loadMode)
    }

    open fun releaseAd(force: Boolean) {
        currentLoader = null
        currentAd?.let {
            // currentAd is cleared before the destroy is posted, so the unit holds no ad at once
            // even though destroyAd runs later on the main thread.
            currentAd = null
            CASHandler.main { destroyAdSafely(this, it) }
        }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                getLogTag() + ": On Destroy ad" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
        }
    }

    final override fun onAdClicked(ad: MediationAd) {
        impression?.onClick(ad, this)
        CASHandler.main { clickAdSafely(this, ad) }
    }

    final override fun onAdImpression(ad: MediationAd) {
        val fullImpression = impression
        // Nothing happens unless an impression exists and updateBidRevenue returns true for this
        // ad.
        if (fullImpression != null && fullImpression.updateBidRevenue(ad, this)) {
            // onAdShowed runs here only while bit 1 of the flags is still clear.
            if ((fullImpression.flags and 1) != 1) onAdShowed(ad)
            CASHandler.main { presentAdSafely(this, fullImpression) }
        }
    }

    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main { expireAdSafely(this, ad) }
    }

    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        impression?.let {
            it.flags = 19
            // Only errors with code 0 produce a tracking event, but every error still reaches
            // onAdShowFailed on the main thread.
            if (error.code == 0) {
                CASHandler.work(
                    AdTrackingEvent(128, it.casId, error, it.sourceId, it.format, null)
                )
            }
        }
        CASHandler.main { failAdSafely(this, ad, error) }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad is MediationAdBid) {
            // The adapter responded with a bid price
            super.onAdLoadSuccess(request, ad)
            return
        }
        // A new ad with negative CPM does not replace a current ad with positive CPM; the current
        // ad is passed to super instead and the method returns. For example, a current CPM of 1.5
        // and a new CPM of -1.0 keep the current ad, while a current CPM of 0.0 lets the new ad
        // replace it.
        if (currentAd?.let {
                if (!(ad.getCostPerMille() < 0.0 && it.getCostPerMille() > 0.0)) return@let false
                if (CAS.settings.debugMode) {
                    val source = if (ad.getSourceId() == AdSourceId.CUSTOM) ad.getSourceName()
                    else AdNetwork.getDisplayName(ad.getSourceId())
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        getLogTag() + " > " + source + ": Skip back fill ad as live ad is applied"
                    )
                }
                super.onAdLoadSuccess(request, it)
                true
            } == true) return
        // A different ad first releases the old one with a non-forced release and is then bound;
        // the same ad is passed on without rebinding.
        if (currentAd != ad) {
            releaseAd(false)
            bindAd(ad)
        }
        super.onAdLoadSuccess(request, ad)
    }

    override fun onAdShowed(ad: MediationAd) {
        impression?.onShown(ad, this)
    }

    /**
     * Called on the Main thread when the ad lifetime has expired.
     * Releases the ad and loads a new one when auto load is enabled,
     * otherwise reports the expiration error.
     */
    fun handleAdExpired(ad: MediationAd) {
        // Expiry of an ad that was already replaced or released is ignored.
        if (currentAd != ad) return
        val source = if (ad.getSourceId() == AdSourceId.CUSTOM) ad.getSourceName() else AdNetwork.getDisplayName(ad.getSourceId())
        Log.println(Log.WARN, "CAS.AI", getLogTag() + " > " + source + ": Ad Expired")
        // While a load is running, the expiry is only logged.
        if (!isLoading) {
            // This is a forced release, which BannerAdUnit ignores, so a banner keeps its ad at
            // this point.
            releaseAd(true)
            if (autoReload) {
                startLoad(null, 1)
            } else {
                postFailure(AdError.EXPIRED)
            }
        }
    }

    /**
     * Enables or disables auto load. Disabling cancels the pending load job,
     * enabling without a current ad starts loading.
     */
    fun setAutoloadEnabled(value: Boolean) {
        if (autoReload == value) return
        autoReload = value
        if (!value) {
            loadJob?.cancelJob()
            loadJob = null
        }
        if (value && currentAd == null) {
            startLoad(null, 1)
        }
    }

    abstract fun onAdShowFailed(ad: MediationAd, error: AdError)

    abstract fun onAdPresented(impression: AdContentInfoImpl)

    abstract fun notifyAdClicked(ad: MediationAd)

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    override fun onAdDismissed(ad: MediationAd) {
    }

    /**
     * Each helper is posted from this class through CASHandler.main and takes the unit explicitly.
     * The click, impression and expiry helpers log any Throwable from the subclass instead of
     * letting it propagate; the fail and destroy helpers call straight through.
     */
    private companion object {

        fun clickAdSafely(unit: BaseAdUnit, ad: MediationAd) {
            try {
                unit.notifyAdClicked(ad)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    unit.getLogTag() + ": On Ad Clicked" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }

        fun presentAdSafely(unit: BaseAdUnit, impression: AdContentInfoImpl) {
            try {
                unit.onAdPresented(impression)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    unit.getLogTag() + ": On Ad Impression" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }

        fun failAdSafely(unit: BaseAdUnit, ad: MediationAd, error: AdError) {
            unit.onAdShowFailed(ad, error)
        }

        fun destroyAdSafely(unit: BaseAdUnit, ad: MediationAd) {
            unit.destroyAd(ad)
        }

        fun expireAdSafely(unit: BaseAdUnit, ad: MediationAd) {
            try {
                unit.handleAdExpired(ad)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    unit.getLogTag() + ": On Ad Expired" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }
    }
}
