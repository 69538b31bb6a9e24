/*
 * Receives push tokens and messages from Firebase Cloud Messaging. New tokens go straight to
 * PushManager.newToken. A message is turned into a local notification on the "cyvodex_critical"
 * channel only when it carries a notification payload, the stored "wanted" flag is true and
 * PushManager.allowed reports true. Tapping the notification opens MainActivity on its alerts
 * screen.
 */
package com.cyvodex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows incoming notification messages on the critical channel when the user
 * wants alerts and notifications are allowed. Data-only messages are ignored.
 */
public class CyvodexMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    PushManager.newToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (!PushManager.prefs(this).getBoolean("wanted", false) || !PushManager.allowed(this))
      return;
    // The channel is ensured before posting, because the builder below targets this channel id.
    PushManager.channel(this);
    RemoteMessage.Notification n = message.getNotification();
    if (n == null) return;
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras on
    // each message.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).putExtra("screen", "alerts")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String tag = n.getTag();
    // With the fixed id 0, all untagged messages share this one tag, so each new one replaces the
    // notification still shown.
    if (tag == null) tag = "cyvodex-alert";
    Notification built = new Notification.Builder(this, "cyvodex_critical")
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(0xFF087F62)
        .setContentTitle(n.getTitle())
        .setContentText(n.getBody())
        .setStyle(new Notification.BigTextStyle().bigText(n.getBody()))
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(open)
        .build();
    getSystemService(NotificationManager.class).notify(tag, 0, built);
  }
}
