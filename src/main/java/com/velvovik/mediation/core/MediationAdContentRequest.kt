package com.velvovik.mediation.core

/**
 * Request that loads the content of a won bid.
 */
interface MediationAdContentRequest : MediationAdUnitRequest {
    /**
     * Starts loading. Results go to the callback set by MediationAdFactory.buildRequest.
     */
    fun loadAdContent()
}
