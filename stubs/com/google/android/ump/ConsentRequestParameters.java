/*
 * Stand-in for the User Messaging Platform's request parameters (see UserMessagingPlatform). With
 * no consent server to send them to, it keeps none of them.
 */
package com.google.android.ump;

public class ConsentRequestParameters
{
    public static class Builder
    {
        public Builder setConsentDebugSettings(ConsentDebugSettings settings)
        {
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
