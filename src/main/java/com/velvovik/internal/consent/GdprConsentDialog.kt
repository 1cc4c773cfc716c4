/*
 * Built-in consent dialog, used when the Google platform is not selected or cannot be created.
 * prepare goes straight to show. showDialog first works out a status from AppServices.consentInfo
 * and builds a bottom-sheet dialog only when that status is 0; otherwise it completes at once. The
 * dialog comes from ConsentFactory, or it is a locally built ConsentDialog inflated from
 * cas_consent_layout. setupDialog fills in the text, styles the buttons and registers this object
 * as their click listener. Accept completes with 1 and decline with 2, and every completion
 * dismisses the dialog first.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class GdprConsentDialog : ConsentPlatform(), View.OnClickListener {
    /**
     * The dialog on screen, or null; dismissDialog always resets it.
     */
    var dialog: Dialog? = null

    override fun prepare() {
        show()
    }

    override fun showDialog() {
        // Runs first so that a rerun from a retry or resume never leaves an older dialog open.
        dismissDialog()

        val consentInfo = AppServices.consentInfo
        // Status 0 means the dialog still has to be shown
        var status = 5
        // When gdprStatus is 1, status stays 5 and nothing is shown. Otherwise, in order:
        // autoShown gives 0; a still-pending flow gives 3; testing or an unknown regulation uses
        // debugGeography; GDPR or CCPA gives fallbackStatus; anything else gives 4.
        if (consentInfo.gdprStatus != 1) {
            if (autoShown) {
                status = 0
            } else if (AppServices.consentFlowController.pendingFlow != null) {
                status = 3
            } else if (isForceTesting || consentInfo.regulation == null) {
                Log.println(
                    Log.WARN,
                    "AdsSdk",
                    "Consent Flow: Debugging geography $debugGeography"
                )
                status = if (debugGeography == 1) {
                    consentInfo.fallbackStatus
                } else {
                    4
                }
            } else if (consentInfo.isAppliesGDPR() || consentInfo.isAppliesCCPA()) {
                status = consentInfo.fallbackStatus
            } else {
                status = 4
            }
        }
        // The dialog is built only when the chosen status is 0, which the autoShown branch always
        // gives. Any other status finishes at once.
        if (status != 0) {
            dismissDialog()
            super.complete(status)
            return
        }

        try {
            // resolveActivity has already completed with 12 when it returns null.
            val context = resolveActivity() ?: return
            val dialog = try {
                // Any factory failure falls back to a local dialog. That dialog cannot be
                // cancelled or closed by touch and opens fully expanded, so only the buttons close
                // it.
                ConsentFactory.createConsentDialog(context)
            } catch (ignored: Throwable) {
                ConsentDialog(context).apply {
                    setCancelable(false)
                    isPrepared = true
                    setContentView(R.layout.cas_consent_layout)
                    if (state == null) {
                        initState()
                    }
                    state?.apply {
                        closeOnTouch = false
                        setState(BottomSheetBehavior.STATE_EXPANDED)
                    }
                }
            }
            setupDialog(dialog, context)
            dialog.show()
            // The dialog is stored only after show succeeds; if show throws, the field stays null
            // and the catch completes with 10.
            this.dialog = dialog
        } catch (e: Throwable) {
            val error = ExceptionFormatter.format(e, StringBuilder(": "))
            Log.println(Log.ERROR, "AdsSdk", "Consent Flow: Create GDPR dialog failed$error")
            dismissDialog()
            super.complete(10)
        }
    }

    /**
     * Only the accept and decline ids are handled. The clicked view is disabled so a second tap
     * cannot complete twice.
     */
    override fun onClick(v: View?) {
        val status: Int
        when (v?.id) {
            R.id.cas_consent_accept -> {
                status = 1
            }
            R.id.cas_consent_decline -> {
                status = 2
            }
            else -> return
        }
        v?.isEnabled = false
        dismissDialog()
        super.complete(status)
    }

    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (ignored: IllegalArgumentException) {
        } catch (e: Throwable) {
            Log.println(Log.WARN, "AdsSdk", "${AppServices.consentFlowController.logTag}: Dismiss dialog failed: $e")
        }
        dialog = null
    }

    fun setupDialog(dialog: Dialog, context: Activity) {
        dialog.findViewById<TextView>(R.id.cas_consent_body)?.let {
            val name = context.packageManager.getApplicationLabel(context.applicationInfo)
            // A null or empty policy URL falls back to a built-in default address.
            val url = privacyPolicyUrl?.takeIf { url -> url.isNotEmpty() }
                ?: "https://privacy.example/privacy-policy-3/"
            val html = "$name personalizes your advertising experience by showing you ads " +
                    "that our partners believe are more relevant and useful to you. " +
                    "Refer to our <a href=\"$url\">Privacy Policy</a> for details."
            // API 24 and above uses the flags overload; older versions use the deprecated one.
            // LinkMovementMethod makes the link tappable.
            it.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html)
            }
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        // This lookup has no safe call, so the layout must contain the accept button. The tint is
        // removed so the custom drawable's color shows. The radius is 20dp rounded: density 2.0
        // gives 40.5, which truncates to 40 px.
        dialog.findViewById<Button>(R.id.cas_consent_accept).let {
            it.setOnClickListener(this)
            it.backgroundTintList = null
            it.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.rgb(0x42, 0x85, 0xF4))
                cornerRadius =
                    (20 * context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
            }
        }
        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.let {
            it.setOnClickListener(this)
            // For the "ccpa" regulation, the decline label and the third option row use
            // do-not-sell wording.
            if (AppServices.consentInfo.regulation == "ccpa") {
                it.text = it.resources.getText(R.string.cas_consent_do_not_sell)
            }
        }
        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.let { view ->
            view.addView(
                createOptionRow(
                    context,
                    "You would like a personalized ad experience",
                    R.drawable.cas_megaphone
                )
            )
            view.addView(
                createOptionRow(
                    context,
                    "You help to keep our content free for everyone",
                    R.drawable.cas_heart
                )
            )
            if (AppServices.consentInfo.regulation == "ccpa") {
                view.addView(
                    createOptionRow(
                        context,
                        "You authorize the sale or sharing of device information",
                        R.drawable.cas_file
                    )
                )
            } else {
                view.addView(
                    createOptionRow(
                        context,
                        "You authorize the store or access to device information",
                        R.drawable.cas_file
                    )
                )
            }
        }
    }

    /**
     * Dismisses before the base logic, so every completion path, including retries and status 12,
     * closes the current dialog.
     */
    override fun complete(status: Int) {
        dismissDialog()
        super.complete(status)
    }

    companion object {
        @JvmStatic
        fun createOptionRow(context: Activity, text: String, icon: Int): TextView {
            return TextView(context).apply {
                setText(text)
                setTextColor(Color.BLACK)
                compoundDrawablePadding =
                    (5 * context.resources.displayMetrics.density + 0.5f).toInt()
                @Suppress("DEPRECATION")
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    icon,
                    0,
                    0,
                    0
                )
            }
        }
    }
}
