// Stands in for Chartboost's ads SDK (com.chartboost.sdk.callbacks): the events of a full-screen ad.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ExpirationEvent;

public interface DismissibleAdCallback extends AdCallback {

    void onAdDismiss(DismissEvent event);

    void onAdExpired(ExpirationEvent event);
}
