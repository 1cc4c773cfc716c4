// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the events of a full-screen view.
package com.velvovik.adapters.exchange.rendering.bidding;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;
import com.velvovik.adapters.exchange.api.rendering.InterstitialView;
import com.velvovik.adapters.exchange.rendering.models.AdDetails;

public interface InterstitialViewListener {
    void onLoaded(InterstitialView view, AdDetails adDetails);

    void onError(InterstitialView view, ExchangeException error);

    void onImpression(InterstitialView view);

    void onClick(InterstitialView view);

    void onAdReady(InterstitialView view);

    void onAdStarted(InterstitialView view);

    void onRewardedDismissed(InterstitialView view);
}
