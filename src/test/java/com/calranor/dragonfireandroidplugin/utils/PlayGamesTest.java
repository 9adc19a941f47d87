/*
 * Checks that the Play Games bridge calls fail quietly on a Robolectric device with no Play Games
 * app and no signed-in account, each after the game has been started.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    @Before
    public void startTheGame()
    {
        UnityMessages.startGame();
    }

    @Test
    public void noSignedInAccountGivesAnEmptyPlayerId()
    {
        NativeAndroid._FetchPlayGamesPlayerId();
        // With no signed-in account, Unity receives exactly one empty player id.
        assertEquals(List.of(""), UnityMessages.sent("OnFetchPlayGamesPlayerIdCompleted"));
    }

    @Test
    public void resettingAchievementsFailsToConnectAndLeavesNoInstance() throws InterruptedException
    {
        NativeAndroid._resetAchievements();
        // The reset finishes later, so the looper is idled until the static
        // ResetAchievements.instance is cleared after the failed connection, and the assert
        // confirms it was not left set.
        UnityMessages.idleUntil(() -> ReflectionHelpers.getStaticField(ResetAchievements.class, "instance") == null);
        assertNull(ReflectionHelpers.getStaticField(ResetAchievements.class, "instance"));
    }

    @Test
    public void playGamesIsUnavailableWhereItIsNotInstalled()
    {
        assertFalse(NativeAndroid._isGooglePlayGamesAvailable());
    }
}
