/*
 * Shared helpers for the DT Exchange banner and screen adapters. One copies impression data onto
 * an ad and notifies its listener; the other maps SDK error codes to AdError.
 */
package com.velvovik.adapters.dtexchange

import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

internal object InneractiveAdUtils {

    fun reportImpression(ad: MediationAd, data: ImpressionData) {
        data.creativeId?.let(ad::setCreativeId)
        data.pricing?.let {
            // Cost per mille is set only for USD pricing. Other currencies or missing pricing
            // leave it untouched, but the impression is still reported.
            if (it.currency == "USD") {
                ad.setCostPerMille(it.value)
            }
        }
        ad.listener?.onAdImpression(ad)
    }

    fun toAdError(error: InneractiveErrorCode?): AdError {
        return when (error) {
            // A null code counts as no fill, and configuration and spot errors carry the code's
            // text.
            InneractiveErrorCode.NO_FILL,
            null -> AdError.NO_FILL

            InneractiveErrorCode.SDK_NOT_INITIALIZED,
            InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> AdError.NOT_INITIALIZED

            InneractiveErrorCode.UNKNOWN_APP_ID,
            InneractiveErrorCode.INVALID_INPUT,
            InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
            InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
            InneractiveErrorCode.SPOT_DISABLED,
            InneractiveErrorCode.UNSUPPORTED_SPOT -> AdError(10, error.toString())

            InneractiveErrorCode.CONNECTION_TIMEOUT,
            InneractiveErrorCode.CONNECTION_ERROR,
            InneractiveErrorCode.LOAD_TIMEOUT,
            InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> AdError.NO_CONNECTION

            else -> AdError(0, error.toString())
        }
    }
}
