/*
 * Posts a fixed morning greeting, titled with the app name, whenever the broadcast arrives. Id 9
 * differs from the evening reminder's 18, so only an earlier morning reminder is replaced.
 */
package com.quaranor.friendslocator.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaranor.friendslocator.R;
import com.quaranor.friendslocator.util.NotificationUtils;

/**
 * The 9:00 alarm: the morning reminder notification.
 */
public class MorningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.showNotification(context, 9, context.getString(R.string.app_name),
                "Good morning! See where your friends are today.");
    }
}
