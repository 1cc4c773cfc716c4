// Stands in for AppLovin's internals (com.applovin.impl.sdk.l). The adapter reaches it only by reflection; the
// stand-in has no members, so that reflection fails and is logged.
package com.applovin.impl.sdk;

public final class l {
}
