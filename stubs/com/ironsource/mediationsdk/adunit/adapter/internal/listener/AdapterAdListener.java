// Stands in for IronSource's SDK (com.ironsource.mediationsdk.adunit.adapter.internal.listener): the events a custom
// network's adapter sends LevelPlay for one ad.
package com.ironsource.mediationsdk.adunit.adapter.internal.listener;

import android.view.View;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface AdapterAdListener {
    void onAdLoadSuccess();

    /** A banner loaded: its view. */
    void onAdViewLoadSuccess(View view);

    void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage);

    void onAdOpened();

    /** The impression. */
    void onAdShowSuccess();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClicked();

    void onAdRewarded();

    void onAdClosed();
}
