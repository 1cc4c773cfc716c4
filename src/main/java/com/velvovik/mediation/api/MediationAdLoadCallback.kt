package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Receives the load events of unit requests.
 */
interface MediationAdLoadCallback : DebugUnit {
    /**
     * Called before loading, also with a null loader when none was created.
     */
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?)

    /**
     * The request is passed back so one callback can serve several requests.
     */
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)

    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
}
