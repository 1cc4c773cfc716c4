// Stands in for Bigo's ads SDK (sg.bigo.ads.api): events of a splash ad being shown.
package sg.bigo.ads.api;

public interface SplashAdInteractionListener extends AdInteractionListener {

    void onAdSkipped();

    void onAdFinished();
}
