// Stands in for InMobi's ads SDK (com.inmobi.ads): a native ad with placeholder text assets and no images; impression once its layout is on screen, click on a tracked view.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.NativeAdEventListener;
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class InMobiNative {

    /** An image asset of the ad. */
    public static final class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Context context;
    private final long placementId;
    private NativeAdEventListener listener;
    private boolean ready;
    private View mediaView;
    private InMobiNativeViewData tracked;
    private View.OnAttachStateChangeListener attachListener;
    private boolean impressed;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    /** Extra data for the ad server; the stand-in does not read it. */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        fetch(null);
    }

    /** Loads the ad of a bid's markup. */
    public void load(byte[] markup) {
        fetch(markup);
    }

    private void fetch(byte[] markup) {
        AdServer.fetch(placementId, markup, new AdServer.FetchListener() {
            @Override
            public void onFetched(AdMetaInfo info) {
                if (listener == null) return;
                ready = true;
                listener.onAdLoadSucceeded(InMobiNative.this, info);
            }

            @Override
            public void onFailed(InMobiAdRequestStatus status) {
                if (listener != null) listener.onAdLoadFailed(InMobiNative.this, status);
            }
        });
    }

    /**
     * These text getters return fixed strings in this stub, even before any load, unlike the SDK,
     * which gives the title, description, call to action and advertiser of the loaded ad.
     */
    public String getAdTitle() {
        return "Ad title";
    }

    public String getAdDescription() {
        return "Ad description";
    }

    public String getCtaText() {
        return "Install";
    }

    public String getAdvertiserName() {
        return "Advertiser";
    }

    /**
     * Always 4.5 in this stub; the SDK gives the loaded ad's own rating.
     */
    public float getAdRating() {
        return 4.5f;
    }

    /**
     * Always false in this stub, so no ad counts as video; the SDK reports whether the loaded ad
     * has video.
     */
    public boolean isVideo() {
        return false;
    }

    public Image getAdIcon() {
        return null;
    }

    /** A plain grey media view, 16:9. */
    public View getMediaView() {
        if (!ready) return null;
        if (mediaView == null) {
            mediaView = new FrameLayout(context);
            mediaView.setBackgroundColor(Color.DKGRAY);
            mediaView.setLayoutParams(new ViewGroup.LayoutParams(1600, 900));
        }
        return mediaView;
    }

    /** The landing details of the ad as JSON. */
    public JSONObject getAdContent() {
        if (!ready) return null;
        try {
            return new JSONObject().put("rating", getAdRating());
        } catch (JSONException e) {
            return null;
        }
    }

    public View getAdChoiceIcon() {
        if (!ready) return null;
        TextView view = new TextView(context);
        view.setText("AdChoices");
        return view;
    }

    public boolean isReady() {
        return ready;
    }

    public void registerViewForTracking(InMobiNativeViewData viewData) {
        unTrackViews();
        tracked = viewData;
        for (View view : viewData.getAssetViews()) {
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
        }
        ViewGroup parent = viewData.getParentView();
        if (parent.isAttachedToWindow()) {
            onShown();
        } else {
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    onShown();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            };
            parent.addOnAttachStateChangeListener(attachListener);
        }
    }

    public void unTrackViews() {
        InMobiNativeViewData viewData = tracked;
        if (viewData == null) return;
        for (View view : viewData.getAssetViews()) {
            view.setOnClickListener(null);
        }
        if (attachListener != null) viewData.getParentView().removeOnAttachStateChangeListener(attachListener);
        attachListener = null;
        tracked = null;
    }

    private void onShown() {
        if (!impressed && listener != null) {
            impressed = true;
            listener.onAdImpression(this);
        }
    }

    public void destroy() {
        unTrackViews();
        ready = false;
        listener = null;
    }
}
