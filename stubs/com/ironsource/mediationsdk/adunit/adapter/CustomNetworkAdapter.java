// Stands in for IronSource's SDK (com.ironsource.mediationsdk.adunit.adapter): the adapter of a custom network, which
// LevelPlay creates by class name (public, no-argument constructor) for each load of an ad unit that lists it.
package com.ironsource.mediationsdk.adunit.adapter;

import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

public interface CustomNetworkAdapter {
    void loadAd(AdData adData, AdapterAdListener listener);

    /** Shows the loaded full-screen ad; its events go to the listener of the load. */
    void showAd(AdData adData, AdapterAdListener listener);
}
