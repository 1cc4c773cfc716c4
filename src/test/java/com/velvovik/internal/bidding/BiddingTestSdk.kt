package com.velvovik.internal.bidding

import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.stubs.BidServer
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * The interstitial configuration of the bidding tests: a unit of [net] (the YangoAds test adapter
 * or the exchange) that bids through the [server] endpoint when [endpoint] is set, a Bigo unit
 * that bids on the client side with the slot [clientBid], and Bigo waterfall units given as
 * (slot, CPM floor), with the format [flags].
 */
internal fun biddingConfig(
    server: BidServer,
    waterfall: List<Pair<String, Double>> = emptyList(),
    endpoint: Boolean = true,
    clientBid: String? = null,
    flags: Int = 0,
    endpointSettings: String = "",
    net: String = "YangoAds"
): String {
    // Any net name other than "Exchange" gets adapter id 15 and the yango tag, so a misspelt name
    // quietly configures a YangoAds unit.
    val (netId, tag) = if (net == "Exchange") 8 to "exchange-tag" else 15 to "yango-tag"
    val units = ArrayList<String>()
    // One floor per unit, in the same order as units. The endpoint and client-bid units always get
    // 1.0.
    val cpm = ArrayList<Double>()
    if (endpoint) {
        units += """{"net": "$net", "id": $netId, "label": "$net", "settings": "{\"inter_rtb\": \"$tag\"}"}"""
        cpm += 1.0
    }
    if (clientBid != null) {
        units += """{"net": "Bigo", "id": 19, "label": "$clientBid", "settings": "{\"inter_rtb\": \"$clientBid\"}"}"""
        cpm += 1.0
    }
    for ((slot, floor) in waterfall) {
        units += """{"net": "Bigo", "id": 19, "label": "$slot", "settings": "{\"inter_id\": \"$slot\"}"}"""
        cpm += floor
    }
    // With both bidders and one waterfall unit at 2.0, cpm reads [[], [1.0, 1.0, 2.0]].
    // endpointSettings is pasted raw inside the bidding adapter's object, so it must be empty or
    // begin with a comma.
    return """{"units": [${units.joinToString()}], "cpm": [[], $cpm], "formatFlags": [0, $flags],
        "adapters": [{"id": 19, "appid": "test-app"}, {"id": $netId, "bid_endpoint": "${server.url}"$endpointSettings}]}"""
}

/** The interstitial request controller built from the configuration, once it has loaded. */
internal fun ScreenAdTestSdk.interstitialController(): MediationRequestController {
    // The controller exists only once the configuration has loaded, so wait for it before the
    // non-null assertions below.
    runUntil { MainAdapterRegistry.findAdapter(managerId)?.controllers?.get(AdFormat.INTERSTITIAL.value) != null }
    return MainAdapterRegistry.findAdapter(managerId)!!.controllers[AdFormat.INTERSTITIAL.value]!!
}

/**
 * A configuration of the network [net]'s units (format, unit id, CPM floor) that bid by their
 * [key] ("rtb" or "sbid"), with the [server] as the adapter's endpoint.
 */
internal fun bidUnitsConfig(server: BidServer, net: String, netId: Int, key: String, vararg units: Triple<AdFormat, String, Double>) =
    ScreenAdTestSdk.networkConfig(net, netId, *units).replace("_id\\\"", "_$key\\\"")
        .replace("\"appid\": \"test-app\"", "\"appid\": \"test-app\", \"bid_endpoint\": \"${server.url}\"")

/**
 * Starts the SDK with the [unit] of [net] that bids by its [key] through a bid server bidding 2.5,
 * runs [show], then checks the bid request's tag and the won bid's notices: the win at 80% of the
 * bid and the billing at the impression. The id of the bid request's impression.
 */
internal fun showEndpointBid(net: String, netId: Int, key: String, unit: Triple<AdFormat, String, Double>, show: ScreenAdTestSdk.() -> Unit): String {
    BidServer().use { server ->
        server.price = 2.5
        ScreenAdTestSdk(bidUnitsConfig(server, net, netId, key, unit)).use { sdk ->
            sdk.show()
            // single() fails the test if the unit sent no bid request or more than one.
            val imp = JSONObject(server.requests.single()).getJSONArray("imp").getJSONObject(0)
            assertEquals(unit.second, imp.getString("tagid"))
            // Both notices must have arrived before they are compared.
            sdk.runUntil { server.notices.size >= 2 }
            // The 2.5 bid yields price=2 in both notices, and the win also carries the impression
            // id. Sorting lets the notices arrive in either order.
            assertEquals(listOf("/bill?price=2", "/win?price=2&imp=${imp.getString("id")}"), server.notices.sorted())
            return imp.getString("id")
        }
    }
}
