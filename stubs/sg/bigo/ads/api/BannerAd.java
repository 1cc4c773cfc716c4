// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a banner ad with its view.
package sg.bigo.ads.api;

import android.view.View;

public interface BannerAd extends Ad {

    void setAdInteractionListener(AdInteractionListener listener);

    View getAdView();
}
