// Stands in for Bigo's ads SDK (sg.bigo.ads.api): an interstitial ad, shown full screen.
package sg.bigo.ads.api;

import android.app.Activity;

public interface InterstitialAd extends Ad {

    void setAdInteractionListener(AdInteractionListener listener);

    void show(Activity activity);
}
