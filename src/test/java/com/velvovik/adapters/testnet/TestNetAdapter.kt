package com.velvovik.adapters.testnet

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.cleversolutions.ads.AdError

// Test adapter of the network key "TestNet", found by the registry's class name rule; its
// initialization fails with failCode while that is 0 or more.
class TestNetAdapter : MediationAdapterBase() {

    /**
     * Volatile, so a test thread reads counts written by the thread that ran the init.
     */
    @Volatile
    var initCalls = 0

    /**
     * While negative, initAds calls neither onSuccess nor onFailure, so the init never completes.
     */
    @Volatile
    var failCode = -1

    override fun isInitialized(): Boolean = false

    override fun initAds(request: MediationMutableInitAdRequest) {
        initCalls++
        if (failCode >= 0) request.onFailure(AdError(failCode))
    }
}
