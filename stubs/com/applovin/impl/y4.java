// Stands in for AppLovin's internals (com.applovin.impl.y4): the SDK's settings.
package com.applovin.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class y4 {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** Sets the setting to the value. */
    public void a(x4 key, Object value) {
        values.put(key.name, value);
    }
}
