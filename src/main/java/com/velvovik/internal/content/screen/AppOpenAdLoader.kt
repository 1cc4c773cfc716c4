/*
 * Loads app open ads on top of ScreenAdController and reports each load outcome to the request's
 * LoadAdCallback once, clearing it afterward. When asked for a config loader, it returns null if
 * the config has unit weights for this format. Otherwise a unit id containing a slash selects the
 * direct adapter from AdapterRegistry, if that adapter is available.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.AdapterState
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal class AppOpenAdLoader(context: Context?, casId: String) :
    ScreenAdController(context, casId, AdFormat.APP_OPEN) {

    /**
     * The callback is nulled after use, so a later event for the same request cannot notify it
     * again.
     */
    override fun onAdFailed(error: AdError) {
        super.onAdFailed(error)
        (adRequest as ScreenAdRequest).loadCallback?.onAdFailedToLoad(error)
        (adRequest as ScreenAdRequest).loadCallback = null
    }

    override fun onAdLoaded(ad: MediationAd) {
        super.onAdLoaded(ad)
        (adRequest as ScreenAdRequest).loadCallback?.onAdLoaded()
        (adRequest as ScreenAdRequest).loadCallback = null
    }

    override fun findConfigLoader(config: AdConfig): MediationUnitInfo? {
        val adFormat = adRequest.format
        val formatParams = config.unitWeights
        // Any entry under this format's value in unitWeights means no direct loader is returned.
        if (formatParams[adFormat.value] != null) return null
        val unitId = config.unit
        // For example, unit "x/y" has a slash and takes the direct path, while "xy" falls through
        // to null.
        if (unitId != null && '/' in unitId) {
            val direct = AdapterRegistry.ADMOB
            if (direct.adapterFor(true) != AdapterState.NONE) {
                val loader = MediationUnitInfo(direct, "Direct")
                adRequest.unitId = unitId
                return loader
            }
            // Reached only when the direct adapter reports AdapterState.NONE; the method then
            // returns null.
            Log.println(
                Log.ERROR,
                "CAS.AI", logTag + ": " +
                        "Ads configuration requires integration of " + direct.displayName +
                        " adapter version " + direct.adapterVersion +
                        ". Please contact your account manager for support."
            )
        }
        return null
    }

}
