package com.velvovik.internal.services

import android.content.SharedPreferences

/**
 * Records, per CAS id, which formats and banner sizes the app has loaded; bits are only added.
 */
internal object AdPreferences {

    fun saveBannerFlags(prefs: SharedPreferences, bits: Int, casId: String) {
        addBits(prefs, "banner_sizes_$casId", bits)
    }

    fun saveFormatBit(prefs: SharedPreferences, formatBit: Int, casId: String) {
        addBits(prefs, "ad_formats_$casId", formatBit)
    }

    private fun addBits(prefs: SharedPreferences, key: String, bits: Int) {
        val saved = prefs.getInt(key, 0)
        // Writes only when bits adds something new. With 5 saved, 4 changes nothing, while 2
        // stores 7.
        if (saved or bits != saved) {
            prefs.edit().putInt(key, saved or bits).apply()
        }
    }
}
