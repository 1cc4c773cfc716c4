// Stands in for Bigo's ads SDK (sg.bigo.ads.api): the view a native ad draws its media into.
package sg.bigo.ads.api;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }
}
