// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the configuration of one adapter, passed at initialisation.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
