/*
 * Stand-in for outside code that DFMainActivity starts first and that is not to be had here. It
 * starts nothing.
 */
package com.android.support;

import android.content.Context;

public class Main
{
    public static void ServiceStart(Context context)
    {
    }
}
