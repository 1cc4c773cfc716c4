// Stands in for AppLovin MAX (com.applovin.mediation.adapter.parameters): what MAX gives an adapter for a load.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

import java.util.Map;

public interface MaxAdapterParameters {
    Bundle getServerParameters();

    Map<String, Object> getLocalExtraParameters();

    String getAdUnitId();
}
