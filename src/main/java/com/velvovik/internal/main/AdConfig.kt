package com.velvovik.internal.main

import com.velvovik.internal.mediation.MediationUnitInfo
import org.json.JSONObject

/**
 * Remote configuration of one manager id. The per-format tables are indexed by the format value
 * (0 banner .. 6 inline banner); the inner arrays are indexed like [units].
 */
internal class AdConfig {

    @JvmField
    var units: List<MediationUnitInfo> = emptyList()

    // Weight of each unit per format; "Core" units with a positive weight load directly.
    @JvmField
    val unitWeights = arrayOfNulls<FloatArray>(FORMATS)

    // CPM of each unit per format, the unit floors of the format's waterfall.
    @JvmField
    val cpmByFormat = arrayOfNulls<FloatArray>(FORMATS)

    // Bit 1 skips the level computation, bit 2 unlocks the waterfall start, bit 8 retries it.
    @JvmField
    val formatFlags = IntArray(FORMATS)

    // Remote refresh interval of ad views and minimum interval of interstitials, in seconds;
    // -1 leaves the local settings.
    @JvmField
    val intervals = IntArray(FORMATS) { -1 }

    @JvmField
    var hybridMode = 0

    // Bit 0x200 applies cpmMultiplier to the revenue of every impression.
    @JvmField
    var flags = 0

    /**
     * A value of 1 leaves revenue unchanged; a configuration without the key also gives 1.
     */
    @JvmField
    var cpmMultiplier = 1f

    // Direct unit id; one containing '/' is loaded by the Google adapter.
    @JvmField
    var unit: String? = null

    /**
     * Null when the configuration sends an empty or missing value.
     */
    @JvmField
    var defaultAppId: String? = null

    @JvmField
    var bundleAppId: String? = null

    // Address the analytics events are posted to; without it no event is created.
    @JvmField
    var eventsUrl: String? = null

    /**
     * Null when the configuration has no remoteConfig object.
     */
    @JvmField
    var remoteConfig: JSONObject? = null

    companion object {
        /**
         * Size of every per-format table; it must exceed the largest format value, 6.
         */
        const val FORMATS = 7
    }
}
