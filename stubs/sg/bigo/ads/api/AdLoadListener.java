// Stands in for Bigo's ads SDK (sg.bigo.ads.api): the result of a load, delivered on the main thread.
package sg.bigo.ads.api;

public interface AdLoadListener {

    void onAdLoaded(Ad ad);

    void onError(AdError error);
}
