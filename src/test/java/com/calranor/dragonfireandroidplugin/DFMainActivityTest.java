/*
 * Robolectric tests of the game activity's start-up and system callbacks, each checked through the
 * messages it sent to Unity as UnityMessages reads them. They cover the app-opened message on a
 * plain start, crash detection across successive starts, memory warnings and display cutout
 * insets.
 */
package com.calranor.dragonfireandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DFMainActivityTest
{
    @Test
    public void startTellsUnityTheAppOpened()
    {
        ActivityController<DFMainActivity> game = Robolectric.buildActivity(DFMainActivity.class).setup();
        // OnAppOpened goes out after a delay, so the main looper is advanced a second before
        // reading the messages.
        UnityMessages.idle(1);

        // A plain start has no deep link or push, so the first four fields of
        // link|id|title|message|type are empty and the type is "ubisoft".
        assertEquals(List.of("||||ubisoft"), UnityMessages.sent("OnAppOpened"));
        game.pause().stop().destroy();
    }

    @Test
    public void aStartReportsACrashUnlessTheLastRunClosedCleanly()
    {
        Robolectric.buildActivity(DFMainActivity.class).setup();
        // A first launch has no closed flag yet.
        assertTrue(NativeAndroid._WasGameCrashed());

        // That run is left in the foreground: the next start finds no clean close.
        ActivityController<DFMainActivity> game = Robolectric.buildActivity(DFMainActivity.class).setup();
        assertTrue(NativeAndroid._WasGameCrashed());

        // Only a pause lies between this run and the next start, so pausing is what marks the
        // close as clean.
        game.pause();
        Robolectric.buildActivity(DFMainActivity.class).setup();
        assertFalse(NativeAndroid._WasGameCrashed());
    }

    @Test
    public void lowMemoryAndRunningTrimLevelsWarnTheGame()
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        // onLowMemory and TRIM_MEMORY_RUNNING_LOW each warn, but TRIM_MEMORY_UI_HIDDEN does not,
        // so three calls give two messages.
        game.onLowMemory();
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(List.of("LowMemAndroid", "LowMemAndroid"), UnityMessages.sent("OnMemoryWarning"));
    }

    @Test
    public void theCutoutsSafeInsetsReachTheGame()
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        // A cutout 80 pixels deep at the top edge; its 80-pixel safe inset must arrive as the last
        // of the four fields.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null);
        game.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(List.of("0|0|0|80"), UnityMessages.sent("OnApplyWindowInsets"));
    }
}
