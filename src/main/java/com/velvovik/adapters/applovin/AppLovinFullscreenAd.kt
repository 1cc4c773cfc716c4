/*
 * Adapts an AppLovin fullscreen ad of the format given at construction to the mediation screen-ad
 * contract. loadAd stores the request and builds a MaxFullscreenAdImpl with this object as
 * listener and revenue listener. It applies the content URL and boolean extra parameters, then
 * starts loading; onAdLoaded takes the stored request back and reports success to it. showScreen
 * fails with NOT_READY before a load and after destroy, which releases the impl.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import android.content.Context
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal open class AppLovinFullscreenAd(
    id: String,
    private val adFormat: MaxAdFormat
) : AppLovinBaseAd(id), MediationScreenAd,
    MaxFullscreenAdImpl.a, MaxRewardedAdListener {

    /**
     * Null when no listener is attached or its context service has no activity.
     */
    final override val activity: Activity? get() = listener?.contextService?.activityOrNull

    private var fullscreenAd: MaxFullscreenAdImpl? = null

    final override fun loadAd(request: MediationAdUnitRequest) {
        // Stored before loading so onAdLoaded can take it back with removeRequest.
        setRequest(request)

        val ad = createFullscreenAd(request.context)
        ad.setListener(this)
        ad.setRevenueListener(this)
        CAS.targetingOptions.contentUrl?.let {
            ad.setExtraParameter("content_url", it)
        }
        // Keys from getTrueKeys are set to "true" and those from getFalseKeys to "false"; a null
        // key list skips that step.
        AppLovinAdHelper.getTrueKeys(request)?.forEach {
            ad.setExtraParameter(it, "true")
        }
        AppLovinAdHelper.getFalseKeys(request)?.forEach {
            ad.setExtraParameter(it, "false")
        }
        fullscreenAd = ad
        ad.loadAd()
    }

    /**
     * Open so subclasses can return a different impl; the format's label is passed alongside the
     * format itself.
     */
    protected open fun createFullscreenAd(context: Context): MaxFullscreenAdImpl {
        return MaxFullscreenAdImpl(
            maxUnitId,
            adFormat,
            this,
            adFormat.label,
            AppLovinSdk.getInstance(context).coreSdk,
            context
        )
    }

    override fun destroy() {
        super.destroy()
        fullscreenAd?.destroy()
        fullscreenAd = null
    }

    final override fun showScreen(listener: MediationAdListener) {
        val ad = fullscreenAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // onAdShowed is reported right after showAd returns, not from an AppLovin callback.
            ad.showAd(null, null, listener.contextService.activityOrNull)
            listener.onAdShowed(this)
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        // Returns without reporting when no request is stored.
        val request = removeRequest() ?: return
        // The internal ad value is reset before success is reported.
        ad.toAppLovinAd()?.resetAdValue()
        request.forScreenAd().onSuccess(this)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserEarnedReward(this)
    }

}
