package com.velvovik.mediation.bidding

import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Winning bid of an OpenRTB bid response: one object of seatbid[].bid[], with the response
 * currency, the auction id and the seat of the bid.
 */
class BidResponse(
    bid: JSONObject,
    val currency: String,
    private val auctionId: String,
    private val seat: String
) {
    /**
     * optString gives an empty string for a missing key, so empty means absent in the URL builders
     * below.
     */
    private val bidId = bid.optString("id")
    private val impId = bid.optString("impid")
    private val adId = bid.optString("adid")
    private val winUrl = bid.optString("nurl")
    private val lossUrl = bid.optString("lurl")
    private val billingUrl = bid.optString("burl")

    /**
     * A missing or non-numeric price reads as 0.0.
     */
    val price: Double = bid.optDouble("price", 0.0)
    val adm: String = bid.optString("adm")
    /**
     * An empty crid becomes null, so callers only check for null.
     */
    val creativeID: String? = bid.optString("crid").ifEmpty { null }

    /**
     * Win notice URL (nurl) priced at the clearing price, or null when the bid has none.
     */
    fun createWinNoticeUrl(clearingPrice: Double): String? {
        if (winUrl.isEmpty()) return null
        // The bid's own price fills ${AUCTION_MIN_TO_WIN}, and the clearing price fills
        // ${AUCTION_PRICE}.
        return applyMacros(winUrl, price, clearingPrice, "")
    }

    /**
     * Loss notice URL (lurl) with the loss reason and the winning price, or null when the bid has
     * none.
     */
    fun createLossNoticeUrl(reason: Int, price: Double): String? {
        if (lossUrl.isEmpty()) return null
        // The parameter shadows the bid price, so both price macros get the winning price passed
        // in.
        return applyMacros(lossUrl, price, price, reason.toString())
    }

    /**
     * Loss notice URL (lurl) priced at [price], with every macro but ${AUCTION_LOSS} applied, for
     * a loss whose reason is known only later; null when the bid has none.
     */
    fun createLossUrl(price: Double): String? {
        if (lossUrl.isEmpty()) return null
        // ${AUCTION_LOSS} is replaced by itself, which leaves the macro in place for a later pass.
        return applyMacros(lossUrl, price, price, "\${AUCTION_LOSS}")
    }

    /**
     * Billing URL (burl) priced at the clearing price, or null when the bid has none.
     */
    fun createBillingUrl(price: Double): String? {
        if (billingUrl.isEmpty()) return null
        // this.price is the bid's own price; the parameter is the clearing price.
        return applyMacros(billingUrl, this.price, price, "")
    }

    /**
     * Replaces the OpenRTB substitution macros in a notice URL or in the ad markup:
     * ${AUCTION_PRICE} gets the clearing price, ${AUCTION_MIN_TO_WIN} the bid floor and
     * ${AUCTION_LOSS} the extra text; the ids and the currency come from the bid.
     */
    fun applyMacros(markup: String, bidFloor: Double, clearingPrice: Double, extra: String): String {
        // Every occurrence is replaced. Macros that are absent leave the text unchanged.
        return markup
            .replace("\${AUCTION_ID}", auctionId)
            .replace("\${AUCTION_BID_ID}", bidId)
            .replace("\${AUCTION_IMP_ID}", impId)
            .replace("\${AUCTION_SEAT_ID}", seat)
            .replace("\${AUCTION_AD_ID}", adId)
            .replace("\${AUCTION_CURRENCY}", currency)
            .replace("\${AUCTION_PRICE}", formatPrice(clearingPrice))
            .replace("\${AUCTION_MIN_TO_WIN}", formatPrice(bidFloor))
            .replace("\${AUCTION_LOSS}", extra)
    }

    private fun formatPrice(value: Double): String {
        // Rounds to 6 places, then drops trailing zeros: 1.2345678 gives "1.234568" and 2.50 gives
        // "2.5". toPlainString turns 10.0 into "10" instead of "1E+1".
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()
    }
}
