// Stand-in for Google's User Messaging Platform ConsentForm (com.google.android.ump, not served by any registry
// here). Showing the form shows no UI: the user's consent is taken as given and the form is dismissed at once.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        information.setConsentFormAvailable(false);
        listener.onConsentFormDismissed(null);
    }
}
