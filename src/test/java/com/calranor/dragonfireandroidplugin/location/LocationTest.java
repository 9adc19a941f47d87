/*
 * Robolectric tests of the country lookup, each reading what reached Unity as
 * OnCountryNameRecieved. Most tests go through _askForGPS and the return from location settings.
 * There, the GPS provider's state and the fine-location permission decide between an empty
 * country, a permission request and a location request. The last two tests call the listener held
 * by GPSLocationFinder directly, with a shadowed geocoder.
 */
package com.calranor.dragonfireandroidplugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;
import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        // startGame clears the start-up messages, so each sent list holds only this test's
        // messages.
        game = UnityMessages.startGame();
    }

    /** The player comes back from the location settings that _askForGPS opened. */
    private void returnFromLocationSettings(boolean gpsOn)
    {
        LocationManager locationManager = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The network provider is on in every case, so only the GPS switch varies between tests.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        NativeAndroid._askForGPS();
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The result code is RESULT_CANCELED in every test, so the outcome depends only on the
        // providers' states.
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Two seconds lets work the activity posts after the result run.
        UnityMessages.idle(2);
    }

    @Test
    public void gpsLeftOffGivesAnEmptyCountry()
    {
        returnFromLocationSettings(false);
        // GPS left off ends the lookup at once with an empty country.
        assertEquals(List.of(""), UnityMessages.sent("OnCountryNameRecieved"));
    }

    @Test
    public void gpsOnWithThePermissionGoesOnToTheLocationRequest()
    {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        returnFromLocationSettings(true);
        // With the permission already granted, none is requested. No country is sent, because no
        // location update arrives in the test.
        assertNull(shadowOf(game).getLastRequestedPermission());
        assertEquals(List.of(), UnityMessages.sent("OnCountryNameRecieved"));
    }

    @Test
    public void aRefusedPermissionGivesAnEmptyCountry()
    {
        returnFromLocationSettings(true);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // Denying the requested permission ends the lookup with an empty country.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(""), UnityMessages.sent("OnCountryNameRecieved"));
    }

    @Test
    public void aLocationFoundGivesItsCountry()
    {
        Address address = new Address(Locale.FRANCE);
        address.setCountryName("France");
        // The shadow returns this list whatever the coordinates, and a new Location sits at 0, 0.
        shadowOf(GPSLocationFinder.listner.geocoder).setFromLocation(List.of(address));

        // Called directly, as if the provider had reported a fix.
        GPSLocationFinder.listner.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(List.of("France"), UnityMessages.sent("OnCountryNameRecieved"));
    }

    @Test
    public void aLocationWithNoAddressGivesAnEmptyCountry()
    {
        // An empty list takes the isEmpty branch and gives an empty country.
        shadowOf(GPSLocationFinder.listner.geocoder).setFromLocation(List.of());
        GPSLocationFinder.listner.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(""), UnityMessages.sent("OnCountryNameRecieved"));
    }
}
