/*
 * Keeps the app alive as a foreground service that holds a partial CPU wake lock while it runs.
 * Callers use the static StartBackgroundService and StopBackgroundService helpers, and each sends
 * an intent to the service through CMessageBox.default_context. onStartCommand handles a shutdown
 * intent by releasing the lock and stopping the service; any other intent makes it acquire the
 * lock and post the ongoing notification. The static service_active flag is shared with the
 * helpers: the start helper returns early while it is true and the stop helper returns early while
 * it is false, so repeated calls send no intent.
 */
package com.elvevo.mm2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class Background extends Service {
    /**
     * Created on the first start that is not a shutdown, and set back to null by Stop, so the next
     * start builds a new one.
     */
    PowerManager.WakeLock background_gps_wakelock = null;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static so the static helpers can read it without a service instance; both the shutdown path
     * and onDestroy clear it.
     */
    public static boolean service_active = false;                   // true while the service is running
    /**
     * StartBackgroundService replaces this only with a non-empty reason, so an empty reason keeps
     * the last text.
     */
    static String reason = "Running in the background";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TRACE", "Background.onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            // Every start, including a shutdown, first removes the current notification; a normal
            // start posts it again below.
            stopForeground(true);
            // A null intent skips this check and is handled as a normal start.
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                Log.i("TRACE", "Background intent ACTION_SHUTDOWN");
                Stop();
                stopSelf();
                service_active = false;

                // Not sticky, so the system does not recreate the service after killing it.
                return Service.START_NOT_STICKY;
            }
        }

        // create a CPU wakelock
        if (background_gps_wakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                background_gps_wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Memory-Map-Background-GPS");
                // Not reference counted, so the acquire made on each repeated start is undone by
                // the single release in Stop.
                background_gps_wakelock.setReferenceCounted(false);
            }
        }
        if (background_gps_wakelock != null) {
            Log.i("TRACE", "background_gps_wakelock acquire");
            // Acquired with no timeout, so the CPU stays awake until Stop releases the lock.
            background_gps_wakelock.acquire();
        }

        // create a notification
        showForegroundNotification(reason);

        service_active = true;

        return Service.START_NOT_STICKY;
    }

    // Release WakeLock
    public void Stop() {
        // When no lock is held this does nothing and leaves service_active unchanged, which is why
        // the callers also clear the flag themselves.
        if (background_gps_wakelock != null) {
            Log.i("TRACE", "background_gps_wakelock release");
            background_gps_wakelock.release();
            background_gps_wakelock = null;
            service_active = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind; the service is only started.
        return null;
    }

    // Cleanup
    @Override
    public void onDestroy() {
        Log.i("TRACE", "Background.onDestroy");
        Stop();
        service_active = false;
    }

    private void showForegroundNotification(String contentText) {
        // Show notification that we are running in foreground
        Intent notificationIntent = new Intent(this, memorymap.class);
        // Tapping the notification opens the memorymap activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification;
        // From Android O a notification must name a channel, so the channel is created, or
        // re-created with the same id, on each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "com.elvevo.fgchan"; // The id of the channel
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Memory-Map Service", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notifyicon)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.notifyicon)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // The fixed id means each start replaces the same notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Returns without starting in three cases: the service is already active, there is no context,
     * or the battery is low.
     */
    static void StartBackgroundService(String reason) {
        Log.i("TRACE", "Background.StartBackgroundService");
        if (service_active)
            return;

        if (CMessageBox.default_context == null)
            return;

        if (PowerManagement.battery_is_low)
            return;

        // reason must not be null here.
        if (!reason.isEmpty())
            Background.reason = reason;

        // Any exception from startService is logged and dropped; service_active stays false until
        // onStartCommand actually runs.
        try {
            Intent intent = new Intent(CMessageBox.default_context, Background.class);
            // Any action other than shutdown is treated as a normal start by onStartCommand.
            intent.setAction(Intent.ACTION_RUN);
            CMessageBox.default_context.startService(intent);
        } catch (Exception e) {
            Log.e("TRACE", "Failed to start background service: " + e.getMessage());
        }
    }

    /**
     * Sends a shutdown intent instead of calling stopService, so that onStartCommand releases the
     * wake lock and then calls stopSelf.
     */
    static void StopBackgroundService() {
        if (!service_active)                                        // if service already stopped
            return;

        if (CMessageBox.default_context == null) {
            Log.i("TRACE", "StopBackgroundService: no context");
            return;
        }

        Intent intent = new Intent(CMessageBox.default_context, Background.class);
        intent.setAction(Intent.ACTION_SHUTDOWN);
        CMessageBox.default_context.startService(intent);
    }

}
