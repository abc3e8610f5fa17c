/*
 * Runs on wake and boot-type broadcasts and starts the app's background pieces. Each time it
 * tries, in its own try block, to start IpcServer, then IpcService (foreground helper on API 26+,
 * startService below), then KeepAlive scheduling, so one failure does not stop the others.
 * Heartbeat-flagged or boot-type intents then call KeepAlive.heartbeat and return. Any other
 * intent goes async and a daemon thread holds it for HOLD_MS before finishing it.
 */
package com.pellerio.pddprice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Manifest receiver for wake broadcasts and the BOOT_COMPLETED /
 * MY_PACKAGE_REPLACED / QUICKBOOT_POWERON triggers.
 */
public class WakeReceiver extends BroadcastReceiver {
    static final String ACTION = "io.github.example.pddprice.WAKE";

    /**
     * A true value of this extra puts the intent on the boot path.
     */
    static final String EXTRA_HEARTBEAT = "heartbeat";

    /**
     * 20,000 ms, i.e. the broadcast is held for 20 seconds.
     */
    private static final int HOLD_MS = 20000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent counts as neither heartbeat nor boot, so it takes the hold path.
        boolean fromWake = intent != null && intent.getBooleanExtra(EXTRA_HEARTBEAT, false);
        String action = intent == null ? null : intent.getAction();
        boolean boot = fromWake
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action);
        try {
            IpcServer.ensureRunning(context);
        } catch (Throwable ignored) {
        }
        try {
            Intent service = new Intent(context, IpcService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForeground(context, service);
            } else {
                context.startService(service);
            }
        } catch (Throwable ignored) {
        }
        try {
            KeepAlive.schedule(context);
        } catch (Throwable ignored) {
        }
        if (boot) {
            try {
                KeepAlive.heartbeat(context);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Keep the broadcast open for HOLD_MS on a daemon thread, then finish it.
        final BroadcastReceiver.PendingResult pending = goAsync();
        Thread holder = new Thread(new DispatchRunnable(pending, 3), "pdd-wake-hold");
        holder.setDaemon(true);
        holder.start();
    }

    static void holdAndFinish(BroadcastReceiver.PendingResult result) { holdAndFinishImpl(result); }

    /** Holds the delivery window open, then releases the lease. */
    private static void holdAndFinishImpl(final BroadcastReceiver.PendingResult result) {
        try {
            // An interrupted sleep ends the hold early; finish() still runs after it.
            Thread.sleep(HOLD_MS);
        } catch (Throwable ignored) {
        }
        try {
            result.finish();
        } catch (Throwable ignored) {
        }
    }
}
