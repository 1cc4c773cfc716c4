// Stands in for AppLovin's ad display (com.applovin.impl.sdk): a plain full-screen ad dialog with a Close button
// above the ad content, used by the stand-in's exchange and MAX ads.
package com.applovin.impl.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdDialog {

    private AdDialog() {
    }

    /** Shows the ad in the activity; a tap on the content clicks it, Close hides it. */
    public static void show(Activity activity, String text, Runnable onClick, Runnable onHidden) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        TextView content = new TextView(activity);
        content.setText(text);
        content.setOnClickListener(v -> onClick.run());
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> onHidden.run());
        dialog.show();
    }
}
