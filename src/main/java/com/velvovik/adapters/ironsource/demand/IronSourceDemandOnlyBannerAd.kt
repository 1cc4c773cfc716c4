/*
 * Wraps an IronSource demand-only banner as a mediation banner ad. Construction creates the SDK
 * banner layout, sizes it, attaches this object as the banner listener and starts the load, so
 * every instance is already loading once built. Load callbacks report to the held request once and
 * then drop it, while click and shown callbacks go to the mediation listener. Callbacks whose
 * instance ID differs from this ad's unit ID are ignored.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity
import android.view.View

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.velvovik.adapters.ironsource.IronSourceAdMapper
import com.velvovik.sdk.AdSourceId
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceDemandOnlyBannerAd(
    request: MediationBannerAdRequest,
    activity: Activity
) : MediationSingleAdBase(), MediationBannerAd, ISDemandOnlyBannerListener {

    /**
     * This is nullable so it can be cleared after the first load outcome and never answered twice.
     */
    private var request: MediationBannerAdRequest? = request

    private val bannerLayout = IronSource.createBannerForDemandOnly(
        activity,
        when (request.adSizeId) {
            // adSizeId 2 gives RECTANGLE and 1 gives LARGE. Any other value, 0 included, falls
            // back to the standard BANNER.
            2 -> ISBannerSize.RECTANGLE
            1 -> ISBannerSize.LARGE
            else -> ISBannerSize.BANNER
        }
    )

    /**
     * The listener and unit ID are set before loadISDemandOnlyBanner, so load callbacks can
     * already be matched against unitId.
     */
    init {
        bannerLayout.layoutParams = request.createAdLayout()
        bannerLayout.setBannerDemandOnlyListener(this)
        setUnitId(request.unitId)
        setSourceId(AdSourceId.IRONSOURCE)
        IronSource.loadISDemandOnlyBanner(activity, bannerLayout, request.unitId)
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Returns the layout made at construction and ignores both arguments.
        return bannerLayout
    }

    override fun destroy() {
        super.destroy()
        // The SDK banner is destroyed only if the layout is not already destroyed and still holds
        // a banner view.
        if (!bannerLayout.isDestroyed && bannerLayout.bannerView != null) {
            IronSource.destroyISDemandOnlyBanner(unitId)
        }
    }

    override fun onBannerAdClicked(instanceId: String?) {
        if (instanceId == unitId) {
            listener?.onAdClicked(this)
        }
    }

    /**
     * Leaving the application is not forwarded to the listener.
     */
    override fun onBannerAdLeftApplication(instanceId: String?) {}

    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        if (instanceId == unitId) {
            request?.onFailure(
                error?.let { IronSourceAdMapper.fromIronSourceError(it) } ?: AdError.NO_FILL
            )
            // Clearing the request means a later load callback for this ID reports nothing.
            request = null
        }
    }

    override fun onBannerAdLoaded(instanceId: String?) {
        if (instanceId == unitId) {
            request?.onSuccess(this)
            request = null
        }
    }

    override fun onBannerAdShown(instanceId: String?) {
        if (instanceId == unitId) {
            listener?.onAdImpression(this)
        }
    }

}
