// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): the events of a banner unit.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdViewEventsListenerWithImpressionData extends InneractiveAdEventsListenerWithImpressionData {

    void onAdExpanded(InneractiveAdSpot spot);

    void onAdCollapsed(InneractiveAdSpot spot);

    void onAdResized(InneractiveAdSpot spot);
}
