package com.renneren.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.renneren.settings.Preferences;

/**
 * Posts a system notification: new PushNotification().setTitle(..).setMessage(..).build(context, id, intent).
 * A later notification with the same id replaces the earlier one.
 */
public class PushNotification {

    private static final String CHANNEL_ID = "services";

    private String title;
    private String message;

    public PushNotification setTitle(String title) {
        this.title = title;
        return this;
    }

    public PushNotification setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Shows the notification under id; tapping it sends contentIntent and dismisses it.
     */
    @SuppressWarnings("deprecation")
    public void build(Context context, int id, PendingIntent contentIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Servicios", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        }
        // The icon is set by the messaging service; the app's own icon stands in until then.
        int icon = Preferences.simplePushNotificationIcon != 0 ? Preferences.simplePushNotificationIcon : context.getApplicationInfo().icon;
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
