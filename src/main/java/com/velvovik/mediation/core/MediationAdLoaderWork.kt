package com.velvovik.mediation.core

/**
 * Loader whose load starts on a background thread.
 */
interface MediationAdLoaderWork : MediationAdLoader {
    /**
     * Called off the main thread; switch to it before touching views.
     */
    fun loadAd(request: MediationAdUnitRequest)
}
