package com.cleversolutions.ads

import com.velvovik.sdk.AdSourceId

/**
 * Display names of the ad sources, indexed by their AdSourceId value.
 */
object AdNetwork {
    /**
     * A name's position is its source id, so entries must keep this order. Unassigned ids 17 and
     * 22 hold empty names.
     */
    private val names = arrayOf(
        "GoogleAds",        // GOOGLE_ADS 0
        "LiftoffMonetize",  // LIFTOFF_MONETIZE 1
        "Kidoz",            // KIDOZ 2
        "Chartboost",       // CHARTBOOST 3
        "UnityAds",         // UNITY_ADS 4
        "AppLovin",         // APPLOVIN 5
        "SuperAwesome",     // SUPER_AWESOME 6
        "StartIO",          // STARTIO 7
        "CASExchange",      // CAS_EXCHANGE 8
        "AudienceNetwork",  // AUDIENCE_NETWORK 9
        "InMobi",           // INMOBI 10
        "DTExchange",       // DT_EXCHANGE 11
        "myTarget",         // MYTARGET 12
        "CrossPromo",       // CROSSPROMO 13
        "IronSource",       // IRONSOURCE 14
        "YangoAds",         // YANGO_ADS 15
        "HyprMX",           // HYPRMX 16
        "",                 // 17 not assigned
        "Smaato",           // SMAATO 18
        "Bigo",             // BIGO 19
        "Ogury",            // OGURY 20
        "Madex",            // MADEX 21
        "",                 // 22 not assigned
        "Mintegral",        // MINTEGRAL 23
        "Pangle",           // PANGLE 24
        "YsoNetwork",       // YSO_NETWORK 25
        "Prado",            // PRADO 26
        "Maticoo",          // MATICOO 27
        "PubMatic",         // PUBMATIC 28
        "Verve",            // VERVE 29
        "DSPExchange",      // DSP_EXCHANGE 30
        "LastPageAd",       // LAST_PAGE_AD 31
        "Custom",           // CUSTOM 32
        "Unknown"           // UNKNOWN 33
    )

    /**
     * Other names the networks go by in adapter class names and network reports.
     */
    private val aliases = mapOf(
        "admob" to AdSourceId.GOOGLE_ADS,
        "google" to AdSourceId.GOOGLE_ADS,
        "vungle" to AdSourceId.LIFTOFF_MONETIZE,
        "liftoff" to AdSourceId.LIFTOFF_MONETIZE,
        "unity" to AdSourceId.UNITY_ADS,
        "facebook" to AdSourceId.AUDIENCE_NETWORK,
        "meta" to AdSourceId.AUDIENCE_NETWORK,
        "fyber" to AdSourceId.DT_EXCHANGE,
        "yandex" to AdSourceId.YANGO_ADS,
        "startapp" to AdSourceId.STARTIO
    )

    @JvmStatic
    fun getDisplayName(sourceId: Int): String {
        val name = names.getOrNull(sourceId)
        // Ids out of range or unassigned both give "Unknown", e.g. 17 or 40.
        return if (name.isNullOrEmpty()) names[AdSourceId.UNKNOWN] else name
    }

    /**
     * Source id of a network by display name or alias, ignoring case; 32 (custom) for an
     * unknown name.
     */
    @JvmStatic
    fun getAdapterId(name: String): Int {
        // Only ids below CUSTOM are searched, so "Custom" and even "Unknown" return 32 through the
        // fallback.
        for (i in 0 until AdSourceId.CUSTOM) {
            if (names[i].isNotEmpty() && names[i].equals(name, ignoreCase = true)) return i
        }
        // Alias keys are lowercase, so "Fyber" finds DT_EXCHANGE.
        return aliases[name.lowercase()] ?: AdSourceId.CUSTOM
    }
}
