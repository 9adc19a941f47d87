/*
 * Receives Firebase Cloud Messaging tokens and pushes for the game and turns each push into a
 * system notification. Tokens arrive either through FetchToken's asynchronous callback or through
 * onNewToken, and both paths go through SendTokenToUnity, which updates the shared static fcmToken
 * and forwards the token to Unity. A received message flows from onMessageReceived through
 * HandlePushReceivedFromFirebaseConsole, which copies console notification fields and a link into
 * the data map. It then reaches HandleUbisoftNotification, which builds the launch intent and
 * PendingIntent and hands everything to DisplayNotification. The PendingIntent request code and
 * the notification id both come from the GCM_PN_ID counter in the msdk_gcm_push_notification
 * preferences, read before DisplayNotification increments it.
 */
package com.calranor.dragonfireandroidplugin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calranor.dragonfireandroidplugin.PushReceiverDeepLinkActivity;
import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

import java.util.Map;
import java.util.Objects;

public class UbisoftGCMReceiver extends FirebaseMessagingService {
   /**
    * Used only by DisplayNotification; the other methods pass the literal "FCM".
    */
   private static final String TAG = "FCM";
   /**
    * Channel id given to the builder on Android 8 and later, where notifications are posted to a
    * channel.
    */
   private static final String CHANNEL_ID = "dragonfire_all";
   /**
    * Drawable resource name used when a push names no icon or names one that does not resolve.
    */
   private static final String NOTIF_DEFAULT_ICON = "notif_icon";
   /**
    * Static, so the fetch callback, onNewToken and GetFcmToken all share it; an empty string means
    * no token has been received yet.
    */
   public static String fcmToken = "";

   /**
    * Android instantiates the messaging service itself, which needs this public no-argument
    * constructor.
    */
   public UbisoftGCMReceiver() {
   }

   /**
    * Must run before FetchToken, otherwise FetchToken logs that the Firebase app is not
    * initialized and returns.
    */
   public static void InitializeFCM(Context context) {
      FirebaseApp.initializeApp(context);
   }

   /**
    * The token is delivered later, in the completion listener, so this method itself returns
    * nothing useful; any exception raised while starting the request is logged and swallowed.
    */
   public static void FetchToken() {
      try {
         if (FirebaseApp.getInstance() == null) {
            LogUtil.PrintError("FCM", "Fetchtoken failed Firebasse app not initialized");
            return;
         }

         if (FirebaseInstanceId.getInstance() != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
               @Override
               public void onComplete(Task<InstanceIdResult> task) {
                  if (!task.isSuccessful()) {
                     LogUtil.PrintError("FCM", "getInstanceID failed");
                  } else {
                     try {
                        // A null result makes requireNonNull throw, and that case is reported to
                        // Unity instead of crashing the callback.
                        UbisoftGCMReceiver.SendTokenToUnity(Objects.requireNonNull(task.getResult()).getToken());
                     } catch (NullPointerException npe) {
                        UnityMessageUtils.SendExceptionCaughtToUnity("FCM", npe.getMessage(), null);
                     }

                  }
               }
            });
            return;
         }

         LogUtil.PrintError("FCM", "FetchToken failed firebase inistance id not inited");
      } catch (Exception e) {
         LogUtil.PrintError("FCM", "FetchToken failed - " + e.getMessage());
         return;
      }
   }

   /**
    * On the first call this usually returns "" because FetchToken only starts an asynchronous
    * request; the token reaches fcmToken and Unity once the listener runs.
    */
   public static String GetFcmToken() {
      if (fcmToken.isEmpty()) {
         FetchToken();
      }

      return fcmToken;
   }

   private static void SendTokenToUnity(String token) {
      // A stored token is replaced unless the new one is empty: stored "abc" with a new "" keeps
      // "abc", while an empty store takes whatever arrives. Unity still receives the new token,
      // even when it is empty.
      if (fcmToken.isEmpty() || !token.isEmpty()) {
         fcmToken = token;
      }

      LogUtil.PrintVerbose("FCM", "Current Device's Registration ID is: " + token);
      UnityMessageUtils.sendMessageToUnity("onFetchedFCMTokenId", token);
   }

   public static boolean isAutoInitEnabled() {
      return FirebaseMessaging.getInstance().isAutoInitEnabled();
   }
   @Override
   public void onDeletedMessages() {
      LogUtil.PrintDebug("FCM", "onDeletedMessages");
      super.onDeletedMessages();
   }
   @Override
   public void onMessageSent(String messageId) {
      LogUtil.PrintDebug("FCM", "onMessageSent " + messageId);
      super.onMessageSent(messageId);
   }
   @Override
   public void onSendError(String messageId, Exception exception) {
      LogUtil.PrintDebug("FCM", "onSendError " + messageId + " exception:" + exception.getMessage());
      super.onSendError(messageId, exception);
   }
   @Override
   public void onNewToken(String token) {
      LogUtil.PrintDebug("FCM", "onNewToken " + token);
      super.onNewToken(token);
      // Rotated tokens take the same path as fetched ones, so Unity and fcmToken stay in step.
      SendTokenToUnity(token);
   }
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      super.onMessageReceived(remoteMessage);
      Map<String, String> data = remoteMessage.getData();
      LogUtil.PrintDebug("FCM", "onMessageReceived messageId:" + remoteMessage.getMessageId());
      LogUtil.PrintDebug("FCM", "onMessageReceived data:" + data.toString());
      // The returned map is the same data map, possibly extended, so later steps read title, body,
      // id, url and action from one place.
      Map<String, String> messageData = this.HandlePushReceivedFromFirebaseConsole(remoteMessage.getNotification(), data, remoteMessage);
      this.HandleUbisoftNotification(this.getBaseContext(), messageData);
   }


   /**
    * Only messages with a notification part are changed here; data-only messages pass through
    * untouched, so their action comes only from their own data keys.
    */
   private Map<String, String> HandlePushReceivedFromFirebaseConsole(RemoteMessage.Notification notification, Map<String, String> data, RemoteMessage message) {
      String url;
      if (notification != null) {
         LogUtil.PrintDebug("FCM", "onMessageReceived title:" + notification.getTitle());
         LogUtil.PrintDebug("FCM", "onMessageReceived body:" + notification.getBody());
         // Keys already present in the data payload win over the console notification fields.
         if (notification.getTitle() != null && !data.containsKey("title")) {
            data.put("title", notification.getTitle());
         }

         if (notification.getBody() != null && !data.containsKey("body")) {
            data.put("body", notification.getBody());
         }
         if (message.getMessageId() != null && !data.containsKey("id")) {
            data.put("id", message.getMessageId());
         }

         if (data.containsKey("url") || data.containsKey("Url") || data.containsKey("deeplink") || data.containsKey("URL")) {
            // Look the link up under its alternative key spellings
            url = data.get("url");
            String fromCapitalUrl = url;
            // Each step falls through to the next spelling when the current value is null, or is
            // empty while the next key exists. For example, {"Url":"x"} gives url null, so
            // fromCapitalUrl becomes "x" and the chain keeps "x".
            if (url == null || url.isEmpty() && data.containsKey("Url")) {
               fromCapitalUrl = data.get("Url");
            }
            String fromDeeplink = fromCapitalUrl;
            if (fromCapitalUrl == null || fromCapitalUrl.isEmpty() && data.containsKey("deeplink")) {
               fromDeeplink = data.get("deeplink");
            }
            String fromUpperUrl = fromDeeplink;
            if (fromDeeplink == null || fromDeeplink.isEmpty() && data.containsKey("URL")) {
               fromUpperUrl = data.get("URL");
            }

            String fromDeepLink = fromUpperUrl;
            // "deepLink" is consulted last even though it alone does not trigger this branch.
            if (fromUpperUrl == null || fromUpperUrl.isEmpty() && data.containsKey("deepLink")) {
               fromDeepLink = data.get("deepLink");
            }

            if (fromDeepLink != null) {
               data.put("url", fromDeepLink);
            }
            // The action is URL whenever a link key exists, even if no non-null link was found;
            // HandleUbisoftNotification adds the deep link only when url is non-empty.
            data.put("action", "URL");
         } else {
            data.put("action", "LAUNCH");
         }
      }

      return data;
   }
   /**
    * With a null context nothing is shown and the push is only logged.
    */
   public void HandleUbisoftNotification(Context context, Map<String, String> data) {
      LogUtil.PrintDebug("FCM", "UBISOFT PUSH RECEIVED");
      if (context != null) {
         LogUtil.PrintDebug("FCM", "Received : " + data.toString());
         String title = data.get("title");
         String body = data.get("body");
         String icon = data.get("icon");
         String sound = data.get("sound");
         String ticker = data.get("ticker");
         String vibrate = data.get("vibrate");
         String url = data.get("url");
         String action = data.get("action");
         Intent launchIntent = this.GetLaunchIntentForGameActivityClass(context, data);
         if (action != null && action.equals("URL") && url != null && !url.isEmpty()) {
            // The link travels as a separate extra, besides the full data bundle, so the receiving
            // activity can read it directly.
            launchIntent.putExtra("deeplinkdata", url);
         }

         PendingIntent pendingIntent;
         if (launchIntent != null) {
            this.AddPushParametersToLaunchIntent(launchIntent, data, "ubisoft");
            // The request code is the id that DisplayNotification gives this push, so each posted
            // notification keeps its own PendingIntent and opens with its own push's data.
            int requestCode = context.getSharedPreferences("msdk_gcm_push_notification", Context.MODE_PRIVATE).getInt("GCM_PN_ID", 0);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
            // FLAG_IMMUTABLE keeps the system from altering the intent; recent Android versions
            // require a mutability flag.
            pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         } else {
            pendingIntent = null;
         }

         DisplayNotification(context, pendingIntent, title, body, icon, sound, ticker, vibrate);
      } else {
         LogUtil.PrintDebug("FCM", "GCM, received context is null");
      }
   }
   private void AddPushParametersToLaunchIntent(Intent intent, Map<String, String> data, String pushType) {
      intent.putExtra("id", data.get("id"));
      intent.putExtra("title", data.get("title"));
      // The push body is exposed under the extra name "message", not "body".
      intent.putExtra("message", data.get("body"));
      intent.putExtra("pushtype", pushType);
   }
   private Intent GetLaunchIntentForGameActivityClass(Context context, Map<String, String> data) {
      Intent launchIntent = new Intent(context, /* this activity that we need to call */ PushReceiverDeepLinkActivity.class);
      // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity, closing activities
      // above it, so the push data reaches it as a new intent instead of stacking another copy.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      try {
         Bundle bundle = new Bundle();
         for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
         }
         // Every data entry, including null values, is copied into one bundle keyed by the package
         // name plus ".upn_PN".
         launchIntent.putExtra(context.getPackageName() + ".upn_PN", bundle);
         String pid = data.get("id");
         if (pid != null)
         {
            launchIntent.putExtra(context.getPackageName() + ".upn_PN_id", pid);
         }
      }
      catch (NullPointerException ex)
      {
         LogUtil.PrintError("FCM", "Feeding upn_PN failed : " + ex.getMessage());
      }
      // The intent is returned even when filling the bundle failed, so tapping the notification
      // still opens the activity.
      return launchIntent;
   }

   public Class<?> GetGameActivityClass(Context context)
   {
      try {
         Intent intent;
         String package_name   = context.getPackageName();
         PackageManager pm     = context.getPackageManager();
         intent                = pm.getLaunchIntentForPackage(package_name);
         // Without a launch intent or component the name is empty, Class.forName then throws
         // ClassNotFoundException, and the method reports it and returns null.
         String activity_class = ((intent != null) && (intent.getComponent() != null)) ? intent.getComponent().getClassName() : "";

         return Class.forName(activity_class);

      }
      catch (ClassNotFoundException ex){
         UnityMessageUtils.SendExceptionCaughtToUnity("FCM", "GetGameActivityClass ClassNotFoundException: " + ex.getMessage(), ex.getStackTrace());
         LogUtil.PrintDebug("FCM", "GetGameActivityClass ClassNotFoundException: " + ex.getMessage());
      }
      return null;
   }

   private void DisplayNotification(Context context,
                                    PendingIntent contentIntent,
                                    String title,
                                    String message,
                                    String icon,
                                    String soundName,
                                    String ticker,
                                    String vibrateValue) {

      int smallIcon;
      NotificationCompat.Builder builder = null;

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
         }
         else
         {
            builder = new NotificationCompat.Builder(context);
         }


      if(title == null || title.isEmpty())
      {
         // A missing or empty title falls back to the application label.
         title = context.getString(context.getApplicationInfo().labelRes);
      }
      builder.setContentTitle(title);

      if(message == null)
      {
         message = "";
      }
      builder.setContentText(message);
      // BigTextStyle lets a long body show in full when the notification is expanded.
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

      // Small icon: the requested drawable, the default one, or the app icon on failure
      try
      {
         String iconName = "";
         if(icon != null && !icon.isEmpty())
         {
            iconName = icon;
         }
         else
         {
            iconName = NOTIF_DEFAULT_ICON;
         }
         // getIdentifier resolves the name at run time; for example, icon "star" looks up the
         // drawable named star in this package.
         smallIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
         // An unknown name gives 0, not an exception: the default icon, else the app icon, stands in.
         if (smallIcon == 0)
         {
            smallIcon = context.getResources().getIdentifier(NOTIF_DEFAULT_ICON, "drawable", context.getPackageName());
         }
         if (smallIcon == 0)
         {
            smallIcon = context.getApplicationInfo().icon;
         }
      }
      catch (Exception e)
      {
         smallIcon = context.getApplicationInfo().icon;
      }

      builder.setSmallIcon(smallIcon);

      if (soundName != null && !soundName.isEmpty())
      {
         builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
      } else {
         builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      }

      // Ticker
      if(ticker == null || ticker.isEmpty())
      {
         ticker = context.getString(context.getApplicationInfo().labelRes);
      }
      builder.setTicker(ticker);

      // Vibration is only configured when the VIBRATE permission is granted
      if (context.getPackageManager().checkPermission(android.Manifest.permission.VIBRATE,
                                                      context.getPackageName())
                  == PackageManager.PERMISSION_GRANTED)
      {
         LogUtil.PrintDebug(TAG, "SetVibrate : vibrate = " + vibrateValue);

         // -1 marks vibrate as unset or unparseable; a payload value of "-1" is treated the same
         // way.
         long vibrateTime = -1;
         if (vibrateValue != null && !vibrateValue.isEmpty()) {
            try {
               vibrateTime = Long.parseLong(vibrateValue);
            } catch (NumberFormatException nfe) {
               UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "The received push contain a key [vibrate:" + vibrateValue + "] that can't be parsed as a long", nfe.getStackTrace());
               LogUtil.PrintDebug(TAG, "The received push contain a key [vibrate]with value: "+vibrateValue);
               LogUtil.PrintDebug(TAG, "It can't be parsed as a long !!!!");
            }
         }

         if(vibrateTime != -1) {
            // The pattern is a delay and then an on-time, both in milliseconds, so "250" gives {0,
            // 250}: vibrate at once for 250 ms.
            long[] pattern = {0, vibrateTime};
            builder.setVibrate(pattern);
         }
         else
         {
            // Falls back to the system default vibration when no usable duration was given.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
         }
      }
      else
      {
         LogUtil.PrintDebug(TAG, "Can't add vibration to the push, you miss the " +
                 "permission android.permission.VIBRATE if you want to enable that optional" +
                 " functionality.");
      }

      // Set action
      if (contentIntent != null)
      {
         builder.setContentIntent(contentIntent);
      }

      // The notification is dismissed when the user touches it
      builder.setAutoCancel(true);

      // Set ID ( stored into preference )
      int idNotification;
      {

         SharedPreferences lSharedPref = context.getSharedPreferences("msdk_gcm_push_notification", Context.MODE_PRIVATE);
         // Each push takes the stored counter and saves it plus one, so the first push gets id 0
         // and the next gets 1, and notifications do not replace one another. apply writes to disk
         // in the background but updates the in-memory value at once.
         idNotification = lSharedPref.getInt("GCM_PN_ID", /*defValue*/0);
         SharedPreferences.Editor edit = lSharedPref.edit();
         edit.putInt("GCM_PN_ID", idNotification + 1);
         edit.apply();
      }

      LogUtil.PrintDebug(TAG, "calling Notify push notification...");
      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The id is consumed even when no manager is available and nothing is posted.
      if(mNotificationManager != null)
      {
         // Create and send the Notification
         mNotificationManager.notify(idNotification, builder.build());
      }
   }
}
