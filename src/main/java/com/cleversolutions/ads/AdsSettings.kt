package com.cleversolutions.ads

/**
 * Global ad settings, read through CAS.settings.
 */
class AdsSettings {
    /**
     * Address of the manager configuration; the manager id is added as the "id" query parameter.
     * An app may point it to its own configuration server before the first load.
     */
    @Volatile
    var configUrl = "https://config.velvovik.com/v1/manager"

    /**
     * Verbose logs of the whole SDK.
     */
    var debugMode = false

    /**
     * Loading mode 5 is manual: ad units never load or reload on their own.
     */
    var loadingMode = 0

    /**
     * Seconds between banner refreshes; below 1 disables refresh.
     */
    var bannerRefreshInterval = 30

    /**
     * Minimum seconds between two interstitial impressions.
     */
    var interstitialInterval = 0

    var allowInterstitialAdsWhenVideoCostAreLower = true

    var mutedAdSounds = false

    /**
     * Empty by default. The declared type cannot be added to, so the collection is replaced to set
     * it.
     */
    var testDeviceIDs: Collection<String> = emptySet()
}
