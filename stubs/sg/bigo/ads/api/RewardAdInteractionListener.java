// Stands in for Bigo's ads SDK (sg.bigo.ads.api): events of a rewarded video being shown.
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {

    void onAdRewarded();
}
