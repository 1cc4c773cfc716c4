// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): shows a spot's ad as a plain banner view; impression once it is on screen, click on tap.
package com.fyber.inneractive.sdk.external;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InneractiveAdViewUnitController extends UnitController {

    private boolean impressed;

    public void setEventsListener(InneractiveAdViewEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void bindView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setText("Banner ad");
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> reportClick());
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!impressed) {
                    impressed = true;
                    reportImpression();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
