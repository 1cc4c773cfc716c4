/*
 * Load result of one ad unit, with a typed AdError on failure.
 */
package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdError)
}
