/*
 * Translates LevelPlay and IronSource SDK results into mediation-layer values. All three error
 * entry points reduce to a code and message and share one lookup table. Network names map to
 * AdSourceId, and precision strings map to numeric codes. handleImpression ties these together: it
 * filters by auction id, fills revenue fields either from a core ad or from raw impression data,
 * then notifies the ad's listener.
 */
package com.velvovik.adapters.ironsource

import android.util.Log

import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.impression.LevelPlayImpressionData

import java.util.Locale

object IronSourceAdMapper {

    /**
     * Like the two functions below, this only unpacks code and message for toAdError.
     */
    fun fromIronSourceError(e: IronSourceError): AdError {
        return toAdError(e.errorCode, e.errorMessage)
    }

    fun fromLevelPlayInitError(e: LevelPlayInitError): AdError {
        return toAdError(e.errorCode, e.errorMessage)
    }

    fun fromLevelPlayError(e: LevelPlayAdError): AdError {
        return toAdError(e.errorCode, e.errorMessage)
    }

    /**
     * Codes not listed fall to the generic branch, which keeps the code in the text: code 9999
     * with message "x" gives AdError(0, "x; IS Code: 9999").
     */
    private fun toAdError(errorCode: Int, message: String): AdError {
        return when (errorCode) {
            526 -> AdError.REACHED_CAP
            501, 502, 505, 506, 527, 615, 616 -> AdError(10, message)

            // 508 is the one code whose result depends on message text: a message containing that
            // phrase maps like 501, and any other message maps like 612.
            508 -> if (message.contains("response does not contain")) {
                AdError(10, message)
            } else {
                AdError(7, message)
            }

            520 -> AdError.NO_CONNECTION

            510 -> AdError(3, message)

            2, 624, 626, 715,
            1018, 1019, 1020, 1021, 1029, 1063 -> AdError(10, message)

            1052, 1055 -> AdError(8, message)
            1024, 606, 1035, 1158, 621, 509, 1058 -> AdError.NO_FILL
            612, 1010, 600, 601, 602, 603, 607 -> AdError(7, message)
            1032, 1033, 608, 609 -> AdError(8, message)
            // This error is built without the SDK message, so that text is lost for these codes.
            1036, 1022 -> AdError(12)
            1023, 1051, 1054, 1057, 1064, 1065, 1066, 1067, 1068, 1069 -> AdError(1, message)
            1031 -> AdError(10, message)
            // 604 replaces the SDK message with fixed text.
            604 -> AdError(0, "Frequency capped")
            else -> AdError(0, "$message; IS Code: $errorCode")
        }
    }

    /**
     * A null name leaves sourceId unchanged. Lowercasing uses Locale.ENGLISH so the match does not
     * vary with the device locale, as it would for "I" under a Turkish locale. Names not listed
     * are resolved by AdNetwork.getAdapterId.
     */
    fun applySourceId(ad: MediationAd, adNetworkName: String?) {
        if (adNetworkName == null) return
        ad.sourceId = when (adNetworkName.lowercase(Locale.ENGLISH)) {
            "superawesome" -> AdSourceId.SUPER_AWESOME
            "ironsource", "ironsourceads" -> AdSourceId.IRONSOURCE
            "admob" -> AdSourceId.GOOGLE_ADS
            "unityads" -> AdSourceId.UNITY_ADS
            "vungle" -> AdSourceId.LIFTOFF_MONETIZE
            "hyprmx" -> AdSourceId.HYPRMX
            "pangle" -> AdSourceId.PANGLE
            "chartboost" -> AdSourceId.CHARTBOOST
            "fyber" -> AdSourceId.DT_EXCHANGE
            "facebook" -> AdSourceId.AUDIENCE_NETWORK
            "inmobi" -> AdSourceId.INMOBI
            "yandex", "yandexads" -> AdSourceId.YANGO_ADS
            "smaato" -> AdSourceId.SMAATO
            "bigo" -> AdSourceId.BIGO
            "ogury" -> AdSourceId.OGURY
            "mintegral" -> AdSourceId.MINTEGRAL
            "verve" -> AdSourceId.VERVE
            else -> AdNetwork.getAdapterId(adNetworkName)
        }

        // When the name is non-null, this fallback means sourceId never stays CUSTOM after the
        // call.
        if (ad.sourceId == AdSourceId.CUSTOM) {
            ad.sourceId = AdSourceId.IRONSOURCE
            Log.w("CAS.AI", "IronSource failed to map source id for: $adNetworkName")
        }
    }

    /**
     * The match is exact and case-sensitive: "bid", null or any other string gives 0.
     */
    fun toPrecisionCode(value: String?): Int {
        if (value != null) {
            when (value) {
                "RATE" -> return 2
                "BID" -> return 1
                "CPM" -> return 3
            }
        }
        return 0
    }

    fun handleImpression(
        ad: MediationAd,
        impressionData: LevelPlayImpressionData,
        auctionId: String?,
        coreAd: MediationAd?
    ) {
        // An impression from another auction is dropped without notifying the listener.
        if (impressionData.auctionId != auctionId) return

        if (coreAd != null) {
            copyRevenueFrom(ad, coreAd)
        } else {
            applySourceId(ad, impressionData.adNetwork)
            impressionData.creativeId?.let { ad.creativeId = it }
            impressionData.instanceId?.let { ad.unitId = it }
            impressionData.revenue?.let {
                // Converts per-impression revenue to a per-thousand rate, so 0.0025 becomes 2.5;
                // precision is set only when revenue is present.
                ad.costPerMille = it.toDouble() * 1000.0
                ad.revenuePrecision = toPrecisionCode(impressionData.precision)
            }
        }

        // Reached by both branches once the auction ids match.
        ad.listener?.onAdImpression(ad)
    }

    fun copyRevenueFrom(ad: MediationAd, coreAd: MediationAd) {
        ad.sourceId = coreAd.sourceId
        if (ad.sourceId == AdSourceId.CUSTOM) {
            // The name is copied only for CUSTOM, since a known id already identifies the source.
            ad.sourceName = coreAd.sourceName
        }
        ad.costPerMille = coreAd.costPerMille
        ad.revenuePrecision = coreAd.revenuePrecision
        ad.unitId = coreAd.unitId
        ad.creativeId = coreAd.creativeId
    }
}
