package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    AppOpen,
    Native,
    None;

    /**
     * Bit of this type in the enabled ad types flags; the values follow the format bits.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        Native -> 8
        // There is no type with 16 or 32, and None sets no bit.
        AppOpen -> 64
        None -> 0
    }
}
