// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a plain banner view; impression once it is on screen (after attach), click on tap.
package sg.bigo.ads.api;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the fixed text "Banner ad" at the requested size, in dp, where Bigo's SDK renders the
 * creative it was served.
 */
final class BannerAdImpl extends BaseAd implements BannerAd {

    private final AdSize size;
    private View adView;
    private boolean impressed;

    BannerAdImpl(String creativeId, AdBid bid, AdSize size) {
        super(creativeId, bid);
        this.size = size;
    }

    @Override
    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getAdView() {
        if (adView == null) {
            Context context = BigoAdSdk.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            TextView view = new TextView(context);
            view.setText("Banner ad");
            view.setGravity(Gravity.CENTER);
            view.setMinimumWidth(Math.round(size.width * density));
            view.setMinimumHeight(Math.round(size.height * density));
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked();
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Reported once, after the view has been laid out on screen.
                    v.post(() -> {
                        if (!impressed && listener != null && v.isAttachedToWindow()) {
                            impressed = true;
                            listener.onAdImpression();
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
            adView = view;
        }
        return adView;
    }
}
