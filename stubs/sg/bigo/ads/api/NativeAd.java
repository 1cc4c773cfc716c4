// Stands in for Bigo's ads SDK (sg.bigo.ads.api): a native ad whose assets the app lays out itself.
package sg.bigo.ads.api;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public interface NativeAd extends Ad {

    enum CreativeType {
        IMAGE,
        VIDEO
    }

    String getTitle();

    String getDescription();

    String getCallToAction();

    String getAdvertiser();

    /** Warning text some ads must show, or null. */
    String getWarning();

    CreativeType getCreativeType();

    boolean hasIcon();

    float getMediaContentAspectRatio();

    void setAdInteractionListener(AdInteractionListener listener);

    void registerViewForInteraction(ViewGroup container, MediaView mediaView, ImageView iconView,
                                    AdOptionsView adOptionsView, List<View> clickableViews);
}
