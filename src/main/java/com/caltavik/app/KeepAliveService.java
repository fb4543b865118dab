/*
 * Starts or stops a foreground service whose ongoing, low-importance notification keeps the
 * process running. Tapping the notification reopens GameActivity. apply starts the service with
 * startForegroundService, and onStartCommand must then promote it with startForeground after
 * creating the channel. On Android 13 and later, askNotificationPermission requests the permission
 * the notification needs to appear. Removing the task from recents stops the service and kills the
 * process.
 */
package com.caltavik.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the process alive while the game is in the
 * background. Its notification reopens the game.
 */
public class KeepAliveService extends Service {
    private static final String CHANNEL = "dsr_running";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Request code given to requestPermissions, so the permission-result callback can tell that
     * this request was answered.
     */
    static final int REQ_NOTIFICATIONS = 0x100E;

    static void apply(final Activity activity, final boolean on) {
        // Uses the application context so that starting or stopping is not tied to the activity's
        // lifecycle.
        final Context c = activity.getApplicationContext();
        Intent i = new Intent(c, KeepAliveService.class);
        try {
            if (on) c.startForegroundService(i);
            else c.stopService(i);
        } catch (Exception e) {
            // Starting a foreground service can throw, for example from the background on newer
            // Android versions. The failure is only logged and apply returns normally.
            Log.w("CaltaVik", "keep_alive: could not " + (on ? "start" : "stop") + " the service", e);
        }
    }

    /** Ask for the Android 13+ notification permission if it isn't granted yet. */
    static void askNotificationPermission(final Activity activity) {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33.
        if (Build.VERSION.SDK_INT < 33) return;
        if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // The request is posted to the UI thread, and any exception it throws is swallowed.
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(
                    new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                    REQ_NOTIFICATIONS);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Not a bound service. Returning null refuses any bind request.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL, Strings.t("keep_channel"),
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        // Creating a channel again with the same id does not duplicate it, so repeated start
        // commands are harmless.
        if (nm != null) nm.createNotificationChannel(ch);

        // Tapping the notification brings the game back to the foreground.
        Intent open = new Intent(this, GameActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing GameActivity forward instead of
        // stacking a new instance.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT refreshes any
        // existing matching PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(Strings.t("keep_running"))
            .setContentText(Strings.t("keep_text"))
            .setContentIntent(pi)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
        // On API 34+ the special-use foreground service type is passed explicitly.
        try {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(NOTIFICATION_ID, n);
        } catch (Exception e) {
            Log.w("CaltaVik", "keep_alive: startForeground failed", e);
            // If promotion fails, the service stops itself instead of running without its
            // notification.
            stopSelf();
        }
        // NOT_STICKY means the system does not recreate the service after killing the process;
        // only another apply call starts it again.
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Removed from recents: stop the service and end the process.
        super.onTaskRemoved(rootIntent);
        stopSelf();
        // Ends the whole app process right after the stop request, not just the service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
