/*
 * Turns remote config and per-unit floors into a request controller for one ad format. Each unit
 * with a positive floor and a label not starting with "Core" becomes a request, and the requests
 * are sorted by descending floor. Each request then goes one of three ways: it migrates to another
 * mediation, it moves to the bidding pool, or it stays for the waterfall. A request that leaves
 * the list has its slot set to null. The remaining requests, plus optional Endless and LastPage
 * entries, form the waterfall. Finally the controller is linked back into both the waterfall and
 * the bidding flow.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BidSourceFactory
import com.velvovik.internal.bidding.BiddingFlow
import com.velvovik.internal.bidding.BiddingUnitWrapper
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.MainAdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import kotlin.math.max

internal abstract class MediationRequestFactory {
    companion object {
        @JvmStatic
        fun createController(
            format: AdFormat,
            casId: String,
            remoteData: AdConfig,
            unitFloors: FloatArray?
        ): MediationRequestController? {
            // Capacity is only a sizing hint, so the list still grows past half the unit count.
            val list = ArrayList<AdContentRequest?>(remoteData.units.size / 2)

            // When unitFloors is null the list stays empty, and the null return below applies
            // unless empty requests are allowed.
            if (unitFloors != null) {
                var i = 0
                for (floor in unitFloors) {
                    // Floors map to units by position. For example, floors [0.5, 0, 1.2] with two
                    // units add only index 0: index 1 has a zero floor and index 2 is past the end
                    // of the units.
                    val index = i++
                    if (floor > 0f && index < remoteData.units.size && !remoteData.units[index].label.startsWith(
                            "Core"
                        )
                    ) {
                        list.add(
                            createUnitRequest(
                                format,
                                remoteData.units[index],
                                floor.toDouble(),
                                casId
                            )
                        )
                    }
                }
            }

            // compareFloors compares b to a, so the order is descending. Floors 0.5 and 1.2 end up
            // as 1.2 then 0.5.
            if (list.size > 1) {
                list.sortWith(Comparator { a, b -> compareFloors(a, b) })
            } else if (list.isEmpty() && !AppServices.allowEmptyRequest()) {
                // A null controller means this format gets no requests at all.
                return null
            }

            // Bidding list
            val bidList = ArrayList<BidAdBase>()

            // Format bits combined with bit 8 for the additional bidding request
            val formatBits = format.bit or 8
            // Only format values 0 and 5 pass a banner size to initBidding; every other format
            // passes null.
            val bannerSize = when (format.value) {
                0 -> AdSize.BANNER
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }

            // Fill Bidding unit list and Extract Mediation adapters (gad, max, is)
            list.indices.forEach { index ->
                val request = list[index] ?: return@forEach
                // createUnitRequest leaves unit and adapter unset when the source adapter is NONE.
                // Such requests skip this loop and are also dropped when the chain is built.
                val info = request.unit ?: return@forEach
                val adapter = request.adapter ?: return@forEach
                // Move Compatible Bidding ad unit to Bidding Pool
                val supportFlags = adapter.supportBidding()
                val supportedFormat = format.bit

                // MREC format can be replaced by Banner.
                if ((supportFlags and supportedFormat) != supportedFormat) {
                    // A format mismatch is only tolerated for MEDIUM_RECTANGLE with BANNER
                    // support. In every other case the request stays in the list for the
                    // waterfall.
                    if (format != AdFormat.MEDIUM_RECTANGLE) return@forEach
                    if ((supportFlags and AdFormat.BANNER.bit) != AdFormat.BANNER.bit) return@forEach
                }

                // An empty, missing or unrecognised "mediation" value leaves the unit on its
                // normal bidding or waterfall path.
                val migrateMediation = info.getStrParameter("mediation")

                if (!migrateMediation.isNullOrEmpty()) {
                    val registry = when (migrateMediation.lowercase()) {
                        "gad", "admob" -> AdapterRegistry.ADMOB
                        "max" -> AdapterRegistry.MAX
                        "is" -> AdapterRegistry.IS
                        else -> null
                    }
                    // Migration only happens when the target registry differs from the unit's own
                    // source.
                    if (registry != null && registry != info.source) {
                        // This verbose line is logged only when migration is allowed and debug
                        // mode is on.
                        if (AppServices.isMigrationAllowed() && CAS.settings.debugMode)
                            Log.println(
                                Log.VERBOSE,
                                "CAS.AI",
                                "${adapter.logTag}: ${format.label} > Migrate to '$migrateMediation' mediation"
                            )
                        try {
                            adapter.migrateToMediation(registry.id)
                        } catch (e: Throwable) {
                            Log.println(
                                Log.WARN,
                                "CAS.AI",
                                "${adapter.logTag}: ${format.label} > Migrate failed" +
                                        ExceptionFormatter.format(e, StringBuilder(": "))
                            )
                        }
                        try {
                            registry
                                .adapterFor(true)
                                .connectToOwnMediation(info)
                        } catch (e: Throwable) {
                            Log.println(
                                Log.WARN,
                                "CAS.AI",
                                "${adapter.logTag}: ${format.label} > Connect failed" +
                                        ExceptionFormatter.format(e, StringBuilder(": "))
                            )
                        }
                        // The unit is removed even if migrating or connecting threw. Turning
                        // hybrid flow off also makes the chain loop skip other units whose source
                        // id matches this adapter config's sourceId.
                        adapter.config.updateHybridFlow(false)
                        list[index] = null
                        return@forEach
                    }
                }

                // Without this flag the unit stays in the list and is loaded through the
                // waterfall.
                if ((supportFlags and 0x400) == 0x400) {
                    try {
                        val mediationAdapter = adapter as? MediationAdapter
                        val bidUnit = if (mediationAdapter == null) {
                            // Adapters that are not a MediationAdapter resolve their bid source
                            // through BidSourceFactory. A null result keeps the unit in the
                            // waterfall.
                            BidSourceFactory.resolveBidSource(request, remoteData, info, adapter)
                        } else {
                            // Banner format may also bid with an additional native unit
                            if (supportedFormat == 1 && (supportFlags and 0x200) == 0x200) {
                                // With flags 0x200 and format bit 1, an extra unit is requested
                                // with the format bits plus 8 and wrapped as NATIVE on a copy of
                                // the request. The regular bidding unit below is still requested
                                // afterwards.
                                mediationAdapter.initBidding(formatBits, info, null)?.let {
                                    // NATIVE is set on the wrapper's request, which comes from
                                    // copyToNativeRequest rather than from the request held in the
                                    // list.
                                    bidList.add(BiddingUnitWrapper(it, request.copyToNativeRequest()).apply { this.request.format = AdFormat.NATIVE })
                                    adapter.config.updateHybridFlow(false)
                                    // After an extra unit is added, the slot stays cleared even if
                                    // the regular initBidding below returns null.
                                    list[index] = null
                                }
                            }
                            // Other base bidding formats
                            val unit = mediationAdapter.initBidding(
                                supportedFormat,
                                info,
                                bannerSize)
                            if (unit == null) null else BiddingUnitWrapper(unit, request)
                        }
                        if (bidUnit != null) {
                            bidList.add(bidUnit)
                            adapter.config.updateHybridFlow(false)
                            list[index] = null
                        }
                    } catch (e: Throwable) {
                        // The error is only logged. The slot stays in the list unless it was
                        // already cleared before the throw, for example by the extra unit.
                        Log.println(
                            Log.ERROR,
                            "CAS.AI",
                            "${adapter.logTag}: ${format.label}" + ExceptionFormatter.format(e, StringBuilder(": "))
                        )
                    }
                }
            }

            val hybridMode = remoteData.hybridMode != 0
            // In hybrid mode this starts true and turns false at the first CROSSPROMO unit in the
            // chain. Endless is appended only after that flip, so it needs a crosspromo unit.
            var notLastLoading = hybridMode
            val mediationUnits = ArrayList<MediationEntry>()

            // Build Mediation Chain
            list.forEach { request ->
                val info = request?.unit ?: return@forEach
                val adapter = request.adapter ?: return@forEach
                val config = adapter.config
                // A unit is skipped when its adapter has left the hybrid flow and its config source id
                // equals this unit's source id.
                if (!config.hybridFlow && config.sourceId == info.source.id)
                    // Skipped units were already taken over by bidding or migration for this
                    // adapter's source.
                    return@forEach

                if (notLastLoading && info.source.id == AdSourceId.CROSSPROMO) {
                    notLastLoading = false
                }

                // The chain keeps the sorted floor order of the surviving requests.
                mediationUnits.add(MediationEntry(info, request))
            }

            // Add Endless unit
            if (hybridMode && !notLastLoading && AdapterRegistry.mediationAdapter.adapterFor(false) != AdapterState.NONE) {
                val info = MediationUnitInfo(AdapterRegistry.mediationAdapter, "Endless")
                // Endless and LastPage requests use a floor of -1.0 and get fixed unit ids.
                val request = createUnitRequest(format, info, -1.0, casId).apply {
                    unitId = info.label
                }

                mediationUnits.add(MediationEntry(info, request))
            }

            // Add LastPage unit
            if (hybridMode || AppServices.allowEmptyRequest()) {
                // In hybrid mode with a crosspromo unit, both Endless and LastPage are appended,
                // in that order.
                if (AdapterRegistry.mediationAdapter.adapterFor(false) != AdapterState.NONE) {
                    val info = MediationUnitInfo(AdapterRegistry.mediationAdapter)
                    val request = createUnitRequest(format, info, -1.0, casId).apply {
                        unitId = "LastPage"
                    }
                    mediationUnits.add(MediationEntry(info, request))
                }
            }

            // Both levels stay 0 for REWARDED, for chains with fewer than 10 entries, or when flag
            // bit 1 is set.
            var coreBiddingLevel = 0
            var cappedWaterfallLevel = 0
            if (format != AdFormat.REWARDED && mediationUnits.size >= 10) { // Uses Bidding Level for not Rewarded format
                // formatFlags is indexed by format.value, so it must have an entry for this
                // format.
                val formatFlags = remoteData.formatFlags[format.value]
                // Flag bit 1 skips the level calculation
                if ((formatFlags and 1) != 1) {
                    bidList.forEach { unit -> coreBiddingLevel = max(unit.info.lvl, coreBiddingLevel) }
                    // The capped level starts from the bidding maximum, so it is never below
                    // coreBiddingLevel. For example, bid levels 2 and 3 with waterfall levels 1
                    // and 5 give core 3 and capped 5.
                    cappedWaterfallLevel = coreBiddingLevel
                    mediationUnits.forEach { entry ->
                        cappedWaterfallLevel = max(entry.info.lvl, cappedWaterfallLevel)
                    }
                }
            }

            // Flag bit 2 of the format's flags goes to the waterfall, and bit 8 goes to the
            // controller.
            val waterfall = Waterfall(
                mediationUnits.toTypedArray(),
                (remoteData.formatFlags[format.value] and 2) == 2
            )

            val biddingFlow = BiddingFlow(bidList.toTypedArray(), coreBiddingLevel)

            return MediationRequestController(
                format,
                biddingFlow,
                waterfall,
                cappedWaterfallLevel,
                (remoteData.formatFlags[format.value] and 8) == 8
            ).apply {
                // Both sides need a back reference to the controller before any loading
                // starts.
                waterfall.controller = this
                // These assignments run inside apply, before the controller is returned to any
                // caller.
                biddingFlow.mediation = this
            }.also {
                // Logs
                if (!bidList.isEmpty() && CAS.settings.debugMode)
                    Log.println(Log.DEBUG, "CAS.AI", "${biddingFlow.logTag}: Init ${bidList.size} ad units")
                // The waterfall count includes any Endless and LastPage entries.
                if (CAS.settings.debugMode)
                    Log.println(Log.DEBUG, "CAS.AI", "${waterfall.logTag}: Init ${mediationUnits.size} ad units")
            }
        }

        @JvmStatic
        fun compareFloors(o1: AdContentRequest?, o2: AdContentRequest?): Int {
            return when {
                // A null on either side compares equal, and otherwise a higher floor sorts first.
                o1 !== null && o2 !== null -> o2.floor.compareTo(o1.floor)
                else -> 0
            }
        }

        @JvmStatic
        fun createUnitRequest(
            format: AdFormat,
            info: MediationUnitInfo,
            floor: Double,
            casId: String
        ): NativeAdRequest {
            return MainAdapterRegistry.createRequest(format, casId).apply {
                this.floor = floor
                // The adapter comes from the unit's source. When it is NONE, the returned request
                // has only its floor set and is later ignored by both loops in createController.
                val baseAdapter = info.source.adapterFor(true)
                if (baseAdapter !== AdapterState.NONE) {
                    unit = info
                    adapter = baseAdapter
                }
            }
        }
    }
}
