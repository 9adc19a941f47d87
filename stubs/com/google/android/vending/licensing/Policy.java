/*
 * Stand-in for the licensing library's policy (see LicenseChecker): only the reason it refuses
 * with.
 */
package com.google.android.vending.licensing;

public interface Policy
{
    int NOT_LICENSED = 0x0231;
}
