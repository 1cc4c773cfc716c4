/*
 * Runs one bid against an HTTP endpoint for a mediation unit and handles the auction result.
 * requestBid stores the floor and auction id, then either reuses cached signal data or asks the
 * adapter for signals. onSignalAdSuccess then runs fetchBid on an IO thread, which builds the
 * subclass body, sends it and passes the response to onBidResponse. A valid response stores the
 * bid, markup, price and a five minute expiry and reports the load. loadAdContent (win) and
 * noticeLoss (loss) send their tracking URLs and end with resetAd.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.AdLayoutUtils
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.bidding.source.AppOpenBidSource
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.http.execute
import com.velvovik.internal.http.readBody
import com.velvovik.internal.http.setJsonBody
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.math.floor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import com.velvovik.sdk.AdSourceId

@Suppress("LeakingThis")
internal abstract class EndpointBidAd(
    data: MediationUnitInfo,
    request: AdContentRequest,
    endpoint: String
) : BidAdBase(data, request), MediationAdSignalCallback {

    val endpointUrl: String = endpoint

    /**
     * Parsed bid from the last accepted response; null before that and again after resetAd.
     */
    var bid: BidResponse? = null

    var auctionId = ""

    /**
     * Kept so requestBid can reuse it when the source's cache_signals is 1.
     */
    var signalData = ""

    /**
     * Cached means markup is present, the entry is not busy and the expiry is unset or still
     * ahead. An elapsed expiry informs the listener, whose errors are only logged, and sends a
     * loss notice with reason 2 before returning false.
     */
    final override fun isAdCached(): Boolean {
        if (getBidResponse() != null && !isBusy()) {
            val expireTime = expireTimeMillis
            if (expireTime == 0L || expireTime > System.currentTimeMillis()) {
                return true
            }
            try {
                getListener()?.onAdExpired(this)
            } catch (e: Throwable) {
                val details = ExceptionFormatter.format(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "$logTag: Expire$details")
            }
            noticeLoss(2, 0.0, AdSourceId.UNKNOWN)
        }
        return false
    }

    /**
     * Has no side effects, unlike isAdCached, and treats missing markup or an expiry of zero as
     * expired.
     */
    final override fun isExpired(): Boolean {
        if (getBidResponse() != null) {
            val expireTime = expireTimeMillis
            if (expireTime != 0L && expireTime >= System.currentTimeMillis()) {
                return false
            }
        }
        return true
    }

    override fun getCreativeId(): String? = bid?.creativeID

    /**
     * The request parameter shadows the entry's field, so this.request is used for the floor and
     * casId.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        // Keeps the higher of the stored and given prices, together with the network that set it.
        if (clearingPrice < price) {
            clearingPrice = price
            winnerNetworkId = networkId
        }
        state = 10
        // For a floor of 2.0 this gives a clearing price of 1.6.
        if (clearingPrice < 0.0001) {
            // Fall back to 80% of the bid price
            clearingPrice = this.request.floor * 0.8
        }
        val settings = CAS.settings
        if (settings.debugMode) {
            val priceFormat = AppServices.priceFormat
            val bidPrice = "$" + priceFormat.format(this.request.floor)
            val clearing = "$" + priceFormat.format(clearingPrice)
            val message = "Won notice " + bidPrice + ", clearing price " + clearing + " from " +
                    AdapterRegistry.getByIndex(winnerNetworkId).displayName
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: $message")
        }
        val bid = this.bid
        if (bid != null) {
            // The win URL is fired at once. The billing request is not run here but stored on the
            // content request as cas_bid_bill.
            bid.createWinNoticeUrl(clearingPrice)?.let {
                TrackingRequest(newRequestBuilder(it), this, 0).run()
            }
            val billingUrl = bid.createBillingUrl(clearingPrice)
            if (billingUrl != null) {
                if (settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Create billing url: $billingUrl")
                }
                request.setParameter("cas_bid_bill", TrackingRequest(newRequestBuilder(billingUrl), this, 2000))
            }
            request.setParameter("cas_bid_crid", getCreativeId())
            request.setParameter("cas_loss_url", bid.createLossUrl(clearingPrice))
            // Macros in the markup are filled with the floor and clearing price before the content
            // load reads it.
            val bidResponse = getBidResponse()
            if (bidResponse != null) {
                (request as AdContentRequest).bidResponse =
                    bid.applyMacros(bidResponse, this.request.floor, clearingPrice, "")
            }
        }
        if (isBidTrackEnabled()) {
            val event = MainAdapterRegistry.createEvent(19, this.request.casId)
            if (event != null) {
                event.attach(this.request)
                CASHandler.work(event)
            }
        }
        // A pending job of the content request is cancelled before it is posted again and loaded.
        // resetAd then clears this entry's bid, so isAdCached turns false.
        val contentRequest = request as AdContentRequest
        contentRequest.unit = info
        contentRequest.cancelJob()
        CASHandler.post(50000, contentRequest)
        request.loadAdContent()
        resetAd()
    }

    /**
     * Does nothing without a bid, and while busy it only logs. Otherwise it fires the loss URL
     * with the reason and the winning price, sends a tracking event when enabled and clears the
     * bid state.
     */
    override fun noticeLoss(reason: Int, price: Double, winnerNetwork: Int) {
        val bid = this.bid ?: return
        if (!isBusy()) {
            if (CAS.settings.debugMode) {
                val winnerName = AdapterRegistry.getByIndex(winnerNetwork).displayName
                val winnerPrice = "$" + AppServices.priceFormat.format(price)
                val message = "Loss notice reason $reason, won $winnerName:$winnerPrice"
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: $message")
            }
            bid.createLossNoticeUrl(reason, price)?.let {
                TrackingRequest(newRequestBuilder(it), this, 0).run()
            }
            if (isBidTrackEnabled()) {
                val event = MainAdapterRegistry.createEvent(20, request.casId)
                if (event != null) {
                    event.attach(request)
                    CASHandler.work(event)
                }
            }
            resetAd()
            return
        }
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Operation Notice Loss not applied")
        }
    }

    /**
     * Stores the signals, makes this entry the load callback and stamps the request time. It then
     * moves the HTTP work off the caller's thread through fetchBid.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        request.setLoadCallback(this)
        request.timestamp = System.currentTimeMillis()
        CASHandler.postIO {
            fetchBid(this)
        }
    }

    /**
     * Sends a fill event carrying the elapsed latency when tracking is on, then clears the ad
     * field after the base class has handled the success.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackEnabled()) {
            val event = MainAdapterRegistry.createEvent(18, this.request.casId)
            if (event != null) {
                event.attach(this.request)
                // Track fill latency
                val latency = this.request.elapsedMillis
                val params = event.params
                params.key("latency")
                params.value(latency)
                CASHandler.work(event)
            }
        }
        super.onAdLoadSuccess(request, ad)
        this.ad = null
    }

    /**
     * An error with code 0 can still go on as a bid with empty signal data when empty_signals is
     * 1. That parameter defaults to 1 only for source ids 15 and 25. Every other error fails the
     * load.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == 0) {
            val loadParams = info.source.loadParams()
            val sourceState = loadParams.sourceId
            if (loadParams.getIntParameter(
                    "empty_signals",
                    if (sourceState != 15 && sourceState != 25) 0 else 1
                ) == 1
            ) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Apply empty signal data")
                }
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    /**
     * A missing adapter or config counts as 0, so tracking stays off.
     */
    fun isBidTrackEnabled(): Boolean {
        return (request.adapter?.getConfig()?.getIntParameter(
            "bid_track", 0
        ) ?: 0) > 0
    }

    /**
     * Clears the auction fields, markup and floor before the base reset.
     */
    final override fun resetAd() {
        expireTimeMillis = 0L
        auctionId = ""
        signalData = ""
        bid = null
        request.bidResponse = null
        request.floor = 0.0
        super.resetAd()
    }

    /**
     * An adapter bid_floor of 0 or more is read in cents, so 150 gives 1.5. Otherwise the request
     * floor is rounded down to cents (0.456 gives 0.45), and floors of 0.01 or less give 0.01, or
     * 0.0 in test mode.
     */
    fun getBidFloor(): Double {
        val adapterPriceFloor = request.adapter?.getConfig()?.getIntParameter(
            "bid_floor", -1
        ) ?: -1
        if (adapterPriceFloor >= 0) {
            return adapterPriceFloor / 100.0
        }
        val value = request.floor

        return if (value > 0.01) floor(value * 100) / 100.0 else {
            if (AppServices.isTestMode()) 0.0 else 0.01
        }
    }

    /**
     * Clears the previous adapter and bid first. An empty endpoint fails at once with code 10.
     */
    final override fun requestBid(mainRequest: AdContentRequest, auctionId: String, price: Double) {
        adapter = null
        bid = null
        state = 10
        if (endpointUrl.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = price
        this.auctionId = auctionId
        request.bindRequest(mainRequest)
        if (isBidTrackEnabled()) {
            val event = MainAdapterRegistry.createEvent(17, request.casId)
            if (event != null) {
                event.attach(request)
                CASHandler.work(event)
            }
        }
        // Reuses cached signals only when they are present and cache_signals is 1. Otherwise it
        // clears them and waits for fresh ones, with this entry as the signal callback.
        if (signalData.isNotEmpty()
            && info.source.loadParams().getIntParameter(
                "cache_signals", 0
            ) == 1
        ) {
            if (CAS.settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Apply signal data from cache")
            }
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            request.setSignalCallback(this)
            request.initializeAdapter()
        }
    }

    @Throws(JSONException::class)
    abstract fun buildRequestBody(): String

    /**
     * An empty adm counts as no markup.
     */
    open fun getAdMarkup(bid: BidResponse): String? {
        return bid.adm.ifEmpty { null }
    }

    open fun getAdMarkupFromBody(bid: BidResponse, body: String): String? {
        return getAdMarkup(bid)
    }

    /**
     * The device user agent and country code headers are added only when those values are known.
     */
    open fun newRequestBuilder(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "CAS/4.5 (+https://sdk.example/mediation)")

        AppServices.deviceInfo.deviceUserAgent?.let {
            builder.addHeader("X-Device-User-Agent", it)
        }
        AppServices.geoInfo.countryCode?.let {
            builder.addHeader("X-Country-Code", it)
        }
        return builder
    }

    /**
     * False only for app-open bid sources; setJsonBody receives this flag when the request is
     * built.
     */
    open fun isStandardBidder(): Boolean {
        return this !is AppOpenBidSource
    }

    /**
     * The body is read before the status check so that the error text can include it. A 204 status
     * or an empty body means no fill. A 4xx status fails with code 10, and any other non-200
     * status fails with code 0.
     */
    open fun onBidResponse(response: Response) {
        try {
            val body = response.readBody()
            when (val code = response.code) {
                204 -> {
                    request.onFailure(AdError.NO_FILL)
                    return
                }
                200 -> {}
                else -> {
                    val errorCode = if (code in 400..499) {
                        10
                    } else {
                        0
                    }
                    request.onFailure(AdError(errorCode, "Invalid Bid request $code $body"))
                    return
                }
            }

            if (body.isNullOrEmpty()) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Bid Response with empty json body")
                }

                // No Fill
                request.onFailure(AdError.NO_FILL)
                return
            }

            if (MediationAdFactory.isDevLogsEnabled()) {
                // Split into 3500-character chunks so each piece fits in one log line.
                body.chunked(3500).forEach {
                    if (CAS.settings.debugMode) {
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag: (D) Response: $it")
                    }
                }
            }

            // A body that is not a JSON object throws here and ends in onBidError as a content
            // load error.
            val json = JSONTokener(body).nextValue() as JSONObject

            val bid = AdLayoutUtils.parseBid(json, auctionId)
            if (bid == null) {
                request.onFailure(AdError(0, AdLayoutUtils.parseError(json)))
                return
            }
            this.bid = bid
            request.floor = bid.price
            // Ignore Missing bid price error when in test mode
            if (request.floor < 0.001) {
                if (AppServices.isTestMode()) {
                    request.floor = 1.0
                } else {
                    failWithReason(9)
                    return
                }
            }
            // The checks run in order: price (reason 9), then markup (7), then currency, where
            // only empty or USD passes (10).
            request.bidResponse = getAdMarkupFromBody(bid, body)
            if (getBidResponse().isNullOrEmpty()) {
                failWithReason(7)
                return
            }
            if (bid.currency.isNotEmpty() && bid.currency != "USD") {
                failWithReason(10)
                return
            }

            // 5 * 60 * 1000 = 300000 ms; isAdCached and isExpired compare against this value.
            expireTimeMillis = System.currentTimeMillis() + 5 * 60 * 1000
            request.onAdLoaded(null, this)
        } catch (e: Throwable) {
            onBidError(e)
        }
    }

    /**
     * Unknown host, refused or shut-down connections, interrupted IO and timeouts become
     * NO_CONNECTION. SSL and no-route errors report only the class name, other IO errors report
     * their text, and anything else is wrapped in a ContentLoadError.
     */
    fun onBidError(error: Throwable) {
        if (AppServices.isNetworkDebug() && error is IOException && CAS.settings.debugMode) {
            val details = ExceptionFormatter.format(error, StringBuilder(": "))
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: (D) Network error$details")
        }
        val adError = when (error) {
            is UnknownHostException,
            is ConnectException,
            is ConnectionShutdownException,
            is InterruptedIOException,
            is TimeoutException -> AdError.NO_CONNECTION
            is SSLException,
            is NoRouteToHostException -> AdError(0, error.javaClass.simpleName)
            is IOException -> AdError(0, error.toString())
            else -> ContentLoadError("Fetch bid failed", error)
        }
        request.onFailure(adError)
    }

    /**
     * Precision is fixed at 1 and the setters below ignore their values; the creative id comes
     * from the bid instead.
     */
    final override fun getRevenuePrecision(): Int = 1

    override fun setCreativeId(value: String?) {}

    final override fun setRevenuePrecision(value: Int) {}

    companion object {
        @JvmStatic
        fun fetchBid(bidAd: EndpointBidAd) {
            try {
                if (CAS.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "${bidAd.logTag}: Fetch bid")
                }

                val body = bidAd.buildRequestBody()
                val request = bidAd.newRequestBuilder(bidAd.endpointUrl).also {
                    it.setJsonBody(body, bidAd.isStandardBidder())
                }
                bidAd.onBidResponse(request.execute(bidAd))
            } catch (e: Throwable) {
                bidAd.onBidError(e)
            }
        }
    }
}
