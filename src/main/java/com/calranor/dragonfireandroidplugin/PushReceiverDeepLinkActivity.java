/*
 * A short-lived activity that handles a tapped push notification. It copies five extras and then,
 * if no game activity has been created yet, starts DFMainActivity with them; otherwise it sends
 * them to Unity through DFMainActivity.SendDeepLinkingInformationToUnity. It finishes itself on
 * both paths. DFMainActivity.ParseDeeplinkData reads the same PUSH_* keys, so the two classes must
 * agree on these names.
 */
package com.calranor.dragonfireandroidplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calranor.dragonfireandroidplugin.utils.LogUtil;

public class PushReceiverDeepLinkActivity extends Activity {

    /**
     * Extra keys that DFMainActivity also reads, so renaming one breaks the hand-off between the
     * two activities.
     */
    public static final String PUSH_ID       = "id";
    public static final String PUSH_MESSAGE  = "message";
    public static final String PUSH_TITLE    = "title";
    public static final String PUSH_DEEPLINK = "deeplinkdata";
    public static final String PUSH_TYPE     = "pushtype";

    private static final String TAG = "PRDLActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent l_Intent = getIntent();

        // A null intent yields empty strings, while a missing extra yields null.
        // SendDeepLinkingInformationToUnity later turns that null into an empty field.
        String l_ID           = (l_Intent == null) ? "" : l_Intent.getStringExtra(PUSH_ID);
        String l_PushTitle    = (l_Intent == null) ? "" : l_Intent.getStringExtra(PUSH_TITLE);
        String l_PushMessage  = (l_Intent == null) ? "" : l_Intent.getStringExtra(PUSH_MESSAGE);
        String l_PushType     = (l_Intent == null) ? ""  : l_Intent.getStringExtra(PUSH_TYPE);
        String l_DeepLinkData = (l_Intent == null) ? "" : l_Intent.getStringExtra(PUSH_DEEPLINK);

        // GetCurrentActivity returns the static m_act, which stays null only until
        // DFMainActivity's first onCreate in this process.
        if(DFMainActivity.GetCurrentActivity() == null)
        {
            LogUtil.PrintVerbose(TAG, "Game not launched launching game activity deeplinkdata:"+l_DeepLinkData);
            Intent l_OpenGameIntent = new Intent(this, DFMainActivity.class);
            l_OpenGameIntent.putExtra(PUSH_ID, l_ID);
            l_OpenGameIntent.putExtra(PUSH_TITLE, l_PushTitle);
            l_OpenGameIntent.putExtra(PUSH_MESSAGE, l_PushMessage);
            l_OpenGameIntent.putExtra(PUSH_TYPE, l_PushType);
            l_OpenGameIntent.putExtra(PUSH_DEEPLINK, l_DeepLinkData);
            startActivity(l_OpenGameIntent);
        }
        else
        {
            LogUtil.PrintVerbose(TAG, "Game already running send push details to the game deeplinkdata:"+l_DeepLinkData);
            
            DFMainActivity.SendDeepLinkingInformationToUnity(l_DeepLinkData,l_ID,l_PushTitle,l_PushMessage,l_PushType);
        }

        // Runs on both paths, so this activity never stays on screen. The delayed Unity send has
        // already been posted to this thread's handler and still runs afterwards.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.PrintVerbose(TAG, "Push receiver activity destroyed");

    }
}
