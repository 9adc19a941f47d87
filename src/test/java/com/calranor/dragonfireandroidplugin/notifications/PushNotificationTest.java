/*
 * Drives the push receiver service under Robolectric. Each test builds a Firebase RemoteMessage
 * from a Bundle and hands it to onMessageReceived. It then reads the posted notification, and the
 * Intent saved in that notification's content PendingIntent, through Robolectric shadows. Bundles
 * with "gcm.n." keys stand for console notification messages, and bundles with only plain keys
 * stand for data messages. The tests check which extras and which action each kind puts on the tap
 * intent. The last test skips messages and drives the static FCM token state through InitializeFCM
 * and onNewToken.
 */
package com.calranor.dragonfireandroidplugin.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calranor.dragonfireandroidplugin.PushReceiverDeepLinkActivity;
import com.calranor.dragonfireandroidplugin.R;
import com.calranor.dragonfireandroidplugin.UnityMessages;
import com.calranor.dragonfireandroidplugin.utils.NativeAndroid;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private UbisoftGCMReceiver service;
    private NotificationManager notifications;

    @Before
    public void startTheService()
    {
        // setupService creates the service and runs its onCreate, so the service is a working
        // Context whose system services are Robolectric's shadowed ones.
        service = Robolectric.setupService(UbisoftGCMReceiver.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The tap intent of the push shown last. */
    private Intent receive(Bundle message)
    {
        // The Bundle goes into RemoteMessage unchanged, so the keys set in each test reach the
        // receiver exactly as written.
        service.onMessageReceived(new RemoteMessage(message));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Takes the last listed notification, which with one push per call is the one this call
        // should have posted; getSavedIntent returns the Intent behind the PendingIntent, so its
        // extras can be asserted.
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    @Test
    public void aDataMessageShowsAPushThatOpensTheDeepLinkActivity()
    {
        // Only plain keys and no "gcm.n.e" flag, so this is a data message whose title, body and
        // url come from its data map.
        Bundle message = new Bundle();
        message.putString("id", "p1");
        message.putString("title", "Sale");
        message.putString("body", "Half price eggs");
        message.putString("url", "DragonFire://DeepLink?SceneName=Shop");
        Intent tap = receive(message);

        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price eggs", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PushReceiverDeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p1", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_ID));
        assertEquals("Half price eggs", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_MESSAGE));
        assertEquals("ubisoft", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_TYPE));
        // The message also travels on the intent as a Bundle stored under the package name plus
        // ".upn_PN", so its original keys, such as "title", can be read back.
        assertEquals("Sale", tap.getBundleExtra(service.getPackageName() + ".upn_PN").getString("title"));
        // Without a notification part there is no URL action.
        assertNull(tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK));
    }

    @Test
    public void aConsoleMessageWithAUrlOpensIt()
    {
        Bundle message = new Bundle();
        // A "gcm.n.e" of "1" marks the bundle as having a notification part, which RemoteMessage
        // builds from the "gcm.n." keys.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "The event starts");
        message.putString("google.message_id", "m7");
        message.putString("deeplink", "DragonFire://DeepLink?SceneName=Event");
        Intent tap = receive(message);

        assertEquals("DragonFire://DeepLink?SceneName=Event", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK));
        assertEquals("m7", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_ID));
        // With a "deeplink" key present, the carried Bundle's action is "URL"; the next test
        // expects "LAUNCH" when the key is absent.
        assertEquals("URL", tap.getBundleExtra(service.getPackageName() + ".upn_PN").getString("action"));
        // With no title, the push is titled with the app's name.
        assertEquals("Dragon Fire", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aConsoleMessageWithoutUrlLaunchesTheGame()
    {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        // "vibrate" holds a value that is not a boolean, and the push is still expected to be
        // shown with its action decided.
        message.putString("vibrate", "soon");
        Intent tap = receive(message);

        assertEquals("LAUNCH", tap.getBundleExtra(service.getPackageName() + ".upn_PN").getString("action"));
        assertNull(tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK));
        // Each push gets its own id.
        receive(message);
        // Receiving the same bundle twice must leave two notifications, so the notification id
        // cannot be derived from the message alone.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void aPushNamingAnUnknownIconShowsTheDefaultOne()
    {
        Bundle message = new Bundle();
        message.putString("title", "Sale");
        // An icon name that matches no drawable must fall back to R.drawable.notif_icon instead of
        // failing.
        message.putString("icon", "no_such_icon");
        receive(message);
        assertEquals(R.drawable.notif_icon, shadowOf(notifications).getNotification(0).getSmallIcon().getResId());
    }

    @Test
    public void eachShownPushOpensItsOwnLink()
    {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("deeplink", "DragonFire://DeepLink?SceneName=Event");
        receive(message);
        // The same Bundle is changed and sent again, and the first notification must still carry
        // the Event link, so each tap intent has to keep its own extras.
        message.putString("deeplink", "DragonFire://DeepLink?SceneName=Shop");
        receive(message);

        // Index 0 is the first notification posted, the one made from the Event link.
        Intent first = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("DragonFire://DeepLink?SceneName=Event", first.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK));
    }

    @Test
    public void aNewTokenReachesUnityAndIsKept()
    {
        // The token is static, so it is cleared here to keep an earlier test from leaving a value
        // that GetFcmToken would return.
        UbisoftGCMReceiver.fcmToken = "";
        // Firebase starts from the app's settings; the token request then fails here, with no Play services.
        UbisoftGCMReceiver.InitializeFCM(service);
        // Without Play services InitializeFCM must still leave auto init on and the token empty.
        assertTrue(UbisoftGCMReceiver.isAutoInitEnabled());
        assertEquals("", UbisoftGCMReceiver.GetFcmToken());

        // A new token is expected to reach Unity under "onFetchedFCMTokenId" and to be stored, so
        // that GetFcmToken and NativeAndroid._GetGCMRegId both return it.
        service.onNewToken("token-1");
        assertEquals(List.of("token-1"), UnityMessages.sent("onFetchedFCMTokenId"));
        assertEquals("token-1", UbisoftGCMReceiver.GetFcmToken());
        assertEquals("token-1", NativeAndroid._GetGCMRegId());

        // An empty token must not overwrite the stored one, and the earlier message to Unity stays
        // in the record.
        service.onNewToken("");
        assertEquals("token-1", UbisoftGCMReceiver.GetFcmToken());
        assertFalse(UnityMessages.sent("onFetchedFCMTokenId").isEmpty());
    }
}
