/*
 * Stand-in for the licensing library's checker (com.google.android.vending.licensing), the client
 * of a licence server that is not to be had here. It always refuses: every check answers
 * dontAllow with the not-licensed reason.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
