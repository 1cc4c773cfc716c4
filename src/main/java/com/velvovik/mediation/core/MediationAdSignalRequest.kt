package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdSignalCallback

/**
 * Request for the bidding signals of a network.
 */
interface MediationAdSignalRequest : MediationAdUnitRequest {
    fun initAndCollectSignals(callback: MediationAdSignalCallback)

    fun collectSignals(callback: MediationAdSignalCallback)

    /**
     * Delivers the collected signals as a single string.
     */
    fun onSuccess(signalsData: String)
}
