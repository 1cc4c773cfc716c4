package com.velvovik.mediation

/**
 * Parsed settings of a mediation unit.
 */
class MediationSettings(@JvmField val map: Map<String, Any>)
