/*
 * Schedules, shows and cancels the game's local notifications. The static Set methods pack every
 * notification field into extras of an Intent aimed back at this BroadcastReceiver, then hand it
 * to AlarmManager as a PendingIntent keyed by the caller's id. When the alarm fires, onReceive
 * unpacks those extras and builds a notification whose tap opens PushReceiverDeepLinkActivity. It
 * posts that notification under the dragonfire group, then posts an inbox-style summary once more
 * than one group member is showing. On API 26+ the channel must be created first, through
 * CreateNotificationChannels, or posted notifications do not appear.
 */
package com.calranor.dragonfireandroidplugin.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.PushReceiverDeepLinkActivity;
import com.calranor.dragonfireandroidplugin.R;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class LocalNotificationManager extends BroadcastReceiver
{
    /**
     * Converts the int flags to booleans, where only the value 1 means on, so 2 or -1 count as
     * off. Every intent gets the shared channel id and the "local" push type. The extra keys
     * written here must match the ones onReceive reads.
     */
    private static Intent CreateIntentForNotification(Context context,
                                                     int id,
                                                     String title,
                                                     String message,
                                                     String ticker,
                                                     int sound,
                                                     int vibrate,
                                                     int lights,
                                                     String largeIcon,
                                                     String smallIcon,
                                                     int smallIconColor,
                                                     String activity,
                                                     String data)
    {
        Intent intent = new Intent(context, LocalNotificationManager.class);

        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        intent.putExtra("color", smallIconColor);
        intent.putExtra("sound", (sound==1));
        intent.putExtra("vibrate", (vibrate==1));
        intent.putExtra("lights", (lights==1));
        intent.putExtra("l_icon", largeIcon);
        intent.putExtra("s_icon", smallIcon);
        intent.putExtra("activity", activity);
        intent.putExtra("channel_id", CHANNEL_ID);
        intent.putExtra("pushtype", "local");

        // Deep link data is added only when non-null, so onReceive reads a null deeplinkdata and
        // leaves it off the tap intent.
        if (data != null) {
            intent.putExtra("deeplinkdata", data);
        }

        return intent;
    }

    /**
     * Does nothing below API 26 or for an empty channel id. A null channelId throws at the isEmpty
     * check instead of returning. Every channel created here has lights, vibration and the default
     * notification sound on, whatever flags individual notifications carry.
     */
    public static void CreateNotificationChannel(final Activity act, final String channelId,
                                                 final int titleStringId, final int descriptionStringId,
                                                 final int importance)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        if(channelId.isEmpty()){
            return;
        }

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationManager mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);

        // titleStringId must name an existing string resource, since getString throws
        // Resources.NotFoundException otherwise. A description id of 0 means no description.
        CharSequence title = act.getString(titleStringId);
        String description = "";
        if (descriptionStringId != 0)
        {
            description = act.getString(descriptionStringId);
        }
        NotificationChannel channel = new NotificationChannel(channelId, title, importance);

        if (!description.isEmpty())
        {
            channel.setDescription(description);
        }

        channel.enableLights(true);
        channel.setLightColor(NOTIF_LIGHT_COLOR);
        channel.enableVibration(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

        // Register channel with system. You can't change importance
        // or other notification behaviors after this.
        if (mNotificationManager != null)
        {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the single shared channel that CreateIntentForNotification stamps on every intent,
     * at default importance and with no description.
     */
    public static void CreateNotificationChannels(final Activity act){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CreateNotificationChannel(act, CHANNEL_ID,
                R.string.channel_name,
                0,
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Sets a one-shot wall-clock alarm at now plus inMillisecondFromNow that wakes the device. For
     * example, 60000 fires about a minute after the call, though the system may deliver it later.
     * The PendingIntent is keyed by id with FLAG_UPDATE_CURRENT, so calling again with the same id
     * replaces both the extras and the pending alarm instead of adding a second one.
     */
    public static void SetNotification(int id,
                                       long inMillisecondFromNow,
                                       String title,
                                       String message,
                                       String ticker,
                                       int sound,
                                       int vibrate,
                                       int lights,
                                       String largeIcon,
                                       String smallIcon,
                                       int smallIconColor,
                                       int identifierStringIndex,
                                       String appLaunchActivityName,
                                       String data)
    {

        // A null current activity makes the getSystemService call throw NullPointerException.
        Activity activity = DFMainActivity.GetCurrentActivity();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity,
                    id,
                    CreateIntentForNotification(activity, id, title, message, ticker, sound, vibrate, lights, largeIcon, smallIcon, smallIconColor, appLaunchActivityName, data),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + inMillisecondFromNow), pendingIntent);
        }

    }

    /**
     * Schedules the same way as SetNotification, but the alarm repeats every inMillisecondRepeat
     * after the first firing. For example, a start of 3600000 and a repeat of 86400000 fire in an
     * hour and then about daily. PendingIntent matching ignores extras, so a one-shot and a
     * repeating alarm with the same id replace each other.
     */
    public static void SetRepeatingNotification(int id,
                                                long inMillisecondFromNow,
                                                String title,
                                                String message,
                                                String ticker,
                                                long inMillisecondRepeat,
                                                int sound,
                                                int vibrate,
                                                int lights,
                                                String largeIcon,
                                                String smallIcon,
                                                int smallIconColor,
                                                String appLaunchActivityName,
                                                String data)
    {
        Activity activity = DFMainActivity.GetCurrentActivity();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
        {
            Intent intent = CreateIntentForNotification(activity, id, title, message, ticker, sound, vibrate, lights, largeIcon, smallIcon, smallIconColor, appLaunchActivityName, data);

            long setTime = (System.currentTimeMillis() + inMillisecondFromNow);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            am.setRepeating(AlarmManager.RTC_WAKEUP, setTime, inMillisecondRepeat, pendingIntent);
        }

    }

    /**
     * The bare intent matches the scheduled PendingIntent because matching compares the target
     * class and request code, not extras. Only the alarm is cancelled: a notification that is
     * already showing stays.
     */
    public static void CancelNotification(int id)
    {
        Activity activity = DFMainActivity.GetCurrentActivity();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity,
                id,
                new Intent(activity, LocalNotificationManager.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (am != null)
        {
            am.cancel(pendingIntent);
        }
    }

    /**
     * Removes every notification this app has posted, including the group summary. Scheduled
     * alarms are left in place, so they still fire later.
     */
    public static void CancelAll()
    {
        NotificationManager nm = (NotificationManager) DFMainActivity.GetCurrentActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
        {
            nm.cancelAll();
        }
    }

    /**
     * Written into every scheduled intent and created as a channel by CreateNotificationChannels.
     */
    private static final String CHANNEL_ID = "dragonfire_all";
    /**
     * Serves both as the group key and as the notify tag for everything posted here, which is how
     * sendStackNotificationIfNeeded finds group members.
     */
    private static final String GROUP_ID = "dragonfire";
    //This is the stack notification ID
    private static final int TYPE_STACK = -1000;
    /**
     * Light colour used both for the channel and, below API 26, for each notification's lights.
     */
    private static final int NOTIF_LIGHT_COLOR = 0xFF00FF00;

    // send a group local notification listing the fact the stack notification has updated
    private void sendStackNotificationIfNeeded(Context context,
                                               PendingIntent pendingActivityIntent,
                                               Notification notification,
                                               String title,
                                               String message,
                                               int smallIcon,
                                               Bitmap largeIconBitmap,
                                               Uri soundUri,
                                               int color,
                                               String ticker,
                                               Boolean sound,
                                               Boolean vibrate,
                                               Boolean lights,
                                               String channel_id)
    {
        LogUtil.PrintVerbose("LocalNotification", "sendStackNotificationIfNeeded title = " + title + " : message = " + message + " : Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        ArrayList<StatusBarNotification> dfNotifications = new ArrayList<>();
        StatusBarNotification[] allNotifications = nm.getActiveNotifications();
        if (allNotifications != null) {
            for (StatusBarNotification sbn : allNotifications) {
                LogUtil.PrintVerbose("LocalNotification", "activeSbn.getNotification().extras.get(NotificationCompat.EXTRA_TITLE) = " + sbn.getNotification().extras.get(NotificationCompat.EXTRA_TEXT) +
                        " : sbn.getNotification().getGroup() = " + sbn.getNotification().getGroup() + " : sbn.getId() = " + sbn.getId());
                // Keeps only this app's notifications in the dragonfire group and skips the
                // summary itself, so the summary never lists itself. onReceive posts the new
                // notification before calling here, so the new one is already counted.
                if (GROUP_ID.equals(sbn.getNotification().getGroup()) && sbn.getId() != TYPE_STACK) {
                    dfNotifications.add(sbn);
                }
            }
        }

        LogUtil.PrintVerbose("LocalNotification", "groupedNotifications.size() = " + dfNotifications.size());

        // if there is more than one - show a special event with a list
        if (dfNotifications.size() > 1)
        {
            // With zero or one group members, no summary is posted or updated.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            for (StatusBarNotification notif : dfNotifications)
            {
                // get the title and text of the grouped notification
                CharSequence notifTitle = (String)notif.getNotification().extras.get(Notification.EXTRA_TITLE);
                // The title and text extras are read as Strings, which matches how onReceive fills
                // them from String extras.
                CharSequence notifContent = (String)notif.getNotification().extras.get(Notification.EXTRA_TEXT);
                LogUtil.PrintVerbose("LocalNotification", "stackNotificationLine = " + notifContent + " : notifTitle = " + notifTitle);

                // skip notifications without text
                if (null != notifContent)
                {
                    style.addLine(notifContent);
                }
            }

            style.setBigContentTitle(title);
            // Locale.US keeps the number formatting fixed whatever the device locale. For example,
            // three members give "3 New Notifications".
            style.setSummaryText(String.format(Locale.US, "%d New Notifications", dfNotifications.size()));
            final NotificationCompat.Builder builder;

            // create and show
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {

                // On API 26+ the summary uses the same channel as the notification that triggered
                // it.
                builder = new NotificationCompat.Builder(context, channel_id);
            } else
            {
                // Older platforms have no channels, so the channel-less constructor is used.
                builder = new NotificationCompat.Builder(context);
            }

            builder.setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingActivityIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(smallIcon)
                    .setColor(color)
                    .setLargeIcon(largeIconBitmap)
                    .setStyle(style);

            // Marking this as the group summary lets the system bundle the other dragonfire
            // notifications beneath it.
            builder.setGroup(GROUP_ID).setGroupSummary(true);
            // The summary is later posted with the fixed tag GROUP_ID and id TYPE_STACK, so each
            // update replaces the previous summary instead of stacking another.
            notification = builder.build();
            // DEFAULT_ALL asks for default sound, vibration and lights on the summary whatever the
            // per-notification flags are. On API 26+ the channel governs these instead.
            notification.defaults = Notification.DEFAULT_ALL;

            // send it
            nm.notify(GROUP_ID, TYPE_STACK, notification);
        }
    }

    /**
     * Runs when an alarm fires and rebuilds the notification from the extras set by
     * CreateIntentForNotification. Missing extras fall back to defaults: id 0, colour 0, and false
     * for every flag.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String s_icon = intent.getStringExtra("s_icon");
        String l_icon = intent.getStringExtra("l_icon");
        int color = intent.getIntExtra("color", 0);
        String channel_id = intent.getStringExtra("channel_id");
        Boolean sound = intent.getBooleanExtra("sound", false);
        Boolean vibrate = intent.getBooleanExtra("vibrate", false);
        Boolean lights = intent.getBooleanExtra("lights", false);
        String data = intent.getStringExtra("deeplinkdata");
        // A missing id becomes 0, so every such notification shares the same tag and id and
        // replaces the one before it.
        int id = intent.getIntExtra("id", 0);

        // grab the resources
        Resources res = context.getResources();

        PendingIntent pendingActivityIntent;
        //Launch using the deep link activity
        Intent deeplink_intent = new Intent(context, PushReceiverDeepLinkActivity.class);

        if (data != null) {
            deeplink_intent.putExtra("deeplinkdata", data);
        }
        deeplink_intent.putExtra("title", title);
        deeplink_intent.putExtra("message", message);
        deeplink_intent.putExtra("pushtype", "local");
        // The activity PendingIntent uses the same id, so different ids keep separate deep link
        // payloads, while a repeated id overwrites its extras through FLAG_UPDATE_CURRENT. An
        // explicit mutability flag is required when targeting API 31 or higher.
        pendingActivityIntent = PendingIntent.getActivity(context, id, deeplink_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Notification.Builder builder;

        // create and show
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26+ the channel named in the intent decides sound, vibration and lights,
            // which is why the flags below apply only on older platforms.
            builder = new Notification.Builder(context, channel_id);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        builder.setContentIntent(pendingActivityIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message));

        // Joining GROUP_ID is what lets sendStackNotificationIfNeeded count this notification
        // afterwards.
        builder.setGroup(GROUP_ID);

        // if the ticker is length > 0 - set it
        if(ticker != null && ticker.length() > 0)
        {
            builder.setTicker(ticker);
        }

        // look up the resource identifier for the small icon
        int smallIcon = 0;
        // Names are looked up as drawables in this package, and getIdentifier returns 0 for an
        // unknown name. With no name given, or an unknown one, the app icon is used, since a
        // notification without a small icon is not posted. The summary receives the same icon.
        if (null != s_icon && s_icon.length() > 0)
        {
            smallIcon = res.getIdentifier(s_icon, "drawable", context.getPackageName());
        }
        if (smallIcon == 0)
        {
            smallIcon = context.getApplicationInfo().icon;
        }
        builder.setSmallIcon(smallIcon);
        builder.setColor(color);

        // look up the resource bitmap for the large icon
        Bitmap largeIconBitmap = null;
        if (null != l_icon && l_icon.length() > 0)
        {
            int largeIconId = res.getIdentifier(l_icon, "drawable", context.getPackageName());
            // decodeResource returns null when the image cannot be decoded, which leaves the
            // notification without a large icon.
            largeIconBitmap = BitmapFactory.decodeResource(res, largeIconId);
            builder.setLargeIcon(largeIconBitmap);
        }

        // fall through - do the appropriate things for the old notifications
        Uri soundUri = null;
        // Below API 26 the per-notification flags take effect directly. For example, lights on
        // blinks NOTIF_LIGHT_COLOR for 3000 ms on and 3000 ms off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // if sound is turned on - set it
            if(sound)
            {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }

            // if vibrate is on - set it
            if(vibrate)
            {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            // if lights are on - set it
            if(lights)
            {
                builder.setLights(NOTIF_LIGHT_COLOR, 3000, 3000);
            }
        }

        Notification notification = builder.build();

        // send the normal notification event
        if (nm != null)
        {
            // The pair of tag GROUP_ID and the scheduled id identifies this notification, so
            // posting the same id again replaces it. Only a caller scheduling id -1000 would
            // overlap the summary's TYPE_STACK slot.
            nm.notify(GROUP_ID, id, notification);
        }

        // send the stacked version
        sendStackNotificationIfNeeded(context, pendingActivityIntent, notification, title, message, smallIcon, largeIconBitmap, soundUri, color, ticker, sound, vibrate, lights, channel_id);
    }
}
