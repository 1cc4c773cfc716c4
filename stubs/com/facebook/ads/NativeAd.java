// Stands in for Meta's Audience Network SDK (com.facebook.ads): a native ad with placeholder text assets and no images; impression once its view is on screen, click on tap.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends NativeAdBase {

    public enum AdCreativeType {
        IMAGE,
        VIDEO
    }

    /** The load options of a native ad. */
    public static final class NativeLoadAdConfig extends LoadAdConfig<NativeAdListener> {

        private boolean preloadIcon;

        NativeLoadAdConfig() {
        }

        @Override
        public NativeLoadAdConfig withAdListener(NativeAdListener listener) {
            super.withAdListener(listener);
            return this;
        }

        @Override
        public NativeLoadAdConfig withBid(String bid) {
            super.withBid(bid);
            return this;
        }

        /** The stand-in has no media to download. */
        public NativeLoadAdConfig withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        /** Asks for the icon as a ready drawable; -1 keeps its own size. */
        public NativeLoadAdConfig withPreloadedIconView(int width, int height) {
            // Width and height are ignored here, and the icon is a plain blue drawable; Audience
            // Network preloads the ad's own icon at the asked size.
            preloadIcon = true;
            return this;
        }

        @Override
        public NativeLoadAdConfig build() {
            return this;
        }
    }

    private final List<View> registered = new ArrayList<>();
    private View.OnAttachStateChangeListener attachListener;
    private View container;
    private Drawable preloadedIcon;
    private boolean impressed;

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public NativeLoadAdConfig buildLoadAdConfig() {
        return new NativeLoadAdConfig();
    }

    public void loadAd(NativeLoadAdConfig config) {
        preloadedIcon = config.preloadIcon ? new ColorDrawable(Color.BLUE) : null;
        load(config);
    }

    public String getAdHeadline() {
        return "Ad headline";
    }

    public String getAdvertiserName() {
        return "Advertiser";
    }

    public String getAdUntrimmedBodyText() {
        return "Ad body text";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    /**
     * This and getAdIcon always give null in this stub, which has no images; Audience Network
     * returns the ad's images.
     */
    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Drawable getPreloadedIconViewDrawable() {
        return preloadedIcon;
    }

    public float getAspectRatio() {
        return 1.91f;
    }

    public AdCreativeType getAdCreativeType() {
        return AdCreativeType.IMAGE;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickableViews) {
        unregisterView();
        // The media view only gets a grey background here; Audience Network renders the ad's image
        // or video into it.
        if (mediaView != null) mediaView.setBackgroundColor(Color.DKGRAY);
        if (iconView != null && preloadedIcon != null) iconView.setImageDrawable(preloadedIcon);
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            registered.add(clickable);
        }
        container = view;
        if (view.isAttachedToWindow()) {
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
            view.addOnAttachStateChangeListener(attachListener);
        }
    }

    public void unregisterView() {
        for (View clickable : registered) {
            clickable.setOnClickListener(null);
        }
        registered.clear();
        if (container != null && attachListener != null) container.removeOnAttachStateChangeListener(attachListener);
        container = null;
        attachListener = null;
    }

    private void onShown() {
        if (!impressed && listener != null) {
            impressed = true;
            listener.onLoggingImpression(this);
        }
    }

    @Override
    public void destroy() {
        unregisterView();
        super.destroy();
    }
}
