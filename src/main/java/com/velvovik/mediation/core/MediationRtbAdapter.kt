package com.velvovik.mediation.core

/**
 * Adapter that can also bid on the client side.
 */
interface MediationRtbAdapter {
    /**
     * True turns off client-side bidding for this adapter.
     */
    var isClientRtbDisabled: Boolean
}
