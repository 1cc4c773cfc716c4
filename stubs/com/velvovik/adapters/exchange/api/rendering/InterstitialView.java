// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): a full-screen view of a bid's markup,
// shown as a dialog with a Close button above the markup as text. Showing it is the impression, a tap
// on the markup a click and closing it the dismissal. Blank markup fails the load.
package com.velvovik.adapters.exchange.api.rendering;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.adapters.exchange.api.exceptions.ExchangeException;
import com.velvovik.adapters.exchange.configuration.AdConfiguration;
import com.velvovik.adapters.exchange.rendering.bidding.BidMarkup;
import com.velvovik.adapters.exchange.rendering.bidding.InterstitialViewListener;
import com.velvovik.adapters.exchange.rendering.models.AdDetails;

public class InterstitialView {
    private final RenderContainer container = new RenderContainer();
    private final SettingsHolder settingsHolder = new SettingsHolder();
    private InterstitialViewListener listener;
    private float opacity = 1f;
    private BidMarkup bid;
    private Dialog dialog;

    public InterstitialView(Context context) {
    }

    public void setInterstitialViewListener(InterstitialViewListener listener) {
        this.listener = listener;
    }

    public void setPubBackGroundOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void load(AdConfiguration configuration, BidMarkup bid) {
        if (bid.getMarkup().trim().isEmpty()) {
            listener.onError(this, new ExchangeException("Blank ad markup", ExchangeException.INVALID_BID_RESPONSE));
            return;
        }
        this.bid = bid;
        listener.onLoaded(this, new AdDetails());
    }

    public RenderContainer getContainer() {
        return container;
    }

    public SettingsHolder getSettingsHolder() {
        return settingsHolder;
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.argb(Math.round(opacity * 255), 0, 0, 0));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(activity);
        content.setText(bid.getMarkup());
        content.setOnClickListener(v -> listener.onClick(this));
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            this.dialog = null;
            listener.onRewardedDismissed(this);
        });
        this.dialog = dialog;
        dialog.show();
        listener.onImpression(this);
    }

    public void show(Activity activity, AdConfiguration configuration) {
        show(activity);
    }

    public void destroy() {
        if (dialog != null) dialog.dismiss();
    }

    public static class SettingsHolder {
        private final RenderSettings settings = new RenderSettings();

        public RenderSettings renderSettings() {
            return settings;
        }
    }

    public static class RenderSettings {
        public boolean vastEnabled;
        public boolean startVideoMuted;
    }
}
