// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the events of a banner render view.
package com.velvovik.adapters.exchange.rendering.bidding;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;

public interface BidListener {
    void onAdLoaded();

    void onAdFailed(ExchangeException exception);

    void onAdClicked();

    void onAdClosed();

    void onAdResumed();
}
