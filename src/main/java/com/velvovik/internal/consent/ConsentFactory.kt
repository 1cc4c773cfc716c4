/*
 * Creates the consent components: a consent flow backed by Google's User Messaging Platform, and a
 * Material bottom-sheet dialog for consent UI. The dialog is built and configured entirely through
 * reflection: it cannot be cancelled, has no drag gesture, opens fully expanded and uses the SDK's
 * consent layout.
 */
package com.velvovik.internal.consent

import com.velvovik.sdk.android.R

internal object ConsentFactory {
internal fun createConsentFlow(context: android.content.Context): ConsentPlatform {
    return UmpConsentFlow(context)
}

internal fun createConsentDialog(activity: android.app.Activity): android.app.Dialog {
    // Each reflective lookup or call throws to the caller if the Material class or method cannot
    // be found or invoked.
    val dialog = com.google.android.material.bottomsheet.BottomSheetDialog::class.java.getConstructor(android.content.Context::class.java).newInstance(activity) as android.app.Dialog

    com.google.android.material.bottomsheet.BottomSheetDialog::class.java.getMethod("setCancelable", Boolean::class.java).invoke(dialog, false)
    com.google.android.material.bottomsheet.BottomSheetDialog::class.java.getMethod("setDismissWithAnimation", Boolean::class.java).invoke(dialog, true)
    com.google.android.material.bottomsheet.BottomSheetDialog::class.java.getMethod("setContentView", Int::class.java).invoke(dialog, R.layout.cas_consent_layout)
    // The behavior's setters are looked up on its runtime class, taken from whatever getBehavior
    // returns.
    val behavior = com.google.android.material.bottomsheet.BottomSheetDialog::class.java.getMethod("getBehavior").invoke(dialog)
    val behaviorClass = behavior.javaClass
    behaviorClass.getMethod("setDraggable", Boolean::class.java).invoke(behavior, false)
    behaviorClass.getMethod("setState", Int::class.java).invoke(behavior, com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED)

    return dialog
}
}
