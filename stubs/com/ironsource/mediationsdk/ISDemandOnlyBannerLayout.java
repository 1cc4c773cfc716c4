// Stands in for IronSource's SDK (com.ironsource.mediationsdk): the layout of a demand-only banner, which shows a plain
// text ad; impression once it is on screen, click on tap.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.LevelPlay;

public class ISDemandOnlyBannerLayout extends FrameLayout {

    private ISDemandOnlyBannerListener listener;
    private boolean destroyed;

    ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** The loaded ad's view, or null before a load. */
    public View getBannerView() {
        return getChildAt(0);
    }

    void load(String instanceId, IronSourceError error) {
        LevelPlay.post(() -> {
            if (error != null) {
                listener.onBannerAdLoadFailed(instanceId, error);
                return;
            }
            LevelPlay.fillBanner(this, () -> listener.onBannerAdShown(instanceId), () -> listener.onBannerAdClicked(instanceId));
            listener.onBannerAdLoaded(instanceId);
        });
    }

    void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
