/*
 * Decides whether the game counts as licensed through Google Play's licensing library, caching a
 * positive result in shared preferences. A single instance, built lazily from the current
 * activity, holds the checker. PerformLicenseTest either settles the result at once or starts an
 * asynchronous server check whose callback fills the static flags. Callers poll IsLicenseTestDone
 * and then read IsGameLicensed; FailedToPerformLicenseTest reads the last stored denial reason.
 */
package com.calranor.dragonfireandroidplugin.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;

public class DragonFireLicenseChecker {
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final String LOG_TAG = "LVL";
    private static Context mContext = null;
    /**
     * Static flags written by PerformLicenseTest and the callback; they start false and are not
     * kept across process restarts.
     */
    private static boolean isLicensed = false;
    private static boolean isLicenseTested = false;
    private static DragonFireLicenseChecker _instance = null;
    private static SharedPreferences sharedPref; //have all the data for DF prefs on disc.

    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    private static final byte[] SALT = new byte[]
    {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0
    }; // Generate your own 20 random bytes, and put them here.

    public static DragonFireLicenseChecker Instance()
    {
        if (_instance == null)
        {
            _instance = new DragonFireLicenseChecker();
        }

        return _instance;
    }

    private DragonFireLicenseChecker()
    {
        mContext = DFMainActivity.GetCurrentActivity();
        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        sharedPref = mContext.getSharedPreferences("LCHECK", Context.MODE_PRIVATE);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        mChecker = new LicenseChecker(
                mContext,
                new ServerManagedPolicy(mContext,
                        new AESObfuscator(SALT, mContext.getPackageName(), deviceId)),
                        // Your public licensing key.
                        BASE64_PUBLIC_KEY);
    }

    private boolean IsLicenseCheckDoneSucessfully()
    {
        // A missing key reads as 0, so a fresh install has no cached success and goes to the
        // server.
        int lprefVal = sharedPref.getInt("LVALUE", 0);
        return lprefVal == 1;
    }

    private static void saveLpref(int val)
    {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(("LVALUE"), val);
        editor.commit();
    }

    public boolean FailedToPerformLicenseTest()
    {
        // 291 equals the licensing library's Policy.RETRY code, which dontAllow stores as the
        // reason when the check must be retried.
        final int RETRY_NETWORK = 291;

        int lprefVal = sharedPref.getInt("LVALUE", 0);
        return lprefVal == RETRY_NETWORK;
    }

    public boolean IsGameLicensed()
    {
        return isLicensed;
    }

    public boolean IsLicenseTestDone()
    {
        return isLicenseTested;
    }

    public void PerformLicenseTest()
    {
        // Cleared first so polling callers wait until one of the branches below or the callback
        // finishes.
        isLicenseTested = false;

        PackageManager pm = DFMainActivity.GetCurrentActivity().getPackageManager();
        String pkg = pm.getInstallerPackageName(mContext.getPackageName());

        LogUtil.PrintVerbose(LOG_TAG, "inside doCheck " + pkg + " : IsLicenseCheckDoneSucessfully() = " + IsLicenseCheckDoneSucessfully());

        // Only installs from Play count: the installer must be com.android.vending or contain
        // "google"; an unknown (null) installer fails at once without a network call.
        if (pkg == null || (!pkg.equals("com.android.vending") && !pkg.contains("google")))
        {
            isLicensed = false;
            isLicenseTested = true;
        }
        else if (IsLicenseCheckDoneSucessfully())
        {
            isLicensed = true;
            isLicenseTested = true;
        }
        else
        {
            // Asynchronous: the flags stay unset until the callback runs.
            mChecker.checkAccess(mLicenseCheckerCallback);
        }
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {

        @Override
        public void allow(int reason)
        {
            LogUtil.PrintVerbose(LOG_TAG, "inside allow: " + reason);

            saveLpref(1);
            isLicensed = true;
            isLicenseTested = true;

        }

        @Override
        public void dontAllow(int reason)
        {
            LogUtil.PrintVerbose(LOG_TAG, "inside DNT allow: " + reason);

            // The reason overwrites any earlier value, which is what FailedToPerformLicenseTest
            // later reads.
            saveLpref(reason);
            isLicensed = false;
            isLicenseTested = true;
        }

        @Override
        public void applicationError(int errorCode)
        {
            LogUtil.PrintVerbose(LOG_TAG, "applicationError : errorCode = " + errorCode);

            // Errors leave nothing stored, so the next PerformLicenseTest asks the server again
            // unless a success was cached earlier.
            isLicensed = false;
            isLicenseTested = true;
            if (DFMainActivity.GetCurrentActivity().isFinishing())
            {
                return;
            }
        }
    }
}
