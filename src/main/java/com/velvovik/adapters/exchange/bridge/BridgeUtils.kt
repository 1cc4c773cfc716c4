/*
 * Helpers that turn an exchange failure into a mediation failure: failRequest first writes the
 * loss price into the request's loss URL, then reports an AdError picked from the exception
 * message.
 */
package com.velvovik.adapters.exchange.bridge

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

object BridgeUtils {

    fun setLossUrl(request: MediationAdUnitRequest, lossPrice: Int) {
        // Only a positive price replaces the AUCTION_LOSS macro; a lossPrice of 0 leaves the
        // stored URL unchanged.
        if (lossPrice > 0) {
            request.getStrParameter("cas_loss_url")?.let { lossUrl ->
                request.setParameter("cas_loss_url", lossUrl.replace("\${AUCTION_LOSS}", lossPrice.toString()))
            }
        }
    }

    fun toAdError(message: String?): AdError {
        if (message == null) return AdError(0)
        // Checks run in order, so a message containing both "No bids" and "Timeout" maps to
        // NO_FILL.
        return when {
            "No bids" in message -> AdError.NO_FILL
            "Timeout" in message -> AdError.TIMEOUT
            "Network Error" in message || "No internet" in message -> AdError.NO_CONNECTION
            else -> AdError(0, message)
        }
    }

    fun failRequest(request: MediationAdUnitRequest, error: ExchangeException) {
        setLossUrl(request, error.lossPrice)
        request.onFailure(toAdError(error.message))
    }
}
