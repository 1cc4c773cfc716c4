// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a splash ad, shown full screen.
package sg.bigo.ads.api;

import android.app.Activity;

public interface SplashAd extends Ad {

    void setAdInteractionListener(SplashAdInteractionListener listener);

    void show(Activity activity);
}
