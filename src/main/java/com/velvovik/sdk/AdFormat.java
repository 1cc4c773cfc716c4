package com.velvovik.sdk;

/**
 * Ad formats. Declared in Java so isAdView can be read both as a property and as isAdView().
 */
public enum AdFormat {
    /**
     * value follows declaration order, 0 to 6, but bit does not: APP_OPEN has value 3 and bit 64.
     * Flags combine by OR, so BANNER | REWARDED = 1 | 4 = 5.
     */
    BANNER(0, 1, "banner", "Banner"),
    INTERSTITIAL(1, 2, "inter", "Interstitial"),
    REWARDED(2, 4, "reward", "Rewarded"),
    APP_OPEN(3, 64, "appopen", "AppOpen"),
    NATIVE(4, 8, "native", "Native"),
    /**
     * MREC and inline banners share the "banner" key prefix, so they read banner_id too.
     */
    MEDIUM_RECTANGLE(5, 16, "banner", "MREC"),
    INLINE_BANNER(6, 32, "banner", "Inline");

    private final int value;
    private final int bit;
    private final String field;
    private final String label;

    AdFormat(int value, int bit, String field, String label) {
        this.value = value;
        this.bit = bit;
        this.field = field;
        this.label = label;
    }

    /**
     * Index of the format, also used as an array index.
     */
    public int getValue() {
        return value;
    }

    /**
     * Flag bit of the format in format and bidding support flags.
     */
    public int getBit() {
        return bit;
    }

    /**
     * Prefix of the format's parameter keys, as in "banner_id".
     */
    public String getField() {
        return field;
    }

    /**
     * Name of the format in logs.
     */
    public String getLabel() {
        return label;
    }

    /**
     * True for the formats shown in a banner view.
     */
    public boolean isAdView() {
        return this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER;
    }
}
