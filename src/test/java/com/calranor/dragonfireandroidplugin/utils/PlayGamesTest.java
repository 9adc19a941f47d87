package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
    @Before
    public void startTheGame()
    {
        Robolectric.buildActivity(DFMainActivity.class).setup();
        UnityMessages.idle(1);
        UnityMessages.clear();
    }

    @Test
    public void noSignedInAccountGivesAnEmptyPlayerId()
    {
        NativeAndroid._FetchPlayGamesPlayerId();
        assertEquals(List.of(""), UnityMessages.sent("OnFetchPlayGamesPlayerIdCompleted"));
    }

    @Test
    public void resettingAchievementsFailsToConnectAndLeavesNoInstance()
    {
        ResetAchievements attempt = ResetAchievements.Instance();
        NativeAndroid._resetAchievements();
        for (int i = 0; i < 20; i++)
        {
            UnityMessages.idle(1);
        }
        assertNotSame(attempt, ResetAchievements.Instance());
    }

    @Test
    public void playGamesIsUnavailableWhereItIsNotInstalled()
    {
        assertFalse(NativeAndroid._isGooglePlayGamesAvailable());
    }
}
