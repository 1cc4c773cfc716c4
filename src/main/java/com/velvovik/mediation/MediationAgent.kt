package com.velvovik.mediation

import com.velvovik.mediation.core.MediationAdLoader

/**
 * Ad created by the obsolete MediationAdapter.init* path; it loads itself.
 */
interface MediationAgent : MediationAdLoader
