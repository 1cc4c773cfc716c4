/*
 * Builds one bid that uses every notice macro in its markup and URLs, then checks how its prices,
 * ids and currency replace those macros.
 */
package com.velvovik.api

import com.velvovik.mediation.bidding.BidResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidResponseTest {

    /**
     * The escaped dollar signs keep each ${...} macro as literal text in the JSON rather than a
     * Kotlin template.
     */
    private val bid = BidResponse(
        JSONObject()
            .put("id", "b1")
            .put("impid", "i1")
            .put("price", 2.5)
            .put("adm", "<img src='https://ad/i?p=\${AUCTION_PRICE}&a=\${AUCTION_ID}'>")
            .put("nurl", "https://win/n?p=\${AUCTION_PRICE}&b=\${AUCTION_BID_ID}&c=\${AUCTION_CURRENCY}")
            .put("lurl", "https://loss/l?r=\${AUCTION_LOSS}&p=\${AUCTION_PRICE}&m=\${AUCTION_MIN_TO_WIN}")
            .put("crid", "cr7"),
        "USD", "auc-9", "seat-1"
    )

    @Test
    fun noticeUrlsGetPricesAndIds() {
        // A price of 2.0 is written as 2, and b1 and USD fill the bid id and currency. The bid has
        // no billing URL, so the billing notice is null.
        assertEquals("https://win/n?p=2&b=b1&c=USD", bid.createWinNoticeUrl(2.0))
        assertEquals("https://loss/l?r=102&p=3.125&m=3.125", bid.createLossNoticeUrl(102, 3.125))
        assertNull(bid.createBillingUrl(2.0))
    }

    @Test
    fun markupMacrosAreReplaced() {
        // The third argument fills the price macro, written as 0.000123 rather than in exponent
        // form, and the auction id auc-9 fills the other macro.
        assertEquals(
            "<img src='https://ad/i?p=0.000123&a=auc-9'>",
            bid.applyMacros(bid.adm, 2.5, 0.000123, "")
        )
    }
}
