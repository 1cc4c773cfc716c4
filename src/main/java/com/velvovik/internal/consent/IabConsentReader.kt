/*
 * Keeps an in-memory copy of the IAB consent values that a consent management platform writes to
 * SharedPreferences, as a change listener. A change to a known key re-reads only that key into its
 * field, and a null key resets all fields to the defaults used when reading. Keys without the IAB
 * prefix and unknown IAB keys are ignored. Values are logged in debug mode once AppServices is
 * initialized. getCmpName turns a CMP SDK id into a display name.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.cleversolutions.ads.android.CAS

internal class IabConsentReader : SharedPreferences.OnSharedPreferenceChangeListener {
    var purposeConsents: String? = null
    var tcString: String? = null
    var usPrivacy: String? = null

    /**
     * 0 doubles as "absent", since these are read with a default of 0.
     */
    var policyVersion: Int = 0
    var cmpSdkVersion: Int = 0
    var cmpSdkId: Int = 0
    /**
     * Three states: null when the key is absent or negative, otherwise whether the stored integer
     * is exactly 1.
     */
    var gdprApplies: Boolean? = null
    var gppString: String? = null
    var gppSectionIds: IntArray? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key clears all stored values.
        if (key == null) {
            purposeConsents = null
            tcString = null
            usPrivacy = null
            policyVersion = 0
            cmpSdkVersion = 0
            cmpSdkId = 0
            gdprApplies = null
            gppString = null
            gppSectionIds = null
        } else if (key.startsWith("IAB")) {
            when (key) {
                "IABUSPrivacy_String" -> {
                    usPrivacy = sharedPreferences.getString(key, null)
                    logDebug(key, usPrivacy)
                }

                "IABTCF_gdprApplies" -> {
                    // A missing key reads as -1 and becomes null; 1 gives true, and any other
                    // non-negative value, such as 0 or 2, gives false.
                    gdprApplies = sharedPreferences.getInt(key, -1).takeIf { it >= 0 }?.let { value ->
                        value == 1
                    }
                    logDebug(key, gdprApplies)
                }

                "IABTCF_TCString" -> {
                    tcString = sharedPreferences.getString(key, null)
                    logDebug(key, tcString)
                }

                "IABTCF_PurposeConsents" -> {
                    purposeConsents = sharedPreferences.getString(key, null)
                    logDebug(key, purposeConsents)
                }

                "IABTCF_PolicyVersion" -> {
                    policyVersion = sharedPreferences.getInt(key, 0)
                    logDebug(key, policyVersion)
                }

                "IABTCF_CmpSdkVersion" -> {
                    cmpSdkVersion = sharedPreferences.getInt(key, 0)
                    logDebug(key, cmpSdkVersion)
                }

                "IABTCF_CmpSdkID" -> {
                    cmpSdkId = sharedPreferences.getInt(key, 0)
                    logDebug(key, cmpSdkId)
                }

                "IABGPP_HDR_GppString" -> {
                    gppString = sharedPreferences.getString(key, null)
                    logDebug(key, gppString)
                }

                "IABGPP_GppSID" -> {
                    parseGppSids(sharedPreferences)
                }
            }
        }
    }

    /**
     * Splits the underscore-separated list and drops parts that are not integers: "2_x_7" gives
     * [2, 7]. An empty string gives an empty array, and a missing key gives null.
     */
    fun parseGppSids(preferences: SharedPreferences) {
        val sids = preferences.getString("IABGPP_GppSID", null)
        gppSectionIds = if (sids != null) {
            logDebug("IABGPP_GppSID", sids)
            sids.split('_')
                .mapNotNull { it.toIntOrNull() }
                .toIntArray()
        } else null
    }

    fun logDebug(key: String, value: Any?) {
        // Logs only after AppServices is initialized, so values read earlier are stored without
        // logging.
        if (AppServices.isInitialized()) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "AdsSdk", "Consent Flow: ${key}: $value")
            }
        }
    }

    companion object {

        /**
         * Unlisted ids return a readable fallback, for example 4 gives "Unknown Id: 4".
         */
        fun getCmpName(id: Int): String {
            return when (id) {
                2 -> "SFBX"

                3 -> "Liveramp"

                5 -> "Usercentrics"

                6 -> "Sourcepoint Dialogue"

                7 -> "Didomi"

                10 -> "Quantcast Choices"

                21 -> "Traffective"

                28 -> "Onetrust / Cookiepro"

                31 -> "Consentmanager"

                35 -> "BurdaForward GmbH"

                76 -> "Sibbo"

                90 -> "Commanders Act"

                123 -> "Iubenda"

                171 -> "Viber Media"

                300 -> "Google UMP"

                303 -> "Impala"

                306 -> "mobile.de"

                309 -> "Kleinanzeigen"

                318 -> "Seven.One Entertainment"

                348 -> "Outfit7"

                397 -> "Autoscout24"

                else -> "Unknown Id: $id"
            }
        }
    }

}
