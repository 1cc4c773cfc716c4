package com.velvovik.mediation.core

/**
 * Initialization request of an adapter.
 */
interface MediationMutableInitAdRequest : MediationAdRequest {
    /**
     * May be null or empty. requireAppID fails the request when the id is empty.
     */
    fun getAppID(): String?

    fun setAppID(value: String)

    /**
     * The app id, or null after the request was failed with code 10 for an empty id.
     */
    fun requireAppID(): String?

    fun getConfigurations(): Iterable<MediationParameters>

    fun isDebugLogsEnabled(): Boolean

    fun initialize()

    fun onSuccess()

    fun migrate(format: Int)
}
