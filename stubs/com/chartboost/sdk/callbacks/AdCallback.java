// Stands in for Chartboost's ads SDK (com.chartboost.sdk.callbacks): the events every ad format reports.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public interface AdCallback {

    /** A cache finished; the error is null on success. */
    void onAdLoaded(CacheEvent event, CacheError error);

    void onAdClicked(ClickEvent event, ClickError error);

    void onAdRequestedToShow(ShowEvent event);

    /** A show finished; the error is null on success. */
    void onAdShown(ShowEvent event, ShowError error);

    void onImpressionRecorded(ImpressionEvent event);
}
