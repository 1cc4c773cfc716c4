/*
 * Describes one loaded mediation ad for reporting: it copies the ad's ids, revenue precision and
 * CPM, resolves the ad source, and answers the public content-info queries from those fields.
 * Construction records the impression with the revenue tracker and posts an analytics event built
 * from the filled fields. Later lifecycle callbacks (a bid revenue refresh, the show and a click)
 * each run their one-time work at most once, guarded by bits in flags through checkAndSetFlag. A
 * refresh may replace the copied values from the same ad, then reports the earlier CPM to the init
 * services.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.services.AdTrackingEvent
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.json.JSONArray
import kotlin.math.round

class AdContentInfoImpl(
    ad: MediationAd,
    override val format: AdFormat,
    internal val casId: String,
    timeMillis: Long,
    loadMode: Int
) : AdStatusHandler, AdContentInfo, AdUnitGroup {

    /**
     * Services of this casId's main adapter; its config gives the CPM multiplier and, with the
     * remote params, drives revenue refresh.
     */
    internal val initServices = MainAdapterRegistry.getOrCreateAdapter(casId).initServices
    /**
     * Starts as the registry default and is replaced by updateSource during init.
     */
    private var source = AdapterRegistry.getDefault()
    override var sourceTag: String = "cas"
    override var revenuePrecision: Int = 0
    override var cpm: Double = 0.0
        get() = field
        private set
    private var unitId: String? = null
    override var creativeId: String? = null
    override var unitLabel: String? = null
    private var sourcePrefix: String? = null
    /**
     * Bit set of the one-time callbacks already handled; see FLAG_SHOWN, FLAG_BID_REVENUE and
     * FLAG_CLICK.
     */
    internal var flags: Int = 0

    /**
     * Maps precision 0 to 2, 1 to 1 and any other value to 0, so the order runs opposite to
     * revenuePrecision.
     */
    override val priceAccuracy: Int
        get() = when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    /**
     * cpm is per thousand impressions, so a cpm of 2.5 gives 0.0025 for this single impression.
     */
    override val revenue: Double
        get() = cpm / 1000.0
    /**
     * Scales the tracker's running total down by one million, e.g. 2,500,000 becomes 2.5.
     */
    override val revenueTotal: Double
        get() = AppServices.totalRevenue / 1e6
    override val impressionDepth: Int
        get() = AppServices.impressionIndex
    override val identifier: String?
        get() = unitId
    override val creativeIdentifier: String?
        get() = creativeId
    override val sourceId: Int
        get() = source.id
    override val sourceName: String
        get() = source.displayName
    override val sourceUnitId: String?
        get() = unitId
    /**
     * Appends the prefix with no separator: display name "Net" and prefix "AB" give "NetAB".
     */
    override val sourceDisplayName: String
        get() = sourcePrefix?.let { prefix -> source.displayName + prefix } ?: source.displayName
    override val priority: Int
        get() = source.code
    override val network: String
        get() = source.displayName
    override val lifetimeRevenue: Double
        get() = revenueTotal
    /**
     * Format values 0, 5 and 6 all map to Banner; unknown values give AdType.None.
     */
    override val adType: AdType
        get() = when (format.value) {
            0, 5, 6 -> AdType.Banner
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }
    /**
     * Any failure while asking the adapter for its SDK version yields an empty string.
     */
    override val versionInfo: String
        get() = try {
            source.adapterFor(true).getSDKVersion()
        } catch (_: Throwable) {
            ""
        }

    /**
     * Fields are filled before the tracker call and the analytics event so that setContent(this)
     * reads the final ids, CPM and source.
     */
    init {
        revenuePrecision = ad.revenuePrecision
        unitId = ad.unitId
        creativeId = ad.creativeId
        updateCpm(ad)
        updateSource(ad)
        AppServices.revenueTracker.onAdImpression(ad)
        initServices.analytics.createEvent(2)?.let { event ->
            event.setContent(this)
            event.setLoadTime(timeMillis)
            event.setLoadMode(loadMode)
            CASHandler.work(event)
        }
    }

    /**
     * Prefers the source carried in the ad's extras when its id matches the ad's sourceId;
     * otherwise looks the source up by index and drops the label and prefix. sourceTag keeps the
     * extras' value even on that fallback.
     */
    fun updateSource(ad: MediationAd) {
        (ad.extras as? ExtrasParams)?.let { params ->
            unitLabel = params.unitLabel
            sourceTag = params.sourceTag
            val label = params.unitLabel
            // Only labels of DSP exchange ads not starting with 'x' get a prefix. For "ab12" the
            // first non-letter is at index 2, giving "AB"; "1ab" gives null; an all-letter or
            // empty label never hits a non-letter, so the prefix keeps its earlier value.
            if (ad.sourceId == AdSourceId.DSP_EXCHANGE && !label.startsWith('x')) {
                // The leading letters of the label become the upper-case source prefix
                for (i in label.indices) {
                    if (!label[i].isLetter()) {
                        sourcePrefix = if (i == 0) null else label.substring(0, i).uppercase()
                        break
                    }
                }
            }
            if (ad.sourceId == params.source.id) {
                source = params.source
                return
            }
        }
        source = AdapterRegistry.getByIndex(ad.sourceId)
        unitLabel = null
        sourcePrefix = null
    }

    /**
     * A negative costPerMille becomes 0.0. Otherwise the CPM is scaled by the configured
     * multiplier only when bit 0x200 of the config flags is set, then rounded to three decimals:
     * 1.23456 with multiplier 1 gives round(1234.56) / 1000 = 1.235.
     */
    fun updateCpm(ad: MediationAd) {
        cpm = if (ad.costPerMille < 0.0) {
            0.0
        } else {
            val multiplier = if (initServices.config.flags and 0x200 == 512) {
                initServices.config.cpmMultiplier
            } else {
                1f
            }
            round(ad.costPerMille * multiplier * 1000.0) / 1000.0
        }
    }

    /**
     * Returns true if every bit of flag was already set, else sets them and returns false; callers
     * use it to run their work once.
     */
    fun checkAndSetFlag(flag: Int): Boolean {
        if (flags and flag == flag) return true
        flags = flags or flag
        return false
    }

    /**
     * Returns false without doing anything on any call after the first. The source is captured
     * before any refresh, while the final tracking event uses the possibly updated this.source.
     */
    fun updateBidRevenue(
        ad: MediationAd,
        debugUnit: DebugUnit
    ): Boolean {
        if (checkAndSetFlag(FLAG_BID_REVENUE)) return false

        var reason = 0

        ad.extras?.let { extras ->
            extras.getParameter(KEY_BILLING_NOTICE)?.let { notice ->
                extras.setParameter(KEY_BILLING_NOTICE, null)
                if (CAS.settings.debugMode) {
                    val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                        ad.sourceName
                    } else {
                        AdNetwork.getDisplayName(ad.sourceId)
                    }
                    Log.v(LOG_TAG, "${debugUnit.logTag} > $network: Post billing notice")
                }
                CASHandler.postIO(notice as Runnable)
            }
            // For an unknown bid, writes the ad's real CPM into the per-format CPM table at the
            // index of every config unit of the same source whose label ends with "Bid"; an index
            // outside the table is only logged.
            if (extras.getParameter("cas_bid_unknown") == 1) {
                val realCpm = ad.costPerMille.toFloat()
                val id = ad.sourceId
                val config = initServices.config
                config.units.forEachIndexed { i, entry ->
                    if (entry.source.id == id && entry.label.endsWith("Bid")) {
                        val cpmArray = config.cpmByFormat[format.value]
                        if (cpmArray != null && i < cpmArray.size) {
                            cpmArray[i] = realCpm
                        } else {
                            Log.e(LOG_TAG, "Service: Invalid CPM update for $format with index $i")
                        }
                    }
                }
            }
        }

        val prevCpm = cpm
        val source = source

        // When true, the previous revenue is kept on the ad instead of taking the refreshed one
        val skipRefresh = when (
            val ignoreIds = initServices.params.getParameter("ignore_fresh_irld_sc")
        ) {
            is JSONArray -> {
                // A non-empty array lists source codes to skip, with non-integer entries read as
                // -2 so they never match; an empty or missing list skips DSP exchange sources
                // except code 61.
                if (ignoreIds.length() > 0) {
                    (0 until ignoreIds.length()).any { i ->
                        source.code == ignoreIds.optInt(i, -2)
                    }
                } else if (source.id == AdSourceId.DSP_EXCHANGE) {
                    source.code != 61
                } else {
                    false
                }
            }
            else -> {
                if (source.id == AdSourceId.DSP_EXCHANGE) {
                    source.code != 61
                } else {
                    false
                }
            }
        }
        if (skipRefresh) {
            // Writes this object's earlier CPM and precision back onto the ad, so the tracker call
            // at the end reports them.
            ad.costPerMille = prevCpm
            ad.revenuePrecision = revenuePrecision
        } else {
            val newCpm = ad.costPerMille
            if (newCpm > 0.0) {
                val multiplier = if (initServices.config.flags and 0x200 == 512) {
                    initServices.config.cpmMultiplier
                } else {
                    1f
                }
                // prevCpm already includes the multiplier while newCpm does not, so the threshold
                // adds (1 - multiplier) to 20%. With multiplier 1, prev 1.0 and new 0.75 drop by
                // 0.25 > 0.2 and set reason 32; with multiplier 0.9 the threshold is 0.3 and that
                // drop passes.
                if (prevCpm - newCpm > prevCpm * (1.0 - multiplier + 0.2)) {
                    if (CAS.settings.debugMode) {
                        val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                            ad.sourceName
                        } else {
                            AdNetwork.getDisplayName(ad.sourceId)
                        }
                        Log.d(LOG_TAG, "${debugUnit.logTag} > $network: Revenue fell more than 20%")
                    }
                    reason = 32
                }
            } else if (ad.revenuePrecision == 0) {
                val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                    ad.sourceName
                } else {
                    AdNetwork.getDisplayName(ad.sourceId)
                }
                Log.w(LOG_TAG, "${debugUnit.logTag} > $network: Revenue undisclosed")
                reason = 64
            }

            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCpm(ad)
            updateSource(ad)
        }

        // Called in both branches, with the CPM held before this call.
        initServices.onContentRevenue(this, prevCpm)

        if (reason != 0) {
            val event = AdTrackingEvent(reason, casId, null, this.source.id, format, null)
            CASHandler.work(event)
        }
        AppServices.revenueTracker.track(ad)
        return true
    }

    /**
     * Returns false on every call after the first. When bid revenue was already applied its values
     * are kept; otherwise the ad's current values are copied in here.
     */
    fun onShown(
        ad: MediationAd,
        debugUnit: DebugUnit
    ): Boolean {
        if (checkAndSetFlag(FLAG_SHOWN)) return false

        if (flags and FLAG_BID_REVENUE != FLAG_BID_REVENUE) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            updateCpm(ad)
            updateSource(ad)
        }

        if (CAS.settings.debugMode) {
            val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                ad.sourceName
            } else {
                AdNetwork.getDisplayName(ad.sourceId)
            }
            Log.d(LOG_TAG, "${debugUnit.logTag} > $network: Shown creative ${ad.creativeId} ")
        }

        // The source's load params can ask for the bid revenue refresh at show time;
        // updateBidRevenue itself does nothing if it already ran.
        if (source.loadParams().getIntParameter(KEY_IRLD_ON_SHOW, 0) == 1) {
            updateBidRevenue(ad, debugUnit)
        }
        return true
    }

    /**
     * Logs every click in debug mode, but the analytics event is created only for the first.
     */
    fun onClick(ad: MediationAd, debugUnit: DebugUnit) {
        if (CAS.settings.debugMode) {
            val network = if (ad.sourceId == AdSourceId.CUSTOM) {
                ad.sourceName
            } else {
                AdNetwork.getDisplayName(ad.sourceId)
            }
            Log.d(LOG_TAG, "${debugUnit.logTag} > $network: Click")
        }

        if (checkAndSetFlag(FLAG_CLICK)) return

        initServices.analytics.createEvent(4)?.let { event ->
            event.setContent(this)
            CASHandler.work(event)
        }
    }

    companion object {
        private const val LOG_TAG = "CAS.AI"

        private const val FLAG_SHOWN = 1
        private const val FLAG_BID_REVENUE = 2
        private const val FLAG_CLICK = 8

        private const val KEY_BILLING_NOTICE = "cas_bid_bill"
        private const val KEY_IRLD_ON_SHOW = "irld_on_show"
    }
}
