/*
 * Receives either the signal data as a string or an AdError.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

interface MediationAdSignalCallback {
    fun onSignalAdSuccess(signalData: String)

    fun onSignalAdFailure(error: AdError)
}
