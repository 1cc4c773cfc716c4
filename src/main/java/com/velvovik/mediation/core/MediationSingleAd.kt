package com.velvovik.mediation.core

/**
 * Ad that cannot be reused once replaced: a banner releases it before loading the next ad.
 */
interface MediationSingleAd : MediationAd
