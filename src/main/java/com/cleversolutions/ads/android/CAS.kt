package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions

object CAS {
    @JvmField
    val settings = AdsSettings()

    @JvmField
    val targetingOptions = TargetingOptions()

    /**
     * The last mediation manager built by the app, or null before one is built.
     */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun getSDKVersion(): String = "1.0.0"
}
