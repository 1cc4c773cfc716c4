// Stands in for IronSource's SDK (com.ironsource.mediationsdk.adunit.adapter.utility): what LevelPlay gives a custom
// network's adapter for one load: the instance's settings ("instanceName") and the ad unit's data ("adUnitId", "adUnit").
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {

    private final Map<String, Object> configuration;
    private final Map<String, Object> adUnitData;

    public AdData(Map<String, Object> configuration, Map<String, Object> adUnitData) {
        this.configuration = configuration;
        this.adUnitData = adUnitData;
    }

    public String getString(String key) {
        Object value = configuration.get(key);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getAdUnitData() {
        return adUnitData;
    }
}
