// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): shows a spot's ad as a full-screen dialog with a Close button.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.app.Dialog;
import com.velvovik.stubs.AdDialog;

public class InneractiveFullscreenUnitController extends UnitController {

    /** The loaded ad expired before it was shown. */
    public static class AdExpiredError extends AdDisplayError {
        public AdExpiredError() {
            super("Ad expired");
        }
    }

    private InneractiveFullScreenAdRewardedListener rewardedListener;
    private Dialog dialog;

    /**
     * In this stub the controller is ignored and no video plays; the real SDK uses it to play
     * video ads.
     */
    public void addContentController(InneractiveFullscreenVideoContentController controller) {
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    public void show(Activity activity) {
        String error = InneractiveAdManager.takeShowError();
        if (error == null && !spot.isReady()) error = "No ad ready";
        if (error != null) {
            if (eventsListener != null) eventsListener.onAdEnteredErrorState(spot, new AdDisplayError(error));
            return;
        }
        spot.consume();
        dialog = AdDialog.show(activity, rewardedListener == null ? "Interstitial ad" : "Rewarded ad", this::reportClick, this::onClosed);
        reportImpression();
    }

    // Closing a rewarded ad earns the reward.
    private void onClosed() {
        dialog = null;
        if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
        if (eventsListener != null) ((InneractiveFullscreenAdEventsListenerWithImpressionData) eventsListener).onAdDismissed(spot);
    }

    @Override
    void destroy() {
        super.destroy();
        rewardedListener = null;
        if (dialog != null) dialog.dismiss();
    }
}
