package com.velvovik.internal.mediation;

import android.util.Log;

import com.velvovik.internal.ExceptionFormatter;
import com.velvovik.internal.content.AdContentRequest;
import com.velvovik.mediation.api.MediationAdLoadCallback;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationAdUnitRequest;
import com.velvovik.mediation.core.MediationAdapterBase;
import com.cleversolutions.ads.AdError;

import java.lang.ref.WeakReference;

/**
 * One unit of a request controller: a waterfall entry or, through BidAdBase, a bidding unit.
 * The entry is the load callback of its own request and reports every result to the waterfall or
 * bidding flow it is attached to. Written in Java so that Kotlin reads isAdCached, isSkipped and
 * sourceId as properties while subclasses override them as functions.
 * States: 1 idle, 10 busy (requesting or loading content), 0 loaded, 2 failed, 11 single ad kept.
 */
public class MediationEntry implements MediationAdLoadCallback {

    /**
     * Receives the unit events of every controller; kind 2 is a waterfall unit, 1 any other.
     */
    public interface EventHandler {
        void onEvent(MediationEntry entry, int kind);
    }

    /**
     * Static and weak, so a registered handler can still be garbage collected.
     */
    public static WeakReference<EventHandler> handlerRef;

    // A failed unit of a penalized network is passed over for this long.
    private static final int PENALTY_SECONDS = 300;

    public final MediationUnitInfo info;
    public final AdContentRequest request;
    public int state = 1;
    public MediationAd ad;
    public MediationAdapterBase adapter;
    public AdError error;

    private WaterfallListener listener;
    private long penaltyEndMillis;

    public MediationEntry(MediationUnitInfo info, AdContentRequest request) {
        this.info = info;
        this.request = request;
    }

    public void attachWaterfall(WaterfallListener listener) {
        this.listener = listener;
    }

    @Override
    public String getLogTag() {
        return request.getFormat().getLabel() + " > " + info.getIdentifier();
    }

    public boolean isBusy() {
        return state == 10;
    }

    public boolean isAdCached() {
        // An ad that is still loading does not count as cached.
        return ad != null && !isBusy();
    }

    public boolean isSkipped() {
        // Stays 0 until a penalized failure, so a fresh entry is never skipped.
        return penaltyEndMillis > System.currentTimeMillis();
    }

    /**
     * Subclasses can override this to change the skip time.
     */
    public int getPenaltySeconds() {
        return PENALTY_SECONDS;
    }

    /**
     * Marks the unit failed; with a penalty it is also skipped for getPenaltySeconds().
     */
    public void failWith(AdError error, boolean penalty) {
        this.error = error;
        state = 2;
        if (penalty) {
            // For example, a failure at t ms skips the unit until t + 300000 ms. The 1000L keeps
            // the product in long range.
            penaltyEndMillis = System.currentTimeMillis() + getPenaltySeconds() * 1000L;
        }
    }

    /**
     * Takes the loaded ad out of the entry, so it is handed over only once.
     */
    public MediationAd takeAd() {
        MediationAd ad = this.ad;
        if (ad == null) return null;
        // Clearing also puts the entry back to idle.
        clearAd();
        return ad;
    }

    /**
     * The ad given to the request that won the auction, or null when nothing is cached.
     */
    public MediationAd resolveAd() {
        return isAdCached() ? takeAd() : null;
    }

    public void destroyAd() {
        MediationAd ad = this.ad;
        if (ad != null) {
            try {
                ad.destroy();
            } catch (Throwable e) {
                Log.println(Log.ERROR, "CAS.AI", getLogTag() + ": On Destroy"
                        + ExceptionFormatter.format(e, new StringBuilder(": ")));
            }
        }
        // The ad is cleared even when destroy throws.
        clearAd();
    }

    public void clearAd() {
        resetAd();
    }

    public void resetAd() {
        // Back to idle, so the entry can be requested again.
        ad = null;
        state = 1;
    }

    @Override
    public void onAdLoadBegin(MediationAdUnitRequest request, MediationAdLoader loader) {
    }

    @Override
    public void onAdLoadSuccess(MediationAdUnitRequest request, MediationAd ad) {
        this.ad = ad;
        // The adapter is read from the entry's own request, not from the callback argument.
        adapter = this.request.getAdapter();
        error = null;
        // The state changes before the listener runs, so the listener sees the entry loaded.
        state = 0;
        WaterfallListener listener = this.listener;
        if (listener != null) listener.onUnitResult(this, true);
    }

    @Override
    public void onAdLoadFailure(MediationAdUnitRequest request, AdError error) {
        adapter = this.request.getAdapter();
        // Load failures carry no penalty; only callers passing true to failWith set one.
        failWith(error, false);
        WaterfallListener listener = this.listener;
        if (listener != null) listener.onUnitResult(this, false);
    }

    // The members below serve BidAdBase, whose units are themselves MediationAd objects: the
    // source is that of the loaded ad, else the unit's, and the price is the request floor. An
    // endpoint bid is briefly its own ad while its load result is handed on, so it counts as none.

    public int getSourceId() {
        MediationAd ad = this.ad;
        // Checking against this stops an entry that is its own ad from calling itself forever.
        return ad != null && ad != this ? ad.getSourceId() : info.source.id;
    }

    public void setSourceId(int value) {
        MediationAd ad = this.ad;
        if (ad != null && ad != this) ad.setSourceId(value);
    }

    public String getSourceName() {
        MediationAd ad = this.ad;
        return ad != null && ad != this ? ad.getSourceName() : info.source.displayName;
    }

    public void setSourceName(String value) {
        MediationAd ad = this.ad;
        if (ad != null && ad != this) ad.setSourceName(value);
    }

    public double getCostPerMille() {
        // The price is the request floor, so setting the price moves the floor.
        return request.getFloor();
    }

    public void setCostPerMille(double value) {
        request.setFloor(value);
    }

    public void destroy() {
        destroyAd();
    }
}
