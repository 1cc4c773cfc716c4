// Stand-in for Google's User Messaging Platform entry point (com.google.android.ump, not served by any registry
// here). One consent service is shared by the process; a form loads only while that service has one available.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final ConsentInformation information = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return information;
    }

    public static void loadConsentForm(
            Context context,
            OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure
    ) {
        if (information.isConsentFormAvailable()) {
            onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
        } else {
            onFailure.onConsentFormLoadFailure(
                    new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built.")
            );
        }
    }
}
