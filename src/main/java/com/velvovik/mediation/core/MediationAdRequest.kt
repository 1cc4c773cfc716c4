package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit

/**
 * Any request an adapter receives: initialization, signals or ad loading.
 */
interface MediationAdRequest : MediationRequestContext, DebugUnit, MediationParameters {
    var casId: String
    var timestamp: Long
    val isTestRequest: Boolean

    /**
     * Ends the request with an error. Code 10 marks an unsupported format or missing signal
     * support.
     */
    fun onFailure(error: AdError)
}
