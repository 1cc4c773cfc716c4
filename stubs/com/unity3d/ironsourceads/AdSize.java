// Stands in for IronSource's bidding API (com.unity3d.ironsourceads): the size of a banner; the stand-in's banners fill their view.
package com.unity3d.ironsourceads;

public final class AdSize {

    private AdSize() {
    }

    public static AdSize banner() {
        return new AdSize();
    }

    public static AdSize large() {
        return new AdSize();
    }

    public static AdSize mediumRectangle() {
        return new AdSize();
    }
}
