package com.velvovik.mediation.core

import com.velvovik.mediation.MediationNativeAdContent

interface MediationNativeAdRequest : MediationAdUnitRequest {
    /**
     * Corner of the AdChoices icon: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    val adChoicesPlacement: Int

    val isStartVideoMuted: Boolean

    /**
     * Native results use this typed onSuccess with the filled content.
     */
    fun onSuccess(ad: MediationNativeAdContent)
}
