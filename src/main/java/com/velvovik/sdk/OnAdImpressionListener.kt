/*
 * Receives an ad's details on impression; as a fun interface, a lambda can implement it.
 */
package com.velvovik.sdk

fun interface OnAdImpressionListener {
    fun onAdImpression(ad: AdContentInfo)
}
