/*
 * Describes one mediation unit: its adapter source, an optional label, a raw JSON settings string
 * and a level. A unit is built either directly or from a JSON object. The identifier and network
 * name come from the adapter's display name, and key builds a per-format placement key from a name
 * and, for banners, the ad size. Settings are parsed into the params map inherited from
 * ParamsStore, and readSettings reparses them under the store's lock before wrapping them.
 */
package com.velvovik.internal.mediation

import android.util.Log

import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.ParamsStore
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.toHashMap
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize

import kotlin.collections.emptyMap

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class MediationUnitInfo(
    @JvmField val source: AdapterInfo,
    override val label: String = "",
    override val settings: String = "",
    override val lvl: Int = 0
) : ParamsStore(null), MediationInfo {

    /**
     * A missing "label" or "settings" becomes an empty string through optString, and a missing
     * "lvl" becomes 0.
     */
    constructor(json: JSONObject) : this(
        AdapterRegistry.fromJson(json),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    override val identifier: String
        get() {
            // For example, display name "X" with label "a" gives "X_a"; with an empty label it gives
            // "X".
            return if (label.isEmpty()) source.displayName
            else "${source.displayName}_$label"
        }

    override val net: String
        get() = source.displayName

    override val sourceId: Int
        get() = source.id

    /**
     * For name "x", format 2 gives "inter_x". Banner sizes return early: height 250 gives "mrec_x"
     * in MREC mode, "banner_xMREC" when adaptive, or otherwise "banner_x". Height 90 with full
     * leaderboard width and leaderAllowed gives "banner_xLEAD". Heights 50–89 give "banner_x", and
     * a null size or a height of 49 or less gives null.
     */
    override fun key(name: String, format: Int, size: AdSize?, adaptive: Boolean, leaderAllowed: Boolean): String? {
        val prefix = when (format) {
            2 -> "inter_"
            4 -> "reward_"
            64 -> "appopen_"
            8 -> "native_"
            1 -> {
                if (size == null) return null
                if (size.height > 249) {
                    if (MainAdapterRegistry.mrecMode) return "mrec_$name"
                    if (adaptive) return "banner_${name}MREC"
                    return "banner_$name"
                }
                if (leaderAllowed && size.height > 89
                    && size.width >= AdSize.LEADERBOARD.width) {
                    return "banner_${name}LEAD"
                }
                if (size.height > 49)
                    return "banner_$name"
                return null
            }
            else -> {
                // Native ad shown in a banner placement
                if ((format and 8) == 8 && (format and 8.inv()) == 1)
                    "banner_native_"
                else
                    null
            }
        }
        return prefix?.plus(name)
    }

    override fun getUnitLabel(): String {
        return label
    }

    /**
     * The settings string is reparsed on every call. The empty map is used when the parsed params
     * are null.
     */
    override fun readSettings(): MediationSettings {
        synchronized(lock) {
            preloadParams()
            return MediationSettings(params ?: emptyMap())
        }
    }

    // The settings are parsed on the first parameter lookup as well.
    override fun loadParams() = preloadParams()

    override fun preloadParams() {
        try {
            // An empty settings string sets params to null. A JSON value that is not an object is
            // rejected by throwing, so it is logged like any other parse error. When an exception
            // is thrown, the assignment never runs and params keeps its earlier value.
            params = if (settings.isNotEmpty()) {
                val value = JSONTokener(settings).nextValue()
                if (value !is JSONObject) throw JSONException("Unterminated object")
                value.toHashMap()
            } else null
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "Service: Invalid json $identifier: $settings${ExceptionFormatter.format(e, StringBuilder(": "))}"
            )
        }
    }

    override fun toString(): String {
        return identifier
    }
}
