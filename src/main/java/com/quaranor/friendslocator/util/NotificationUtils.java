/*
 * Posts notifications on one channel and clears them. On Android 8.0 and later the channel is
 * created before each post, and creating an existing channel again has no effect. Each
 * notification opens EmailActivity and goes away when tapped. The caller's id is both the
 * notification id and the PendingIntent request code, so a post with an equal id replaces the
 * earlier notification.
 */
package com.quaranor.friendslocator.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quaranor.friendslocator.EmailActivity;
import com.quaranor.friendslocator.R;

/**
 * The app's notifications: posts one that opens the app, and clears them all.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "friendslocator";

    public static void showNotification(Context context, int id, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, EmailActivity.class);
        // NEW_TASK is required because the callers include receivers and a service, not just
        // activities; CLEAR_TOP reuses an existing EmailActivity by closing the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same request code and updates it,
        // so notifications with different ids keep separate intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.user)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, reminders and chat messages alike.
        manager.cancelAll();
    }
}
