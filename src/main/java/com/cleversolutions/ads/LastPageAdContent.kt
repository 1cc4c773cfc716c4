package com.cleversolutions.ads

/**
 * Content of the ad shown when no other ad is available; it must have a destination URL.
 */
class LastPageAdContent(var destinationURL: String)
