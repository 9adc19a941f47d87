/*
 * Stand-in for the licensing library's server-managed policy (see LicenseChecker): it keeps no
 * licence, since the stand-in checker never grants one.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
