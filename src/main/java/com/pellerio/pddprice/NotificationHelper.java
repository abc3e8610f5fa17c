/*
 * Static wrappers for notification-channel and foreground-service calls. The builder and the
 * channel share the id IpcService.CHANNEL, so notifications built here land in the channel created
 * here once it is registered with NotificationManager.
 */
package com.pellerio.pddprice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public abstract class NotificationHelper {
    public static Notification.Builder createForegroundBuilder(IpcService svc) {
        return new Notification.Builder(svc, IpcService.CHANNEL);
    }

    public static NotificationChannel createChannel() {
        // The channel is created with minimum importance; the hideBadge, disableLights,
        // disableVibration and clearSound helpers each change one more setting.
        return new NotificationChannel(IpcService.CHANNEL, "比价服务", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * NotificationManager returns null when no channel with this id has been registered yet.
     */
    public static NotificationChannel findChannel(NotificationManager nm) {
        return nm.getNotificationChannel(IpcService.CHANNEL);
    }

    public static void hideBadge(NotificationChannel c) {
        // Channel settings like this one should be applied before the channel is registered,
        // because the system ignores most later changes made by the app.
        c.setShowBadge(false);
    }

    public static void startForeground(Context ctx, Intent i) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        ctx.startForegroundService(i);
    }

    public static void startKeepAliveService(KeepAlive ka, Intent i) {
        ka.startForegroundService(i);
    }

    public static void startActivityService(MainActivity act, Intent i) {
        act.startForegroundService(i);
    }

    public static void disableLights(NotificationChannel c) {
        c.enableLights(false);
    }

    public static void disableVibration(NotificationChannel c) {
        c.enableVibration(false);
    }

    public static void clearSound(NotificationChannel c) {
        c.setSound(null, null);
    }
}
