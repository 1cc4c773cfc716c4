package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.cleversolutions.ads.AdError

internal object AdapterState {

    /**
     * The adapter of a network that is not integrated: its class is absent from the app.
     */
    @JvmField
    val NONE: MediationAdapterBase = AdapterStub(AdError(10, "SDK Not Found"))
}
