/*
 * Keeps the app alive in the foreground while its Flutter side listens for the motion of prayer.
 * Its ongoing notification opens the app on a tap and has an action that stops the service.
 * setPrayerListenWake in MainActivity takes and releases wakeLock while the service runs.
 */
package com.evvorix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import notifications.NotificationBuilder;

public final class PrayerListenService extends Service {

    public static volatile boolean running;
    public static volatile PrayerListenService instance;

    public PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action starts the service with the action "stop".
        if ("stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager manager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("prayer_listen") == null) {
            NotificationChannel channel = new NotificationChannel("prayer_listen", "Prayer motion", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent stopIntent = new Intent(this, PrayerListenService.class).setAction("stop");
        NotificationBuilder builder = new NotificationBuilder(this, "prayer_listen");
        builder.notification.icon = R.drawable.ic_stat_hapi;
        builder.contentTitle = NotificationBuilder.limitLength(intent.getStringExtra("title"));
        builder.contentText = NotificationBuilder.limitLength(intent.getStringExtra("body"));
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        if (launchIntent != null) {
            builder.contentIntent = PendingIntent.getActivity(this, 3, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = builder.build();
        notification.actions = new Notification.Action[]{new Notification.Action(R.drawable.ic_stat_hapi, intent.getStringExtra("stop"), PendingIntent.getService(this, 4, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))};
        startForeground(7341, notification);
        running = true;
        instance = this;
        // Not restarted after being killed: the Flutter side that listens is gone then.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
