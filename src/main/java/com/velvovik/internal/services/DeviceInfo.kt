package com.velvovik.internal.services

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import com.velvovik.mediation.MediationTargeting
import org.json.JSONObject

/**
 * Device and app facts sent with bid requests, read once from the application.
 */
internal class DeviceInfo : MediationTargeting {

    /** Block lists and app categories; null leaves them out of requests. */
    @JvmField
    var blockedCategories: Iterable<String>? = null

    @JvmField
    var blockedAdvertisers: Iterable<String>? = null

    @JvmField
    var blockedApps: Iterable<String>? = null

    @JvmField
    var categories: Iterable<String>? = null

    /** Advertising and app set ids, known only when a provider supplied them. */
    @JvmField
    var advertisingId: String? = null

    @JvmField
    var appSetId: String? = null

    @JvmField
    var appSetIdScope = 0

    @JvmField
    var ip: String? = null

    @JvmField
    var ipv6: String? = null

    var deviceId: String? = null
        private set

    var mccMnc: String? = null
        private set

    var carrier = ""
        private set

    var storeUrl: String? = null
        private set

    override var appName: String? = null
        private set

    var appVersion = ""
        private set

    /** The user agent of the device's HTTP stack. */
    val deviceUserAgent: String? = System.getProperty("http.agent")

    /** The same user agent as a JSON string literal. */
    val userAgent: String? = deviceUserAgent?.let { JSONObject.quote(it) }

    /** OpenRTB device type: 4 phone, 5 tablet (smallest width of 600 dp or more). */
    var deviceType = 4
        private set

    /** 1 when the app permits no cleartext traffic, so creatives must use https. */
    val secure: Int
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) 0 else 1

    /** 3 when tracking is allowed, 2 when the user's privacy settings deny the ad id. */
    val trackingStatus: Int
        get() = if (AppServices.consentInfo.adIdStatus == 1) 2 else 3

    @SuppressLint("HardwareIds")
    fun read(app: Application) {
        // May be null when the system gives no ANDROID_ID.
        deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        val telephony = app.getSystemService(Application.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephony != null) {
            // Empty when no operator name is known.
            carrier = telephony.networkOperatorName ?: ""
            val operator = telephony.networkOperator
            // "310260" becomes "310-260": the first three digits, then the rest. Three or fewer
            // characters leave mccMnc null.
            if (operator != null && operator.length > 3) {
                mccMnc = operator.substring(0, 3) + "-" + operator.substring(3)
            }
        }
        storeUrl = "https://play.google.com/store/apps/details?id=" + app.packageName
        appName = app.packageManager.getApplicationLabel(app.applicationInfo).toString()
        // Empty when the package info or its versionName is missing.
        appVersion = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        // Read once, so deviceType stays 4 unless the smallest width is 600 dp or more at read
        // time.
        if (app.resources.configuration.smallestScreenWidthDp >= 600) deviceType = 5
    }
}
