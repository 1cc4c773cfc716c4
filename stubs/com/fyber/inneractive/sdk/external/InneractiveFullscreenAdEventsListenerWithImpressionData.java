// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): the events of a full-screen unit.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListenerWithImpressionData extends InneractiveAdEventsListenerWithImpressionData {

    void onAdDismissed(InneractiveAdSpot spot);
}
