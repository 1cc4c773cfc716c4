/*
 * Loads a DT Exchange fullscreen video ad into a new spot and shows it as an interstitial or
 * rewarded ad for the mediation layer. Init builds a fullscreen unit controller with a video
 * content controller and registers this object for events. For rewarded requests only, it also
 * registers for rewards, then loads the bid response or requests the unit id. The request
 * callbacks answer the pending request once, and showScreen checks readiness before presenting on
 * an activity from the listener. Later events reach the listener until destroy releases the spot.
 */
package com.velvovik.adapters.dtexchange

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class InneractiveScreenAd(request: MediationScreenAdRequest) :
    MediationAdBase(),
    MediationAdLoader,
    MediationScreenAd,
    InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData,
    InneractiveFullScreenAdRewardedListener {

    private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()
    /**
     * Set to null after the first success or failure callback, so later callbacks do not report
     * again.
     */
    private var pendingRequest: MediationScreenAdRequest? = request

    init {
        val contentController = InneractiveFullscreenVideoContentController()
        val unitController = InneractiveFullscreenUnitController()
        unitController.addContentController(contentController)
        unitController.setEventsListener(this)
        if(request.format == AdFormat.REWARDED) {
            // Only rewarded formats get the rewarded listener, so onAdRewarded is registered only
            // for them.
            unitController.setRewardedListener(this)
        }
        spot.addUnitController(unitController)
        spot.setRequestListener(this)

        request.bidResponse?.let(spot::loadAd) ?:
            spot.requestAd(InneractiveAdRequest(request.unitId))
    }

    /**
     * Unlike the banner adapter, success is passed on without checking spot readiness; showScreen
     * checks it later.
     */
    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot,
        errorCode: InneractiveErrorCode?
    ) {
        pendingRequest?.onFailure(InneractiveAdUtils.toAdError(errorCode))
        pendingRequest = null
    }

    override fun onAdImpression(spot: InneractiveAdSpot, data: ImpressionData) {
        InneractiveAdUtils.reportImpression(this, data)
    }

    override fun onAdImpression(spot: InneractiveAdSpot) {
        // Do nothing
    }

    override fun destroy() {
        super.destroy()
        spot.destroy()
    }

    override fun showScreen(listener: MediationAdListener) {
        val controller = spot.selectedUnitController as? InneractiveFullscreenUnitController
        // A missing fullscreen controller or an unready spot is reported as NOT_READY to the
        // listener given here.
        if (controller == null || !spot.isReady) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } else {
            // If the listener yields no UI context, nothing is shown and no error is reported from
            // here.
            val activity = listener.requireUIContext(this) ?: return
            controller.show(activity)
        }
    }

    override fun onAdClicked(spot: InneractiveAdSpot) {
        listener?.onAdClicked(this)
    }

    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {
        // Do nothing
    }

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {
        // Do nothing
    }

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // An expired ad maps to EXPIRED; other errors, or null, become code 0 with the error's
        // text.
        val adError = if(error is InneractiveFullscreenUnitController.AdExpiredError) {
            AdError.EXPIRED
        } else {
            AdError(0, error.toString())
        }
        listener?.onAdFailedToShow(this, adError)
    }

    override fun onAdDismissed(spot: InneractiveAdSpot) {
        listener?.onAdDismissed(this)
    }

    override fun onAdRewarded(spot: InneractiveAdSpot) {
        listener?.onUserEarnedReward(this)
    }
}
