/*
 * Adds a revenue event to the show events of AdCallback.
 */
package com.cleversolutions.ads

interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
