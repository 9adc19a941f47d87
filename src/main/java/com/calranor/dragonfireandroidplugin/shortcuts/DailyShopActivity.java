/*
 * Launches the main activity with a deep-link extra naming the daily shop scene, then closes
 * itself, so it serves only as a pass-through entry point with no screen of its own.
 */
package com.calranor.dragonfireandroidplugin.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calranor.dragonfireandroidplugin.DFMainActivity;

public class DailyShopActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("DevTag", "onCreate");

        Intent goToMainActivity = new Intent(this, DFMainActivity.class);
        goToMainActivity.putExtra("deeplinkdata","DragonFire://DeepLink?SceneName=DailyShopScene");
        startActivity(goToMainActivity);

        // Finishing right away keeps this screenless activity off the back stack, so Back from the
        // main activity does not return here.
        finish();
    }
}
