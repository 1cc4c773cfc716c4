/*
 * Routes IronSource demand-only interstitial and rewarded-video callbacks, which carry only an
 * instance ID, to the matching IronSourceScreenAd. loadAd puts each ad into a shared map under its
 * unit ID before starting the SDK load. Later callbacks look the ad up there: ready and
 * load-failed settle the pending request once, and click, open, close, reward and show-failure go
 * to the ad's listener. Entries leave the map on load failure, show failure, close, or when the ad
 * calls removeAd from destroy. All rewarded callbacks except the reward reuse the interstitial
 * handlers.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceAdMapper
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

import java.util.concurrent.ConcurrentHashMap

internal object IronSourceAdListener : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by unit ID, which is the IronSource instance ID; loadAd refuses a second ad for an ID
     * that is still present, so each ID has at most one entry.
     */
    private val activeAds = ConcurrentHashMap<String, IronSourceScreenAd>()

    fun removeAd(ad: IronSourceScreenAd): Boolean {
        // The two-argument remove deletes the entry only while it still maps to this exact ad, so
        // destroying an old ad cannot evict a newer one registered under the same ID.
        return activeAds.remove(ad.unitId, ad)
    }

    fun loadAd(request: MediationScreenAdRequest): MediationAdLoader? {
        // A second load for an ID still in the map fails at once, because the callbacks carry only
        // the instance ID and could not tell the two ads apart.
        if (activeAds.containsKey(request.unitId)) {
            request.onFailure(AdError("The instance ID is already used"))
            return null
        }
        // Without a UI context this returns null before anything is registered, so the map is
        // unchanged.
        val activity = request.requireUIContext() ?: return null
        val ad = IronSourceScreenAd(request)
        // The ad is registered before loading starts, so callbacks fired during the load can find
        // it.
        activeAds[request.unitId] = ad
        ad.loadAd(activity)
        return ad
    }

    override fun onInterstitialAdClicked(instanceId: String?) {
        activeAds[instanceId]?.let { ad -> ad.listener?.onAdClicked(ad) }
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        // Closing removes the entry, which frees the instance ID for a new load.
        activeAds.remove(instanceId)?.let { ad -> ad.listener?.onAdDismissed(ad) }
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        val ad = activeAds.remove(instanceId) ?: return
        // A null error is reported as NO_FILL. Clearing the request afterwards stops any later
        // callback from reporting a second result.
        ad.getRequest()?.onFailure(
            error?.let { IronSourceAdMapper.fromIronSourceError(it) } ?: AdError.NO_FILL
        )
        ad.setRequest(null)
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        activeAds[instanceId]?.let { ad -> ad.listener?.onAdImpression(ad) }
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        // A ready ad stays in the map so that its show callbacks can still reach it.
        val ad = activeAds[instanceId] ?: return
        ad.getRequest()?.onSuccess(ad)
        ad.setRequest(null)
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        // A show failure also removes the entry, and a missing error is reported as NOT_READY.
        activeAds.remove(instanceId)?.let { ad ->
            ad.listener?.onAdFailedToShow(
                ad, error?.let {
                    IronSourceAdMapper.fromIronSourceError(it)
                } ?: AdError.NOT_READY
            )
        }
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        onInterstitialAdClicked(instanceId)
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        onInterstitialAdClosed(instanceId)
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        onInterstitialAdLoadFailed(instanceId, error)
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        onInterstitialAdReady(instanceId)
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        onInterstitialAdOpened(instanceId)
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        // This is the only rewarded callback that has no interstitial handler to reuse.
        activeAds[instanceId]?.let { ad -> ad.listener?.onUserEarnedReward(ad) }
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        onInterstitialAdShowFailed(instanceId, error)
    }

}
