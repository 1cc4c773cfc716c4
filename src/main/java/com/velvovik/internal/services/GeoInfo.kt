package com.velvovik.internal.services

import android.app.Application
import android.telephony.TelephonyManager
import com.velvovik.internal.EventParams
import java.util.Locale
import java.util.MissingResourceException
import java.util.TimeZone

/**
 * The user's country, from the mobile network, the SIM or else the device locale.
 */
internal class GeoInfo {

    /** ISO 3166-1 alpha-2 code in upper case, e.g. "DE". */
    var countryCode: String? = null
        private set

    fun read(app: Application) {
        val telephony = app.getSystemService(Application.TELEPHONY_SERVICE) as? TelephonyManager
        // Each source is used only when it has exactly two letters, so an empty value falls
        // through to the next.
        val code = telephony?.networkCountryIso?.takeIf { it.length == 2 }
            ?: telephony?.simCountryIso?.takeIf { it.length == 2 }
            ?: Locale.getDefault().country.takeIf { it.length == 2 }
        countryCode = code?.uppercase(Locale.US)
    }

    /**
     * Writes the fields of an OpenRTB geo object into the open scope: country (alpha-3) when
     * known and the UTC offset in minutes.
     */
    fun writeTo(params: EventParams) {
        countryCode?.let {
            try {
                // "DE" gives "DEU". A code with no alpha-3 form throws, and the country is left
                // out.
                params.key("country").value(Locale("", it).isO3Country)
            } catch (ignored: MissingResourceException) {
            }
        }
        // Minutes at the current moment, including daylight saving: UTC+3 gives 180.
        params.key("utcoffset").number(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000)
    }
}
