// Stands in for Chartboost's ads SDK (com.chartboost.sdk.ads): a banner view of a location; show puts the
// cached ad in it, click on tap.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Banner extends FrameLayout implements Ad {

    public enum BannerSize {
        STANDARD(320, 50),
        MEDIUM(300, 250),
        LEADERBOARD(728, 90);

        private final int width;
        private final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final AdCache cache;
    private final BannerCallback callback;
    private final BannerSize size;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        this.cache = new AdCache(location, callback);
        this.callback = callback;
        this.size = size;
    }

    @Override
    public void cache() {
        cache.cache();
    }

    @Override
    public void cache(String bidResponse) {
        // The bid payload is ignored here: this stub caches its plain ad just as cache() does,
        // while Chartboost caches the ad the payload names.
        cache.cache();
    }

    @Override
    public void show() {
        String adId = cache.beginShow(getChildCount() > 0);
        if (adId == null) return;
        cache.adId = null;
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText("Banner ad");
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> callback.onAdClicked(new ClickEvent(adId), null));
        addView(view, new LayoutParams(Math.round(size.width * density), Math.round(size.height * density)));
        callback.onAdShown(new ShowEvent(adId), null);
        callback.onImpressionRecorded(new ImpressionEvent(adId));
    }

    /** Takes the shown ad out of the view. */
    public void detach() {
        removeAllViews();
    }

    @Override
    public void clearCache() {
        cache.adId = null;
    }
}
