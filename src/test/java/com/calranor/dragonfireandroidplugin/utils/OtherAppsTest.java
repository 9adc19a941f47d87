/*
 * Covers bridge calls that leave the game for another app or a settings screen, and what the game
 * does when the player returns. Some static NativeAndroid fields outlive the activity, so a flag
 * and two time stamps are reset by reflection before the game starts. Each launch is read back
 * with getNextStartedActivityForResult and answered with receiveResult, which delivers the result
 * code to the game's onActivityResult. The tests then check the request code, the intent data and
 * what Unity was sent.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import com.calranor.dragonfireandroidplugin.ActivityResult;
import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest
{
    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        // The static flag would otherwise keep the update dialog from one test from showing in the
        // next.
        ReflectionHelpers.setStaticField(NativeAndroid.class, "alreadyShownToUpdateGooglePlayServices", false);
        // Both time stamps are cleared so the timing of a quick return starts fresh in each test.
        ReflectionHelpers.setStaticField(NativeAndroid.class, "previousTimeStamp", null);
        ReflectionHelpers.setStaticField(NativeAndroid.class, "pauseTimeStamp", null);
        game = UnityMessages.startGame();
    }

    private ShadowActivity.IntentForResult started()
    {
        return shadowOf(game).getNextStartedActivityForResult();
    }

    /** The player comes back from the other app: Android delivers its result to the game. */
    private void comeBack(ShadowActivity.IntentForResult launch, int resultCode)
    {
        // receiveResult finds the request code by matching this intent, so it has to be the very
        // intent that was started.
        shadowOf(game).receiveResult(launch.intent, resultCode, null);
    }

    @Test
    public void missingPlayServicesAskForAnUpdateOnce()
    {
        assertFalse(NativeAndroid.CheckGooglePlayServicesAvailable());
        // The second call also returns false, but only one dialog may be shown, as the count after
        // idling checks.
        assertFalse(NativeAndroid.CheckGooglePlayServicesAvailable());
        UnityMessages.idle(1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(NativeAndroid._isGooglePlayServicesUpdateRequierd());
        assertFalse(NativeAndroid._isGooglePlayServicesDisabled());
    }

    @Test
    public void anUpdateThatFailsAtOnceOpensThePlayServicesSettings()
    {
        // The activity is started here under request code 4673607; a cancelled result for that
        // code must open the settings of com.google.android.gms under code 5 and send nothing to
        // OnActivityResultRetryLogin.
        game.startActivityForResult(new Intent(Intent.ACTION_VIEW), 4673607);
        comeBack(started(), Activity.RESULT_CANCELED);
        ShadowActivity.IntentForResult settings = started();
        assertEquals(5, settings.requestCode);
        assertEquals(Uri.parse("package:com.google.android.gms"), settings.intent.getData());
        assertEquals(List.of(), UnityMessages.sent("OnActivityResultRetryLogin"));
    }

    @Test
    public void theStoreOpensAndAQuickReturnCountsAsAFailedLaunch() throws Exception
    {
        // false opens the market: scheme and true the https store page, both under request code 3.
        NativeAndroid._OpenGamesStorePage("com.example.game", false);
        ShadowActivity.IntentForResult store = started();
        assertEquals(3, store.requestCode);
        assertEquals(Uri.parse("market://details?id=com.example.game"), store.intent.getData());
        comeBack(store, Activity.RESULT_CANCELED);
        // A cancelled return right after the launch sends an empty OnActivityResultRetryLogin and
        // marks the launch as failed.
        assertEquals(List.of(""), UnityMessages.sent("OnActivityResultRetryLogin"));
        assertTrue(NativeAndroid.isFailedLastLaunch());

        NativeAndroid._OpenGamesStorePage("com.example.game", true);
        store = started();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"), store.intent.getData());
        // Waiting 1.1 seconds makes the return come more than a second after the launch, and
        // isFailedLastLaunch is then expected to be false.
        Thread.sleep(1100);
        comeBack(store, Activity.RESULT_OK);
        assertFalse(NativeAndroid.isFailedLastLaunch());
    }

    @Test
    public void anExternalAppOpensOnlyWhenInstalled()
    {
        // A package with no launcher activity makes the switch return false without starting
        // anything.
        assertFalse(NativeAndroid._SwitchToExternalApp("com.example.missing"));

        ComponentName launcher = new ComponentName("com.example.friend", "com.example.friend.Main");
        // Registering an activity with a MAIN/LAUNCHER filter makes the package launchable to the
        // shadowed package manager.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertTrue(NativeAndroid._SwitchToExternalApp("com.example.friend"));
        ShadowActivity.IntentForResult friend = started();
        // The external app is started under request code 4, and returning from it sends an empty
        // OnActivityResultRetryLogin.
        assertEquals(4, friend.requestCode);
        assertEquals(launcher, friend.intent.getComponent());

        comeBack(friend, Activity.RESULT_OK);
        assertEquals(List.of(""), UnityMessages.sent("OnActivityResultRetryLogin"));
    }

    @Test
    public void settingsPagesOpenForTheGivenApp()
    {
        NativeAndroid._OpenAppSettingsPage("com.example.friend");
        // Another app's settings page is started without a result, so it is read from the plain
        // started queue and not the for-result one.
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:com.example.friend"), page.getData());

        // For the game's own settings page, the given number becomes the request code.
        NativeAndroid._OpenGameSettingsPage(7);
        ShadowActivity.IntentForResult own = started();
        assertEquals(7, own.requestCode);
        assertEquals(Uri.parse("package:" + game.getPackageName()), own.intent.getData());

        // The connectivity panel is opened for a result and the call returns true.
        assertTrue(NativeAndroid._OpenConnectivitySettings());
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started().intent.getAction());
    }

    @Test
    public void backFromTheGamesSettingsTheGameIsToldTheirState()
    {
        // Returning from the opened screen makes the game report a state for each code: "enabled"
        // for notifications here, and "neveraskmeagain" for storage.
        NativeAndroid._askForSettings(ActivityResult.NOTIFICATION_CODE);
        comeBack(started(), Activity.RESULT_OK);
        assertEquals(List.of("enabled"), UnityMessages.sent("OnNotificationSettingsAction"));

        NativeAndroid._askForSettings(ActivityResult.STORAGE_PERMISSION_CODE);
        comeBack(started(), Activity.RESULT_OK);
        assertEquals(List.of("neveraskmeagain"), UnityMessages.sent("OnStorageSettingsAction"));
    }
}
