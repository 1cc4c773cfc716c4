package com.cleversolutions.ads

/**
 * User targeting data passed to the ad requests, read through CAS.targetingOptions.
 */
class TargetingOptions {
    /**
     * Null by default, like keywords and contentUrl, while gender and age use 0 for unknown.
     */
    var userID: String? = null

    /**
     * 0 unknown, 1 male, 2 female.
     */
    var gender = 0

    /**
     * Age in years; 0 when unknown.
     */
    var age = 0

    var keywords: Collection<String>? = null

    var contentUrl: String? = null
}
