/*
 * Builds the JSON body of an OpenRTB bid request for an endpoint bid ad, along with the version
 * header sent with it. buildRequestBody is final and fixes the order of the top-level sections. It
 * opens each object on a single shared EventParams and calls an open hook (writeImp, writeApp,
 * writeUser, writeRegsExt) to fill that object, then closes it. Subclasses change content only by
 * overriding the hooks, and each hook must leave the scopes it opens balanced. Most values come
 * from the global AppServices and CAS state at the moment the body is built.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log

import com.velvovik.internal.EventParams
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

import java.util.Calendar
import java.util.Locale

import okhttp3.Request

/**
 * openRtbVersion is sent as the minor part of the version header, so 5 produces "2.5".
 */
internal abstract class OpenRtbBidRequest(
    data: MediationUnitInfo,
    request: AdContentRequest,
    endpoint: String,
    val openRtbVersion: Int
) : EndpointBidAd(data, request, endpoint) {

    /**
     * Writes the "video" object into the scope the caller has open; writeImp calls it for every
     * format that is neither an ad view nor native.
     */
    open fun writeVideo(imp: EventParams) {
        imp.key("video").openScope(3, "{")
        imp.key("mimes").openScope(1, "[")
        imp.value("video/mp4")
        imp.value("video/3gpp")
        imp.closeScope("]", 1, 2)
        imp.key("pos").number(7) // full screen
        imp.key("placement").number(5) // app interstitial
        imp.key("minduration").number(5)
        imp.key("maxduration").number(61)
        imp.key("linearity").number(1)
        // Rewarded video is sent as not skippable unless adIdStatus equals 1; in every other case
        // it is skippable after 5 seconds.
        if (request.format == AdFormat.REWARDED
            && AppServices.consentInfo.adIdStatus != 1) {
            imp.key("skip").number(0)
        } else {
            imp.key("skip").number(1)
            imp.key("skipafter").number(5)
        }
        imp.closeScope("}", 3, 5)
    }

    /**
     * Each list is written only when it is non-null, so a non-null empty list still produces an
     * empty array. The categories variable is reused for all three lists. buildRequestBody calls
     * this after the device object is closed, so these keys land at the root.
     */
    open fun writeBlockLists(body: EventParams) {
        val deviceInfo = AppServices.deviceInfo
        var categories = deviceInfo.blockedCategories
        if (categories != null) {
            body.key("bcat").openScope(1, "[")
            for (category in categories) {
                body.value(category)
            }
            body.closeScope("]", 1, 2)
        }

        categories = deviceInfo.blockedAdvertisers
        if (categories != null) {
            body.key("badv").openScope(1, "[")
            for (category in categories) {
                body.value(category)
            }
            body.closeScope("]", 1, 2)
        }

        categories = deviceInfo.blockedApps
        if (categories != null) {
            body.key("bapp").openScope(1, "[")
            for (category in categories) {
                body.value(category)
            }
            body.closeScope("]", 1, 2)
        }
    }

    /**
     * The caller has already opened the "user" object, and every key written here goes into it.
     */
    open fun writeUser(user: EventParams) {
        val options = CAS.targetingOptions

        // The user id falls back in order: targeting userID, advertising id, app set id, device id
        // (only while isAdIdEnabled), then the anonymous id. If all of these are null, "id" is
        // omitted.
        var uid = options.userID
        if (uid == null) {
            val deviceInfo = AppServices.deviceInfo
            uid = deviceInfo.advertisingId
            if (uid == null) {
                uid = deviceInfo.appSetId
                if (uid == null) {
                    uid = if (isAdIdEnabled()) deviceInfo.deviceId else null
                    if (uid == null) {
                        uid = AppServices.anonymousId
                    }
                }
            }
        }
        if (uid != null) {
            user.key("id").value(uid)
        }
        user.key("geo").openScope(3, "{")
        AppServices.geoInfo.writeTo(user)
        user.closeScope("}", 3, 5)
        // Gender 1 is sent as "M" and 2 as "F"; any other value omits the key.
        if (options.gender == 1) {
            user.key("gender").value("M")
        } else if (options.gender == 2) {
            user.key("gender").value("F")
        }
        // The birth year is the current calendar year minus the age, so an age of 30 gives that
        // year minus 30. A failure is logged and only "yob" is left out, so the rest of the body
        // is still built.
        if (options.age > 0) {
            try {
                val yob = Calendar.getInstance().get(Calendar.YEAR) - options.age
                user.key("yob").number(yob)
            } catch (t: Throwable) {
                val errorMessage = ExceptionFormatter.format(t, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", logTag + ": Calculate User year of birth failed" + errorMessage)
            }
        }
    }

    /**
     * The sections are written in this order: id, at, tmax, cur, optional test, imp, app, user,
     * regs, device, then the block lists. imp is an array that holds exactly one object.
     */
    final override fun buildRequestBody(): String {
        val root = EventParams()
        root.openScope(3, "{")
        root.key("id").value(auctionId)
        root.key("at").number(1) // auction type: first price

        // tmax is the OpenRTB time limit in milliseconds.
        root.key("tmax").number(4000)
        root.key("cur").openScope(1, "[")
            .value("USD")
            .closeScope("]", 1, 2)

        if (request.isTestRequest) {
            root.key("test").number(1)
        }

        root.key("imp").openScope(1, "[")
            .openScope(3, "{")
        writeImp(root)
        root.closeScope("}", 3, 5)
            .closeScope("]", 1, 2)

        root.key("app").openScope(3, "{")
        writeApp(root)
        root.closeScope("}", 3, 5)

        root.key("user").openScope(3, "{")
        writeUser(root)
        root.closeScope("}", 3, 5)

        root.key("regs").openScope(3, "{")
        val consents = AppServices.consentInfo
        val coppa = consents.isAppliesCOPPA
        // COPPA is written only when its status is known; gdpr is always written as 0 or 1.
        if (coppa != null) {
            root.key("coppa").number(if (coppa) 1 else 0)
        }
        val isGDPR = consents.isAppliesGDPR

        root.key("gdpr").number(if (isGDPR) 1 else 0)

        val gpp = AppServices.consent.gppString
        // us_privacy is used only when CCPA applies, and even then only if the string is non-null.
        var uspPrivacy = if (consents.isAppliesCCPA) consents.uSPrivacyString else null

        // gpp_sid is written only together with a gpp string, and only when the section list is
        // non-empty.
        if (gpp != null) {
            root.key("gpp").value(gpp)
            val sections = AppServices.consent.gppSectionIds
            if (sections != null && sections.isNotEmpty()) {
                val scope = root.key("gpp_sid")
                scope.openScope(1, "[")
                for (section in sections) {
                    scope.number(section)
                }
                scope.closeScope("]", 1, 2)
            }
        }

        if (uspPrivacy != null) {
            root.key("us_privacy").value(uspPrivacy)
        }

        // regs.ext repeats gdpr and us_privacy and then gives writeRegsExt a chance to add more
        // keys before it closes.
        root.key("ext").openScope(3, "{")
        root.key("gdpr").number(if (isGDPR) 1 else 0)
        if (uspPrivacy != null) {
            root.key("us_privacy").value(uspPrivacy)
        }
        writeRegsExt(root)
        root.closeScope("}", 3, 5)

        root.closeScope("}", 3, 5)

        root.key("device").openScope(3, "{")

        root.key("geo").openScope(3, "{")
        AppServices.geoInfo.writeTo(root)
        root.closeScope("}", 3, 5)

        val deviceInfo = AppServices.deviceInfo
        root.key("ua").raw(deviceInfo.userAgent)
        root.key("dnt").number(0)
        // lmt is 0 only when trackingStatus is 3, and 1 for every other status.
        root.key("lmt").number(if (deviceInfo.trackingStatus == 3) 0 else 1)
        root.key("js").number(1)

        val ip = deviceInfo.ip
        if (ip != null) {
            root.key("ip").value(ip)
        }

        val ipv6 = deviceInfo.ipv6
        if (ipv6 != null) {
            root.key("ipv6").value(ipv6)
        }

        // ifa needs both isAdIdEnabled and a non-null advertising id.
        if (isAdIdEnabled()) {
            val adId = deviceInfo.advertisingId
            if (adId != null) {
                root.key("ifa").value(adId)
            }
        }

        root.key("devicetype").number(deviceInfo.deviceType)
        root.key("make").value(Build.MANUFACTURER)
        root.key("model").value(Build.MODEL)
        root.key("os").value("Android")
        root.key("osv").value(Build.VERSION.RELEASE)
        root.key("language").value(Locale.getDefault().language)
        root.key("carrier").value(deviceInfo.carrier)

        val mccMnc = deviceInfo.mccMnc
        if (mccMnc != null) {
            root.key("mccmnc").value(mccMnc)
        }
        root.key("connectiontype").number(AppServices.connectivity.connectionType())
        root.key("hwv").value(Build.DEVICE)

        val metrics = AppServices.contextService.getApplication().resources.displayMetrics
        root.key("w").number(metrics.widthPixels)
        root.key("h").number(metrics.heightPixels)
        root.key("pxratio").raw(metrics.density)
        root.key("ppi").number(metrics.densityDpi)

        root.key("ext").openScope(3, "{")
        // The app set id is sent both as ifv and as appsetid, together with its scope, and only
        // when it exists.
        val appSetId = deviceInfo.appSetId
        if (appSetId != null) {
            root.key("ifv").value(appSetId)
            root.key("appsetid").value(appSetId)
            root.key("appsetidscope").number(deviceInfo.appSetIdScope)
        }

        root.closeScope("}", 3, 5)

        root.closeScope("}", 3, 5)

        writeBlockLists(root)

        return root.closeScope("}", 3, 5).builder.toString()
    }

    /**
     * Every request built through this class carries the version header on top of the base
     * builder's setup.
     */
    override fun newRequestBuilder(url: String): Request.Builder {
        return super.newRequestBuilder(url)
            .addHeader("X-OpenRTB-Version", "2.$openRtbVersion")
    }

    /**
     * Empty hook; the caller has opened regs.ext, and overrides may add keys to it.
     */
    open fun writeRegsExt(regsExt: EventParams) {
    }

    /**
     * Returns false only when adIdStatus is 1. It gates both the device id fallback in writeUser
     * and the ifa field.
     */
    open fun isAdIdEnabled() = AppServices.consentInfo.adIdStatus != 1

    /**
     * The caller opens the single imp object before this call, and id and tagid are written only
     * when they are non-null.
     */
    open fun writeImp(imp: EventParams) {
        if (auctionId != null)
            imp.key("id").value(auctionId)
        if (unitId != null)
            imp.key("tagid").value(unitId)
        imp.key("bidfloor").number(getBidFloor())
        imp.key("bidfloorcur").value("USD")
        imp.key("secure").number(AppServices.deviceInfo.secure)
        // exp is in seconds, so 4 * 60 * 60 gives 14400, which is four hours.
        imp.key("exp").number(4 * 60 * 60)
        imp.key("rwdd").number(if (request.format == AdFormat.REWARDED) 1 else 0)

        // Ad view formats get a banner object and native gets a native object, both with instl 0.
        // Every other format is treated as interstitial video. The casts assume the request
        // implements the matching mediation request type for that format.
        when {
            request.format.isAdView -> {
                imp.key("instl").number(0)
                imp.key("banner").openScope(3, "{")
                writeBannerSize(request as MediationBannerAdRequest, imp)
                imp.closeScope("}", 3, 5)
            }
            request.format == AdFormat.NATIVE -> {
                imp.key("instl").number(0)
                writeNativeRequest(request as MediationNativeAdRequest, imp)
            }
            else -> {
                imp.key("instl").number(1)
                writeVideo(imp)
            }
        }
    }

    /**
     * Writes into the "app" object that buildRequestBody has open. storeurl, name, keywords and
     * cat each appear only when their source value is non-null.
     */
    open fun writeApp(app: EventParams) {
        val bundleId = AppServices.contextService.getApplication().applicationContext.packageName
        app.key("bundle").value(bundleId)
        val deviceInfo = AppServices.deviceInfo
        deviceInfo.storeUrl?.let {
            app.key("storeurl").value(it)
        }
        app.key("privacypolicy").number(1)
        deviceInfo.appName?.let {
            app.key("name").value(it)
        }
        app.key("ver").value(deviceInfo.appVersion)
        CAS.targetingOptions.keywords?.let {
            // Keywords are joined with Kotlin's default ", " separator, so ["a", "b"] becomes "a,
            // b".
            app.key("keywords").value(it.joinToString())
        }
        deviceInfo.categories?.let {
            val scope = app.key("cat")
            scope.openScope(1, "[")
            for (category in it) {
                scope.value(category)
            }
            scope.closeScope("]", 1, 2)
        }
    }

    /**
     * adSizeId 0, 1 and 2 map to fixed sizes. Any other id falls back to the request's adSize
     * dimensions.
     */
    open fun writeBannerSize(request: MediationBannerAdRequest, banner: EventParams) {
        when (request.adSizeId) {
            0 -> {
                banner.key("w").number(320)
                banner.key("h").number(50)
            }
            1 -> {
                banner.key("w").number(728)
                banner.key("h").number(90)
            }
            2 -> {
                banner.key("w").number(300)
                banner.key("h").number(250)
            }
            else -> {
                banner.key("w").number(request.adSize.width)
                banner.key("h").number(request.adSize.height)
            }
        }
    }

    /**
     * The native request is embedded as a JSON string value rather than a nested object, so its
     * quotes are escaped inside it. It declares eleven assets; id 11 is the video asset.
     */
    open fun writeNativeRequest(request: MediationNativeAdRequest, imp: EventParams) {
        imp.key("native").openScope(3, "{")
        imp.key("request").value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[" +
                "{\"id\":1,\"title\":{\"len\":140}}," +
                "{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}}," +
                "{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}}," +
                "{\"id\":4,\"data\":{\"type\":1,\"len\":25}}," +
                "{\"id\":5,\"data\":{\"type\":2,\"len\":140}}," +
                "{\"id\":6,\"data\":{\"type\":3}}," +
                "{\"id\":7,\"data\":{\"type\":4}}," +
                "{\"id\":8,\"data\":{\"type\":6}}," +
                "{\"id\":9,\"data\":{\"type\":11,\"len\":25}}," +
                "{\"id\":10,\"data\":{\"type\":12,\"len\":25}}," +

                // Video asset
                "{\"id\":11,\"video\":{" +
                "\"mimes\":[\"video\\/mp4\"]," +
                "\"minduration\":0,\"maxduration\":60," +
                "\"protocols\":[2,3]}}" +
                "]}}")
        imp.key("ver").value("1.2")
        imp.closeScope("}", 3, 5)
    }

    companion object {

        /**
         * A square screen counts as not portrait, because the check uses a strict less-than.
         */
        @JvmStatic
        val isPortrait: Boolean
            get() {
                val metrics = AppServices.contextService.getApplication().resources.displayMetrics
                return metrics.widthPixels < metrics.heightPixels
            }

        @JvmStatic
        fun writeFormatSize(portrait: Boolean, body: EventParams) {
            var width: Int
            var height: Int
            val deviceType = AppServices.deviceInfo.deviceType
            if (deviceType == 1 || deviceType == 4) {
                width = 320
                height = 480
            } else {
                width = 768
                height = 1024
            }
            if (portrait) {
                body.key("w").number(width)
                body.key("h").number(height)
            } else {
                body.key("w").number(height)
                body.key("h").number(width)
            }
        }
    }
}
