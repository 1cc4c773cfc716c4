// Stands in for Bigo's ads SDK (sg.bigo.ads.api): an interstitial, rewarded or splash ad shown as a full-screen dialog.
package sg.bigo.ads.api;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a plain dialog with the loader's fixed text or the splash app name, an optional logo and a
 * Close button, where Bigo's SDK presents the creative it was served.
 */
final class FullScreenAd extends BaseAd implements InterstitialAd, RewardVideoAd, SplashAd {

    private final String text;
    private final int logo;
    private Dialog dialog;
    private boolean closedEarly;

    FullScreenAd(String creativeId, AdBid bid, String text, int logo) {
        super(creativeId, bid);
        this.text = text;
        this.logo = logo;
    }

    @Override
    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdInteractionListener(SplashAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(Activity activity) {
        AdError error = BigoAdSdk.takeShowError();
        if (error == null && activity == null) {
            error = new AdError(AdError.ERROR_CODE_ACTIVITY_MISSING, "No activity to show the ad in");
        }
        if (error != null) {
            if (listener != null) listener.onAdError(error);
            return;
        }
        closedEarly = BigoAdSdk.takeCloseEarly();
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(activity);
        content.setText(text);
        if (logo != 0) content.setCompoundDrawablesWithIntrinsicBounds(0, logo, 0, 0);
        content.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> onClosed());
        this.dialog = dialog;
        dialog.show();
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdImpression();
        }
    }

    // Close counts as closing the ad at its end: a rewarded video earns the reward and a splash finishes. Closed early
    // (the test hook), a rewarded video earns nothing and a splash is skipped.
    private void onClosed() {
        dialog = null;
        AdInteractionListener listener = this.listener;
        if (listener == null) return;
        // No video plays here, so any dismissal earns the reward unless the closeNextEarly test
        // hook was set.
        if (listener instanceof RewardAdInteractionListener && !closedEarly) {
            ((RewardAdInteractionListener) listener).onAdRewarded();
        }
        if (listener instanceof SplashAdInteractionListener) {
            if (closedEarly) ((SplashAdInteractionListener) listener).onAdSkipped();
            else ((SplashAdInteractionListener) listener).onAdFinished();
        }
        listener.onAdClosed();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (dialog != null) dialog.dismiss();
    }
}
