package com.velvovik.internal.main

/**
 * Creates the analytics events of one manager id; there are none while the configuration gives
 * no events address.
 */
internal class AdAnalytics(private val services: InitServices) {

    /**
     * Returns null while there is no events address, so callers must handle a missing event.
     */
    fun createEvent(code: Int): AnalyticsEvent? {
        val url = services.config.eventsUrl
        if (url.isNullOrEmpty()) return null
        return AnalyticsEvent(code, services.casId, url)
    }
}
