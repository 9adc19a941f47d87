/*
 * Tests NativeAndroid.RequestPermission and RequestStoragePermission, which answer Unity with a
 * word for the outcome, sent to the object and method given. The answer helper takes the last
 * request Robolectric recorded and feeds its code and permissions back with one result, as Android
 * would after the system dialog. A denial is reported as "showRationale" or "neverShowAgain"
 * depending on shouldShowRequestPermissionRationale. A result whose code or permissions do not
 * match the request sends nothing.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
    private static final String CAMERA = Manifest.permission.CAMERA;
    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        game = UnityMessages.startGame();
    }

    /** Android answers the last request through the game's onRequestPermissionsResult. */
    private void answer(int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // One result entry matches the single permission requested.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void aRequestIsAnsweredToTheGivenObjectAndMethod()
    {
        NativeAndroid.RequestPermission(CAMERA, "Camera", "OnPermission");
        answer(PackageManager.PERMISSION_GRANTED);
        // UnityMessages.all lists each message as object.method(argument), here the "Camera"
        // object and its "OnPermission" method.
        assertEquals(List.of("Camera.OnPermission(accessGranted)"), UnityMessages.all());
    }

    @Test
    public void refusalsTellARationaleFromNeverAgain()
    {
        NativeAndroid.RequestPermission(CAMERA, "Camera", "OnPermission");
        // With no rationale flag set, a denial is reported as "neverShowAgain".
        answer(PackageManager.PERMISSION_DENIED);

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // Asked again with a rationale due, the game is told to show it before any request.
        NativeAndroid.RequestPermission(CAMERA, "Camera", "OnPermission");
        // A result fed here with code 0 adds no message, since the expected list below holds only
        // two entries.
        game.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(List.of("Camera.OnPermission(neverShowAgain)", "Camera.OnPermission(showRationale)"), UnityMessages.all());
    }

    @Test
    public void aGrantedPermissionAnswersAtOnce()
    {
        // For an already granted permission, RequestPermission answers "accessGranted" at once,
        // without any system request.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        NativeAndroid.RequestPermission(CAMERA, "Camera", "OnPermission");
        assertEquals(List.of("Camera.OnPermission(accessGranted)"), UnityMessages.all());
        assertEquals(true, NativeAndroid.HasPermissionGranted(CAMERA));
    }

    @Test
    public void theStoragePermissionAnswersOnTheStorageTag()
    {
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage answers go to "OnStorageSettingsAction": "disabled" for a denial with a
        // rationale due, and "enabled" for a grant.
        NativeAndroid.RequestStoragePermission();
        answer(PackageManager.PERMISSION_DENIED);
        NativeAndroid.RequestStoragePermission();
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("disabled", "enabled"), UnityMessages.sent("OnStorageSettingsAction"));
    }

    @Test
    public void aResultForAnotherRequestIsDropped()
    {
        NativeAndroid.RequestPermission(CAMERA, "Camera", "OnPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // A wrong request code, and then the right code with a different permission, are both
        // ignored, so Unity is sent nothing.
        game.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(), UnityMessages.all());
    }
}
