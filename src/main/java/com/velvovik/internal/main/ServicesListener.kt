package com.velvovik.internal.main

/**
 * Told of every configuration a main adapter loads, after its services are ready.
 */
internal interface ServicesListener {
    /**
     * Called once per applied configuration, after the services lock is released.
     */
    fun readConfig(services: InitServices)
}
