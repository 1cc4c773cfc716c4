package com.velvovik.adapters.facebook

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * Shared steps of the Audience Network ads: the hints a load carries and the error mapping.
 */
internal object FacebookAdHelper {

    /**
     * Tells Audience Network which mediation loads the ad and at what floor.
     */
    fun prepare(ad: com.facebook.ads.Ad, request: MediationAdUnitRequest) {
        // The hints go as one JSON string carrying the mediation name, SDK version and the
        // request's floor.
        ad.setExtraHints(
            JSONObject()
                .put("mediation", "CAS")
                .put("mediationVersion", CAS.getSDKVersion())
                .put("floor", request.floor)
                .toString()
        )
    }

    fun toAdError(error: com.facebook.ads.AdError): AdError {
        // Only no fill and network errors map to this SDK's errors; others get code 0, with
        // Audience Network's code appended to the message.
        return when (error.errorCode) {
            com.facebook.ads.AdError.NO_FILL_ERROR_CODE -> AdError.NO_FILL
            com.facebook.ads.AdError.NETWORK_ERROR_CODE -> AdError.NO_CONNECTION
            else -> AdError(0, "${error.errorMessage} Code: ${error.errorCode}")
        }
    }
}
