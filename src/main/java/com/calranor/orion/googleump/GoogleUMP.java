package com.calranor.orion.googleump;

import android.app.Activity;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Helper class to manage Google User Messaging Platform consents
 */
public class GoogleUMP {
    /**
     * Fetched once per GoogleUMP and shared by every request and query below.
     */
    private final ConsentInformation consentInformation;
    private final Activity mainActivity;
    private final GoogleUMPEvents googleUMPEvents;

    public GoogleUMP(final Activity activity, final GoogleUMPEvents events) {
        mainActivity = activity;
        googleUMPEvents = events;

        consentInformation = UserMessagingPlatform.getConsentInformation(mainActivity);
    }

    /**
     * Returns null when neither debug option is set, so no debug settings are built. A null or
     * empty testDeviceId both count as unset.
     */
    private ConsentDebugSettings createConsentDebugSettings(final String testDeviceId, final boolean simulateEurope) {
        ConsentDebugSettings result = null;

        if ((testDeviceId != null && !testDeviceId.equals("")) || simulateEurope) {
            ConsentDebugSettings.Builder builderDebugSettings = new ConsentDebugSettings.Builder(mainActivity);
            if (testDeviceId != null && !testDeviceId.equals("")) {
                // Check your logcat output for the test device hashed ID e.g.
                // "Use new ConsentDebugSettings.Builder().addTestDeviceHashedId(""A10F532BC3133BB8CB9369BCC35AE1A1"") to get test ads on this device."
                builderDebugSettings.addTestDeviceHashedId(testDeviceId);
            }

            if (simulateEurope) {
                builderDebugSettings.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);
            }

            result = builderDebugSettings.build();
        }

        return result;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Returns true if a consent form is available and ready to be loaded
     */
    public boolean isConsentFormAvailable() {
        return consentInformation.isConsentFormAvailable();
    }

    /**
     * Returns true if the privacy options entry point is required
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Load and show the consent form if it's required
     *
     * @param ageConsentFilter If the user is under the age of consent, set to true to tag the request as such.
     * @param testDeviceId     Hashed ID of a test device, printed in the logcat output in debug mode<br>
     *                         e.g. "Use new ConsentDebugSettings.Builder().addTestDeviceHashedId(""A10F532BC3133BB8CB9369BCC35AE1A1"") to get test ads on this device."<br>
     *                         IMPORTANT: This should be used for debug only
     * @param simulateEurope   Set to true to simulate the user being in the European Economic Area (EEA).
     *                         IMPORTANT: This should be used for debug only
     */
    public void loadAndShowConsentFormIfRequired(boolean ageConsentFilter, final String testDeviceId, final boolean simulateEurope) {

        // Parameters are rebuilt on each call, so the debug and under-age options apply only to
        // this request.
        ConsentRequestParameters params =
                new ConsentRequestParameters.Builder()
                        .setConsentDebugSettings(createConsentDebugSettings(testDeviceId, simulateEurope))
                        .setTagForUnderAgeOfConsent(ageConsentFilter)
                        .build();


        // The form is loaded only after the consent info update succeeds. Every path ends in
        // exactly one OnConsentFormDismissed call: failures pass the FormError code and message,
        // success passes 0 and "".
        consentInformation.requestConsentInfoUpdate(
                mainActivity,
                params,
                () -> {
                    // UMP also calls back with a null error when no form was required, so success
                    // is reported even when nothing was shown.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            mainActivity,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    googleUMPEvents.OnConsentFormDismissed(loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                                    return;
                                }

                                // Consent has been gathered.
                                googleUMPEvents.OnConsentFormDismissed(0, "");
                            }
                    );
                },
                requestConsentError -> googleUMPEvents.OnConsentFormDismissed(requestConsentError.getErrorCode(), requestConsentError.getMessage())
        );
    }

    /**
     * Helper method for testing purposes. Can be used to reset the user consent.<br/>
     * IMPORTANT: only for debugging purposes, don't use this on release.
     */
    public void resetConsent() {
        consentInformation.reset();
    }

    /**
     * Uses the same result convention as loadAndShowConsentFormIfRequired: 0 and "" on success,
     * FormError code and message otherwise.
     */
    public void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(mainActivity, formError -> {
            if (formError != null) {
                googleUMPEvents.OnConsentFormDismissed(formError.getErrorCode(), formError.getMessage());
                return;
            }

            googleUMPEvents.OnConsentFormDismissed(0, "");
        });
    }
}
