/*
 * A shared base that turns mediation ad callbacks into the host's load-failure and display-failure
 * reports, which each subclass routes to its own host listener. onAdLoadSuccess attaches the
 * bridge as the ad's listener. showScreenAd attaches it again, keeps the activity for later UI
 * requests and shows a full-screen ad. Expiry becomes a load failure, and a failure to show
 * becomes a display failure that carries the mediation error.
 */
package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.applovin.impl.mediation.MaxErrorImpl
import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSourceId
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import org.json.JSONObject

internal abstract class BaseAdBridge(private val format: AdFormat) : MediationAdListener {

    final override fun getLogTag(): String =
        "${format.label} > Bridge"

    override val contextService: ContextService
        get() = MediationAdFactory.getContextService()

    /**
     * The activity passed to the last showScreenAd takes precedence over the context service, and
     * nothing here clears it.
     */
    private var uiActivity: Activity? = null

    abstract fun reportLoadFailure(error: MaxAdapterError)
    abstract fun reportDisplayFailure(error: MaxAdapterError, extraInfo: Bundle?)

    final override fun onAdExpired(ad: MediationAd) {
        reportLoadFailure(MaxAdapterError.AD_EXPIRED)
    }

    /**
     * With no activity available, it reports a failure to show and returns null, so the caller has
     * nothing to show on.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = uiActivity ?: contextService.activityOrNull
        if (activity != null) return activity
        onAdFailedToShow(ad, AdError(13))
        return null
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        // Keeps the host's display-failed code and message and adds the mediation error's code and
        // message as the second pair.
        val displayFailed: MaxErrorImpl = MaxAdapterError.AD_DISPLAY_FAILED
        reportDisplayFailure(
            MaxAdapterError(displayFailed.code, displayFailed.message, error.code, error.message),
            null
        )
    }

    open fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        ad.setListener(this)
    }

    /**
     * Returns null instead of an empty bundle when the ad has no creative id.
     */
    fun creativeBundle(ad: MediationAd): Bundle? {
        val creativeId = ad.creativeId
        if (creativeId == null) return null
        return Bundle().apply { putString("creative_id", creativeId) }
    }

    /**
     * A null or non-screen ad reports a display failure without trying to show, and an exception
     * thrown while showing does the same.
     */
    fun showScreenAd(activity: Activity?, ad: MediationAd?) {
        val screenAd = ad as? MediationScreenAd
        if (screenAd == null) {
            reportDisplayFailure(MaxAdapterError.AD_DISPLAY_FAILED, null)
            return
        }
        // Stored before showing so that requireUIContext, called during the show, finds this
        // activity.
        uiActivity = activity
        try {
            screenAd.setListener(this)
            screenAd.showScreen(this)
        } catch (tr: Throwable) {
            val netName = if (screenAd.sourceId == AdSourceId.CUSTOM) screenAd.sourceName else AdNetwork.getDisplayName(screenAd.sourceId)
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "${logTag} > $netName: Show screen failed: " + Log.getStackTraceString(tr)
            )
            reportDisplayFailure(MaxAdapterError.AD_DISPLAY_FAILED, null)
        }
    }

    /**
     * Dismissal, show and reward events do nothing here unless a subclass overrides them.
     */
    override fun onAdDismissed(ad: MediationAd) {}
    override fun onAdShowed(ad: MediationAd) {}
    override fun onUserEarnedReward(ad: MediationAd) {}

    /**
     * Logs only when dev logs are enabled; the bid response is cut to its first 50 characters, and
     * local extras appear only when present.
     */
    fun logLoadParams(parameters: MaxAdapterResponseParameters?) {
        if (!MediationAdFactory.isDevLogsEnabled()) return
        if (parameters == null) {
            Log.e("CAS.AI_C", "No adapter params")
        } else {
            val text = StringBuilder().append("(D) Load ").append(format.label)
                .append(" ad ").append(parameters.getAdUnitId())
                .append("\nPlacement: ").append(parameters.getThirdPartyAdPlacementId())
                .append("\nBid response: ").append(parameters.getBidResponse()?.take(50))
                .append("\nServer: ").append(BundleUtils.toJSONObject(parameters.getServerParameters()))
            if (parameters.getLocalExtraParameters().isNotEmpty()) {
                text.append("\nLocal: ").append(JSONObject(parameters.getLocalExtraParameters()))
            }
            Log.d("CAS.AI_C", text.toString())
        }
    }
}
