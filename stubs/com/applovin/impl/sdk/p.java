// Stands in for AppLovin's internals (com.applovin.impl.sdk.p): the tracker of the ads MAX has shown; the
// stand-in tracks none.
package com.applovin.impl.sdk;

import com.applovin.impl.y2;

public final class p {

    /** Removes the ad from the tracker. */
    public void a(y2 ad) {
    }
}
