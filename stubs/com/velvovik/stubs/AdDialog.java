// Part of the ad-network stand-ins in stubs/ (no SDK of its own): the plain full-screen ad they show, a dialog with a
// Close button above the ad content.
package com.velvovik.stubs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdDialog {

    private AdDialog() {
    }

    /** Shows the ad; a tap on the content clicks it, Close dismisses it. */
    public static Dialog show(Context context, CharSequence text, Runnable onClick, Runnable onHidden) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(context);
        content.setText(text);
        content.setOnClickListener(v -> onClick.run());
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> onHidden.run());
        dialog.show();
        return dialog;
    }
}
