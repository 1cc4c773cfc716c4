package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.content.FormatUnitIterator
import com.velvovik.internal.main.AdConfig
import com.cleversolutions.ads.AdError

internal abstract class MediationAdapterTask : AdRequestBase("") {

    // Network index, 33 stands for the main unit
    @JvmField
    var state = 33

    // 10 while the adapter is initializing
    @JvmField
    @Volatile
    var initState = 1

    var appId = ""

    var error: AdError? = null
    var hybridFlow = true

    final override fun getLogTag(): String {
            // State holds a registry index, so the display name comes from AdapterRegistry; 33
            // marks the main unit.
            val prefix = if (state == 33) "Main"
                else AdapterRegistry.getByIndex(state).displayName + "Adapter"
            val suffix = if (initState == 10) " > Initialization" else ""
            return prefix + suffix
        }

    final override fun getParameter(key: String): Any? {
        // Own parameters take precedence; the unit is only a fallback.
        return super.getParameter(key) ?: unit?.getParameter(key)
    }

    fun initAppId(config: AdConfig?, info: MediationUnitInfo?) {
        if (unit == null) {
            unit = info ?: FormatUnitIterator(config, state).let { if (it.hasNext()) it.next() else null }
        }
        if (appId.isEmpty()) {
            // Network-specific keys are tried first, then the generic "appid", and finally empty.
            val value = when (state) {
                0 -> config?.defaultAppId
                1 -> getStrParameter("ApplicationID")
                4 -> getStrParameter("GameID")
                5 -> config?.bundleAppId
                10 -> getStrParameter("AccountID")
                else -> null
            } ?: getStrParameter("appid") ?: ""

            appId = value
        }
    }

    // Lock of the parameters, which AdapterRegistry merges the network settings under.
    val configLock: Any
        get() = lock

    /**
     * Lets a core loader retry at once an adapter whose initialization failed, instead of waiting
     * for the delayed restore.
     */
    fun reload(force: Boolean) {
        if (force && initState != 10) {
            error = null
            initState = 1
        }
    }

    fun updateHybridFlow(waterfallReady: Boolean) {
        // Once hybrid flow turns off it never turns back on for this task.
        if (hybridFlow) {
            hybridFlow = !waterfallReady && getIntParameter(
                "hybrid_flow", when (state) {
                    // These states default to hybrid flow on; the "hybrid_flow" parameter
                    // overrides the default, and a ready waterfall always turns it off.
                    0, 1, 3, 19, 24, 27, 10, 11, 14, 15 -> 1
                    else -> 0
                }
            ) == 1
        }
    }
}
