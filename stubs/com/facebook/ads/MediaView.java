// Stands in for Meta's Audience Network SDK (com.facebook.ads): the view a native ad shows its media in.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
