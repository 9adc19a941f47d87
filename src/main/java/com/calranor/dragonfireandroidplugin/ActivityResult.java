/*
 * Routes the result of an activity that was started with a request code back to the game.
 * onActivityResult switches on that code and either checks the current system state again (GPS,
 * the notification setting, the storage permission) and reports it to Unity as a tagged string, or
 * passes the result code to a NativeAndroid callback. The class keeps no state of its own.
 * DFMainActivity forwards every result to it after the base class has handled it. Request codes
 * not listed here fall through the switch and do nothing.
 */
package com.calranor.dragonfireandroidplugin;

import android.Manifest;
import android.content.Intent;

import com.calranor.dragonfireandroidplugin.location.GPSLocationFinder;
import com.calranor.dragonfireandroidplugin.location.GPSUtil;
import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

public class ActivityResult {
    /**
     * A result is matched only by this number, so each constant must equal the code used when the
     * matching activity was started.
     */
    public static final int LOCATION_CODE                         = 0;
    public static final int NOTIFICATION_CODE                     = 1;
    public static final int STORAGE_PERMISSION_CODE               = 2;
    public static final int GOOGLE_PLAY_STORE_LAUNCH_CODE         = 3;
    public static final int LAUNCH_EXTERNAL_APP_CODE              = 4;
    public static final int GOOGLE_PLAY_SERVICES_SETTINGS_CODE    = 5;
    public static final int GOOGLE_PLAY_SERVICES_UPDATE_CODE      = 4673607;

    /**
     * i_data is never read. The first three branches ignore i_resultCode and query the live state
     * instead, because the user may have changed a setting whatever the result says.
     */
    public static void onActivityResult(int i_requestCode, int i_resultCode, Intent i_data) {
        switch(i_requestCode)
        {
            case LOCATION_CODE :
                if(GPSUtil.isGPSEnable())
                {
                    // A new GPSLocationFinder is built for each result, separate from the instance
                    // DFMainActivity keeps for its lifecycle calls.
                    GPSLocationFinder gpsLocationFinder = new GPSLocationFinder();
                    gpsLocationFinder.startLocationUpdates();
                }
                else
                {
                    //GPS disabled: send an empty country.
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.COUNTRY, "");
                }  
                break;

            case NOTIFICATION_CODE :
                boolean l_IsNotificationEnable = NativeAndroid._isNotificationEnabled();
        
                if(l_IsNotificationEnable) {
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.NOTIFICATION, "enabled");
                } else {
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.NOTIFICATION, "disabled");
                }
                break;

            case STORAGE_PERMISSION_CODE :
                //Check if access is granted.
                boolean l_IsStorageEnabled = NativeAndroid.HasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Every refusal is reported as "neveraskmeagain", so from here the game cannot
                // tell a one-time denial from a permanent one.
                if(l_IsStorageEnabled) {
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE, "enabled");
                } else {
                    //Permission is not granted.
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE, "neveraskmeagain");
                }
                break;

            case GOOGLE_PLAY_STORE_LAUNCH_CODE :
                NativeAndroid._OpenGamesStorePageOnActivityResult(i_resultCode);
                break;

            case LAUNCH_EXTERNAL_APP_CODE              :
                NativeAndroid._OpenExternalAppOnActivityResult(i_resultCode);
                break;
            // Both Play Services codes share one handler, which is also given the request code so
            // it can tell a return from settings apart from a return from an update.
            case GOOGLE_PLAY_SERVICES_SETTINGS_CODE    :
            case GOOGLE_PLAY_SERVICES_UPDATE_CODE      :
                NativeAndroid._UpdateGooglePlayServicesOnActivityResult(i_resultCode, i_requestCode);
                break;
        }
    }
}
