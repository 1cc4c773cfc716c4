/*
 * Reports success of an init step, or its failure as an AdError.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

interface MediationInitAdCallback {
    fun onInitAdSuccess()

    fun onInitAdFailure(error: AdError)
}
