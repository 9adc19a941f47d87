/*
 * Logs the Play services client's connection lifecycle under the "GoogleApiClient" tag. Connection
 * and suspension go to verbose output, and a failure is logged as an error with the
 * ConnectionResult's string form. None of the callbacks retries or changes any state.
 */
package com.calranor.dragonfireandroidplugin.playservices;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;

/**
 * Logs the Play services client's connection, suspension and failure.
 */
public class GoogleApiClientCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "GoogleApiClient";

    @Override
    public void onConnected(Bundle connectionHint)
    {
        LogUtil.PrintVerbose(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // The cause is logged as its raw integer, undecoded.
        LogUtil.PrintVerbose(TAG, "onConnectionSuspended cause:" + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        LogUtil.PrintError(TAG, "onConnectionFailed : " + result);
    }
}
