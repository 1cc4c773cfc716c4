package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * Adapter base with the obsolete agent and bidding entry points. The init* defaults throw
 * NotImplementedError, which the callers take as "not supported".
 */
abstract class MediationAdapter : MediationAdapterBase() {

    open fun initBanner(info: MediationInfo, size: AdSize): MediationAgent? = TODO()

    open fun initInterstitial(info: MediationInfo): MediationAgent? = TODO()

    open fun initRewarded(info: MediationInfo): MediationAgent? = TODO()

    /**
     * Bidding unit of the format bits, or null to keep the unit in the waterfall.
     */
    open fun initBidding(formatBits: Int, info: MediationInfo, size: AdSize?): BiddingUnit? = null

    /**
     * Empty by default; adapters override it as needed.
     */
    open fun prepareSettings(info: MediationInfo) {}

    /**
     * A non-empty text stops initialization with that error.
     */
    open fun getVerifyError(): String? = null

    /**
     * Does nothing unless overridden.
     */
    open fun onInitializeTimeout() {}
}
