package com.velvovik.internal.services

import com.velvovik.mediation.core.MediationAd
import java.lang.ref.WeakReference

/**
 * Native ads given back by the app, held weakly until they are collected.
 */
internal class AdPool {

    private val ads = ArrayList<WeakReference<MediationAd>>()

    fun saveAdInPool(ad: MediationAd) {
        synchronized(ads) {
            // Cleared references are removed on each save, so the list grows only with live ads.
            ads.removeAll { it.get() == null }
            ads.add(WeakReference(ad))
        }
    }
}
