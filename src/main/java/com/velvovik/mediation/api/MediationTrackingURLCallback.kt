/*
 * Passed through fireTrackingURL to TrackingRequest; it has only a success method, which takes the
 * URL.
 */
package com.velvovik.mediation.api

interface MediationTrackingURLCallback {
    fun onTrackingURLSuccess(url: String)
}
