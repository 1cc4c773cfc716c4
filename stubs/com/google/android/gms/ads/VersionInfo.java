// Stands in for Google Mobile Ads (com.google.android.gms.ads): a version number of an adapter or SDK.
package com.google.android.gms.ads;

/**
 * No getters, unlike Google's.
 */
public class VersionInfo {

    private final int major;
    private final int minor;
    private final int micro;

    public VersionInfo(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }
}
