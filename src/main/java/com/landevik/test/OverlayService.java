/*
 * Runs as a foreground service so the activity's overlay can stay up, reaching the activity
 * through the static weak reference owner. A start command posts an ongoing notification whose tap
 * reopens the activity and whose button restarts this service with the close action. The service
 * then goes foreground and only afterwards asks the activity to show the overlay. Both the close
 * action and destruction call restoreOverlay(true).
 */
package com.landevik.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.lang.ref.WeakReference;

public class OverlayService extends Service {
    /**
     * Weak, so the service does not keep the activity alive.
     */
    static WeakReference<MainActivity> owner = new WeakReference<>(null);

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        MainActivity activity = owner.get();
        // A null intent or a vanished activity leaves nothing to show, so the service stops.
        if (activity == null || intent == null) { stopSelf(); return START_NOT_STICKY; }
        // stopSelf leads to onDestroy, which calls restoreOverlay(true) too.
        if ("close".equals(intent.getAction())) { activity.restoreOverlay(true); stopSelf(); return START_NOT_STICKY; }

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id does not duplicate it.
        manager.createNotificationChannel(new NotificationChannel("pet-overlay", "桌宠悬浮窗", NotificationManager.IMPORTANCE_LOW));
        // These flags bring an existing activity forward instead of stacking a new one.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent close = PendingIntent.getService(this, 1, new Intent(this, OverlayService.class).setAction("close"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "pet-overlay")
                .setSmallIcon(android.R.drawable.star_on).setContentTitle("柚松屋悬浮窗").setContentText("点击返回；可随时关闭悬浮窗")
                .setContentIntent(tap).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "关闭", close).build()).build();
        // The type combines special use on Android 14+ with camera or microphone when the starting
        // intent asks for them.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (intent.getBooleanExtra("camera", false)) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            if (intent.getBooleanExtra("microphone", false)) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        try {
            // Only Android 10+ has the overload taking a type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, n, type);
            else startForeground(1, n);
            activity.showOverlay();
        } catch (Exception e) { activity.overlayFailure(); stopSelf(); }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { MainActivity activity = owner.get(); if (activity != null) activity.restoreOverlay(true); super.onDestroy(); }
}
