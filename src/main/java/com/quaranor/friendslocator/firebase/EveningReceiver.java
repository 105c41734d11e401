/*
 * Posts a fixed evening greeting, titled with the app name, whenever the broadcast arrives. Id 18
 * differs from the morning reminder's 9, so the two can show side by side.
 */
package com.quaranor.friendslocator.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaranor.friendslocator.R;
import com.quaranor.friendslocator.util.NotificationUtils;

/**
 * The 18:00 alarm: the evening reminder notification.
 */
public class EveningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.showNotification(context, 18, context.getString(R.string.app_name),
                "Good evening! Check in and see how your friends' day went.");
    }
}
