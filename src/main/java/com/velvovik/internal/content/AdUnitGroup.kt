package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat

/**
 * Common description of an ad unit: format, source, unit and price.
 */
interface AdUnitGroup {
    val format: AdFormat
    val sourceName: String
    /**
     * A unit may have no source unit id, creative or label.
     */
    val sourceUnitId: String?
    val creativeId: String?
    val cpm: Double
    val revenuePrecision: Int
    val unitLabel: String?
}
