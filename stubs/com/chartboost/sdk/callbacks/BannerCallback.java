// Stands in for Chartboost's ads SDK (com.chartboost.sdk.callbacks): the events of a banner.
package com.chartboost.sdk.callbacks;

public interface BannerCallback extends AdCallback {
}
