// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): a banner view that shows the bid's
// markup as text; a tap is a click. Blank markup fails the load.
package com.velvovik.adapters.exchange.api.rendering;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;
import com.velvovik.adapters.exchange.configuration.AdConfiguration;
import com.velvovik.adapters.exchange.rendering.bidding.BidListener;
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup;

public class AdRenderView extends TextView {

    public AdRenderView(Context context, AdConfiguration configuration) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** The stand-in plays no video, so it needs no activity. */
    public void setActivityForVideo(Activity activity) {
    }

    public void load(BidMarkup bid, BidListener listener, Object options) {
        if (bid.getMarkup().trim().isEmpty()) {
            listener.onAdFailed(new ExchangeException("Blank ad markup", ExchangeException.INVALID_BID_RESPONSE));
            return;
        }
        setText(bid.getMarkup());
        setOnClickListener(v -> listener.onAdClicked());
        listener.onAdLoaded();
    }

    public void destroy() {
        setOnClickListener(null);
    }
}
