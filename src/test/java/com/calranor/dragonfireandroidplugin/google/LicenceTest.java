/*
 * Robolectric tests of the licence check made when the game starts. Results are read through
 * NativeAndroid's licence queries and the "LVALUE" integer in the "LCHECK" preferences. The static
 * checker instance is cleared before each test, so every start builds a new one.
 */
package com.calranor.dragonfireandroidplugin.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
    /**
     * The value the test expects stored in LVALUE after the check is refused.
     */
    private static final int NOT_LICENSED = 0x0231;

    @Before
    public void forgetTheLastRunsChecker()
    {
        // Without this, a checker left over from an earlier test in the same process would answer
        // instead.
        ReflectionHelpers.setStaticField(DragonFireLicenseChecker.class, "_instance", null);
    }

    @Test
    public void anAppThatNoStoreInstalledIsUnlicensedWithoutAsking()
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        assertTrue(NativeAndroid._IsGameLicenseTestDone());
        assertFalse(NativeAndroid._IsGameLicensed());
        // With no installer recorded, no check is asked for, so LVALUE keeps its default of 0
        // while the test still counts as done.
        assertEquals(0, game.getSharedPreferences("LCHECK", Context.MODE_PRIVATE).getInt("LVALUE", 0));
    }

    @Test
    public void anAppFromThePlayStoreAsksAndIsRefused()
    {
        Context app = RuntimeEnvironment.getApplication();
        // Recording the Play Store as installer makes the start ask for a licence.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();

        assertTrue(NativeAndroid._IsGameLicenseTestDone());
        assertFalse(NativeAndroid._IsGameLicensed());
        // The refusal must count as an answer, not as a failure to check.
        assertFalse(NativeAndroid._FailedToPerformLicenseTest());
        assertEquals(NOT_LICENSED, game.getSharedPreferences("LCHECK", Context.MODE_PRIVATE).getInt("LVALUE", 0));

        // A repeated check must leave the game unlicensed.
        NativeAndroid._PerformLicenseTest();
        assertFalse(NativeAndroid._IsGameLicensed());
    }
}
