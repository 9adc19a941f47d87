/*
 * Hosts the Unity player and ties Android lifecycle events to the game plugin. onCreate sets up
 * cutout and fullscreen handling, sends any push or deep-link extras to Unity, and builds the GPS
 * finder that the start, stop, resume and pause callbacks then drive. The static m_act, set in
 * onCreate, is read by the getters, by the window helpers and by PushReceiverDeepLinkActivity to
 * decide whether the game is running. A stored "isGameClosed" flag is set false in onResume and
 * true when leaving, so finding it false at the next onCreate is taken as a crash. Activity
 * results and permission results are forwarded to ActivityResult and ANDMPermissions.
 */
package com.calranor.dragonfireandroidplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.android.support.Main;
import com.calranor.dragonfireandroidplugin.google.DragonFireLicenseChecker;
import com.calranor.dragonfireandroidplugin.location.GPSLocationFinder;
import com.calranor.dragonfireandroidplugin.notifications.LocalNotificationManager;
import com.calranor.dragonfireandroidplugin.notifications.UbisoftGCMReceiver;
import com.calranor.dragonfireandroidplugin.utils.ANDMPermissions;
import com.calranor.dragonfireandroidplugin.utils.CrashHandler;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;
import com.calranor.dragonfireandroidplugin.utils.PreferencesManager;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;
import com.unity3d.player.UnityPlayerActivity;

public class DFMainActivity extends UnityPlayerActivity
{
    private static final String           TAG                     = "DFMainActivity";
    /**
     * Preference key for the clean-exit flag. A stored false means the last write happened while
     * the game was in the foreground.
     */
    private static final String           isGameClosedKey         = "isGameClosed";
    /**
     * Compile-time switch that FetchDisplayCutout checks together with the API level.
     */
    private static final boolean          ENABLE_NOTCH_SUPPORT    = true;
    
    static Runnable                       mRunnable;
    /**
     * Null until the first onCreate in this process. PushReceiverDeepLinkActivity checks it to
     * choose between launching this activity and sending the push data directly.
     */
    static DFMainActivity                 m_act;
    
    boolean                               mRequestingLocationUpdates = true;
    /**
     * Created in onCreate. The lifecycle overrides call it without a null check, so they depend on
     * onCreate having run first.
     */
    GPSLocationFinder                     m_gpsLocationFinder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {            
        Main.ServiceStart(this);

        // If this instance already holds a player, it is quit and dropped before super.onCreate
        // creates its own.
        if(mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);              
        // Set immediately after super.onCreate because the two cutout helpers below reach the
        // window through GetCurrentActivity().
        m_act = this;
        LogUtil.PrintDebug(TAG,"onCreate");

        EnableDisplayContentInCutoutArea();
        FetchDisplayCutout();
        // A plain launch still sends a message: with no extras, the message and deep link fall
        // back to null, the type becomes "ubisoft", and Unity receives "||||ubisoft".
        ParseDeeplinkData(getIntent());

        m_gpsLocationFinder = new GPSLocationFinder();
        m_gpsLocationFinder.onCreate();

        // It must also run before onResume, which resets the flag to false and would hide how the
        // previous session ended.
        CheckIfAppCrashed(); //make sure before crash handler is created
        CrashHandler.CreateCrashHandler();

        DragonFireLicenseChecker.Instance().PerformLicenseTest();
        
        UbisoftGCMReceiver.FetchToken();
        LocalNotificationManager.CreateNotificationChannels(this);
    }

    public static Activity GetCurrentActivity()
    {
        //Retourne l'activity courante
        return DFMainActivity.m_act;
    }

    /**
     * Returns the same static reference as GetCurrentActivity, typed as this class so callers can
     * reach its members.
     */
    public static DFMainActivity GetDFMainActivity()
    {
        //Retourne l'activity courante
        return DFMainActivity.m_act;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        ANDMPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Destroy the game.
     */
    @Override
    public void onDestroy() 
    {
        try
        {
            // The base teardown runs first. If it throws, the crash handler is left in place, the
            // flag is not set, and the exception is reported to Unity instead.
            super.onDestroy();

            // Destroy Crash Handler
            CrashHandler.DestroyCrashHandler();
            PreferencesManager.setBoolean(this,isGameClosedKey, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnDestroy", e.getMessage(), e.getStackTrace());
        }
   
    }
    
    /**
     * Pauses the game.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

            NativeAndroid.OnPause();
            // Moving to the background counts as a clean close, so a process killed while paused
            // is not later reported as a crash.
            PreferencesManager.setBoolean(this,isGameClosedKey, true );

            // Stop GPS.
            m_gpsLocationFinder.onPause();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnPause", e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.PrintVerbose(TAG,"onActivityResult resultCode:"+resultCode+" requestCode:"+requestCode);
        // Dispatched after the base call, so UnityPlayerActivity also sees every result.
        ActivityResult.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) 
    {
        LogUtil.PrintDebug(TAG,"onNewIntent");
        // The new intent is not stored with setIntent, so getIntent() still returns the launch
        // intent afterwards.
        ParseDeeplinkData(intent);
    }

    /**
     * Ends the process directly, without the usual lifecycle callbacks, so the closed flag that
     * they keep is set here.
     */
    public void QuitGame()
    {           
        PreferencesManager.setBoolean(this, isGameClosedKey, true);
        System.exit(0);
    }


    @Override
    public void onResume()
    {
        try
        {                
          super.onResume();

          NativeAndroid.OnResume();
          // Marks the session as open. It stays false only if the process ends before any of the
          // paths that set it back to true.
          PreferencesManager.setBoolean(this,isGameClosedKey, false );

          m_gpsLocationFinder.onResume();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnResume", e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    public void onUserLeaveHint()
    {
        try
        {
            // Pressing Home calls this before onPause, so the flag is already true when the pause
            // starts.
            PreferencesManager.setBoolean(this,isGameClosedKey, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnUserLeaveHint", e.getMessage(), e.getStackTrace());
        }
    }
    
    /**
     * Reads the flag with a default of false, so a first run with nothing stored counts as a
     * crash: getBoolean returns false, which is negated to true.
     */
    private void CheckIfAppCrashed()
    {
        //the game was not closed properly if the closed flag is not set
        boolean l_wasGameCrashed = !PreferencesManager.getBoolean(this,isGameClosedKey , false);

        if (l_wasGameCrashed)
        {
            LogUtil.PrintVerbose(this,"ROM: File Exists with crash submit and delete it...");

            //Submit crash
            NativeAndroid.SetCrashStatus(true);
        }
        else
        {
            LogUtil.PrintVerbose(this,"ROM: File Exists with no crash delete it...");
            NativeAndroid.SetCrashStatus(false);
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            // Start GPS
            m_gpsLocationFinder.onStart();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnStart", e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    protected void onStop()
    {
        try 
        {
            super.onStop();
            // Stop GPS.
            m_gpsLocationFinder.onStop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityMessageUtils.SendExceptionCaughtToUnity("OnStop", e.getMessage(), e.getStackTrace());
        }
    }

    @Override
    public void onLowMemory()
    {
        // Low memory is reported twice: as an exception entry and as a LOWMEMORY tag message.
        super.onLowMemory();
        UnityMessageUtils.SendExceptionCaughtToUnity("OnLowMemory", "LowMemory", null);
        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.LOWMEMORY, "LowMemAndroid");
    }
    
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only the three RUNNING levels are forwarded, which means memory is short while the app
        // is still running. Background levels such as TRIM_MEMORY_UI_HIDDEN are ignored.
        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
           level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW     ||
           level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) 
        {
            UnityMessageUtils.SendExceptionCaughtToUnity("OnLowMemory", "TrimMemory:"+level, null);
            UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.LOWMEMORY, "LowMemAndroid");
        }
    }
    
    /**
     * Packs the five fields into one pipe-separated string and maps null to empty. For example,
     * deep link "a", id null, title "T", message null and type "x" give "a||T||x". A '|' inside
     * any field shifts every later field on the Unity side.
     */
    static void SendDeepLinkingInformationToUnity(final String deepLinkData,final String pID,final String pTitle,final String pMessage,final String pType)
    
    {
        //Using |(Pipe) as Unity's SendMessage can send only one string value at a time
        final String dataToSend = (deepLinkData == null ? "" : deepLinkData) + "|"+ (pID == null ? "" : pID) + "|" + (pTitle == null ? "" : pTitle) +
                                  "|" + (pMessage == null ? "" : pMessage) + "|" + (pType == null ? "" : pType);
        LogUtil.PrintVerbose(TAG,"SendDeepLinkingInformationToUnity dataToSend:"+dataToSend);

        // new Handler() binds to the calling thread's Looper, so callers must be on a thread that
        // has one, such as the main thread in onCreate or onNewIntent.
        final Handler mHandler = new Handler();
        // The first send waits one second. After each exception the runnable posts itself again
        // two seconds later, and this repeats until a send succeeds.
        mHandler.postDelayed(mRunnable = new Runnable() {//Run after a 1 second delay
            @Override
            public void run() {
                try {
                    UnityMessageUtils.sendMessageToUnity("OnAppOpened", dataToSend);
                } catch (Exception e) {
                    mHandler.postDelayed(this, 2000);//Run again after 2 seconds if exception is thrown
                    UnityMessageUtils.SendExceptionCaughtToUnity("DeepLinkData", e.getMessage(), e.getStackTrace());
                }
            }
        },1000);
    }

    /**
     * Push keys are read first, then "body" and "url" are used as fallbacks for the message and
     * the deep link. An empty type becomes "ubisoft", and the "action" extra is only logged.
     */
    private void ParseDeeplinkData(Intent pIntent)
    {
        if(pIntent == null)
        {
            return;
        }

        String l_ID   = pIntent.getStringExtra(PushReceiverDeepLinkActivity.PUSH_ID);
        String l_Title = pIntent.getStringExtra(PushReceiverDeepLinkActivity.PUSH_TITLE);

        String l_message = pIntent.getStringExtra(PushReceiverDeepLinkActivity.PUSH_MESSAGE);
        String l_deeplink = pIntent.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK);
        String l_PushType = pIntent.getStringExtra(PushReceiverDeepLinkActivity.PUSH_TYPE);

        if(l_message == null || l_message.isEmpty()) {
            l_message = pIntent.getStringExtra("body");
        }

        if(l_deeplink == null || l_deeplink.isEmpty()) {
            l_deeplink = pIntent.getStringExtra("url");
        }

        if(l_PushType == null || l_PushType.isEmpty()) {
            l_PushType = "ubisoft";
        }
        
        String l_action = pIntent.getStringExtra("action");

        LogUtil.PrintVerbose(TAG,"PushReceived : action = "+l_action+" : id = "+l_ID+" : title = "+l_Title+" : message = "+l_message+" : pushType = "+l_PushType+" : deeplinkdata = "+l_deeplink);

        SendDeepLinkingInformationToUnity(l_deeplink, l_ID, l_Title, l_message, l_PushType);
    }

    private void EnableDisplayContentInCutoutArea()
    {
        LogUtil.PrintVerbose(TAG, "EnableDisplayContentInCutoutArea : Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // Enable the layout in Display Cutout mode only for devices with API 28 or higher
        if (Build.VERSION.SDK_INT >= 28)
        {
            Window window = GetCurrentActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            LogUtil.PrintVerbose(TAG, "EnableDisplayContentInCutoutArea : layoutParams.layoutInDisplayCutoutMode = " + layoutParams.layoutInDisplayCutoutMode);

            // SHORT_EDGES lets content extend into the cutout on the short edges of the screen,
            // and the flags added next make the window fullscreen.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private  void FetchDisplayCutout()
    {

        // Enable fetching the display cutout only for devices with API 28 or higher
        if (Build.VERSION.SDK_INT >= 28 && ENABLE_NOTCH_SUPPORT == true)
        {
             // The listener runs each time insets are dispatched to the content view, so Unity can
             // receive the safe areas more than once.
             View view = GetCurrentActivity().findViewById(android.R.id.content);
             LogUtil.PrintVerbose(TAG, "FetchDisplayCutout : view = " + view);

            // Fetch the content root view and add a Window Insets listener
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    try
                    {
                        // Fetch the Display Cutout from the Window Insets
                        DisplayCutout displayCutout = insets.getDisplayCutout();

                        LogUtil.PrintVerbose(TAG, "FetchDisplayCutout : displayCutout = " + displayCutout);

                        if (displayCutout != null)
                        {
                            // Concatenate the safe areas around the display cutout with a pre-defined symbole
                            String left = displayCutout.getSafeInsetLeft() + "|";
                            String bottom = left + displayCutout.getSafeInsetBottom() + "|";
                            String right = bottom + displayCutout.getSafeInsetRight() + "|";
                            String top = right + displayCutout.getSafeInsetTop();

                            // Send the information to Unity
                            UnityMessageUtils.sendMessageToUnity("OnApplyWindowInsets", top);
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures are only logged and nothing is sent to Unity. The insets are
                        // still returned below.
                        LogUtil.PrintError(TAG, "Error gettting displaycutout");
                    }

                    // Return the Window Insets so that other potential listeners can handle them
                    return insets;
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied on every focus gain, and only on API 28 or higher, the
        // same threshold as the cutout setup in onCreate.
        if (hasFocus && Build.VERSION.SDK_INT >= 28)
        {
            View view = GetCurrentActivity().getWindow().getDecorView();
            // Immersive fullscreen layout
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  // immersive mode
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |  // hide nav bar
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |  // hide status bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
