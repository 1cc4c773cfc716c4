/*
 * Gives adapters the app name, which DeviceInfo reads from the application label.
 */
package com.velvovik.mediation

interface MediationTargeting {
    val appName: String?
}
