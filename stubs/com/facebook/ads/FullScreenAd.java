// Stands in for Meta's Audience Network SDK (com.facebook.ads): an interstitial or rewarded video shown as a full-screen dialog.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import com.velvovik.stubs.AdDialog;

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
        dialog = AdDialog.show(context, text, () -> {
            if (listener != null) listener.onAdClicked(this);
        }, () -> {
            this.dialog = null;
            if (listener != null) onClosed();
        });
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
