/*
 * MediationAdBase carrying the single-use marker and adding no behavior of its own.
 */
package com.velvovik.mediation.core;

public class MediationSingleAdBase extends MediationAdBase implements MediationSingleAd {
}
