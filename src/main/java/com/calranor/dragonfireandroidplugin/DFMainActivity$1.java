/*
 * Listens for window inset changes and forwards the display cutout's safe insets to Unity as one
 * pipe-separated string. It always returns the incoming insets unchanged, so normal inset handling
 * continues.
 */
package com.calranor.dragonfireandroidplugin;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

/* Reports the display cutout safe insets to Unity.
 * The class name is kept because native code refers to it by name.
 */

class DFMainActivity$1 implements View.OnApplyWindowInsetsListener {
    private final static String TAG = "DFMainActivity";
    final DFMainActivity activity;

    DFMainActivity$1(DFMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        try  {
            DisplayCutout displayCutout = insets.getDisplayCutout();
            LogUtil.PrintVerbose(TAG, "FetchDisplayCutout : displayCutout = " + displayCutout);
            String dataToSend = "";
            // Without a cutout, no message is sent at all. For example, safe insets of left 0,
            // bottom 0, right 0 and top 80 produce "0|0|0|80".
            if (displayCutout != null) {
                // left|bottom|right|top
                dataToSend = displayCutout.getSafeInsetLeft() + "|";
                dataToSend += displayCutout.getSafeInsetBottom() + "|";
                dataToSend += displayCutout.getSafeInsetRight() + "|";
                dataToSend += displayCutout.getSafeInsetTop();
                UnityMessageUtils.sendMessageToUnity("OnApplyWindowInsets", dataToSend);
            }
        } catch (Exception ignored) {
            // Exceptions are logged and swallowed, so the insets are still returned below.
            LogUtil.PrintError(TAG, "Error gettting displaycutout");
        }
        return insets;
    }
}
