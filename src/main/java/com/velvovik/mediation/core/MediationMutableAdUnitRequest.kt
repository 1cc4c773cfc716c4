package com.velvovik.mediation.core

import com.cleversolutions.ads.AdSize

/**
 * Ad unit request that an outside mediation fills in before loading.
 */
interface MediationMutableAdUnitRequest : MediationAdUnitRequest {
    /**
     * Uses the same corner codes as MediationNativeAdRequest.adChoicesPlacement.
     */
    var adChoicesPlacement: Int

    fun setSourceId(sourceId: Int)

    fun setAdSize(value: AdSize)

    fun setVideoMuted(value: Boolean)
}
