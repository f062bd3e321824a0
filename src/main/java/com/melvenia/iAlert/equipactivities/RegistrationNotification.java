/*
 * Posts a notification that arrives prebuilt in a broadcast, under the id the broadcast carries.
 * Before posting, it sets the tap action to the last content intent assigned, which opens
 * SensorRegistrationActivity with the device name and step 0. It also makes the notification
 * dismiss itself when tapped.
 */
package com.melvenia.iAlert.equipactivities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;

public class RegistrationNotification extends BroadcastReceiver {
    /**
     * These are the extra keys onReceive reads. The device name comes under the literal key
     * "devicename".
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The broadcast must carry a Notification under NOTIFICATION, since it is used below
        // without a null check.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        String deviceName = intent.getStringExtra("devicename");
        // Defaults to 0. The same id is both the notification id and the pending intent's request
        // code, so a second broadcast with the same id replaces the earlier notification and its
        // extras.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        final Intent sensorRegistrationIntent = new Intent(context, SensorRegistrationActivity.class);
        final Intent afterDrawerIntent = new Intent(context, MainActivity.class);
        final Intent afterDrawerRegistrationIntent = new Intent(context, AfterDrawerActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("device", deviceName);
        extras.putInt("step", 0);
        sensorRegistrationIntent.putExtras(extras);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context, which
        // has no task of its own.
        sensorRegistrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // PendingIntent.FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass only
        // FLAG_UPDATE_CURRENT, which gives the pending intent this device's extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notification.contentIntent = PendingIntent.getActivity(context, 0, afterDrawerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = PendingIntent.getActivity(context, 0, afterDrawerRegistrationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Each assignment replaces contentIntent, so this one, keyed by id, is what a tap
            // opens.
            notification.contentIntent = PendingIntent.getActivity(context, id, sensorRegistrationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            notification.contentIntent = PendingIntent.getActivity(context, 0, afterDrawerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification.contentIntent = PendingIntent.getActivity(context, 0, afterDrawerRegistrationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification.contentIntent = PendingIntent.getActivity(context, id, sensorRegistrationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // FLAG_AUTO_CANCEL removes the notification from the shade once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);
    }
}
