/*
 * Reports whether location is usable, which here means both the GPS and the network providers are
 * enabled; either one off, or no LocationManager, gives false.
 */
package com.calranor.dragonfireandroidplugin.location;

import android.content.Context;
import android.location.LocationManager;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;

public class GPSUtil 
{	
	public static boolean isGPSEnable()
	{
	    LocationManager locationManager = (LocationManager) DFMainActivity.GetCurrentActivity().getSystemService(Context.LOCATION_SERVICE); 
	    boolean isGPSEnable = false;
		boolean isNetworkEnable = false;
		
		// A missing LocationManager is logged and treated as disabled rather than thrown on.
		if (locationManager == null)
		{
			LogUtil.PrintError(GPSUtil.class, "LocationManager is null");
			return false;
		}
			
	    isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (isGPSEnable && isNetworkEnable)
			return true;
		else
			return false;
	}
}
