package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdNetwork;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.sdk.AdSourceId;

/**
 * Plain ad object holding the MediationAd fields. An ad expires one hour after it was created.
 */
public class MediationAdBase implements MediationAd {
    /**
     * How long a loaded ad may be shown.
     */
    public static final long LIFETIME_MILLIS = 60 * 60 * 1000L;

    /**
     * Taken at construction, not at load, so the hour runs from object creation.
     */
    private final long createdMillis = System.currentTimeMillis();
    private int sourceId;
    private String sourceName;
    private double costPerMille;
    /**
     * Defaults to 2 (publisher defined or floor) unless a network changes it.
     */
    private int revenuePrecision = 2;
    private String unitId;
    private String creativeId;
    private MediationParameters extras;
    private MediationAdListener listener;

    /**
     * Source 33 and an empty unit id are filled in from the request that loads the ad.
     */
    public MediationAdBase() {
        this(AdSourceId.UNKNOWN, "");
    }

    /**
     * The unit id is stored as given, without a null check.
     */
    public MediationAdBase(int sourceId, String unitId) {
        this.sourceId = sourceId;
        this.unitId = unitId;
    }

    @Override
    public int getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The name set for a custom network, else the display name of the source id.
     */
    @Override
    public String getSourceName() {
        String name = sourceName;
        // A null name falls back to the display name of sourceId. Setting null restores that
        // fallback.
        return name != null ? name : AdNetwork.getDisplayName(sourceId);
    }

    @Override
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public double getCostPerMille() {
        return costPerMille;
    }

    @Override
    public void setCostPerMille(double costPerMille) {
        this.costPerMille = costPerMille;
    }

    @Override
    public int getRevenuePrecision() {
        return revenuePrecision;
    }

    @Override
    public void setRevenuePrecision(int revenuePrecision) {
        this.revenuePrecision = revenuePrecision;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    @Override
    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    @Override
    public MediationParameters getExtras() {
        return extras;
    }

    @Override
    public void setExtras(MediationParameters extras) {
        this.extras = extras;
    }

    @Override
    public MediationAdListener getListener() {
        return listener;
    }

    @Override
    public void setListener(MediationAdListener listener) {
        this.listener = listener;
    }

    /**
     * True once the lifetime has passed since the ad was created.
     */
    @Override
    public boolean isExpired() {
        // The comparison is strict, so an ad exactly one hour old is still valid. This uses the
        // wall clock, so changing the device time moves the expiry.
        return System.currentTimeMillis() - createdMillis > LIFETIME_MILLIS;
    }

    /**
     * Holds nothing to release. MediationNativeAdContent calls it before releasing its click
     * views.
     */
    @Override
    public void destroy() {
    }
}
