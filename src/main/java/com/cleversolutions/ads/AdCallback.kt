/*
 * Listener for a full-screen ad's show events, from shown through closed.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown(ad: AdStatusHandler)

    fun onShowFailed(message: String?)

    fun onClicked()

    fun onComplete()

    fun onClosed()
}
