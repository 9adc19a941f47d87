/*
 * Stand-in for the User Messaging Platform's debug settings (see UserMessagingPlatform). With no
 * consent server to send them to, it keeps none of them.
 */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings
{
    public interface DebugGeography
    {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder addTestDeviceHashedId(String hashedId)
        {
            return this;
        }

        public Builder setDebugGeography(int geography)
        {
            return this;
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings();
        }
    }
}
