// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): the events every unit controller reports.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdEventsListenerWithImpressionData {

    void onAdImpression(InneractiveAdSpot spot, ImpressionData data);

    void onAdImpression(InneractiveAdSpot spot);

    void onAdClicked(InneractiveAdSpot spot);

    void onAdWillOpenExternalApp(InneractiveAdSpot spot);

    void onAdWillCloseInternalBrowser(InneractiveAdSpot spot);

    void onAdEnteredErrorState(InneractiveAdSpot spot, InneractiveUnitController.AdDisplayError error);
}
