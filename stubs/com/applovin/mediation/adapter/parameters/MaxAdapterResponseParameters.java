// Stands in for AppLovin MAX (com.applovin.mediation.adapter.parameters): the load parameters of one network line
// of a MAX ad unit: its placement id, bid response and custom parameters.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {
    String getThirdPartyAdPlacementId();

    String getBidResponse();

    Bundle getCustomParameters();
}
