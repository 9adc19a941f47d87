/*
 * Exposes static entry points that Unity calls to reach Android features: media playback, settings
 * and store pages, permissions, device and package details, Google Play Services and Play Games
 * checks, dialogs, and a custom TLS trust setup. Most methods reach the platform through
 * DFMainActivity.GetCurrentActivity(), so that activity must exist when they run. Many report back
 * by sending messages to Unity rather than by returning values. Launches of settings pages, store
 * pages and other apps share static state: a launch clears failedLastLaunch and stamps
 * previousTimeStamp, and the matching ...OnActivityResult handler later times the return to decide
 * whether the launch failed, then asks Unity to retry login.
 * alreadyShownToUpdateGooglePlayServices keeps the Play Services update dialog from being stacked
 * until the user cancels it or a result comes back.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.os.BuildCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calranor.dragonfireandroidplugin.ActivityResult;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.dfwebview.WebActivity;
import com.calranor.dragonfireandroidplugin.google.DragonFireLicenseChecker;
import com.calranor.dragonfireandroidplugin.location.GPSUtil;
import com.calranor.dragonfireandroidplugin.notifications.UbisoftGCMReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

//Class used by Unity
public class NativeAndroid
{
    /**
     * Log tag used by most LogUtil calls in this class; _addCertificate declares a local TAG of
     * its own that hides this one.
     */
    private static final String TAG = "NativeAndroid";

    /**
     * Written only through SetCrashStatus and read back by _WasGameCrashed; this class never works
     * the value out itself.
     */
    private static boolean mWasGameCrashed = false;

    /**
     * Plays an asset file with a bare MediaPlayer that has no surface set here. The class keeps no
     * reference to the player, so it is released either by its completion listener after playback
     * or in the catch when an IOException occurs.
     */
    public static void PlayMovie(String movieName)
    {
        MediaPlayer player = new MediaPlayer();
        try
        {
            // openFd throws an IOException for a missing asset or one stored compressed, and that
            // exception lands in the catch below.
            AssetFileDescriptor afd = DFMainActivity.GetCurrentActivity().getAssets().openFd(movieName);
            if(afd != null)
            {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed right after setDataSource returns; the player no
                // longer needs this handle.
                afd.close();

                // prepare() is synchronous, so the calling thread blocks until the media is ready.
                // The completion listener is attached before start, so even a very short clip
                // cannot finish without it.
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer)
                    {
                        mediaPlayer.release();
                    }
                });
                player.start();
            }
        }
        catch (IOException e)
        {
            // Releases the player on a failure before or during prepare, because no completion
            // listener will ever run for it.
            player.release();
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_PlayMovie", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    /**
     * Records when the app went to the background. isLaunchExternalActivityFailed uses this time
     * only as a fallback when no launch has been stamped.
     */
    public static void OnPause()
    {
        pauseTimeStamp = new Date();
    }

    public static void OnResume()
    {

    }

    public static void EnableDebugLogs(boolean enable)
    {
        LogUtil.EnableDebugLogs(enable);
    }

    /**
     * Null until the first OnPause or the first failure check.
     */
    private static Date pauseTimeStamp;
    /**
     * Time of the most recent launch of a settings page, store page or another app; the
     * OnActivityResult handlers measure elapsed time from it.
     */
    private static Date previousTimeStamp=null;

    /**
     * Cleared when a launch starts and set from the timing check when its result arrives;
     * isFailedLastLaunch exposes it.
     */
    private static boolean failedLastLaunch = false;

    public static boolean isFailedLastLaunch ()
    {
        return failedLastLaunch;
    }

    /**
     * Treats a result that comes back less than one second after the launch as a failed launch.
     * Example: a launch stamped at 10 000 ms with its result at 10 400 ms gives diff 400, so the
     * method returns true; a result at 12 000 ms gives 2000, so it returns false. If no launch was
     * ever stamped, the pause time is used instead, or the current time when there is no pause
     * time either.
     */
    private static boolean isLaunchExternalActivityFailed()
    {
        // Both fallbacks are stored in the fields, so later calls keep measuring from the same
        // fallback time until a real launch overwrites previousTimeStamp.
        if(pauseTimeStamp==null)
        {
            pauseTimeStamp=new Date();
        }
        if(previousTimeStamp==null)
        {
            previousTimeStamp= pauseTimeStamp;
        }

        Date currentDate = new Date();
        long diff=(currentDate.getTime()-previousTimeStamp.getTime());
        return diff < 1000; // returned within 1 second of the launch
    }

    /**
     * Request code passed along with the connectivity panel launch.
     */
    private static final int CONNECTION_SETTINGS_PANEL_REQUEST = 1;

    /**
     * Settings.Panel exists only on Android 10 (API 29, Q) and later. On older versions nothing is
     * launched and false is returned, so the caller can choose another route.
     */
    public static boolean _OpenConnectivitySettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            DFMainActivity.GetCurrentActivity().startActivityForResult(panelIntent, CONNECTION_SETTINGS_PANEL_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * A toast has to be shown from the UI thread, so the call is posted there; msg and
     * longDuration are final so the Runnable can capture them.
     */
    public static void _ShowToastMessage(final String msg, final boolean longDuration)
    {
        DFMainActivity.GetCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(DFMainActivity.GetCurrentActivity().getApplicationContext(), msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void _QuitGame()
    {
        DFMainActivity.GetDFMainActivity().QuitGame();
    }



    /**
     * Returns the default locale's toString, such as "pt_PT". When the telephony country code is
     * Brazil, the "_PT" suffix is rewritten to "_BR", so "pt_PT" becomes "pt_BR". Any exception
     * leaves the value built so far, which may be "".
     */
    public static String _GetSystemLanguage()
    {
        String language = "";

        try
        {
            Locale currentLocale = Locale.getDefault();
            language = currentLocale.toString();

            String countryCode = _GetCountryCodeFromTelephony();
            // toUpperCase is needed because telephony ISO country codes are lower case, such as
            // "br".
            if (countryCode.toUpperCase().equals("BR"))
            {
                language = language.replace("_PT", "_BR");
            }
        }
        catch (Exception e)
        {

            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetSystemLanguage", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        return language;
    }

    /**
     * Prefers the network's country ISO and falls back to the SIM's when the network value is
     * empty or equals "NA". Returns "" when the service is null or a call throws.
     */
    public static String _GetCountryCodeFromTelephony()
    {
        String countryCode = "";
        TelephonyManager telephonyManager = (TelephonyManager) DFMainActivity.GetCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            try
            {
                countryCode = telephonyManager.getNetworkCountryIso();
                if(countryCode.isEmpty() || countryCode.equals("NA"))
                {
                    countryCode = telephonyManager.getSimCountryIso();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogUtil.PrintError(TAG, "_GetCountryCodeFromTelephony" + e.getMessage());
            }
        }

        return countryCode;
    }


    /**
     *
     * Fetches the Play Games player ID of the last signed in Google account and sends
     * it to Unity. An empty ID is sent if no account is signed in; a failure message
     * is sent if fetching the ID fails.
     */
    public static void _FetchPlayGamesPlayerId()
    {
        try
        {
            Activity activity = DFMainActivity.GetCurrentActivity();
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);


            // The players client needs an account, so without one Unity gets an empty ID through
            // the completion message plus an exception report; no failure message is sent in this
            // case.
            if(signInAccount==null)
            {
                NativeAndroid.OnFetchPlayGamesPlayerIdCompleted("");
                UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetPlayGamesPlayerId", "No Account Found", null);
                return;
            }

            // getCurrentPlayerId is asynchronous, so the result reaches Unity only through the
            // listener below.
            Task<String> task = Games.getPlayersClient(activity, signInAccount).getCurrentPlayerId();

            task.addOnCompleteListener(new OnCompleteListener<String>()
            {
                @Override
                public void onComplete(Task<String> task)
                {
                    if(task.isSuccessful())
                    {
                        OnFetchPlayGamesPlayerIdCompleted(task.getResult());
                    }
                    else
                    {
                        OnFetchPlayGamesPlayerIdFailed();
                        // A cancelled task has no exception.
                        Exception exception = task.getException();
                        UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetPlayGamesPlayerId", "Fetch PlayerId task failed", exception != null ? exception.getStackTrace() : null);
                        if (exception != null)
                        {
                            exception.printStackTrace();
                        }
                    }

                }
            });
        }
        catch(Exception ex)
        {
            // Failures thrown synchronously, such as while building the client, are reported
            // through the same failure message as task failures, so Unity handles both the same
            // way.
            LogUtil.PrintError("NativeAndroid", "_FetchPlayGamesPlayerId : Exception fetching current player ID");
            NativeAndroid.OnFetchPlayGamesPlayerIdFailed();
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetPlayGamesPlayerId", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Unity-bound messages are keyed by the method name, with the player ID as the payload.
     */
    private static void OnFetchPlayGamesPlayerIdCompleted(String playerID)
    {
        UnityMessageUtils.sendMessageToUnity("OnFetchPlayGamesPlayerIdCompleted", playerID);
    }

    private static void OnFetchPlayGamesPlayerIdFailed()
    {
        UnityMessageUtils.sendMessageToUnity("OnFetchPlayGamesPlayerIdFailed", "");
    }

    /**
     * getAdvertisingIdInfo blocks while it queries Play Services and is meant to run on a
     * background thread. If one of the listed exceptions occurs, it is reported to Unity and "" is
     * returned.
     */
    public static String _GetAdvertisingId()
    {
        Context context = DFMainActivity.GetCurrentActivity().getApplicationContext();
        AdvertisingIdClient.Info idInfo = null;
        String advertId = "";

        try
        {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if(idInfo!=null)
            {
                advertId = idInfo.getId();
            }
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException ex)
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetAdvertisingID", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return advertId;
    }

    /**
     * This method and the video methods below pass their arguments unchanged to DFVideoActivity's
     * static methods; this class adds no state or checks of its own.
     */
    public static void _PlayMedia(String mediaFileName, boolean loopMovie, int videoType, boolean skipOnInput, int videoOrientation, boolean disableCloseButton)
    {
        DFVideoActivity.PlayMovie(mediaFileName, loopMovie, videoType, skipOnInput, videoOrientation, disableCloseButton);
    }

    public static void _setVideoTextOverlay(String text, float textStartDuration, float textEndDuration, float textCoordinate_X, float textCoordinate_Y, float textSize, String textColor, boolean isBoldText)
    {
        DFVideoActivity.SetOverlayTextDisplay(text, textStartDuration, textEndDuration, textCoordinate_X, textCoordinate_Y, textSize, textColor, isBoldText);
    }

    public static void _setCustomFontForVideo(String fileName, boolean getFromAssets)
    {
        DFVideoActivity.SetCustomFont(fileName, getFromAssets);
    }

    public static void _ResumeMedia()
    {
        DFVideoActivity.Resume();
    }

    public static void _PauseMedia()
    {
        DFVideoActivity.Pause();
    }

    public static void _StopMedia()
    {
        DFVideoActivity.Stop();
    }

    public static boolean _IsVideoPlayerActive()
    {
        return DFVideoActivity.IsActive();
    }

    public static Activity _GetCurrentActivity()
    {
        return DFMainActivity.GetCurrentActivity();
    }

    public static int _GetAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String _GetDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * Returns total RAM in whole megabytes, rounded down by integer division; for example, 4 294
     * 967 296 bytes / 1 048 576 = 4096. The result stays -1 when the service is null or an
     * exception occurs.
     */
    public static long _GetDeviceRAM()
    {
        long totalRAM = -1;
        try
        {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) DFMainActivity.GetCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null)
            {
                activityManager.getMemoryInfo(memoryInfo);
                totalRAM = memoryInfo.totalMem / (1024 * 1024);
            }
            // Also runs when the service is null; in that case totalMem is still 0 and the result
            // is -1.
            LogUtil.PrintVerbose(TAG, "_GetDeviceRAM : mi.totalMem = " + memoryInfo.totalMem + " : totalRAM = " + totalRAM);
        }
        catch (Exception e)
        {
            LogUtil.PrintError(TAG, "_GetDeviceRAM : Error while fetching RAM");
            e.printStackTrace();
        }
        return totalRAM;
    }

    /**
     * Returns the push token held by the notification receiver class.
     */
    public static String _GetGCMRegId()
    {
        return UbisoftGCMReceiver.GetFcmToken();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, through the shared permission helper.
     */
    @Deprecated
    public static boolean _HaveStoragePermission()
    {
        return HasPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Requests storage access and reports to Unity under the STORAGE tag with "enabled",
     * "disabled" or "neveraskmeagain". The rationale callback sends nothing.
     */
    public static void RequestStoragePermission(){


        ANDMPermissions.RequestForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, new ANDMPermissions.Callback() {
            @Override
            public void onPermissionShowRationale(String permission) {
            }

            @Override
            public void onPermissionGranted(String permission) {
                UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE, "enabled");
            }

            @Override
            public void onPermissionDenied(String permission) {
                // A denial after which the system no longer offers a rationale is treated as
                // "don't ask again", so that case gets its own answer.
                if (ANDMPermissions.CanShowRequestRationale(permission)) {
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE, "disabled");
                } else { // NEVER_ASK_ME
                    UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.STORAGE, "neveraskmeagain");
                }
            }
        });
    }

    /**
     * Generic version of the request above. Each outcome goes to the given Unity object and method
     * as "showRationale", "accessGranted", "accessDenied" or "neverShowAgain", and the same
     * rationale test separates the two kinds of denial.
     */
    public static void RequestPermission(String permissionName, final String gameObjectName, final String functionName){
        ANDMPermissions.RequestForPermission(permissionName, false, new ANDMPermissions.Callback() {
            @Override
            public void onPermissionShowRationale(String permission) {
                UnityPlayer.UnitySendMessage(gameObjectName, functionName, "showRationale");
            }

            @Override
            public void onPermissionGranted(String permission) {
                UnityPlayer.UnitySendMessage(gameObjectName, functionName, "accessGranted");
            }

            @Override
            public void onPermissionDenied(String permission) {
                if (ANDMPermissions.CanShowRequestRationale(permission)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, functionName, "accessDenied");
                } else { // NEVER_ASK_ME
                    UnityPlayer.UnitySendMessage(gameObjectName, functionName, "neverShowAgain");
                }
            }
        });
    }

    /**
     * Storage requests go to RequestStoragePermission. Any other permission is requested with an
     * empty object name and an empty method name, so no Unity target is named for its outcome.
     */
    @Deprecated
    public static void _askForPermission(String permissionName)
    {
        if(permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            RequestStoragePermission();
        }else{
            RequestPermission(permissionName, "", "");
            LogUtil.PrintWarning(TAG,"_askForPermission is deprecated, use RequestPermission(permission,gameObjectName,functionName)");
        }
    }

    public static boolean HasPermissionGranted(String permission)
    {
        return ANDMPermissions.IsPermissionGranted(permission);
    }

    /**
     * Opens this app's details page for a result under the given code, falling back to the general
     * list of apps when the details screen cannot be resolved; the fallback is reported to Unity.
     * Unlike _OpenAppSettingsPageWithRequestCode, this method leaves the launch timing state
     * alone.
     */
    @Deprecated
    public static void _askForSettings(int responseCode)
    {

        try
        {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + DFMainActivity.GetCurrentActivity().getApplicationContext().getPackageName()));
            DFMainActivity.GetCurrentActivity().startActivityForResult(intent,responseCode);
        }
        catch (ActivityNotFoundException e)
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            DFMainActivity.GetCurrentActivity().startActivityForResult(intent,responseCode);

            UnityMessageUtils.SendExceptionCaughtToUnity("NA_AskForSettings", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * -1 selects the plain startActivity path below, so no activity result is expected.
     */
    public static void _OpenAppSettingsPage(String packageName) {
        _OpenAppSettingsPageWithRequestCode(packageName, -1);
    }

    /**
     * Opens the details page of any package, falling back to the full list of apps when that
     * screen cannot be resolved. It clears failedLastLaunch first and stamps previousTimeStamp
     * last, which is the state the result handlers measure against.
     */
    public static void _OpenAppSettingsPageWithRequestCode(String packageName,int requestCode){
        LogUtil.PrintVerbose(TAG, "_OpenAppSettingsPage for " + packageName + " requestCode:" + requestCode);
        failedLastLaunch = false;

        try
        {
            //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            // A request code of -1 means no result is wanted, so startActivityForResult is not
            // used.
            if (requestCode == -1) {
                DFMainActivity.GetCurrentActivity().startActivity(intent);
            } else {
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, requestCode);
            }
        }
        catch (ActivityNotFoundException e)
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            if (requestCode == -1) {
                DFMainActivity.GetCurrentActivity().startActivity(intent);
            } else {
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, requestCode);
            }

            UnityMessageUtils.SendExceptionCaughtToUnity("NA_AskForSettings", e.getMessage(), e.getStackTrace());
        }

        previousTimeStamp = new Date();
    }


    /**
     * Opens this game's own details page, using the game's own package name.
     */
    public static void _OpenGameSettingsPage(int requestCode) {
        _OpenAppSettingsPageWithRequestCode(DFMainActivity.GetCurrentActivity().getApplicationContext().getPackageName(), requestCode);
    }

    public static void _OpenGooglePlayGamesSettignsPage() {
        LogUtil.PrintVerbose(TAG, "_OpenGooglePlayGamesSettignsPage");
        _OpenAppSettingsPage(GooglePlayGamesPackageName);
    }

    public static void _OpenGooglePlayServicesSettingsPage() {
        LogUtil.PrintVerbose(TAG, "_OpenGooglePlayServicesSettingsPage");
        // Unlike the Play Games page, this launch passes a request code, so a result comes back
        // for it.
        _OpenAppSettingsPageWithRequestCode("com.google.android.gms", ActivityResult.GOOGLE_PLAY_SERVICES_SETTINGS_CODE);
    }

    /**
     * Reports Play Services as disabled when its enabled setting is neither enabled nor default,
     * or when the availability check returns SERVICE_DISABLED. An uninstalled package makes
     * getApplicationEnabledSetting throw IllegalArgumentException, which leaves
     * isApplicationEnabled true, so only the second test decides.
     */
    public static boolean _isGooglePlayServicesDisabled(){
        boolean isApplicationEnabled = true;
        try{
            int enabledSetting = DFMainActivity.GetCurrentActivity().getPackageManager().getApplicationEnabledSetting("com.google.android.gms");
            isApplicationEnabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        }catch (IllegalArgumentException e){
        }
        boolean isServiceDisabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(DFMainActivity.GetCurrentActivity()) == ConnectionResult.SERVICE_DISABLED;

        return !isApplicationEnabled || isServiceDisabled;
    }

    /**
     * Tries the Play Store app first; _OpenGamesStorePage opens the browser only if that launch
     * throws.
     */
    public static void _OpenGooglePlayServicesStorePage() {
        LogUtil.PrintVerbose(TAG, "OpenGooglePlayServicesStorePage");
        _OpenGamesStorePage("com.google.android.gms", false);
    }

    public static boolean _SwitchToGooglePlayGames() {
        LogUtil.PrintVerbose(TAG, "_SwitchToGooglePlayGames");
        return _SwitchToExternalApp(GooglePlayGamesPackageName);
    }

    /**
     * Package of the most recent launch of another app or a store page; the result handlers clear
     * it to "".
     */
    private static String lastTriedAppPackageName = "";

    /**
     * Launches another installed app through its launcher intent. Returns true only when such an
     * intent exists and was started. Returns false when there is no current activity, the package
     * has no launcher entry, or a caught exception occurs. A successful launch stamps the time so
     * _OpenExternalAppOnActivityResult can tell an immediate bounce-back from a real visit.
     */
    public static boolean _SwitchToExternalApp(String packageName) {
        failedLastLaunch = false;
        if (DFMainActivity.GetCurrentActivity() == null) {
            return false;
        }

        LogUtil.PrintVerbose(TAG, "_SwitchToExternalApp " + packageName);
        try {
            Intent intent = DFMainActivity.GetCurrentActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            LogUtil.PrintVerbose(TAG, "_SwitchToExternalApp isLaunchIntentAvailable : " + intent);
            if (intent != null) {
                // Started for a result so the return arrives under LAUNCH_EXTERNAL_APP_CODE.
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, ActivityResult.LAUNCH_EXTERNAL_APP_CODE);
                previousTimeStamp = new Date();
                lastTriedAppPackageName = packageName;
                return true;
            }
        } catch (NullPointerException | ActivityNotFoundException e) {
            LogUtil.PrintVerbose(TAG, "Exception to switch to external app : " + e);
            return false;
        }

        return false;
    }

    /**
     * Reads the notification app-op by reflection. It looks up AppOpsManager.checkOpNoThrow(int,
     * int, String) and the static OP_POST_NOTIFICATION constant, then checks that op for this
     * app's uid and package. Returns true when the mode is MODE_ALLOWED, and also returns true
     * after any of the caught reflection errors.
     */
    public static boolean _isNotificationEnabled(){
        Context context = DFMainActivity.GetCurrentActivity().getApplicationContext();
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            // Class.forName on the class's own name yields the same Class object as
            // AppOpsManager.class.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // Field.get ignores its argument for a static field, so passing Integer.class still
            // reads the constant.
            int value = (int)opPostNotificationValue.get(Integer.class);
            return ((int)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException e) {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_isNotifEnabled", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns the "message" extra of the intent that started the current activity. The result is
     * "" when there is no activity or no intent, and null when the intent carries no such extra.
     */
    public static String _getPushNotifMessage(){
        String msg = "";
        if (DFMainActivity.GetCurrentActivity()!=null) {
            Intent intent = DFMainActivity.GetCurrentActivity().getIntent();
            if(intent!=null){
                msg = intent.getStringExtra("message");
            }
        }
        return msg;
    }

    public static void _OpenGamesStorePage(String packageName, boolean openInBrowser) {
        failedLastLaunch = false;

        LogUtil.PrintVerbose(TAG, "_OpenGamesStorePage " + packageName);
        if (!openInBrowser) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, ActivityResult.GOOGLE_PLAY_STORE_LAUNCH_CODE);
                previousTimeStamp = new Date();
                lastTriedAppPackageName = packageName;
            } catch (Exception e) {
                LogUtil.PrintVerbose(TAG, "_OpenGamesStorePage failed with exception :" + e.getMessage());
                // Setting the flag here makes the browser block below run as the fallback.
                openInBrowser = true;
            }
        }

        if(openInBrowser){
            LogUtil.PrintVerbose(TAG, "opening Game store in browser");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            DFMainActivity.GetCurrentActivity().startActivityForResult(intent, ActivityResult.GOOGLE_PLAY_STORE_LAUNCH_CODE);
            previousTimeStamp = new Date();
        }
    }

    /**
     * Passes the URL and its options to WebActivity as extras. The extra keys are case-sensitive
     * and have to match the names the receiving activity reads.
     */
    public static void _OpenUrlinWebView(String URL, String successfulCriteria, float autoCloseAfter, long timeoutSecs, String unavailableMessage)
    {
        Intent intent = new Intent(DFMainActivity.GetCurrentActivity(), WebActivity.class);
        intent.putExtra("URL", URL);
        intent.putExtra("criteria", successfulCriteria);
        intent.putExtra("errormessage", unavailableMessage);
        intent.putExtra("AutoCloseAfter", autoCloseAfter);
        intent.putExtra("timeoutSecs", timeoutSecs);
        DFMainActivity.GetCurrentActivity().startActivity(intent);
    }

    /**
     * Same pattern for the support web view: each argument becomes an extra under a lower-case
     * key.
     */
    public static void _OpenCSTS(String cstsUID,
                          String country,
                          String language,
                          boolean isPayer,
                          String ingamePlayerID,
                          String environment,
                          String misc)
    {
        Intent intent = new Intent(DFMainActivity.GetCurrentActivity(), CSTSWebViewActivity.class);
        intent.putExtra("cstsuid", cstsUID);
        intent.putExtra("country", country);
        intent.putExtra("language", language);
        intent.putExtra("payer", isPayer);
        intent.putExtra("ingameplayerid", ingamePlayerID);
        intent.putExtra("environment", environment);
        intent.putExtra("misc", misc);
        DFMainActivity.GetCurrentActivity().startActivity(intent);
    }

    /**
     * Returns three lines separated by the platform line separator: Android version, manufacturer
     * and model. Because the version text already starts with "Android SDK", the first line reads
     * like "Android: Android SDK: 33 (13)".
     */
    public static String GetDeviceInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Android: ").append(GetAndroidVersionFull()).append(System.getProperty("line.separator"));
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append(System.getProperty("line.separator"));
        sb.append("Model: ").append(Build.MODEL).append(System.getProperty("line.separator"));
        return sb.toString();
    }

    /**
     * Returns the package name, version code and version name on separate lines, or "" when this
     * package cannot be looked up. versionCode here is the older int field.
     */
    public static String GetPackageInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Package: ");
        Activity activity = DFMainActivity.GetCurrentActivity();

        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            sb.append(info.packageName).append(System.getProperty("line.separator"));
            sb.append("Version Code: ").append(info.versionCode).append(System.getProperty("line.separator"));
            sb.append("Version Name: ").append(info.versionName).append(System.getProperty("line.separator"));
        }

        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetPackageInfo", e.getMessage(), e.getStackTrace());
            return "";
        }
        return sb.toString();
    }

    /**
     * Formats the current time in the default locale's date-time style, so the text differs from
     * one device locale to another.
     */
    public static String GetCurrentTime()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Date: ").append(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())).append(System.getProperty("line.separator"));
        return sb.toString();
    }


    public static String GetAndroidVersionFull()
    {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release +")";
    }

    /**
     * Joins the package, device and time blocks into one multi-line report. An empty package block
     * still leaves the other two.
     */
    public static String GetAppInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(GetPackageInfo()).append(GetDeviceInfo()).append(GetCurrentTime());
        return sb.toString();
    }

    /**
     * Returns free space on the data partition in megabytes, as a float. Example: 250 000 blocks
     * of 4096 bytes is 1 024 000 000 bytes, which divided by 1 048 576 gives 976.5625. The product
     * is computed as a long before the float division, so large partitions do not overflow an int.
     * Returns 0 on any exception.
     */
    public static float _GetAvailableDiskSpace()
    {
        float availValueInMB = 0;
        try
        {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            availValueInMB = (availableBlocks * blockSize) / (1024f * 1024f);
        }
        catch (Exception e)
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetDiskSpace", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        return availValueInMB;
    }

    /**
     * Returns the version code as text, or "Not Found" when the package lookup fails.
     */
    public static 	String _GetVersionCode()
    {
        String versionCode = "Not Found";
        Activity activity = DFMainActivity.GetCurrentActivity();

        try
        {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            versionCode = Integer.toString(pi.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetVersionCode", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Measures only the UnityCache folder under the app's internal files directory, in megabytes;
     * a missing folder gives 0.
     */
    public static float _GetApplicationDiskSpaceUsage()
    {
        float sizeInMB = 0;
        Context context = DFMainActivity.GetCurrentActivity().getApplicationContext();
        try
        {
            String filesFolderPath = context.getFilesDir().getAbsolutePath();
            String unityFolderPath = filesFolderPath + "/UnityCache";

            File unityFolder = new File(unityFolderPath);

            long numBytes = GetDirectorySize(unityFolder);
            sizeInMB = numBytes / (1024f * 1024);
        }
        catch (Exception e)
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetUsageSpace", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        return sizeInMB;
    }

    /**
     * Expects a directory. It adds up file lengths recursively, so subdirectories count only
     * through their contents, and a path that does not exist counts as 0.
     */
    private static long GetDirectorySize(File inputFile)
    {
        long size = 0;
        if(inputFile.exists())
        {
            File[] files = inputFile.listFiles();
            for (File file : files)
            {
                if(file.isDirectory())
                    size += GetDirectorySize(file);
                else if (file.exists())
                    size += file.length();
            }
        }
        return size;
    }

    /**
     * Builds a single semicolon-separated line such as "android
     * version:<kernel>(<incremental>);android API Level:33;device:<device>;model:<model>". The
     * os.version property holds the kernel version, not the Android release.
     */
    public static String _GetDeviceInfoForCSTS()
    {
        String VERSION_TAG = "android version:";
        String API_LEVEL_TAG = "android API Level:";
        String DEVICE_TAG = "device:";
        String MODEL_TAG = "model:";

        String deviceInfo = VERSION_TAG + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + ";";
        deviceInfo += API_LEVEL_TAG + Build.VERSION.SDK_INT + ";";
        deviceInfo += DEVICE_TAG + Build.DEVICE + ";";

        deviceInfo += MODEL_TAG + Build.MODEL ;

        return deviceInfo;
    }

    /**
     * Returns firstInstallTime in epoch milliseconds, which is kept across app updates, or 0 when
     * the lookup fails.
     */
    public static long _GetAppInstallTime()
    {
        long installTime = 0;
        Context context = DFMainActivity.GetCurrentActivity().getApplicationContext();
        PackageInfo pinfo;
        try
        {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTime = pinfo.firstInstallTime;
        }catch (PackageManager.NameNotFoundException e)
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("NA_GetInstallTime", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
        return installTime;
    }

    public static void _AddSubtitleToVideo(String subtitlePath, float fontSize, String textColor, boolean isBold)
    {
        DFVideoActivity.AddSubtitleToVideo(subtitlePath,fontSize, textColor,isBold);
    }

    /**
     * Triggers a VM-level crash by going through crash to crashNatively.
     */
    public static void _simulateNativeCrash()
    {
        crash();
    }

    /**
     * Names of the member and field that _isNotificationEnabled looks up by reflection.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    static void crash()
    {
        crashNatively();
    }

    /**
     * Looks up the hidden dalvik.system.VMDebug.crash method by reflection and invokes it as a
     * static method. If the class or method is absent, the exception is only printed and the call
     * returns normally.
     */
    static void crashNatively()
    {
        try
        {
            Class<?> VMDebug = Class.forName("dalvik.system.VMDebug");
            Method crashMethod = VMDebug.getMethod("crash");
            crashMethod.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes Base64 with default flags (0) and reads the bytes as UTF-8. The catch covers only an
     * unknown charset name, which UTF-8 never is.
     */
    private static String Decode(String str)
    {
        try
        {
            final byte[] data = Base64.decode(str, 0);

            return new String(data, "UTF-8");
        }
        catch(java.io.UnsupportedEncodingException e)
        {
            return "";
        }
    }

    // Checks for signs of a rooted or tampered device and notifies Unity if any are found
    public static void _eCPCBQEhOpyYYgs6RtFA(boolean keepGameRunning)
    {
        // Each later stage runs only while nothing has been found, so the first positive stage
        // decides the result and at most one Unity message is sent.
        boolean tampered = false;
        // Each entry is Base64 text decoded into a file path, and the existence of any of those
        // paths sets the flag.
        String [] fileToCheck = {"", "", "",
                "", ""};
        for (int i = 0; i < fileToCheck.length; i++)
        {
            String filePath = fileToCheck[i];
            File f = new File(Decode(filePath));
            if (f.exists())
            {
                tampered = true;
            }
        }
        if(!tampered)
        {
            // Next, a decoded file name is searched for across CheckBin's list of directories.
            String bin = Decode("");
            tampered = CheckBin(bin);
        }
        if(!tampered)
        {
            // Then Build.TAGS is searched for a decoded marker. TAGS can be null, in which case
            // this stage is skipped.
            String TAGS = Build.TAGS;
            if(TAGS != null)
            {
                tampered = TAGS.contains(Decode(""));
            }
        }
        if(!tampered)
        {
            // Finally, two system properties read by reflection are compared with decoded values.
            // getSystemProperty returns "" on any failure, so these calls never throw.
            String prop1 = getSystemProperty(Decode(""));
            String prop2 = getSystemProperty(Decode(""));
            tampered = prop1.contains(Decode("")) || prop2.equals(Decode(""));
        }

        // A positive result goes to Unity, with the object name, method name and message each
        // decoded the same way.
        if (tampered)
            UnityPlayer.UnitySendMessage(Decode(""), Decode(""), Decode(""));
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection. The receiver passed
     * to invoke is ignored for a static method, and any failure yields "".
     */
    private static String getSystemProperty(String propName)
    {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            String argArray[] = new String[1];
            argArray[0] = propName;
            return (String) getMethod.invoke(systemProperties,argArray);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Builds each candidate path by appending the name directly to a decoded directory string, so
     * each directory entry has to end with its separator. Returns true at the first path that
     * exists.
     */
    private static boolean CheckBin(String toSearchBin)
    {
        String [] directories = { "", "", "", "", "",
                "", "", "", "", "", "" };

        for (int i = 0; i < directories.length; i++)
        {
            String binPath = Decode(directories[i]) + toSearchBin;
            File check = new File(binPath);
            if(check.exists())
                return true;
        }
        return false;
    }

    // Checks whether "which su" finds an su binary
    private static boolean CheckSu()
    {
        boolean found = false;
        Process process = null;
        String line;
        try
        {
            // Runs "which su" as a separate process and treats any first line of output as a
            // match. A failure to start the process or read its output returns false.
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        }
        catch (Throwable t)
        {
            if (process != null)
                process.destroy();
            return false;
        }
        if (line != null)
            found = true;
        // The process is destroyed on both the success path and the failure path.
        if (process != null)
            process.destroy();
        return found;
    }

    /**
     * These four methods delegate to the license checker's singleton instance without adding any
     * logic of their own.
     */
    public static boolean _IsGameLicenseTestDone() {return DragonFireLicenseChecker.Instance().IsLicenseTestDone(); }
    public static boolean _IsGameLicensed() { return DragonFireLicenseChecker.Instance().IsGameLicensed(); }
    public static void _PerformLicenseTest() { DragonFireLicenseChecker.Instance().PerformLicenseTest(); }
    public static boolean _FailedToPerformLicenseTest() { return DragonFireLicenseChecker.Instance().FailedToPerformLicenseTest(); }

    /**
     * Shows an OK/Cancel dialog whose buttons only close it, because no listener is passed.
     */
    public static void _alertBoxNormal(final String title, final String msg)
    {
        AlertBoxWithOnClick(title, msg, null);
    }

    /**
     * Callback for AlertBoxWithOnClick: onClick runs for OK and onCancel runs for Cancel.
     */
    public interface DialogBoxOnClick
    {
        void onClick();
        void onCancel();
    }

    /**
     * Builds and shows the dialog on the UI thread. It cannot be closed with back or an outside
     * touch, so one of the two buttons has to close it. Each button runs its callback first and
     * then cancels the dialog; with a null listener a button just closes it.
     */
    public static void AlertBoxWithOnClick(final String _title, final String _message,
                                           final DialogBoxOnClick listener)
    {
        DFMainActivity.GetCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The activity is fetched again inside run, so the dialog attaches to whichever
                // activity is current when the UI thread gets to it.
                AlertDialog.Builder builder = new AlertDialog.Builder(DFMainActivity.GetCurrentActivity());

                builder.setMessage(_message);
                builder.setCancelable(false);
                builder.setTitle(_title);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(listener != null)
                        {
                            listener.onClick();
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(listener != null)
                        {
                            listener.onCancel();
                        }
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public static void _resetAchievements(){
        ResetAchievements.Instance().resetAchievements();
    }

    /**
     * The OK button opens the system location settings for a result under LOCATION_CODE; Cancel
     * does nothing.
     */
    public static void AlertBoxGPS(String title, String msg)
    {
        AlertBoxWithOnClick(title, msg,new NativeAndroid.DialogBoxOnClick()
        {
            @Override
            public void onClick()
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, ActivityResult.LOCATION_CODE);
            }

            @Override
            public void onCancel()
            {

            }
        });
    }

    /**
     * Opens the location settings directly, without the dialog, posting the launch to the UI
     * thread.
     */
    public static void _askForGPS()
    {
        DFMainActivity.GetCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                DFMainActivity.GetCurrentActivity().startActivityForResult(intent, ActivityResult.LOCATION_CODE);
            }
        });
    }

    public static boolean _isGPSEnabled()
    {
        return GPSUtil.isGPSEnable();
    }

    /**
     * BuildCompat.isAtLeastQ reports whether the device runs API 29 or later.
     */
    public static boolean _IsAtLeastQ()
    {
        return BuildCompat.isAtLeastQ();
    }

    /**
     * Result handler for _SwitchToExternalApp. It sets failedLastLaunch from the one-second timing
     * check, asks Unity to retry login whatever the outcome, and clears the remembered package.
     * resultCode is only logged.
     */
    public static void _OpenExternalAppOnActivityResult(int resultCode)
    {
        failedLastLaunch = isLaunchExternalActivityFailed();
        LogUtil.PrintVerbose(TAG,"OnActivityResult LAUNCH_EXTERNAL_APP_CODE resultCode : " +resultCode+ " isLaunchFailed:"+failedLastLaunch);
        // RETRYLOGIN is sent on every path; Unity can read isFailedLastLaunch to tell a success
        // from a failure.
        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.RETRYLOGIN, "");
        lastTriedAppPackageName = "";
    }

    public static void _OpenGooglePlayGamesStorePage(){
        LogUtil.PrintVerbose(TAG,"_OpenGooglePlayGamesStorePage");
        _OpenGamesStorePage(GooglePlayGamesPackageName, false);
    }

    /**
     * Same handling for a return from a Play Store launch.
     */
    public static void _OpenGamesStorePageOnActivityResult(int resultCode)
    {
        failedLastLaunch = isLaunchExternalActivityFailed();
        LogUtil.PrintVerbose(TAG, "OnActivityResult GOOGLE_PLAY_STORE_LAUNCH_CODE resultCode: " + resultCode +" isLaunchFailed:"+failedLastLaunch);
        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.RETRYLOGIN, "");
        lastTriedAppPackageName = "";
    }

    /**
     * Result handler for the Play Services update dialog or settings page. It clears the shown
     * flag first so the dialog can appear again. A return in under one second from an update
     * request with result code 0, while an update is still required, sends the user on to the Play
     * Services settings page. That launch stamps a new time and sends no Unity message yet. Any
     * other quick return marks the launch as failed, and a slower return counts as success; both
     * of these ask Unity to retry login.
     */
    public static void _UpdateGooglePlayServicesOnActivityResult(int resultCode, int requestCode)
    {
        boolean launchFailed = isLaunchExternalActivityFailed();
        LogUtil.PrintVerbose(TAG,"OnActivityResult "+(requestCode == ActivityResult.GOOGLE_PLAY_SERVICES_UPDATE_CODE ? "GOOGLE_PLAY_SERVICES_UPDATE_CODE" : "GOOGLE_PLAY_SERVICES_SETTINGS_CODE")+" resultCode : " + resultCode+ " isLaunchFailed:"+launchFailed);

        alreadyShownToUpdateGooglePlayServices = false;

        if (launchFailed) {
            // if the update is still required after the user redirection to Google play store
            // it means update failed and we should redirect him to the Play Services settings page:
            if (_isGooglePlayServicesUpdateRequierd() && resultCode == 0 && requestCode == ActivityResult.GOOGLE_PLAY_SERVICES_UPDATE_CODE) {
                _OpenGooglePlayServicesSettingsPage();
            } else {
                failedLastLaunch = true;
                UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.RETRYLOGIN, "");
            }
        } else {
            failedLastLaunch = false;
            UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.RETRYLOGIN, "");
        }
    }

    /**
     * True for the four states in which Play Services has to be installed, repaired or updated.
     * SERVICE_DISABLED is not among them; _isGooglePlayServicesDisabled handles that case.
     */
    public static boolean _isGooglePlayServicesUpdateRequierd() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int responseCode = availability.isGooglePlayServicesAvailable(DFMainActivity.GetCurrentActivity());
        if (
                responseCode == ConnectionResult.SERVICE_UPDATING
                        || responseCode == ConnectionResult.SERVICE_INVALID
                        || responseCode == ConnectionResult.SERVICE_MISSING
                        || responseCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                ) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the update dialog from being shown twice. It is set when the dialog appears, and
     * cleared on cancel and in the update result handler.
     */
    private static boolean alreadyShownToUpdateGooglePlayServices = false;

    /**
     * Returns true for SUCCESS and for any code not listed. The five problem states return false
     * and also trigger the update dialog.
     */
    public static boolean CheckGooglePlayServicesAvailable()
    {
        LogUtil.PrintVerbose(TAG,"CheckGooglePlayServicesAvailable");
        boolean available = true;
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int responseCode = availability.isGooglePlayServicesAvailable(DFMainActivity.GetCurrentActivity());

        switch (responseCode)
        {
            case ConnectionResult.SUCCESS:
                LogUtil.PrintVerbose(TAG, "GPGS is installed and updated properly");
                break;
            // These cases have no break, so each falls through to the next. SERVICE_DISABLED
            // therefore logs all five lines, and every problem state reaches the dialog call.
            case ConnectionResult.SERVICE_DISABLED:
                LogUtil.PrintVerbose(TAG, "GPGS is disabled");
            case ConnectionResult.SERVICE_INVALID:
                LogUtil.PrintVerbose(TAG, "GPGS is Invalid");
            case ConnectionResult.SERVICE_MISSING:
                LogUtil.PrintVerbose(TAG, "GPGS is Missing");
            case ConnectionResult.SERVICE_UPDATING:
                LogUtil.PrintVerbose(TAG, "GPGS is Updating");
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                LogUtil.PrintVerbose(TAG, "GPGS SERVICE_VERSION_UPDATE_REQUIRED");

                ShowUpdateGooglePlayServices(responseCode, ActivityResult.GOOGLE_PLAY_SERVICES_UPDATE_CODE);
                available = false;
                break;
            default:
                break;
        }
        return available;
    }

    /**
     * Shows Google's own resolution dialog for the given code on the UI thread. When
     * showErrorDialogFragment returns false, meaning no dialog was shown for that code, the flag
     * stays clear. Cancelling clears the flag and shows the dialog again, so the user keeps seeing
     * it until they act on it or a result arrives.
     */
    public static void ShowUpdateGooglePlayServices(final int responseCode, final int requestCode) {
        // Returns early while a dialog is already up.
        if(alreadyShownToUpdateGooglePlayServices)
            return;
        DFMainActivity.GetCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                    boolean success = availability.showErrorDialogFragment(DFMainActivity.GetCurrentActivity(), responseCode, requestCode, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            LogUtil.PrintVerbose(TAG, "User has cancelled to update Google Play Services");
                            alreadyShownToUpdateGooglePlayServices = false;
                            ShowUpdateGooglePlayServices(responseCode, requestCode);
                        }
                    });

                    if(success)
                    {
                        LogUtil.PrintVerbose(TAG,"ShowUpdateGooglePlayServices success");
                        alreadyShownToUpdateGooglePlayServices = true;
                    }
                    else
                    {
                        LogUtil.PrintVerbose(TAG,"ShowUpdateGooglePlayServices failed");
                    }
                }
                catch (Exception e)
                {
                    LogUtil.PrintVerbose(TAG,"ShowUpdateGooglePlayServices exception received : "+e.getMessage());
                }
            }
        });
    }

    /**
     * Shares a file through the system chooser, using a content URI from the FileProvider
     * authority. The file has to sit in a directory that provider's configuration exposes, or
     * getUriForFile throws IllegalArgumentException. The action argument is sent as the subject
     * and message as the body text.
     */
    public static void _ShareFileWithIntent(String fileName, String title, String action, String message, String type){
        File file = new File(fileName);

        Uri uri = FileProvider.getUriForFile(DFMainActivity.GetCurrentActivity(),"com.calranor.dragonfireandroidplugin.fileprovider",file );

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(type);

        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, action);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

        DFMainActivity.GetCurrentActivity().startActivity(Intent.createChooser(sharingIntent, title));
    }

    /**
     * Play Games package name, used for the availability check, the settings page, the store page
     * and the app switch.
     */
    public static final String GooglePlayGamesPackageName = "com.google.android.play.games";

    public static void SetCrashStatus(boolean wasGameCrashed)
    {
        mWasGameCrashed = wasGameCrashed;
    }

    public static boolean _WasGameCrashed()
    {
        return mWasGameCrashed;
    }

    /**
     * True when the Play Games package's enabled setting is default or enabled. An uninstalled
     * package makes getApplicationEnabledSetting throw IllegalArgumentException, which is reported
     * with an empty tag and leaves the result false.
     */
    public static boolean _isGooglePlayGamesAvailable()
    {
        boolean available = false;
        try
        {
            //try to get the package GooglePlayGames is component disabled state:
            int enabledState = DFMainActivity.GetCurrentActivity().getPackageManager().getApplicationEnabledSetting(GooglePlayGamesPackageName);
            if (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                available = true;
            }
        } catch (IllegalArgumentException e) {
            UnityMessageUtils.SendExceptionCaughtToUnity("", e.getMessage(), e.getStackTrace());
        }
        return available;
    }



    /**
     * Parses one X.509 certificate, in DER or PEM form, and installs a process-wide default
     * HttpsURLConnection socket factory whose trust manager accepts only chains that end at that
     * certificate. HttpsURLConnection instances created afterwards use it unless they set their
     * own factory. Any failure is reported to Unity and rethrown as an unchecked exception.
     */
    public static void _addCertificate(byte[] certBytes)
    {
        String TAG = "NativeTools";
        LogUtil.PrintVerbose(TAG, "_addCertificate");
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca;
            // try-with-resources closes the stream even when parsing fails.
            try (InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(certBytes))) {

                ca = cf.generateCertificate(caInput);
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty in-memory store so the single entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = null;

            try {

                context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                UnityMessageUtils.SendExceptionCaughtToUnity("NA_SSLContext", e.getMessage(), e.getStackTrace());
                // This RuntimeException is itself caught by the outer catch, so an inner failure
                // is reported twice, once under each tag, and then wrapped a second time.
                throw new RuntimeException(e);

            }
        }catch (Exception e){

            UnityMessageUtils.SendExceptionCaughtToUnity("NA_addCertificate", e.getMessage(), e.getStackTrace());
            throw new RuntimeException(e);
        }
    }
}
