/*
 * Robolectric tests that start the SDK through ScreenAdTestSdk and check which status codes the
 * consent flow hands its dismiss listener, along with what it writes to preferences and to the ad
 * id status. Each test first calls resetConsent with a consent status and whether a form is
 * available. It then sets fields of AppServices.consentFlowController, and only after that starts
 * the SDK, because the start picks up a pendingFlow that was set beforehand. The After method puts
 * the shared consent state and pendingFlow back as an ordinary start would leave them.
 */
package com.velvovik.internal.consent

import android.os.SystemClock
import android.preference.PreferenceManager
import android.widget.TextView
import com.cleversolutions.ads.ConsentFlow
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R
import com.velvovik.sdk.screen.ScreenAdTestSdk
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The rules the consent jobs rest on: how statuses are mapped, the retry of status 11, a disabled
 * flow, and the statuses of platform 0.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {

    /**
     * Statuses in the order the listener received them; a CopyOnWriteArrayList, so runUntil can
     * read it while a callback appends, possibly from another thread.
     */
    private val statuses = CopyOnWriteArrayList<Int>()
    /**
     * Assertions compare the whole list, so an extra callback fails a test just as a wrong code
     * does.
     */
    private val listener = ConsentFlow.OnDismissListener { statuses += it }

    // Later tests find the consent state an ordinary start leaves.
    @After
    fun leaveConsentAsAfterAStart() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        // A flow that a test did not consume would otherwise be run by the next test's start.
        AppServices.consentFlowController.pendingFlow = null
    }

    /**
     * Platform 1 shows the SDK's own CCPA dialog. Declining there reaches the app as status 3,
     * while the stored consent_gdpr_status reads 2 and adIdStatus reads 1.
     */
    @Test
    fun declineInTheCcpaDialogIsReportedAsObtainedAndDeniesTheAdId() {
        resetConsent(ConsentInformation.ConsentStatus.NOT_REQUIRED, formAvailable = false)
        AppServices.consentFlowController.consentPlatform = 1
        AppServices.consentFlowController.pendingFlow = null
        // The US privacy string is written to the default preferences before the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("IABUSPrivacy_String", "1YNN").commit()
        ScreenAdTestSdk("{}").use { sdk ->
            ConsentFlow().apply { dismissListener = listener }.show()
            sdk.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val decline = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cas_consent_decline)
            assertEquals("Do Not Sell My Personal Information", decline.text.toString())
            decline.performClick()
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(3), statuses)
            // getInt defaults to 0, so a missing key fails this check instead of passing it.
            assertEquals(2, AppServices.sharedPreferences().getInt("consent_gdpr_status", 0))
            assertEquals(1, AppServices.consentInfo.adIdStatus)
        }
    }

    /**
     * When every update fails with an internet error, the start retries and reports status 11
     * once, while a flow shown on request reports 11 without waiting.
     */
    @Test
    fun noInternetIsRetriedAtStartUpButNotOnRequest() {
        val ump = resetConsent(ConsentInformation.ConsentStatus.REQUIRED, formAvailable = true)
        ump.setUpdateError(FormError(FormError.ErrorCode.INTERNET_ERROR, "No connection"))
        AppServices.consentFlowController.pendingFlow = ConsentFlow().apply { dismissListener = listener }
        // uptimeMillis follows Robolectric's clock, so the elapsed times below measure the SDK's
        // scheduled delays.
        val start = SystemClock.uptimeMillis()
        ScreenAdTestSdk("{}").use { sdk ->
            sdk.runUntil { statuses.isNotEmpty() }
            // Three attempts one second apart.
            assertTrue(SystemClock.uptimeMillis() - start >= 2000)
            // Three failed attempts still yield a single callback, not one per attempt.
            assertEquals(listOf(11), statuses)

            val asked = SystemClock.uptimeMillis()
            ConsentFlow().apply { dismissListener = listener }.show()
            sdk.runUntil { statuses.size == 2 }
            // Under one second means no one-second retry ran before this failure was reported.
            assertTrue(SystemClock.uptimeMillis() - asked < 1000)
            assertEquals(listOf(11, 11), statuses)
        }
    }

    /**
     * A pendingFlow with isEnabled false is consumed by the start, yet it shows nothing, reports
     * nothing and does not make the start wait.
     */
    @Test
    fun disabledFlowIsUsedUpWithoutHoldingTheStart() {
        resetConsent(ConsentInformation.ConsentStatus.REQUIRED, formAvailable = true)
        AppServices.consentFlowController.pendingFlow = ConsentFlow().apply {
            isEnabled = false
            dismissListener = listener
        }
        ScreenAdTestSdk("{}").use { sdk ->
            assertNull(AppServices.pendingInit)
            assertNull(AppServices.consentFlowController.pendingFlow)
            // tryAutoShow returns false because the start already cleared pendingFlow.
            assertFalse(AppServices.consentFlowController.tryAutoShow())
            sdk.runFor(200)
            assertTrue(statuses.isEmpty())
        }
    }

    /**
     * Consent platform 0 shows no form: the listener gets 5 when GDPR applies and 4 when it does
     * not, and the start does not wait for it.
     */
    @Test
    fun platformZeroReportsUnavailableUnderGdprAndNotRequiredOtherwise() {
        resetConsent(ConsentInformation.ConsentStatus.REQUIRED, formAvailable = true)
        val controller = AppServices.consentFlowController
        controller.consentPlatform = 0
        controller.pendingFlow = ConsentFlow().apply { dismissListener = listener }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("IABTCF_gdprApplies", 1).commit()
        ScreenAdTestSdk("{}").use { sdk ->
            assertNull("the start does not wait", AppServices.pendingInit)
            sdk.runUntil { statuses.isNotEmpty() }
            assertEquals(listOf(5), statuses)

            // Changing gdprApplies on AppServices.consent directly, not in preferences, is enough
            // for the second flow to report 4.
            AppServices.consent.gdprApplies = false
            controller.pendingFlow = ConsentFlow().apply { dismissListener = listener }
            // tryAutoShow returns false, yet the pending flow still reports its status, as the
            // second entry shows.
            assertFalse(controller.tryAutoShow())
            sdk.runUntil { statuses.size == 2 }
            assertEquals(listOf(5, 4), statuses)
        }
    }
}
