/*
 * Each MAX load of a banner, interstitial or rewarded ad goes to an adapter that
 * AppLovinAdapterHub gets or creates from MAX's parameters. Every load builds a bridge around
 * MAX's listener. validateLoad may reject the load at once; otherwise the bridge is kept in
 * wrapper and startLoad runs. floor and activeAd are not set in this class. A show only passes
 * activeAd to the kept bridge, so it does something only after a load has stored a bridge.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.adapters.applovin.core.AppLovinAdapterHub
import com.velvovik.adapters.applovin.core.BannerAdapterBridge
import com.velvovik.adapters.applovin.core.BaseAdBridge
import com.velvovik.adapters.applovin.core.InterstitialAdapterBridge
import com.velvovik.adapters.applovin.core.RewardedAdapterBridge
import com.velvovik.mediation.core.MediationAd

/**
 * This SDK as a custom network inside AppLovin MAX, which creates the adapter by this class name:
 * each load runs the SDK's own waterfall for the MAX ad unit, above the floor MAX gives as the
 * placement id, and a show shows the ad that won.
 */
class CASBridgeMediationAdapter : MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    internal var wrapper: BaseAdBridge? = null
    internal var floor: Double? = null
    internal var activeAd: MediationAd? = null
    /**
     * Set by initialize, so MAX must call that before anything reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var context: Context

    override fun initialize(context: Context) {
        // The application context is kept instead of the given one, so the adapter does not hold
        // on to an activity.
        this.context = context.applicationContext
    }

    /**
     * Reports through the bridge of the last started load; before any load, wrapper is null and
     * the error is dropped.
     */
    internal fun onLoadError(error: MaxAdapterError) {
        wrapper?.reportLoadFailure(error)
    }

    private fun load(parameters: MaxAdapterResponseParameters, maxFormat: MaxAdFormat, wrapper: BaseAdBridge) {
        val adapter = AppLovinAdapterHub.getOrCreateAdapter(parameters)
        val error = adapter.validateLoad(this, parameters)
        // A rejected load is reported through its new bridge and wrapper is left unchanged, so the
        // bridge of an earlier load stays in place.
        if (error != null) {
            wrapper.reportLoadFailure(error)
            return
        }
        // The bridge is stored before startLoad, so anything that reaches this adapter's wrapper
        // during the start uses the bridge of this load.
        this.wrapper = wrapper
        adapter.startLoad(this, parameters, AppLovinAdapterHub.toAdFormat(maxFormat, parameters), maxFormat)
    }

    /**
     * The banner bridge gets the same SDK format, derived from MAX's format and parameters, that
     * load passes to startLoad.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        format: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener
    ) = load(parameters, format, BannerAdapterBridge(listener, AppLovinAdapterHub.toAdFormat(format, parameters)))

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) = load(parameters, MaxAdFormat.INTERSTITIAL, InterstitialAdapterBridge(listener))

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        // activity and parameters go unused here; with no stored bridge, nothing is shown and MAX
        // hears nothing.
        wrapper?.showScreenAd(activity, activeAd)
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) = load(parameters, MaxAdFormat.REWARDED, RewardedAdapterBridge(listener))

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        wrapper?.showScreenAd(activity, activeAd)
    }
}
