/*
 * Each start command builds an ongoing notification on a low-importance channel and puts the
 * service in the foreground. From Android Q the location foreground-service type is given as well.
 * Destroying the service removes the notification.
 */
package io.rong.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import io.rong.locationKit.R;

/**
 * 位置共享的前台服务: keeps the app allowed to take positions while the sharing screen is hidden.
 * LocationSDKManager starts it with the position loop (O and later) and stops it with
 * stopMyLocation.
 */
public class RongLocationService extends Service {
    private static final String CHANNEL_ID = "rc_location_sharing";
    private static final int NOTIFICATION_ID = 0x52;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NotificationChannel and the builder that takes a channel id need API 26.
        NotificationManager manager = getSystemService(NotificationManager.class);
        String title = getString(R.string.rc_location_sharing_notification);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // starts are harmless here.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        Notification notification =
                new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.rc_location_my_locator)
                        .setContentTitle(title)
                        .setOngoing(true)
                        .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the system kills the service it is not recreated on its own; only a new start brings
        // it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE takes the ongoing notification down along with the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service is only started and stopped, never bound.
        return null;
    }
}
