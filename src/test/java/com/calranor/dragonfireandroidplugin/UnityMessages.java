package com.calranor.dragonfireandroidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What the game was told, as the Unity stand-in logs it: "object.method(message)". */
public final class UnityMessages
{
    public static List<String> all()
    {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    public static List<String> sent(String method)
    {
        return all().stream().filter(message -> message.contains("." + method + "("))
                .map(message -> message.substring(message.indexOf('(') + 1, message.length() - 1))
                .collect(Collectors.toList());
    }

    public static void clear()
    {
        ShadowLog.clear();
    }

    /** Starts the game as Android does, runs its delayed start and forgets what it told Unity. */
    public static DFMainActivity startGame(Intent intent)
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class, intent).setup().get();
        idle(1);
        clear();
        return game;
    }

    public static DFMainActivity startGame()
    {
        return startGame(new Intent());
    }

    /** Runs the main looper until done says so, letting background threads post their answers. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            idle(1);
        }
    }

    /** Runs the main looper's work due within the given seconds. */
    public static void idle(long seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
