// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a native ad with placeholder assets; impression once its view is on screen, click on tap.
package sg.bigo.ads.api;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Returns fixed placeholder assets (title, description, call to action, advertiser, no warning, an
 * image creative at 16:9) and paints the media and icon views grey, where Bigo's SDK supplies the
 * assets of the served ad.
 */
final class NativeAdImpl extends BaseAd implements NativeAd {

    private final String title = "Ad title";
    private final String description = "Ad description";
    private final String callToAction = "Open";
    private final String advertiser = "Advertiser";
    private final String warning = null;
    private boolean impressed;

    NativeAdImpl(String creativeId, AdBid bid) {
        super(creativeId, bid);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCallToAction() {
        return callToAction;
    }

    @Override
    public String getAdvertiser() {
        return advertiser;
    }

    @Override
    public String getWarning() {
        return warning;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.IMAGE;
    }

    @Override
    public boolean hasIcon() {
        return true;
    }

    @Override
    public float getMediaContentAspectRatio() {
        return 16f / 9f;
    }

    @Override
    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, MediaView mediaView, ImageView iconView,
                                           AdOptionsView adOptionsView, List<View> clickableViews) {
        AdError error = BigoAdSdk.takeShowError();
        if (error != null) {
            if (listener != null) listener.onAdError(error);
            return;
        }
        if (mediaView != null) mediaView.setBackgroundColor(Color.DKGRAY);
        if (iconView != null) iconView.setImageDrawable(new ColorDrawable(Color.GRAY));
        // Clicks count on the given views and on the text assets, which the caller tags with their
        // asset codes.
        View.OnClickListener click = v -> {
            if (listener != null) listener.onAdClicked();
        };
        for (View view : clickableViews) {
            view.setOnClickListener(click);
        }
        setClickOnTaggedAssets(container, click);
        if (container.isAttachedToWindow()) {
            onShown();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    onShown();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private static void setClickOnTaggedAssets(ViewGroup group, View.OnClickListener click) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof Integer) child.setOnClickListener(click);
            if (child instanceof ViewGroup) setClickOnTaggedAssets((ViewGroup) child, click);
        }
    }

    private void onShown() {
        if (!impressed && listener != null) {
            impressed = true;
            listener.onAdImpression();
        }
    }
}
