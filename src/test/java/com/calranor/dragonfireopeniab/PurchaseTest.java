/*
 * Checks a purchase started through UnityPlugin when no Play Store is present. UnityPlugin starts
 * UnityProxyActivity from DFMainActivity, and the test builds that activity from the started
 * intent. The failure reaches Unity as one OnPurchaseFailed message with code -1, after which the
 * proxy finishes. Bringing the proxy back looks the purchase up again and reports exactly one more
 * failure.
 */
package com.calranor.dragonfireopeniab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /**
     * price_amount_micros is in millionths: 990000 is 0.99, matching the price string.
     */
    private static final String GEMS = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"Gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";

    private static List<String> failures() throws InterruptedException
    {
        // Polls until at least one OnPurchaseFailed message is recorded, so the list is read only
        // after the failure has arrived.
        UnityMessages.idleUntil(() -> !UnityMessages.sent("OnPurchaseFailed").isEmpty());
        return UnityMessages.sent("OnPurchaseFailed");
    }

    @Test
    public void withNoPlayStoreAPurchaseFailsAndTheProxyCloses() throws InterruptedException
    {
        // Clears the static plugin instance so this test gets one made for its own activity.
        ReflectionHelpers.setStaticField(UnityPlugin.class, "instance", null);
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        UnityMessages.idle(1);

        UnityPlugin.purchaseProduct(GEMS);
        ActivityController<UnityProxyActivity> proxy = Robolectric.buildActivity(UnityProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        List<String> failures = failures();
        assertEquals(1, failures.size());
        assertTrue(failures.get(0), failures.get(0).startsWith("-1|"));
        UnityMessages.idle(1);
        assertTrue(proxy.get().isFinishing());

        // Back from the store's screen, the purchase is looked up.
        UnityMessages.clear();
        // clear() just before means the single failure counted here is the one caused by the
        // restart.
        proxy.pause().stop().restart();
        assertEquals(1, failures().size());
    }
}
