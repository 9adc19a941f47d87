/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), an ad consent service that is
 * not to be had here. There is no consent server: no consent form is ever required or available,
 * so none is shown, and the privacy options form answers with an error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform
{
    private static final int INVALID_OPERATION = 3;
    private static ConsentInformation consentInformation;

    public static ConsentInformation getConsentInformation(Context context)
    {
        if (consentInformation == null)
        {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        listener.onConsentFormDismissed(new FormError(INVALID_OPERATION, "Privacy options form is not required"));
    }
}
