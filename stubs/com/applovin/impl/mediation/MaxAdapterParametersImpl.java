// Stands in for AppLovin MAX's internals (com.applovin.impl.mediation): one network line of a MAX ad unit, the
// adapter class MAX creates for it and the parameters it loads with (server parameters, the floor as the
// third-party placement id).
package com.applovin.impl.mediation;

import android.os.Bundle;

import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

import java.util.HashMap;
import java.util.Map;

public final class MaxAdapterParametersImpl implements MaxAdapterResponseParameters {

    private final String adapterClassName;
    private final String adUnitId;
    private final Bundle serverParameters;
    private final String placementId;

    public MaxAdapterParametersImpl(String adapterClassName, String adUnitId, Bundle serverParameters, String placementId) {
        this.adapterClassName = adapterClassName;
        this.adUnitId = adUnitId;
        this.serverParameters = serverParameters;
        this.placementId = placementId;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    @Override
    public Bundle getServerParameters() {
        return serverParameters;
    }

    @Override
    public Map<String, Object> getLocalExtraParameters() {
        return new HashMap<>();
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getThirdPartyAdPlacementId() {
        return placementId;
    }

    @Override
    public String getBidResponse() {
        return null;
    }

    @Override
    public Bundle getCustomParameters() {
        return new Bundle();
    }
}
