/*
 * Loads a DT Exchange ad view into a newly created spot and exposes it to the mediation layer as a
 * banner. Init wires an ad view unit controller to the spot, with this object as both request and
 * events listener. It then loads either the bid response or a plain request for the unit id. The
 * first request callback answers the pending request once, and createView then binds the loaded
 * controller into a RelativeLayout. Events reach the listener until destroy releases the spot.
 */
package com.velvovik.adapters.dtexchange

import android.view.View
import android.widget.RelativeLayout

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class InneractiveBannerAd(request: MediationBannerAdRequest) : MediationAdBase(),
    MediationAdLoader,
    MediationBannerAd,
    InneractiveAdSpot.RequestListener,
    InneractiveAdViewEventsListenerWithImpressionData {

    private val spot = InneractiveAdSpotManager.get().createSpot()

    /**
     * Cleared by whichever request callback fires first, so the load result is delivered once.
     */
    private var pendingRequest: MediationBannerAdRequest? = request

    init {
        val contentController = InneractiveAdViewUnitController()
        contentController.setEventsListener(this)
        spot.addUnitController(contentController)
        spot.setRequestListener(this)

        // A bid response is loaded directly; without one, an ad is requested by unit id.
        request.bidResponse?.let(spot::loadAd) ?:
            spot.requestAd(InneractiveAdRequest(request.unitId))
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        val controller: InneractiveAdViewUnitController? =
            spot.selectedUnitController as? InneractiveAdViewUnitController
        // Callers must wait for a successful load. With no ad view controller selected or an
        // unready spot, this throws instead of returning a view.
        if (controller == null || !spot.isReady) {
            throw NullPointerException("Not ready")
        }
        return RelativeLayout(request.context).apply {
            layoutParams = request.createAdLayout()
            controller.bindView(this)
        }
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
        val request = pendingRequest ?: return
        pendingRequest = null

        // A successful request whose spot is still not ready is reported as no fill.
        if (spot.isReady) {
            request.onSuccess(this)
        } else {
            request.onFailure(AdError.NO_FILL)
        }
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot,
        errorCode: InneractiveErrorCode?
    ) {
        pendingRequest?.onFailure(InneractiveAdUtils.toAdError(errorCode))
        pendingRequest = null
    }

    /**
     * This overload, with impression data, records the creative id, price and impression; the
     * plain overload ignores the event.
     */
    override fun onAdImpression(spot: InneractiveAdSpot, data: ImpressionData) {
        InneractiveAdUtils.reportImpression(this, data)
    }

    override fun onAdImpression(spot: InneractiveAdSpot) {
        // Do nothing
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
        // Expired ads map to EXPIRED; any other display error, including null, carries its text.
        val adError = if (error is InneractiveFullscreenUnitController.AdExpiredError) {
            AdError.EXPIRED
        } else {
            AdError(0, error.toString())
        }
        listener?.onAdFailedToShow(this, adError)
    }

    override fun onAdExpanded(spot: InneractiveAdSpot) {
        // Expanding and collapsing the banner are reported as shown and dismissed.
        listener?.onAdShowed(this)
    }

    override fun onAdCollapsed(spot: InneractiveAdSpot) {
        listener?.onAdDismissed(this)
    }

    override fun onAdResized(spot: InneractiveAdSpot) {
        // Do nothing
    }

    override fun destroy() {
        super.destroy()
        spot.destroy()
    }
}
