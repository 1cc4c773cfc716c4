package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.cleversolutions.ads.AdError

/**
 * Adapter that stands for a network that cannot load: never initialized, every initialization
 * fails with [error].
 */
internal class AdapterStub(private val error: AdError) : MediationAdapterBase() {

    init {
        // Bound to no network, so its initialization reports the error instead of a lost adapter.
        config.setAdapter(-1, this)
    }

    /**
     * Always false, so callers keep seeing the network as unavailable.
     */
    override fun isInitialized(): Boolean = false

    override fun initAds(request: MediationMutableInitAdRequest) {
        // Every initialization fails with the same error; nothing is retried here.
        request.onFailure(error)
    }

    companion object {
        /**
         * A network disabled by its class name; requests resolving to it fail with code 7.
         */
        @JvmField
        val disabledAdapter: MediationAdapterBase = AdapterStub(AdError(7, "Adapter disabled"))
    }
}
