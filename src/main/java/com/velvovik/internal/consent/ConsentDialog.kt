package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Built-in bottom sheet, used when Material's BottomSheetDialog cannot be created: the content sits
 * at the bottom of the window.
 */
internal class ConsentDialog(context: Activity) : Dialog(context) {

    /**
     * A prepared dialog has no title bar, so the layout set next fills the whole sheet.
     */
    var isPrepared = false

    var state: SheetState? = null

    fun initState() {
        // A new state starts with closeOnTouch true but does not apply it to the dialog until the
        // property is set.
        state = SheetState()
    }

    override fun setContentView(layoutResID: Int) {
        // Android requires window features to be requested before the content is set; a later call
        // throws.
        if (isPrepared) requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.setContentView(layoutResID)
    }

    inner class SheetState {
        /**
         * Whether a touch outside the sheet closes the dialog.
         */
        var closeOnTouch = true
            set(value) {
                field = value
                // Keeps the dialog's behaviour in step with the property.
                setCanceledOnTouchOutside(value)
            }

        /**
         * Moves the sheet to a bottom sheet state: 3 (expanded) lays it at full width along the
         * bottom of the window, and any other state closes it.
         */
        fun setState(state: Int) {
            // Collapsed, hidden and every other state dismiss the dialog rather than moving it.
            if (state != BottomSheetBehavior.STATE_EXPANDED) {
                dismiss()
                return
            }
            window?.apply {
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
