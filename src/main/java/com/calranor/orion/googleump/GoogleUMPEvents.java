/*
 * Receives consent form results; success arrives as code 0 with an empty message.
 */
package com.calranor.orion.googleump;

public interface GoogleUMPEvents {
    void OnConsentFormDismissed(int errorCode, String errorMessage);
}
