package com.velvovik.mediation.core;

import com.velvovik.mediation.api.MediationAdListener;

/**
 * A loaded ad of any network. Declared in Java so its members can be used both as properties and
 * through getters and setters.
 */
public interface MediationAd {
    /**
     * Ad source id (see AdSourceId): 32 is a custom network named by sourceName, 33 is replaced
     * by the source of the unit that loaded the ad.
     */
    int getSourceId();

    void setSourceId(int sourceId);

    /**
     * Set for sourceId 32, the custom network.
     */
    String getSourceName();

    void setSourceName(String sourceName);

    /**
     * Cost per thousand impressions; revenuePrecision says how exact it is.
     */
    double getCostPerMille();

    void setCostPerMille(double costPerMille);

    /**
     * 0 undisclosed, 1 exact or bid, 2 publisher defined or floor, 3 estimated.
     */
    int getRevenuePrecision();

    void setRevenuePrecision(int revenuePrecision);

    String getUnitId();

    void setUnitId(String unitId);

    String getCreativeId();

    void setCreativeId(String creativeId);

    MediationParameters getExtras();

    void setExtras(MediationParameters extras);

    MediationAdListener getListener();

    void setListener(MediationAdListener listener);

    /**
     * True once the ad may no longer be shown. MediationAdBase uses one hour.
     */
    boolean isExpired();

    void destroy();
}
