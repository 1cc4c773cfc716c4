// Stands in for Bigo's ads SDK (sg.bigo.ads.api): the ad choices corner of a native ad.
package sg.bigo.ads.api;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {

    public AdOptionsView(Context context) {
        super(context);
    }
}
