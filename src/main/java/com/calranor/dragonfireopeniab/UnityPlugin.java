/*
 * Bridges Unity to Play Billing through a lazily made singleton that is also the client's purchase
 * listener. purchaseProduct sets sendRequest and starts UnityProxyActivity with the product's
 * SkuDetails JSON. onPurchasesUpdated then reports each purchase or the failure to Unity and
 * broadcasts ACTION_FINISH to close that activity. queryPurchase looks for an owned in-app
 * purchase of a product. The billing client is built and connected on the first getBillingClient
 * call and kept; connection outcomes are only logged.
 */
package com.calranor.dragonfireopeniab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.calranor.dragonfire.BuildConfig;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.List;

/**
 * Unity's entry to Play Billing. purchaseProduct starts UnityProxyActivity, which launches the
 * billing flow; results reach Unity as "OnPurchaseSucceeded" with the purchase's JSON or
 * "OnPurchaseFailed" with "responseCode|debugMessage".
 */
public class UnityPlugin implements PurchasesUpdatedListener
{
    private static final String TAG = "OpenIAB-UnityPlugin";
    /**
     * Created on the first instance() call and kept in this static field afterwards.
     */
    private static UnityPlugin instance;

    /**
     * Set when a purchase starts, so the next UnityProxyActivity launches its billing flow.
     */
    public static boolean sendRequest = false;

    /**
     * At most one client per UnityPlugin; getBillingClient builds it on demand.
     */
    private BillingClient billingClient;

    public static UnityPlugin instance()
    {
        if (instance == null)
        {
            instance = new UnityPlugin();
        }
        return instance;
    }

    /**
     * @param skuDetailsJson the product's SkuDetails JSON
     */
    public static void purchaseProduct(String skuDetailsJson)
    {
        sendRequest = true;
        // UnityPlayer.currentActivity both builds the intent and starts it, so it must be set when
        // Unity calls this.
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
        intent.putExtra("sku", skuDetailsJson);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public boolean isDebugLog()
    {
        return BuildConfig.DEBUG;
    }

    public BillingClient getBillingClient()
    {
        if (billingClient == null)
        {
            // The application context keeps the long-lived client from holding the current
            // activity.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // setListener(this) routes this client's purchase results to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            // The connection starts asynchronously and the client is returned without waiting. The
            // listener only logs, and it does not reconnect after a disconnect.
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult result)
                {
                    Log.i(TAG, "Billing setup finished: " + result.getResponseCode() + " " + result.getDebugMessage());
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    Log.i(TAG, "Billing service disconnected");
                }
            });
        }
        return billingClient;
    }

    /**
     * Reports the owned in-app purchase of the product that the SkuDetails JSON sku names.
     */
    public void queryPurchase(String sku)
    {
        final String productId;
        try
        {
            // Only the product id is taken from the JSON. Malformed JSON is reported as
            // DEVELOPER_ERROR, e.g. "5|" followed by the parser's message, and no query is made.
            productId = new SkuDetails(sku).getSku();
        }
        catch (JSONException e)
        {
            reportFailure(BillingClient.BillingResponseCode.DEVELOPER_ERROR, e.getMessage());
            return;
        }

        getBillingClient().queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) ->
        {
            // A failed query is reported with its own code and message, and no purchase is
            // checked.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                reportFailure(result.getResponseCode(), result.getDebugMessage());
                return;
            }
            for (Purchase purchase : purchases)
            {
                // The first purchase listing the product wins, so at most one success message is
                // sent per query.
                if (purchase.getProducts().contains(productId))
                {
                    UnityMessageUtils.sendMessageToUnity("OnPurchaseSucceeded", purchase.getOriginalJson());
                    return;
                }
            }
            // E.g. for product "gems_100" Unity gets "8|gems_100 is not owned".
            reportFailure(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, productId + " is not owned");
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        // An OK result with a null list takes the else branch and reports a failure with code 0,
        // as "0|" plus the debug message.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                UnityMessageUtils.sendMessageToUnity("OnPurchaseSucceeded", purchase.getOriginalJson());
            }
        }
        else
        {
            reportFailure(result.getResponseCode(), result.getDebugMessage());
        }

        // Sent after success and failure alike. setPackage limits the broadcast to this app's
        // receivers, and currentActivity must not be null here.
        Context context = UnityPlayer.currentActivity;
        context.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH).setPackage(context.getPackageName()));
    }

    private static void reportFailure(int responseCode, String debugMessage)
    {
        // E.g. response code 1 with an empty debug message gives "1|".
        UnityMessageUtils.sendMessageToUnity("OnPurchaseFailed", responseCode + "|" + debugMessage);
    }
}
