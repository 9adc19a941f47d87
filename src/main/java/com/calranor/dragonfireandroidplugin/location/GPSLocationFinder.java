/*
 * Requests high-accuracy location updates through Google Play services' fused location API once
 * the device has its location providers on and the user grants fine-location permission. onCreate
 * builds the listener and the client, which the static fields share; onStart connects and onStop
 * disconnects, and startLocationUpdates only requests updates while the client is connected. A
 * denied permission is reported to Unity as an empty country string.
 */
package com.calranor.dragonfireandroidplugin.location;

import android.Manifest;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.playservices.GoogleApiClientCallbacks;
import com.calranor.dragonfireandroidplugin.utils.ANDMPermissions;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

public class GPSLocationFinder 
{
    static GoogleApiClient mGoogleApiClient = null;
    static boolean needsGPSLocation = false;
	static GPSLocationListner listner = null;
  
    public synchronized void buildGoogleApiClient()
    {
		// The connection and failure callbacks each get their own GoogleApiClientCallbacks object.
		mGoogleApiClient = new GoogleApiClient.Builder(DFMainActivity.GetCurrentActivity())
			.addConnectionCallbacks(new GoogleApiClientCallbacks())
			.addOnConnectionFailedListener(new GoogleApiClientCallbacks())
			.addApi(LocationServices.API)
			.build();
    }
	
	public LocationRequest createLocationRequest()
    {
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates every 10 s, but accepts them as often as every 5 s when another source produces
        // them.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		return mLocationRequest;
    }
	
	public void onCreate()
	{
		listner = new GPSLocationListner();
		buildGoogleApiClient();
	}

	public void onPause()
	{
    }
	   
	public void onResume() 
	{
	}
	
	public void onStart()
	{
		if (mGoogleApiClient != null)
		{
			mGoogleApiClient.connect();
		}		
	}
	
	public void onStop()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
		{  
			mGoogleApiClient.disconnect();
		}
	}
	
	public void startLocationUpdates()
	{	
		// Returns with nothing sent when GPS or network location is off.
		if (!GPSUtil.isGPSEnable())
			return;
		ANDMPermissions.RequestForPermission(Manifest.permission.ACCESS_FINE_LOCATION, false, new ANDMPermissions.Callback() {
			@Override
			public void onPermissionGranted(String permission) {
				DFMainActivity.GetCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Waits one second on the UI thread; if the client has not connected by
						// then, no updates are requested and nothing retries.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
								{
									LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), listner);
								}

							}
						}, 1000);
					}
				});

			}

			@Override
			public void onPermissionDenied(String permission) {
				UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.COUNTRY, "");

			}

			@Override
			public void onPermissionShowRationale(String permission) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// After a rationale the whole flow restarts a second later, including the
						// provider check and the permission request.
						startLocationUpdates();
					}
				}, 1000);


			}
		});
	}
	
	protected void stopLocationUpdates() 
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, listner);
		}
    }
}
