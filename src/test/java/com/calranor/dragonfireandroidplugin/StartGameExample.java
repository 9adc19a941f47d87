package com.calranor.dragonfireandroidplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, which the test run skips: starts the game as Android does and prints
 * what it sent to Unity. Run it with
 * mvn -q test -Dtest=StartGameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGameExample
{
    @Test
    public void startTheGame()
    {
        Robolectric.buildActivity(DFMainActivity.class).setup();
        UnityMessages.idle(1);
        ShadowLog.getLogs().forEach(log -> System.out.println(log.tag + ": " + log.msg));
    }
}
