package com.calranor.dragonfireandroidplugin.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;

/*
 *  Ubisoft Push Notifications API for Unity3d code
 *
 *  Not thread safe.
 *
 */
@Deprecated
public class UbisoftPushNotification {
	/** TAG. */
	private static final String TAG = "UPN";


    private static UbisoftPushNotification _instance;


    private String gcmRegId = null;



    private Context context = null;

    private UbisoftPushNotification() {
		// The activity current at the first GetInstance call is kept for the singleton's lifetime.
		context = DFMainActivity.GetCurrentActivity();
	}

    public static UbisoftPushNotification GetInstance()
    {
    	if(_instance == null)
    	{
    		_instance = new UbisoftPushNotification();
    	}
    	return _instance;
    }
    private boolean IsPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }


    /**
     * Properties used in shared preferences string key to store GCM Registration Id
     */
    private static final String PROPERTY_REG_ID = "gcmRegistrationId";

    /**
     * Properties used in string key to store the App version into shared preferences when we
     * register to GCM and we get a registration id.
     */
    private static final String PROPERTY_APP_VERSION = "gcmApplicationVersion";

    /**
     * Gets the current app version code. If this value changes the stored GCM Registration id is
     * invalidated.
     *
     * @param context  Android Context
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.PrintError(TAG, "Could not get package name: " + e);
            // -1 never equals the Integer.MIN_VALUE default used in getRegistrationId, so a failed
            // lookup still compares as a mismatch against a missing stored version.
            return -1;
        }
    }

    /**
     * Gets the {@link SharedPreferences} where the GCM registration id is stored.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        // Shares the "DFMainActivity" preferences file, so key names must not clash with other
        // users of that file.
        return context.getSharedPreferences("DFMainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the GCM Sender id from the application meta-data key "com.gcm.sender"
     */
    private String getGCMSenderId()
    {
        String gcmSenderId = null;
        String NETCOM_GCM_SENDER_ID_KEY = "com.gcm.sender";
        String NETCOM_GCM_SENDER_ID_DOT = ".";
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appinfo.metaData;
            if (null != bundle) {
                String gcmSenderId_section = bundle.getString(NETCOM_GCM_SENDER_ID_KEY);
                if (!TextUtils.isEmpty(gcmSenderId_section)) {
                    // Keeps the part after the last dot, e.g. "app.sender.123" gives "123". With
                    // no dot, lastIndexOf is -1 and the whole string is kept.
                    gcmSenderId = gcmSenderId_section.substring(gcmSenderId_section.lastIndexOf(NETCOM_GCM_SENDER_ID_DOT) + 1);
                    LogUtil.PrintVerbose(TAG, "gcmSenderId is " + gcmSenderId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.PrintError(TAG, "Could not get package name: " + e);
        }
        return gcmSenderId;
    }


    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LogUtil.PrintVerbose(TAG, "Registration ID not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtil.PrintVerbose(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * null until Register runs with Play services available, otherwise "" or the stored id.
     */
    public String GetGCMRegistrationId() { return gcmRegId; }

    public void Register() {

        // Without Play services gcmRegId is left untouched.
        if(IsPlayServicesAvailable()) {
            gcmRegId = getRegistrationId(context);
            if(!gcmRegId.isEmpty())
                LogUtil.PrintVerbose(TAG, "gcm registration id is " + gcmRegId);
        }
    }
}
