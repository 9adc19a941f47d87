/*
 * Stand-in for the Unity engine's player, which is not to be had here. It shows nothing and runs
 * no game: each message for the game is written to the Android log under the tag "Unity", as
 * "object.method(message)", so that runs and tests read what the game was told.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void quit()
    {
    }
}
