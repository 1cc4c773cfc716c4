package com.velvovik.internal.main

import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.ContentLoadError
import com.velvovik.internal.content.LoadQueue
import com.velvovik.internal.http.HttpRequestTask
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.http.addUserAgent
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationRequestController
import com.velvovik.internal.mediation.MediationRequestFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The main adapter of one manager id. Its initialization loads the manager configuration from
 * [CAS.settings] configUrl and builds the request controller of each format, which then
 * serves every load of that format.
 */
internal class MainAdAdapter(@JvmField val casId: String) : MediationAdapterBase(), HttpResponseListener {

    @JvmField
    val initServices = InitServices(this)

    // One load queue per format value; all ad view formats share queue 0.
    @JvmField
    val requestQueues = arrayOfNulls<LoadQueue>(AdConfig.FORMATS)

    @JvmField
    val controllers = arrayOfNulls<MediationRequestController>(AdConfig.FORMATS)

    /**
     * Volatile because it is set on the response thread and read through isInitialized from other
     * threads.
     */
    @Volatile
    private var initialized = false

    init {
        // Binds the config to the unknown source id, which the registry's mainUnit also carries.
        config.setAdapter(AdSourceId.UNKNOWN, this)
    }

    override fun isInitialized(): Boolean = initialized

    /**
     * The main adapter is built in, so its adapter version is the SDK version.
     */
    override fun getAdapterVersion(): String = CAS.getSDKVersion()

    override fun getSDKVersion(): String = CAS.getSDKVersion()

    override fun initAds(request: MediationMutableInitAdRequest) {
        // The manager id goes in the id query parameter; toHttpUrl throws on a malformed
        // configUrl.
        val url = CAS.settings.configUrl.toHttpUrl().newBuilder()
            .addQueryParameter("id", casId)
            .build()
        // The request is a GET with no body; the answer comes back through onReceiveHttpResponse.
        CASHandler.postIO(HttpRequestTask(Request.Builder().url(url).addUserAgent(), this, null))
    }

    /**
     * Codes of a failed load decide the retry: 9 (no answer) after 10 s, 0 (bad answer) after
     * 60 s, 10 (unknown manager id) never.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
        val code = response.statusCode
        // Only a 2xx status is parsed; any other code leaves json null and fails the load.
        val json = if (code in 200..299) response.parseJson() else null
        if (json == null) {
            config.onFailure(
                when {
                    code == 0 -> AdError(
                        9, "Configuration request failed" +
                                (response.error?.let { ExceptionFormatter.format(it, StringBuilder(": ")) } ?: "")
                    )
                    // Any 4xx status is read as an unknown manager id.
                    code in 400..499 -> AdError(10, "Configuration of '$casId' not found: HTTP $code")
                    else -> AdError(0, "Invalid configuration response: HTTP $code")
                }
            )
            return
        }
        // A configuration that throws while it is applied fails the load and leaves initialized
        // false.
        try {
            applyConfig(json)
        } catch (e: Throwable) {
            config.onFailure(ContentLoadError("Invalid configuration", e))
            return
        }
        // This is set before onSuccess, so its callbacks already see the adapter initialized.
        initialized = true
        config.onSuccess()
    }

    /*
     * Configuration JSON (every key optional; per-format arrays are indexed by format value
     * 0 banner, 1 interstitial, 2 rewarded, 3 app open, 4 native, 5 MREC, 6 inline banner, and
     * their inner arrays by unit index):
     * {
     *   "units": [{"net": "<network key or name>", "id": <registry index, the network id for
     *              built-in networks>, "label": "<Core... / ...Bid / any>",
     *              "settings": "<JSON object text of unit parameters>", "lvl": <priority level>}],
     *   "weights": [[<weight per unit>] or null, ...],
     *   "cpm": [[<CPM per unit, the waterfall floor; 0 leaves the unit out>] or null, ...],
     *   "formatFlags": [<flags per format>], "intervals": [<seconds per format, -1 none>],
     *   "hybridMode": 0, "flags": 0, "cpmMultiplier": 1.0, "unit": "<direct unit id>",
     *   "defaultAppId": "<Google app id>", "bundleAppId": "<AppLovin key>",
     *   "eventsUrl": "<analytics events address>",
     *   "adapters": [{"id": <network id>, "<setting>": <value>, ...}],
     *   "disabled": ["<network key>"],
     *   "params": {"<remote parameter>": <value>},
     *   "remoteConfig": {"consentPlatform": 2}
     * }
     */
    private fun applyConfig(json: JSONObject) {
        // Built fresh each time, so keys absent from the JSON take the defaults rather than the
        // previous values.
        val adConfig = AdConfig()
        val units = json.optJSONArray("units")
        if (units != null) {
            // getJSONObject throws on a non-object entry, which fails the whole configuration.
            adConfig.units = List(units.length()) { MediationUnitInfo(units.getJSONObject(it)) }
        }
        readTable(json.optJSONArray("weights"), adConfig.unitWeights)
        readTable(json.optJSONArray("cpm"), adConfig.cpmByFormat)
        readInts(json.optJSONArray("formatFlags"), adConfig.formatFlags)
        readInts(json.optJSONArray("intervals"), adConfig.intervals)
        adConfig.hybridMode = json.optInt("hybridMode")
        adConfig.flags = json.optInt("flags")
        adConfig.cpmMultiplier = json.optDouble("cpmMultiplier", 1.0).toFloat()
        adConfig.unit = json.optString("unit").ifEmpty { null }
        adConfig.defaultAppId = json.optString("defaultAppId").ifEmpty { null }
        adConfig.bundleAppId = json.optString("bundleAppId").ifEmpty { null }
        adConfig.eventsUrl = json.optString("eventsUrl").ifEmpty { null }
        adConfig.remoteConfig = json.optJSONObject("remoteConfig")

        // Parameters, disabled networks and adapter settings take effect at once, even if a later
        // step throws.
        json.optJSONObject("params")?.let { params ->
            for (key in params.keys()) config.setParameter(key, params.get(key))
        }
        json.optJSONArray("disabled")?.let { names ->
            AdapterRegistry.disableAdapters(List(names.length()) { names.getString(it) }, "remote configuration")
        }
        AdapterRegistry.configureAdapters(json.optJSONArray("adapters"))

        // This is set before the services and controllers change, so adapters initialized from now
        // on use this manager id.
        MainAdapterRegistry.currentCasId = casId
        initServices.applyConfig(adConfig)
        // Each format gets one controller with the CPM row of its format, which may be null.
        for (format in AdFormat.values()) {
            controllers[format.value] = MediationRequestFactory.createController(
                format, casId, adConfig, adConfig.cpmByFormat[format.value]
            )
        }
    }

    private fun readTable(array: JSONArray?, table: Array<FloatArray?>) {
        if (array == null) return
        // Rows beyond FORMATS are ignored. For example, [[1,2],null] gives format 0 the table
        // {1.0, 2.0} and leaves format 1 null.
        for (i in 0 until minOf(array.length(), table.size)) {
            val row = array.optJSONArray(i) ?: continue
            // Non-numeric entries become 0.
            table[i] = FloatArray(row.length()) { row.optDouble(it, 0.0).toFloat() }
        }
    }

    private fun readInts(array: JSONArray?, values: IntArray) {
        if (array == null) return
        for (i in 0 until minOf(array.length(), values.size)) {
            // A missing or non-numeric entry keeps the default, for example -1 for intervals.
            values[i] = array.optInt(i, values[i])
        }
    }

    /**
     * The request controller of the request's format; a format without one has no fill.
     */
    private fun controllerFor(request: MediationAdUnitRequest): MediationAdLoader? {
        val controller = controllers[request.format.value]
        // Before any configuration has been applied, every format lands here and fails with no
        // fill.
        if (controller == null) request.onFailure(AdError.NO_FILL)
        return controller
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = controllerFor(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = controllerFor(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = controllerFor(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = controllerFor(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = controllerFor(request)
}
