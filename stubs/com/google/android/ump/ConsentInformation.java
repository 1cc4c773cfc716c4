// Stand-in for Google's User Messaging Platform ConsentInformation (com.google.android.ump, not served by any
// registry here): a consent service with no network that answers from its own state. Consent is not required
// unless a test sets another status, a failing update or an available form.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int REQUIRED = 2;
        public static final int NOT_REQUIRED = 1;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /**
     * Starts at NOT_REQUIRED, while the real service reports UNKNOWN (0) until an update; this
     * stub has no UNKNOWN status.
     */
    private int consentStatus = ConsentStatus.NOT_REQUIRED;
    private boolean consentFormAvailable = false;
    private FormError updateError = null;

    public void requestConsentInfoUpdate(
            Activity activity,
            ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure
    ) {
        if (updateError != null) {
            onFailure.onConsentInfoUpdateFailure(updateError);
        } else {
            onSuccess.onConsentInfoUpdateSuccess();
        }
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public void setConsentFormAvailable(boolean consentFormAvailable) {
        this.consentFormAvailable = consentFormAvailable;
    }

    /**
     * A non-null error makes every later update fail with it.
     */
    public void setUpdateError(FormError updateError) {
        this.updateError = updateError;
    }
}
