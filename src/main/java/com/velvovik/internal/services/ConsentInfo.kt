package com.velvovik.internal.services

import com.velvovik.mediation.MediationUserPrivacy
import com.cleversolutions.ads.android.CAS

/**
 * The privacy state the SDK acts on: which regulation applies, from the IAB values any CMP
 * writes, the answer the user gave in the consent dialog, and the user's age.
 */
internal class ConsentInfo : MediationUserPrivacy {

    /** 0 no answer yet, 1 consent given, 2 consent denied; kept across app starts. */
    @Volatile
    @JvmField
    var gdprStatus = 0

    val isAppliesGDPR: Boolean
        @JvmName("appliesGDPR")
        get() = AppServices.consent.gdprApplies == true

    fun isAppliesGDPR(): Boolean = isAppliesGDPR

    /** A US privacy string applies unless its notice field is "-", as in "1---". */
    val isAppliesCCPA: Boolean
        @JvmName("appliesCCPA")
        get() {
            val usPrivacy = uSPrivacyString ?: return false
            // "1YNN" applies and "1---" does not. A string shorter than two characters never
            // applies.
            return usPrivacy.length > 1 && usPrivacy[1] != '-'
        }

    fun isAppliesCCPA(): Boolean = isAppliesCCPA

    /**
     * From the age in CAS.targetingOptions: 1 under 16, the highest age of consent, 2 from 16 on,
     * 0 while the age is unknown.
     */
    override val underAgeStatus: Int
        get() {
            val age = CAS.targetingOptions.age
            // An age of 0 or below is unknown, 15 gives 1, and 16 gives 2.
            return if (age <= 0) 0 else if (age < 16) 1 else 2
        }

    /** Null while the app has not told the user's age. */
    val isAppliesCOPPA: Boolean?
        get() = when (underAgeStatus) {
            1 -> true
            2 -> false
            else -> null
        }

    val uSPrivacyString: String?
        get() = AppServices.consent.usPrivacy

    /** "gdpr" or "ccpa"; null while no regulation is known to apply. */
    val regulation: String?
        get() = when {
            // GDPR wins when both regulations apply.
            isAppliesGDPR -> "gdpr"
            isAppliesCCPA -> "ccpa"
            else -> null
        }

    /** 1 when the advertising id must not be used: an under-age user or denied consent. */
    val adIdStatus: Int
        get() = if (isAppliesCOPPA == true || gdprStatus == 2) 1 else 0

    /**
     * The consent dialog's status where a regulation applies: 0 asks the user, 3 keeps the
     * answer already given.
     */
    val fallbackStatus: Int
        get() = if (gdprStatus == 2) 3 else 0

    /**
     * Records the dialog's answer (1 accepted, 2 declined) and reports it as status 3, consent
     * obtained; other statuses pass through.
     */
    fun mapStatus(status: Int): Int {
        // Only answers 1 and 2 are recorded; every other status is returned unchanged.
        if (status != 1 && status != 2) return status
        gdprStatus = status
        // Before initialize, the answer is kept in memory only and is not stored.
        if (AppServices.isInitialized()) {
            AppServices.sharedPreferences().edit().putInt(KEY_STATUS, status).apply()
        }
        return 3
    }

    fun read(prefs: android.content.SharedPreferences) {
        // Keeps the current value when nothing is stored.
        gdprStatus = prefs.getInt(KEY_STATUS, gdprStatus)
    }

    private companion object {
        const val KEY_STATUS = "consent_gdpr_status"
    }
}
