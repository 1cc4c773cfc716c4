package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.core.MediationParameters

/**
 * One mediation unit of a network: its label, raw settings and parameters.
 */
interface MediationInfo : MediationParameters {
    val label: String
    /**
     * Raw settings text; readSettings returns the parsed map form.
     */
    val settings: String
    val lvl: Int
    val identifier: String
    val net: String
    /**
     * Ad source id of the network, as used by MediationAd.
     */
    val sourceId: Int

    /**
     * Settings key of the format (bits) and size, or null when the format has none.
     */
    fun key(name: String, format: Int, size: AdSize?, adaptive: Boolean, leaderAllowed: Boolean): String?

    fun getUnitLabel(): String

    fun readSettings(): MediationSettings

    fun preloadParams()
}
