package com.velvovik.mediation

/**
 * Privacy state handed to adapters through MediationRequestContext.getPrivacy.
 */
interface MediationUserPrivacy {
    /**
     * 1 when the user is under the age of consent.
     */
    val underAgeStatus: Int
}
