/*
 * Robolectric tests of LocalNotificationManager. Scheduling sets an RTC_WAKEUP alarm, and firing
 * that alarm's pending intent by hand posts the notification under tag "dragonfire" with the given
 * id. Tapping it opens PushReceiverDeepLinkActivity with the deep link. The tests also cover the
 * group summary posted once a second notification shows, cancelling one id or all, and a
 * notification whose small icon name is empty.
 */
package com.calranor.dragonfireandroidplugin.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.PushReceiverDeepLinkActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startTheGame()
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // The shadows of these two services record the alarms set and the notifications posted.
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void schedule(int id, String message)
    {
        // Only the id and the message vary between calls. 60000 is the delay in milliseconds,
        // which the first test checks as a lower bound on the trigger time.
        LocalNotificationManager.SetNotification(id, 60000, "Dragons", message, "ticker", 1, 1, 1, "", "notif_icon", 0, 0, "", "DragonFire://DeepLink?SceneName=Nest");
    }

    /** The alarm goes off: Android sends its broadcast to the receiver. */
    private void ring() throws Exception
    {
        // getNextScheduledAlarm removes the alarm it returns, so two calls in a row fire two
        // different alarms.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        UnityMessages.idle(1);
    }

    @Test
    public void aScheduledNotificationShowsAndOpensTheDeepLink() throws Exception
    {
        long now = System.currentTimeMillis();
        schedule(5, "Your egg hatched");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A lower bound, because the trigger time is computed from a clock read after now.
        assertTrue(alarm.triggerAtTime >= now + 60000);
        ring();

        // Posted under the "dragonfire" tag with the id passed to SetNotification.
        Notification shown = shadowOf(notifications).getNotification("dragonfire", 5);
        assertEquals("Your egg hatched", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("dragonfire_all", shown.getChannelId());
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushReceiverDeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("DragonFire://DeepLink?SceneName=Nest", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_DEEPLINK));
        assertEquals("Dragons", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_TITLE));
        // The tap carries the same extras as a push, so it follows the push path into the game.
        assertEquals("local", tap.getStringExtra(PushReceiverDeepLinkActivity.PUSH_TYPE));
        // One notification needs no summary.
        assertNull(shadowOf(notifications).getNotification("dragonfire", -1000));
    }

    @Test
    public void aSecondNotificationAlsoPostsTheGroupSummary() throws Exception
    {
        schedule(5, "Your egg hatched");
        ring();
        schedule(6, "Your gold is ready");
        ring();

        Notification summary = shadowOf(notifications).getNotification("dragonfire", -1000);
        // The summary counts the two children, and with it three notifications are active.
        assertEquals("2 New Notifications", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(3, notifications.getActiveNotifications().length);

        LocalNotificationManager.CancelAll();
        // CancelAll removes the summary along with both children.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void cancellingAnIdRemovesOnlyItsAlarm()
    {
        schedule(5, "Your egg hatched");
        LocalNotificationManager.SetRepeatingNotification(6, 1000, "Dragons", "Daily gift", "", 86400000, 0, 0, 0, "", "notif_icon", 0, "", null);
        // The repeating alarm is due after 1000 ms, before the other's 60000, so peek returns it
        // with its daily 86400000 ms interval.
        assertEquals(86400000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        LocalNotificationManager.CancelNotification(6);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Only id 5's one-shot alarm remains, with an interval of 0.
        assertEquals(0, shadowOf(alarms).peekNextScheduledAlarm().interval);
    }

    @Test
    public void aNotificationWithoutASmallIconNameStillShows() throws Exception
    {
        // An empty small icon name, and the notification must still carry some small icon.
        LocalNotificationManager.SetNotification(7, 60000, "Dragons", "Your food is ready", "", 0, 0, 0, "", "", 0, 0, "", null);
        ring();
        assertNotNull(shadowOf(notifications).getNotification("dragonfire", 7).getSmallIcon());
    }
}
