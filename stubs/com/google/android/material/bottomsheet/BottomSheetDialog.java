// Stand-in for Material Components' BottomSheetDialog (com.google.android.material:material is an AAR on Google's
// repository, not served by any registry here): a plain dialog whose content sits at the bottom of the window.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetDialog extends Dialog {
    private final BottomSheetBehavior behavior = new BottomSheetBehavior();

    public BottomSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // The stand-in has no animations.
    public void setDismissWithAnimation(boolean dismissWithAnimation) {
    }

    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // An expanded sheet takes its content's full height; any other state keeps the default size.
            if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
