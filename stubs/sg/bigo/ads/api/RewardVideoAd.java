// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a rewarded video ad, shown full screen.
package sg.bigo.ads.api;

import android.app.Activity;

public interface RewardVideoAd extends Ad {

    void setAdInteractionListener(RewardAdInteractionListener listener);

    void show(Activity activity);
}
