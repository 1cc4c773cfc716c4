// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.banner): a loaded banner, a plain text ad; shown
// once it is on screen, click on tap.
package com.unity3d.ironsourceads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.unity3d.ironsourceads.AdInfo;
import com.unity3d.mediation.LevelPlay;

public class BannerAdView extends FrameLayout {

    private final AdInfo adInfo;
    private BannerAdViewListener listener;

    BannerAdView(Context context, AdInfo adInfo) {
        super(context);
        this.adInfo = adInfo;
        LevelPlay.fillBanner(this, () -> {
            if (listener != null) listener.onBannerAdShown(this);
        }, () -> {
            if (listener != null) listener.onBannerAdClicked(this);
        });
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setListener(BannerAdViewListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
