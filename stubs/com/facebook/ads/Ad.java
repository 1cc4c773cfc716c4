// Stands in for Meta's Audience Network SDK (com.facebook.ads): what every ad offers.
package com.facebook.ads;

public interface Ad {

    /** Hints about the mediation that loads the ad; the stand-in does not read them. */
    void setExtraHints(String hints);

    /** True before a load, once shown or destroyed, and one hour after the load. */
    boolean isAdInvalidated();

    void destroy();
}
