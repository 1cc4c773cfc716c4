/*
 * Runs each consent path through a real SDK start and checks the status the dismiss listener
 * receives. The status is 4 when no form was shown and 3 when consent came from the UMP form or
 * the built-in dialog. Each test first sets the UMP status and form availability through
 * resetConsent, and the After hook returns the shared consent services to the state an ordinary
 * start leaves. AppServices.pendingInit stays set while the start waits for the flow, and the
 * interstitial becomes ready only after the flow ends.
 */
package com.velvovik.internal.consent

import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.screen.ScreenAdTestSdk
import com.velvovik.sdk.screen.ScreenAdTestSdk.Companion.bigoConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The consent jobs through the public entries: the flow shown at start-up by CAS.buildManager
 * while the rest of the start waits, the flow the app shows on request, the built-in dialog,
 * the remote choice of platform and the IAB values any CMP writes.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    /**
     * Collects each status passed to the listener. The list is a concurrent one, so the listener
     * can add to it while the test thread reads it.
     */
    private val statuses = CopyOnWriteArrayList<Int>()
    private val listener = ConsentFlow.OnDismissListener { statuses += it }

    // Later tests find the consent state an ordinary start leaves.
    @After
    fun leaveConsentAsAfterAStart() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        // Clearing pendingFlow keeps a flow set by one test from being run by the next start.
        AppServices.consentFlowController.pendingFlow = null
    }
    /**
     * One Bigo interstitial unit with a 2.0 floor, so the manager can report an ad ready once the
     * start finishes.
     */
    private val interConfig = bigoConfig(Triple(AdFormat.INTERSTITIAL, "inter", 2.0))

    @Test
    fun startUpFlowNotRequiredLetsTheStartGoOn() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        // A pending flow is run by the SDK start itself, and the rest of the start waits for it.
        AppServices.consentFlowController.pendingFlow = ConsentFlow().apply { dismissListener = listener }
        ScreenAdTestSdk(interConfig, AdType.Interstitial.toFlag()).use { sdk ->
            assertNotNull("start waits for the flow", AppServices.pendingInit)
            sdk.runUntil { statuses.isNotEmpty() }
            // Status 4: consent was not required and no form was shown.
            assertEquals(listOf(4), statuses)
            sdk.runUntil { sdk.manager.isInterstitialReady() }
        }
    }

    @Test
    fun startUpFlowRequiredShowsTheFormAndObtainsConsent() {
        val ump = resetConsent(ConsentInformation.ConsentStatus.REQUIRED, formAvailable = true)
        AppServices.consentFlowController.pendingFlow = ConsentFlow().apply { dismissListener = listener }
        ScreenAdTestSdk(interConfig, AdType.Interstitial.toFlag()).use { sdk ->
            assertNotNull(AppServices.pendingInit)
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(3), statuses)
            // The UMP status moved from REQUIRED to OBTAINED, so the form ran.
            assertEquals(ConsentInformation.ConsentStatus.OBTAINED, ump.consentStatus)
            sdk.runUntil { sdk.manager.isInterstitialReady() }
        }
    }

    @Test
    fun appShowsTheFormAgainOnRequest() {
        val ump = resetConsent(ConsentInformation.ConsentStatus.OBTAINED, formAvailable = true)
        // The empty configuration has no units; only the services need to start.
        ScreenAdTestSdk("{}").use { sdk ->
            // At start-up a consent already obtained is not asked again.
            sdk.runUntil { AppServices.isServicesReady() }
            assertTrue(ump.isConsentFormAvailable)
            ConsentFlow().apply {
                uiContext = sdk.activity
                dismissListener = listener
            }.show()
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(3), statuses)
            // Showing the form uses it up, so it is no longer reported available.
            assertFalse("the form was shown", ump.isConsentFormAvailable)
        }
    }

    @Test
    fun builtInDialogHoldsTheStartUntilTheUserAccepts() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        // Platform 1 selects the built-in bottom sheet dialog in place of the UMP form.
        AppServices.consentFlowController.consentPlatform = 1
        AppServices.consentFlowController.pendingFlow = ConsentFlow().apply { dismissListener = listener }
        ScreenAdTestSdk(interConfig, AdType.Interstitial.toFlag()).use { sdk ->
            sdk.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is BottomSheetDialog)
            val body = dialog.findViewById<TextView>(R.id.cas_consent_body).text.toString()
            assertTrue(body, body.endsWith("Refer to our Privacy Policy for details."))
            // The dialog offers three agreement rows.
            assertEquals(3, dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees).childCount)
            assertEquals("Decline", dialog.findViewById<TextView>(R.id.cas_consent_decline).text.toString())

            // Run time of 500 ms without a tap keeps the start blocked: no status, a pending start
            // and no interstitial.
            sdk.runFor(500)
            assertTrue(statuses.isEmpty())
            assertNotNull("start waits for the user", AppServices.pendingInit)
            assertFalse(sdk.manager.isInterstitialReady())

            dialog.findViewById<Button>(R.id.cas_consent_accept).performClick()
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(3), statuses)
            assertFalse(dialog.isShowing)
            // Accepting stores consent_gdpr_status 1 in the SDK preferences.
            assertEquals(1, AppServices.sharedPreferences().getInt("consent_gdpr_status", 0))
            sdk.runUntil { sdk.manager.isInterstitialReady() }
        }
    }

    @Test
    fun remoteConfigurationChoosesNoDialog() {
        // The form would be shown and obtain consent if the platform stayed the default.
        resetConsent(ConsentInformation.ConsentStatus.REQUIRED, formAvailable = true)
        AppServices.consentFlowController.pendingFlow = null
        // The configuration loads with the first ad load.
        ScreenAdTestSdk("""{"remoteConfig": {"consentPlatform": 0}}""", AdType.Interstitial.toFlag()).use { sdk ->
            sdk.runUntil { AppServices.consentFlowController.consentPlatform == 0 }
            ConsentFlow().apply { dismissListener = listener }.show()
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(4), statuses)
        }
    }

    @Test
    fun iabValuesOfAnyCmpAreReadAtStartAndFollowed() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // "2_x_7" has a part that is not a number; the reader drops it and keeps [2, 7].
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABGPP_GppSID", "2_x_7").commit()
        ScreenAdTestSdk("{}").use { sdk ->
            assertTrue(AppServices.consentInfo.isAppliesGDPR)
            assertArrayEquals(intArrayOf(2, 7), AppServices.consent.gppSectionIds)
            assertFalse(AppServices.consentInfo.isAppliesCCPA)

            prefs.edit().putString("IABUSPrivacy_String", "1YNN").putString("IABTCF_TCString", "tc").commit()
            // Values written after the start are picked up within 40 ms of looper time, without a
            // restart.
            sdk.runFor(40)
            assertTrue(AppServices.consentInfo.isAppliesCCPA)
            assertEquals("tc", AppServices.consent.tcString)
        }
    }
}

/**
 * Resets the consent state a previous test left in the shared services, and sets the UMP
 * stand-in's consent state; returns that stand-in's consent information.
 */
internal fun resetConsent(umpStatus: Int, formAvailable: Boolean): ConsentInformation {
    // Copies every instance field of a newly built controller and reader into the shared ones. The
    // objects held by AppServices return to their initial state but remain the same objects.
    for ((target, fresh) in listOf(
        AppServices.consentFlowController to ConsentFlowController(),
        AppServices.consent to IabConsentReader()
    )) {
        for (field in target.javaClass.declaredFields) {
            // Static fields belong to the class, not to an instance, so only instance fields are
            // copied.
            if (java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            // Private fields must be made accessible before get and set.
            field.isAccessible = true
            field.set(target, field.get(fresh))
        }
    }
    AppServices.consentInfo.gdprStatus = 0
    AppServices.pendingInit = null
    AppServices.flags = 0
    // The application's UMP consent information gets the status and form availability this test
    // needs, with no update error.
    return UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication()).apply {
        consentStatus = umpStatus
        isConsentFormAvailable = formAvailable
        setUpdateError(null)
    }
}
