package com.calranor.dragonfireopeniab;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

// Proxy activity that launches the billing flow for a purchase requested by UnityPlugin
public class UnityProxyActivity extends Activity {
    public static final String TAG = "OpenIAB-UnityProxy";

    // a receiver that finishes this activity when the finish broadcast is sent
    private BroadcastReceiver broadcastReceiver;
    static final String ACTION_FINISH = "com.calranor.dragonfireopeniab.ACTION_FINISH";

    // a local variable to handle lifecycle state of a UnityPlugin activity
    private final MyActivityLifecycleCallbacks mCallbacks =
            new MyActivityLifecycleCallbacks();

    // sku data of the purchase being made
    public static String sku = "";

    /**
     * Registered on the whole Application, so these callbacks fire for every activity in the app,
     * not only this one. Any activity stopping and then starting again is treated as a return from
     * the purchase screen.
     */
    public static class MyActivityLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {
        /**
         * Set by any activity's onStop and cleared on the next onStart. It is per instance, so
         * each proxy activity tracks only the activities seen since it registered.
         */
        boolean isStopped = false;

        private void logDebugUnity(String text){
            if (UnityPlugin.instance().isDebugLog())
                Log.d(TAG, text);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i(activity.getClass().getSimpleName(), "onCreate(Bundle)");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onDestroy()");
        }

        // callback when the activity is stopped
        @Override
        public void onActivityStopped(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onStop()");
            // save state of the current activity
            isStopped = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onPause()");
        }

        // callback when the activity is resumed
        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onResume()");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(activity.getClass().getSimpleName(), "onSaveInstanceState(Bundle)");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i(activity.getClass().getSimpleName(), "onStart()");

            // when the activity is started again after having been stopped
            if (isStopped) {
                logDebugUnity("Callback during purchase dectected");
                isStopped = false;

                // query the purchase state of the pending sku
                if (!"".equals(sku)) {
                    UnityPlugin.instance().queryPurchase(sku);
                }
            }
        }
    }

    private void logDebugUnity(String text){
        if (UnityPlugin.instance().isDebugLog())
            Log.d(TAG, text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // register activity callback in the current application
        getApplication().registerActivityLifecycleCallbacks(mCallbacks);

        super.onCreate(savedInstanceState);

        // create a new listener that will finish the current activity
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logDebugUnity("Finish broadcast was received");
                // The guard avoids calling finish() again on an activity that is already
                // finishing.
                if (!isFinishing()) {
                    finish();
                }
            }
        };

        // register the receiver for the finish broadcast
        ContextCompat.registerReceiver(
                this,
                broadcastReceiver,
                new IntentFilter(ACTION_FINISH),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        // when requesting OpenIAB to make purchase
        if (UnityPlugin.sendRequest) {
            // reset the boolean to initial value
            UnityPlugin.sendRequest = false;

            // retrieve requested data sent by the UnityPlugin
            Intent intent = getIntent();
            // The "sku" extra holds SkuDetails JSON, since it is parsed into SkuDetails below.
            // That same JSON text is what queryPurchase receives later.
            sku = intent.getStringExtra("sku");
            boolean isUpdate = intent.getBooleanExtra("isReplaced", true);
            String skuToReplace = intent.getStringExtra("skuToReplace");
            String purchaseToken = intent.getStringExtra("purchaseToken");

            // Both failures are only logged. No billing flow starts, and the activity stays open
            // until the finish broadcast arrives.
            try {
                try {
                    // create a Sku Details model from sku data
                    SkuDetails skuDetails = new SkuDetails(sku);

                    var billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();

                    // launch the billing flow from this activity
                    UnityPlugin.instance().getBillingClient().launchBillingFlow(this, billingFlowParams);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Undoes both registrations made in onCreate. mCallbacks is per instance, so only this
     * activity's callbacks are removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister the finish receiver
        unregisterReceiver(broadcastReceiver);

        // unregister the callback
        getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);
    }
}
