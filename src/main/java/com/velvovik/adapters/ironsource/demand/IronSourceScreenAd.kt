/*
 * Represents one IronSource demand-only interstitial or rewarded video, with the kind taken from
 * the request format. IronSourceAdListener.loadAd creates and registers it and then calls loadAd.
 * The shared listener object receives the SDK callbacks and uses getRequest and setRequest to
 * report the load result once. showScreen checks availability with the SDK before showing, and
 * destroy unregisters the ad from the listener's map.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

internal class IronSourceScreenAd(request: MediationScreenAdRequest) : MediationSingleAdBase(),
    MediationScreenAd, MediationAdLoader {

    /**
     * Fixed at construction: REWARDED uses the rewarded-video calls, and every other format uses
     * the interstitial calls.
     */
    private val rewarded = request.format == AdFormat.REWARDED

    /**
     * Held until IronSourceAdListener reports the load outcome and clears it through
     * setRequest(null).
     */
    private var request: MediationScreenAdRequest? = request

    init {
        setUnitId(request.unitId)
        setSourceId(AdSourceId.IRONSOURCE)
    }

    fun getRequest() = request

    fun setRequest(request: MediationScreenAdRequest?) {
        this.request = request
    }


    override fun destroy() {
        super.destroy()
        // removeAd removes the map entry only if it still points to this instance.
        IronSourceAdListener.removeAd(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Pass the current activity to the SDK's context provider before showing
        listener.contextService.activityOrNull?.let {
            ContextProvider.getInstance().updateActivity(it)
        }
        if (rewarded) {
            // If the SDK reports nothing available, the show fails as not ready.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                // The shared listener is installed again right before showing, so the show
                // callbacks reach it.
                IronSource.setISDemandOnlyRewardedVideoListener(IronSourceAdListener)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
            } else {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
            }
        } else {
            if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
                IronSource.setISDemandOnlyInterstitialListener(IronSourceAdListener)
                IronSource.showISDemandOnlyInterstitial(unitId)
            } else {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
            }
        }
    }

    /**
     * Must run after the ad is in IronSourceAdListener's map, because the SDK callbacks find the
     * ad there by unit ID.
     */
    fun loadAd(activity: Activity) {
        if (rewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(IronSourceAdListener)
            IronSource.loadISDemandOnlyRewardedVideo(activity, unitId)
        } else {
            IronSource.setISDemandOnlyInterstitialListener(IronSourceAdListener)
            IronSource.loadISDemandOnlyInterstitial(activity, unitId)
        }
    }

}
