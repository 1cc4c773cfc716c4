/*
 * Writes a fixed set of internal AppLovin SDK properties once an SDK instance is stored in
 * AppLovinAdapterHub.sdk. applyDefaultSettings writes its own set and, unless debug is enabled,
 * also the set from applyFallbackSettings. Each write looks up the property by name, skips names
 * that are not found, and logs any exception instead of throwing it.
 */
package com.velvovik.adapters.applovin.core

import android.util.Log
import com.applovin.impl.r3
import com.applovin.impl.x4
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.sdkServices

internal object AppLovinSettingsConfigurator {

    fun applyDefaultSettings() {
        // Does nothing until the hub holds an SDK instance.
        val sdk = AppLovinAdapterHub.sdk ?: return
        sdk.setInternalProperty("mra_af", "")
        sdk.setInternalProperty("mra", -1)
        sdk.setInternalProperty("teouauiidb", false)
        sdk.setInternalProperty("susaode", false)
        sdk.setInternalProperty("auto_init_mediation_debugger", false)

        if (!AppLovinAdapterHub.isDebugEnabled) {
            applyFallbackSettings()
        }
    }

    fun applyFallbackSettings() {
        val sdk = AppLovinAdapterHub.sdk ?: return
        sdk.setInternalProperty("saf", "")
        sdk.setInternalProperty("saui", "")
    }

    private fun AppLovinSdk.setInternalProperty(name: String, value: Any?) {
        try {
            val property = findInternalProperty(name)
            if (property != null) {
                // The value is written through sdkServices rather than through the receiver.
                sdkServices.a(property, value)
            }
        } catch (err: Throwable) {
            Log.w("CAS.AI_C", "Internal settings failed", err)
        }
    }

    /**
     * A ClassNotFoundException propagates to the caller, where setInternalProperty catches it and
     * logs it.
     */
    @Throws(ClassNotFoundException::class)
    fun findInternalProperty(name: String): x4? {
        // Make sure r3 is loaded before the property lookup
        Class.forName(r3::class.java.name)
        // An unknown name yields null, which is logged and passed back so that the write is
        // skipped.
        val property = x4.a(name)
        if (property != null) {
            return property
        }

        Log.w("CAS.AI_C", "Internal property '$name' not found")
        return null
    }
}
