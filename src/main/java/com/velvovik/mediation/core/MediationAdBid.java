package com.velvovik.mediation.core;

/**
 * A bid of a network; its content is loaded only after it wins.
 */
public interface MediationAdBid extends MediationAd {
    /**
     * Raw response that MediationAdFactory.buildRequest copies into the content request when it is
     * not null.
     */
    String getBidResponse();

    /**
     * Reason 2 bid expired, 102 lost a cached auction, 103 lost to the winner; networkId 33 means
     * no winner.
     */
    void noticeLoss(int reason, double price, int networkId);

    void loadAdContent(MediationAdContentRequest request, double price, int networkId);
}
