/*
 * Runs GoogleUMP against the User Messaging Platform classes under stubs, where consent is never
 * required and no form is available. Gathering consent dismisses with no error and allows ads, the
 * privacy options form answers with error 3, and reset withdraws permission again.
 */
package com.calranor.orion.googleump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleUMPTest
{
    @Test
    public void consentIsGatheredWithNoFormAndThePrivacyFormAnswersAnError()
    {
        List<String> dismissals = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each dismissal is recorded as "code|message"; a dismissal with no error shows as "0|".
        GoogleUMP ump = new GoogleUMP(activity, (code, message) -> dismissals.add(code + "|" + message));
        // The consent information is a static singleton in UserMessagingPlatform, so this clears
        // whatever an earlier test left.
        ump.resetConsent();
        assertFalse(ump.canRequestAds());

        ump.loadAndShowConsentFormIfRequired(true, "TEST-DEVICE", true);
        assertEquals(List.of("0|"), dismissals);
        assertTrue(ump.canRequestAds());
        assertFalse(ump.isConsentFormAvailable());
        assertFalse(ump.isPrivacyOptionsRequired());

        ump.showPrivacyOptionsForm();
        assertEquals("3|Privacy options form is not required", dismissals.get(1));

        ump.resetConsent();
        assertFalse(ump.canRequestAds());
    }
}
