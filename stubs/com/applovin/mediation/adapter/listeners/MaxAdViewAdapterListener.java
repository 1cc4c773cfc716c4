// Stands in for AppLovin MAX (com.applovin.mediation.adapter.listeners): what an ad view adapter tells MAX.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView, Bundle extraInfo);

    void onAdViewAdLoadFailed(MaxAdapterError error);

    void onAdViewAdDisplayed();

    void onAdViewAdClicked();

    void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);
}
