/*
 * Turns a native ad JSON response into flat fields: link and fallback URLs, tracker lists, title,
 * two images, a VAST tag and typed data strings. Parsing reads the "native" object when present,
 * otherwise the root. It first reads the top-level link and trackers, then walks the assets.
 * Setters are private, so only parsing and mergeFrom change these fields, apart from renderer and
 * the contents of dataValues. mergeFrom fills this instance's gaps from another instance and
 * unions their tracker lists.
 */
package com.velvovik.adapters.exchange.nativead

import com.velvovik.adapters.exchange.api.rendering.AdRenderer
import org.json.JSONArray
import org.json.JSONObject

class NativeAdData {

    /**
     * Parsing never sets this; it stays null until a caller assigns it.
     */
    var renderer: AdRenderer? = null

    var fallbackUrl: String? = null
        private set
    var clickUrl: String? = null
        private set
    /**
     * Indexed by an asset's data "type". Only types 0 to 12 are stored, and other types are
     * dropped.
     */
    val dataValues = arrayOfNulls<String>(13)

    /**
     * Collects both "imptrackers" strings and the "url" of each "eventtrackers" object.
     */
    var impressionTrackers = mutableListOf<String>()
        private set

    var clickTrackers = mutableListOf<String>()
        private set

    var privacyUrl: String? = null
        private set

    var title: String? = null
        private set

    var mainImage: NativeAdImage? = null
        private set

    var altImage: NativeAdImage? = null
        private set

    var vastTag: String? = null
        private set

    var assetsUrl: String? = null
        private set

    constructor()

    constructor(native: JSONObject) : this() {
        var json = native.optJSONObject("native")
        if (json == null) {
            // Search root of response
            json = native
        }

        privacyUrl = json.opt("privacy")?.toString()
        assetsUrl = json.opt("assetsurl")?.toString()

        // The top-level link is read first. An asset's link is parsed only while clickUrl is still
        // null, so a top-level URL takes precedence.
        parseLink(json)

        json.optJSONArray("imptrackers")?.let { array ->
            for (index in 0 until array.length()) {
                // Null entries and blank strings are skipped.
                if (array.isNull(index)) continue
                val url = array.getString(index)
                if (url.isNotBlank()) {
                    impressionTrackers += url
                }
            }
        }
        json.optJSONArray("eventtrackers")?.let { array ->
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped.
                val eventTracker = array.optJSONObject(index) ?: continue
                val url = eventTracker.opt("url")?.toString()
                if (url != null) {
                    impressionTrackers += url
                }
            }
        }
        json.optJSONArray("assets")?.let { array ->
            for (index in array.length() - 1 downTo 0) {
                // An entry that is not an object makes getJSONObject throw, and the constructor
                // fails with a JSONException.
                val asset = array.getJSONObject(index)
                if (clickUrl == null) {
                    parseLink(asset)
                }

                val titleObject = asset.optJSONObject("title")
                if (titleObject != null) {
                    titleObject.opt("text")?.toString()?.let {
                        if (it.isNotBlank()) {
                            title = it
                        }
                    }
                }
                val imageObject = asset.optJSONObject("img")
                if (imageObject != null) {
                    val image = NativeAdImage(imageObject)
                    if (image.url.isNotBlank()) {
                        // Images of type 1 go to mainImage and any other type to altImage. Images
                        // with a blank URL are ignored.
                        if (image.type == 1) {
                            mainImage = image
                        } else {
                            altImage = image
                        }
                    }
                }
                val dataObject = asset.optJSONObject("data")
                if (dataObject != null) {
                    // A missing type becomes -1 and fails the range check.
                    val type = dataObject.optInt("type", -1)
                    val value = dataObject.opt("value")?.toString()
                    if (type >= 0 && type < 13 && !value.isNullOrBlank()) {
                        dataValues[type] = value
                    }
                }

                val video = asset.optJSONObject("video")
                if (video != null) {
                    // optString yields an empty string for a missing key, so a video without a tag
                    // leaves any earlier vastTag unchanged.
                    val vastTag = video.optString("vasttag")
                    if (!vastTag.isNullOrBlank()) {
                        this.vastTag = vastTag
                    }
                }
            }
        }
    }

    /**
     * When a link object exists, clickUrl and fallbackUrl are overwritten, even with null, and its
     * non-blank click trackers are appended.
     */
    private fun parseLink(json: JSONObject) {
        json.optJSONObject("link")?.let { link ->
            clickUrl = link.opt("url")?.toString()
            fallbackUrl = link.opt("fallback")?.toString()

            link.optJSONArray("clicktrackers")?.let { array ->
                for (index in 0 until array.length()) {
                    if (array.isNull(index)) continue
                    val url = array.getString(index)
                    if (url.isNotBlank()) {
                        clickTrackers += url
                    }
                }
            }
        }
    }

    /**
     * Values already present here win, and only null fields take the other value. Data slots that
     * are null or blank are filled as well. Each tracker list is replaced by a new list: own
     * entries first, then the other's, with duplicates removed, so [a, b] merged with [b, c] gives
     * [a, b, c]. References taken before the merge do not see the change.
     */
    fun mergeFrom(other: NativeAdData) {
        if (clickUrl == null) clickUrl = other.clickUrl
        if (fallbackUrl == null) fallbackUrl = other.fallbackUrl
        if (vastTag == null) vastTag = other.vastTag
        if (privacyUrl == null) privacyUrl = other.privacyUrl
        if (title == null) title = other.title
        if (mainImage == null) mainImage = other.mainImage
        if (altImage == null) altImage = other.altImage
        if (assetsUrl == null) assetsUrl = other.assetsUrl

        for (i in dataValues.indices) {
            if (dataValues[i].isNullOrBlank())
                dataValues[i] = other.dataValues[i]
        }

        impressionTrackers = (impressionTrackers + other.impressionTrackers).distinct().toMutableList()
        clickTrackers = (clickTrackers + other.clickTrackers).distinct().toMutableList()
    }
}
