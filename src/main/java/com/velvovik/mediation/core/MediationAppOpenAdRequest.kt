/*
 * App-open requests add no members to the full-screen ad request they extend.
 */
package com.velvovik.mediation.core

interface MediationAppOpenAdRequest : MediationScreenAdRequest
