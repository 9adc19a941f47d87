/*
 * Checks the static NativeAndroid methods that Unity calls for device and app facts, language and
 * country, toasts and alert boxes, quitting and log filtering. Each test starts the game activity
 * through UnityMessages.startGame, here with a "message" extra. The static calls take no activity,
 * so they have to find the running one, as _GetCurrentActivity confirms. Fake values go onto
 * Robolectric shadows (memory info, file system stats, telephony) before the calls that read them.
 * Work that is shown later is given a UnityMessages.idle before its effect is asserted.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        // The "message" extra on this launch intent is the text _getPushNotifMessage must later
        // return.
        game = UnityMessages.startGame(new Intent().putExtra("message", "Welcome back"));
    }

    @Test
    public void theGameReadsTheDeviceAndAppFacts() throws Exception
    {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 × 1024 × 1024 × 1024 bytes is 3 GiB, which _GetDeviceRAM is expected to report in MiB
        // as 3072.
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // At Robolectric's fixed block size of 4096 bytes, 512 available blocks are 2,097,152
        // bytes, which _GetAvailableDiskSpace must report as 2.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 512, 512);
        // A file under files/UnityCache/bundles is what _GetApplicationDiskSpaceUsage must count,
        // including nested folders.
        File cache = new File(game.getFilesDir(), "UnityCache/bundles");
        cache.mkdirs();
        try (RandomAccessFile bundle = new RandomAccessFile(new File(cache, "a.bundle"), "rw"))
        {
            // setLength makes the file 3 × 1024 × 1024 = 3,145,728 bytes without writing data, so
            // the usage reads as 3.
            bundle.setLength(3 * 1024 * 1024);
        }

        // The expected values tie this test to the SDK level 35 used by the runner, and to version
        // code 257 and version name 5.4.2 of the app under test.
        assertEquals(35, NativeAndroid._GetAndroidVersion());
        assertEquals(3072, NativeAndroid._GetDeviceRAM());
        assertEquals(2f, NativeAndroid._GetAvailableDiskSpace(), 0.001);
        assertEquals(3f, NativeAndroid._GetApplicationDiskSpaceUsage(), 0.001);
        assertEquals("257", NativeAndroid._GetVersionCode());
        // GetAppInfo must begin with these lines in this order, separated by "\n".
        assertTrue(NativeAndroid.GetAppInfo().startsWith("Package: com.calranor.dragonfireandroidplugin\nVersion Code: 257\nVersion Name: 5.4.2\nAndroid: Android SDK: 35"));
        assertTrue(NativeAndroid._GetDeviceInfoForCSTS().contains(";android API Level:35;"));
        assertEquals("Welcome back", NativeAndroid._getPushNotifMessage());
        assertTrue(NativeAndroid._isNotificationEnabled());
        assertTrue(NativeAndroid._IsAtLeastQ());
        assertEquals(game, NativeAndroid._GetCurrentActivity());

        // Unity asks from its own thread, where Play services answer that they are missing.
        AtomicReference<String> advertisingId = new AtomicReference<>();
        // The call is made off the main thread, as from Unity's thread; join makes the value set
        // there visible before the assert.
        Thread unity = new Thread(() -> advertisingId.set(NativeAndroid._GetAdvertisingId()));
        unity.start();
        unity.join();
        // With Play services missing, the result must be an empty string, and the error goes to
        // Unity under "OnExceptionCaught" with the "NA_GetAdvertisingID|" prefix.
        assertEquals("", advertisingId.get());
        assertTrue(UnityMessages.sent("OnExceptionCaught").get(0).startsWith("NA_GetAdvertisingID|"));
    }

    @Test
    public void theLanguageAndCountryFollowTheNetworkThenTheSim()
    {
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty network country must make the lookup fall back to the SIM country, here "pt".
        shadowOf(telephony).setNetworkCountryIso("");
        shadowOf(telephony).setSimCountryIso("pt");
        assertEquals("pt", NativeAndroid._GetCountryCodeFromTelephony());

        // Locale.setDefault affects the whole process, so the old locale is kept and put back in
        // finally for later tests.
        Locale before = Locale.getDefault();
        try
        {
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals("pt_PT", NativeAndroid._GetSystemLanguage());
            shadowOf(telephony).setNetworkCountryIso("br");
            // Once a network country is set it replaces the locale's country: language "pt" with
            // network "br" gives "pt_BR".
            assertEquals("pt_BR", NativeAndroid._GetSystemLanguage());
        }
        finally
        {
            Locale.setDefault(before);
        }
    }

    @Test
    public void toastsAndAlertBoxesShowAndTheirButtonsAnswer()
    {
        NativeAndroid._ShowToastMessage("Saved", true);
        // The main looper is idled before each look, because the toast and the dialogs below are
        // only expected after posted work has run.
        UnityMessages.idle(1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        List<String> clicks = new ArrayList<>();
        NativeAndroid.DialogBoxOnClick listener = new NativeAndroid.DialogBoxOnClick()
        {
            public void onClick()
            {
                clicks.add("ok");
            }

            public void onCancel()
            {
                clicks.add("cancel");
            }
        };
        NativeAndroid.AlertBoxWithOnClick("Title", "Sure?", listener);
        UnityMessages.idle(1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(alert).getMessage().toString());
        // Each click is followed by an idle so its callback runs before the next box opens, which
        // leaves one entry per button in click order.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UnityMessages.idle(1);
        NativeAndroid.AlertBoxWithOnClick("Title", "Sure?", listener);
        UnityMessages.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        UnityMessages.idle(1);
        assertEquals(List.of("ok", "cancel"), clicks);

        // With no listener, a button only closes the box.
        NativeAndroid._alertBoxNormal("Title", "Note");
        UnityMessages.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UnityMessages.idle(1);
        // getLatestAlertDialog still returns the box after it closes, so isShowing being false
        // shows that the click dismissed it.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void quittingEndsTheProcess()
    {
        // ExitTrap turns System.exit into an Exit exception that carries the status, and its close
        // removes the security manager even when the exception is caught.
        try (ExitTrap trap = new ExitTrap())
        {
            NativeAndroid._QuitGame();
            fail("the game did not quit");
        }
        catch (ExitTrap.Exit exit)
        {
            // _QuitGame must exit with status 0.
            assertEquals(0, exit.status);
        }
    }

    @Test
    public void debugLogsCanBeSilenced()
    {
        try
        {
            // The log switch is static, so it is turned back on in finally even if an assertion
            // fails; otherwise it would stay off for later tests.
            NativeAndroid.EnableDebugLogs(false);
            LogUtil.PrintError("DeviceTest", "hidden");
            LogUtil.PrintVerbose(this, "hidden");
            // Neither an error nor a verbose line may reach the log while logging is disabled.
            assertTrue(ShadowLog.getLogsForTag("DeviceTest").isEmpty());
        }
        finally
        {
            NativeAndroid.EnableDebugLogs(true);
        }
        LogUtil.PrintWarning(this, "shown");
        // The warning logged with this test object as the source is expected under the tag
        // "DeviceTest", and it is the first entry because nothing was logged while disabled.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("DeviceTest").get(0).type);
    }
}
