/*
 * Full-screen request: carries the start-muted flag and takes the loaded ad through onSuccess.
 */
package com.velvovik.mediation.core

interface MediationScreenAdRequest : MediationAdUnitRequest {
    var isStartVideoMuted: Boolean

    fun onSuccess(ad: MediationScreenAd)
}
