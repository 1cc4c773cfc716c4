// Stands in for Meta's Audience Network SDK (com.facebook.ads): the AdChoices mark of a native ad, as plain text.
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdOptionsView extends TextView {

    /** The layout argument is the ad's own layout; the stand-in does not use it. */
    public AdOptionsView(Context context, NativeAdBase ad, ViewGroup adLayout) {
        super(context);
        setText("AdChoices");
    }

    public void setIconSizeDp(int sizeDp) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    /** A single icon shows only the "i" mark. */
    public void setSingleIcon(boolean singleIcon) {
        setText(singleIcon ? "i" : "AdChoices");
    }
}
