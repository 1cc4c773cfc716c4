package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAd

/**
 * Banner ad of the obsolete agent path, told when it stops being shown.
 */
interface MediationBannerAgent : MediationAd {
    /**
     * Tells the banner whether it is the one currently being shown.
     */
    fun setActiveAd(active: Boolean)

    fun impressionComplete()
}
