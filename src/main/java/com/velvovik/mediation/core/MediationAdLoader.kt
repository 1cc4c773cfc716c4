package com.velvovik.mediation.core

/**
 * Object that loads an ad and reports to its request.
 */
interface MediationAdLoader
