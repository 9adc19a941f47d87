/*
 * Turns one location update into a country name for Unity. The geocoder, built once per listener
 * from the activity current at construction, is asked for at most one address at the update's
 * coordinates. Its country name is sent under the COUNTRY tag, or an empty string when there is
 * none or the lookup throws, and then location updates are stopped through a new
 * GPSLocationFinder.
 */
package com.calranor.dragonfireandroidplugin.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

import java.util.List;

/**
 * Sends the country of the first location found to Unity, or an empty country when the geocoder
 * finds none, then stops the updates.
 */
public class GPSLocationListner implements LocationListener
{
    /**
     * Package-visible so that LocationTest can reach it through GPSLocationFinder.listner and fix
     * what its shadow returns.
     */
    final Geocoder geocoder = new Geocoder(DFMainActivity.GetCurrentActivity());

    @Override
    public void onLocationChanged(Location location)
    {
        // Starts empty, and every path reaches the send below, so Unity gets a message even when
        // no country is found.
        String country = "";
        try
        {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // A null list, an empty list or a null country name each leave the empty string in
            // place.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryName() != null)
            {
                country = addresses.get(0).getCountryName();
            }
        }
        catch (Exception e)
        {
            // Any exception from the lookup is only logged, and the empty country is still sent.
            LogUtil.PrintError("GPSLocationListner", "Geocoder failed : " + e.getMessage());
        }

        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.COUNTRY, country);
        // Updates stop only after the send, so the country has already gone to Unity by then.
        new GPSLocationFinder().stopLocationUpdates();
    }
}
