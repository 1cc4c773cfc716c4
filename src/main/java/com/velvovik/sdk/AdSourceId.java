/*
 * Integer identifiers for ad sources, grouped in a source-retained annotation, so the annotation
 * itself is dropped at compile time while its constants work as named values.
 */
package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdSourceId {
    int GOOGLE_ADS = 0;
    int LIFTOFF_MONETIZE = 1;
    int KIDOZ = 2;
    int CHARTBOOST = 3;
    /**
     * Values are not declared in numeric order, and no constant takes 17 or 22, so look a source
     * up by its value, not by its position.
     */
    int APPLOVIN = 5;
    int UNITY_ADS = 4;
    int SUPER_AWESOME = 6;
    int STARTIO = 7;
    int CAS_EXCHANGE = 8;
    int AUDIENCE_NETWORK = 9;
    int MYTARGET = 12;
    int DT_EXCHANGE = 11;
    int INMOBI = 10;
    int CROSSPROMO = 13;
    int IRONSOURCE = 14;
    int YANGO_ADS = 15;
    int HYPRMX = 16;
    int SMAATO = 18;
    int BIGO = 19;
    int MADEX = 21;
    int OGURY = 20;
    int MINTEGRAL = 23;
    int PANGLE = 24;
    int YSO_NETWORK = 25;
    int PRADO = 26;
    int MATICOO = 27;
    int PUBMATIC = 28;
    int VERVE = 29;
    int DSP_EXCHANGE = 30;
    int LAST_PAGE_AD = 31;
    int CUSTOM = 32;
    int UNKNOWN = 33;
}
