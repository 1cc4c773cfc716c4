// Stands in for Bigo's ads SDK (sg.bigo.ads.api): events of an ad being shown.
package sg.bigo.ads.api;

public interface AdInteractionListener {

    void onAdError(AdError error);

    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
