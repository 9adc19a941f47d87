/*
 * Robolectric tests of how a push or shortcut reaches the game. PushReceiverDeepLinkActivity
 * finishes at once, and either starts the game when none is running or hands its extras to the
 * running one. DailyShopActivity starts the game on the shop scene. Each case ends in one
 * OnAppOpened message of the form link|id|title|message|type.
 */
package com.calranor.dragonfireandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.calranor.dragonfireandroidplugin.shortcuts.DailyShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest
{
    private static Intent push()
    {
        // The five extras map in order onto the five fields of the expected message.
        return new Intent(RuntimeEnvironment.getApplication(), PushReceiverDeepLinkActivity.class)
                .putExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK, "DragonFire://DeepLink?SceneName=Arena")
                .putExtra(PushReceiverDeepLinkActivity.PUSH_ID, "7")
                .putExtra(PushReceiverDeepLinkActivity.PUSH_TITLE, "Title")
                .putExtra(PushReceiverDeepLinkActivity.PUSH_MESSAGE, "Message")
                .putExtra(PushReceiverDeepLinkActivity.PUSH_TYPE, "local");
    }

    @Test
    public void aPushStartsTheGameWhenItIsNotRunning()
    {
        // A null m_act puts the game in the not-running state, so the receiver has to start it.
        DFMainActivity.m_act = null;
        ActivityController<PushReceiverDeepLinkActivity> receiver = Robolectric.buildActivity(PushReceiverDeepLinkActivity.class, push()).create();
        assertTrue(receiver.get().isFinishing());

        // The receiver's started intent carries the push. Building the game from it is what
        // delivers the extras.
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DFMainActivity.class.getName(), game.getComponent().getClassName());

        // The game is started from the receiver's intent, so the push reaches it as if Android had
        // opened it.
        Robolectric.buildActivity(DFMainActivity.class, game).setup();
        UnityMessages.idle(1);
        assertEquals(List.of("DragonFire://DeepLink?SceneName=Arena|7|Title|Message|local"), UnityMessages.sent("OnAppOpened"));
    }

    @Test
    public void aPushReachesTheRunningGame()
    {
        // startGame leaves a running game and clears its start-up messages, so only the push's
        // message is read below.
        UnityMessages.startGame();

        Robolectric.buildActivity(PushReceiverDeepLinkActivity.class, push()).create();
        // Nothing new is started, because the running game takes the push directly.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        UnityMessages.idle(1);
        assertEquals(List.of("DragonFire://DeepLink?SceneName=Arena|7|Title|Message|local"), UnityMessages.sent("OnAppOpened"));
    }

    @Test
    public void theDailyShopShortcutOpensTheGameOnTheShop()
    {
        ActivityController<DailyShopActivity> shortcut = Robolectric.buildActivity(DailyShopActivity.class).create();
        assertTrue(shortcut.get().isFinishing());

        // The shortcut's started intent is what opens the game, so the test builds the game from
        // it.
        Intent game = shadowOf(shortcut.get()).getNextStartedActivity();
        Robolectric.buildActivity(DFMainActivity.class, game).setup();
        UnityMessages.idle(1);
        // The shortcut supplies only the link. The next three fields stay empty and the type is
        // "ubisoft", as on a plain start.
        assertEquals(List.of("DragonFire://DeepLink?SceneName=DailyShopScene||||ubisoft"), UnityMessages.sent("OnAppOpened"));
    }
}
