// Stands in for AppLovin's internals (com.applovin.impl.sdk.k): the core SDK with its ad tracker and settings.
package com.applovin.impl.sdk;

import com.applovin.impl.y4;

public final class k {

    private final p tracker = new p();
    private final y4 settings = new y4();

    public p a0() {
        return tracker;
    }

    public y4 o0() {
        return settings;
    }
}
