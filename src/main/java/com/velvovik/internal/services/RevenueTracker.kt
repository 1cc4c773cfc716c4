package com.velvovik.internal.services

import com.velvovik.mediation.core.MediationAd

/**
 * Counts impressions in this session and adds impression revenue to the lifetime total, which is
 * kept across app starts in millionths of a dollar.
 */
internal class RevenueTracker {

    fun onAdImpression(ad: MediationAd) {
        // The counter shares this object's lock with the revenue total.
        synchronized(this) { AppServices.impressionIndex++ }
    }

    /**
     * Adds the revenue of one impression: cpm / 1000 dollars, e.g. a cpm of 2.5 adds 2500.
     */
    fun track(ad: MediationAd) {
        val cpm = ad.costPerMille
        // A cpm of zero or below adds nothing.
        if (cpm <= 0.0) return
        val total = synchronized(this) {
            // Rounds to the nearest millionth: 2.5 adds 2500, and 0.0004 adds 0.
            AppServices.totalRevenue += Math.round(cpm * 1000.0)
            AppServices.totalRevenue
        }
        // Before initialize, the total is kept in memory only.
        if (AppServices.isInitialized()) {
            AppServices.sharedPreferences().edit().putLong(KEY_TOTAL, total).apply()
        }
    }

    fun read(prefs: android.content.SharedPreferences) {
        // A stored total replaces the in-memory one; with none stored it is kept.
        synchronized(this) { AppServices.totalRevenue = prefs.getLong(KEY_TOTAL, AppServices.totalRevenue) }
    }

    private companion object {
        const val KEY_TOTAL = "lifetime_revenue"
    }
}
