// Stands in for InMobi's ads SDK (com.inmobi.ads): a banner view that shows a plain text ad; impression once it is on screen, click on tap.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Collections;
import java.util.Map;

public class InMobiBanner extends FrameLayout {

    public enum AnimationType {
        ANIMATION_OFF,
        ROTATE_HORIZONTAL_AXIS
    }

    /** Fetches an ad first and renders it later, for a client-side bid. */
    public final class PreloadManager {

        private PreloadManager() {
        }

        public void preload() {
            fetch(null, false);
        }

        /** Renders the preloaded ad; fails when none was fetched. */
        public void load() {
            AdMetaInfo info = preloaded;
            preloaded = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) return;
                if (info == null) {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus(
                            InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR, "No preloaded ad"));
                } else {
                    render(info);
                }
            });
        }
    }

    private final long placementId;
    private final PreloadManager preloadManager = new PreloadManager();
    private BannerAdEventListener listener;
    private AdMetaInfo preloaded;
    private boolean impressed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Extra data for the ad server; the stand-in does not read it. */
    public void setExtras(Map<String, String> extras) {
    }

    /** The stand-in never refreshes on its own. */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    /** The stand-in shows each ad without animation. */
    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    public void load() {
        fetch(null, true);
    }

    /** Loads the ad of a bid's markup. */
    public void load(byte[] markup) {
        fetch(markup, true);
    }

    private void fetch(byte[] markup, boolean render) {
        AdServer.fetch(placementId, markup, new AdServer.FetchListener() {
            @Override
            public void onFetched(AdMetaInfo info) {
                if (listener == null) return;
                listener.onAdFetchSuccessful(InMobiBanner.this, info);
                if (render) render(info);
                else preloaded = info;
            }

            @Override
            public void onFailed(InMobiAdRequestStatus status) {
                if (listener == null) return;
                if (render) listener.onAdLoadFailed(InMobiBanner.this, status);
                else listener.onAdFetchFailed(InMobiBanner.this, status);
            }
        });
    }

    private void render(AdMetaInfo info) {
        removeAllViews();
        impressed = false;
        TextView ad = new TextView(getContext());
        ad.setText("Banner ad");
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this, Collections.emptyMap());
        });
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listener.onAdLoadSucceeded(this, info);
        if (isAttachedToWindow()) onShown();
    }

    private void onShown() {
        if (!impressed && getChildCount() > 0 && listener != null) {
            impressed = true;
            listener.onAdImpression(this);
        }
    }
}
