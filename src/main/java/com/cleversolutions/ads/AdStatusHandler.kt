/*
 * Read-only details of a shown ad; ExampleActivity logs network and cpm, dividing cpm by 1000 for
 * revenue.
 */
package com.cleversolutions.ads

/**
 * Impression details of a shown ad.
 */
interface AdStatusHandler {
    val network: String
    val cpm: Double
    val priceAccuracy: Int
    val adType: AdType
    val identifier: String?
    val creativeIdentifier: String?
    val priority: Int
    val versionInfo: String
    val lifetimeRevenue: Double
}
