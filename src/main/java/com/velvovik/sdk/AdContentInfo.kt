/*
 * Read-only view of an ad's source, creative, revenue and impression depth, handed to each
 * OnAdImpressionListener call.
 */
package com.velvovik.sdk

/**
 * Details of a loaded or shown ad.
 */
interface AdContentInfo {
    val format: AdFormat
    val sourceName: String
    val sourceId: Int
    val sourceUnitId: String?
    val sourceDisplayName: String
    val sourceTag: String
    val creativeId: String?
    val unitLabel: String?
    val revenue: Double
    val revenuePrecision: Int
    val revenueTotal: Double
    val impressionDepth: Int
}
