// Stands in for Chartboost's ads SDK (com.chartboost.sdk.callbacks): the events of an interstitial.
package com.chartboost.sdk.callbacks;

public interface InterstitialCallback extends DismissibleAdCallback {
}
