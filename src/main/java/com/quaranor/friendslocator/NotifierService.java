/*
 * Turns one start request that carries a chat name and a message text into a notification, then
 * stops itself; a missing chatname extra throws NullPointerException at the hashCode call.
 */
package com.quaranor.friendslocator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quaranor.friendslocator.util.NotificationUtils;

/**
 * Notifies a chat message received (extras chatname and messageText), then stops.
 */
public class NotifierService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String chatname = intent.getStringExtra("chatname");
        // The chat name's hashCode is the notification id, so a newer message from the same chat
        // replaces the earlier notification.
        NotificationUtils.showNotification(this, chatname.hashCode(), chatname, intent.getStringExtra("messageText"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
