// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): what the unit controllers share (their spot, events listener, impression data).
package com.fyber.inneractive.sdk.external;

abstract class UnitController implements InneractiveUnitController {

    AdSpot spot;
    InneractiveAdEventsListenerWithImpressionData eventsListener;

    void reportImpression() {
        if (eventsListener == null) return;
        eventsListener.onAdImpression(spot, new ImpressionData(spot.creativeId, InneractiveAdManager.getPricing()));
        eventsListener.onAdImpression(spot);
    }

    void reportClick() {
        if (eventsListener != null) eventsListener.onAdClicked(spot);
    }

    void destroy() {
        eventsListener = null;
    }
}
