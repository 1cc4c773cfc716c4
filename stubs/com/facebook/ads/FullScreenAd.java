// Stands in for Meta's Audience Network SDK (com.facebook.ads): an interstitial or rewarded video shown as a full-screen dialog.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class FullScreenAd extends BaseAd {

    private final String text;
    private Dialog dialog;

    FullScreenAd(Context context, String placementId, String text) {
        super(context, placementId);
        this.text = text;
    }

    /** Shows the ad over the app; false when it is not loaded or no longer valid. */
    public boolean show() {
        if (isAdInvalidated()) return false;
        markUsed();
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(context);
        content.setText(text);
        content.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            this.dialog = null;
            if (listener != null) onClosed();
        });
        this.dialog = dialog;
        dialog.show();
        if (listener != null) onDisplayed();
        return true;
    }

    /** Reports the ad on screen to the listener. */
    abstract void onDisplayed();

    /** Reports the closed ad to the listener. */
    abstract void onClosed();

    @Override
    public void destroy() {
        super.destroy();
        if (dialog != null) dialog.dismiss();
    }
}
