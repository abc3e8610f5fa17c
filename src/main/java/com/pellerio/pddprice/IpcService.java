/*
 * An Android service that exposes IpcServer.dispatch to bound clients through a Messenger and also
 * keeps the loopback listener up. onCreate starts a worker HandlerThread whose handler answers
 * MSG_CALL messages, then starts the listener, tries to go foreground and registers with
 * KeepAlive. onBind and onStartCommand each recheck the listener through ensureRunning, and
 * onDestroy and onTaskRemoved ask KeepAlive to restart the service after four seconds.
 */
package com.pellerio.pddprice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class IpcService extends Service {
    static final String CHANNEL = "pddprice_ipc";
    private static final int NOTIF_ID = 2101;
    /**
     * A request carries its JSON as the "req" string in the message bundle. The reply reuses this
     * what, copies arg1 so the caller can match it to its request, and puts the answer under
     * "resp".
     */
    static final int MSG_CALL = 1;  // Messenger 请求/应答的消息类型
    private Messenger messenger;
    private HandlerThread worker;
    /**
     * Set on each onStartCommand and read by checkKeepAlive.
     */
    private volatile long startedAt;

    private Notification buildNotification() {
        Notification.Builder b;
        // On O and later the channel is created only when NotificationHelper.findChannel finds
        // none, and it is made quiet: no badge, lights, vibration or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && NotificationHelper.findChannel(nm) == null) {
                NotificationChannel chMgr = NotificationHelper.createChannel();
                NotificationHelper.hideBadge(chMgr);
                NotificationHelper.disableLights(chMgr);
                NotificationHelper.disableVibration(chMgr);
                NotificationHelper.clearSound(chMgr);
                nm.createNotificationChannel(chMgr);
            }
            b = NotificationHelper.createForegroundBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("比价服务运行中")
         .setContentText("淘宝 / 京东跨进程查库通道")
         .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
         .setOngoing(true).setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    @Override public void onCreate() {
        super.onCreate();
        try { Config.init(this); } catch (Throwable ig) {}
        worker = new HandlerThread("pdd-ipc-binder");
        worker.start();
        // Messages are handled on the worker thread, one at a time in arrival order, so dispatch
        // and its database work stay off the main thread.
        messenger = new Messenger(new Handler(worker.getLooper()) {
            @Override public void handleMessage(Message msg) {
                if (msg.what == MSG_CALL) {
                    String req = msg.getData() == null ? null : msg.getData().getString("req");
                    // A message with no bundle or no "req" string gets an "empty" error and never
                    // reaches dispatch.
                    String resp = req == null ? "{\"error\":\"empty\"}" : IpcServer.dispatch(req);
                    Messenger replyTo = msg.replyTo;
                    // Without replyTo the request still runs but its answer is dropped; a failed
                    // send is ignored.
                    if (replyTo != null) {
                        try {
                            Message reply = Message.obtain();
                            reply.what = MSG_CALL; reply.arg1 = msg.arg1;
                            Bundle rd = new Bundle(); rd.putString("resp", resp); reply.setData(rd);
                            replyTo.send(reply);
                        } catch (RemoteException ig) {}
                    }
                }
            }
        });
        try { IpcServer.start(this); } catch (Throwable t) { L.i(LogMessages.formatError("IPC 服务启动失败 -> ", t)); }
        try { startForeground(NOTIF_ID, buildNotification()); } catch (Throwable t) {
            L.v(LogMessages.formatError("前台服务启动失败（bind-only 场景正常）-> ", t));
        }
        // KeepAlive registration runs whether or not the listener or the foreground start
        // succeeded.
        KeepAlive.schedule(this); KeepAlive.noteServiceUp(this); KeepAlive.heartbeat(this);
    }

    @Override public IBinder onBind(Intent intent) {
        try {
            // The database and Config are set up before the binder is handed out, so the first
            // request finds them ready; a failure here is swallowed and the binder is still
            // returned.
            if (!PriceDb.get().ready()) PriceDb.get().init(this);
            Config.init(this);
            IpcServer.ensureRunning(this);
        } catch (Throwable ig) {}
        Messenger m = messenger;
        return m == null ? null : m.getBinder();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try { IpcServer.ensureRunning(this); } catch (Throwable ig) {}  // 服务被触达即探活/补活监听
        try { startForeground(NOTIF_ID, buildNotification()); } catch (Throwable t) {
            L.i(LogMessages.formatError("前台服务启动失败 -> ", t));
        }
        // 记起点，60s 后若服务已持续运行满 59s 则记录存活
        startedAt = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(this, 2), 60_000L);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    static void checkKeepAlive(IpcService s) {
        // Records the service as alive only if at least 59 s have passed since the latest
        // onStartCommand. E.g. starts at 0 s and 30 s followed by a check at 60 s give 30 s
        // elapsed, so nothing is recorded.
        if (s.startedAt > 0 && System.currentTimeMillis() - s.startedAt >= 59_000L) KeepAlive.noteAlive(s);
    }

    @Override public void onDestroy() {
        // 服务被销毁：安排 4s 后重启并重新挂上定时保活
        L.i("IPC 服务被销毁，安排重启");
        KeepAlive.restartLater(this, 4000L); KeepAlive.schedule(this);
        // quitSafely lets messages already queued finish before the worker thread stops.
        try { if (worker != null) worker.quitSafely(); } catch (Throwable ig) {}
        super.onDestroy();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        L.i("IPC 服务：任务被移除，安排重启");
        KeepAlive.restartLater(this, 4000L);
    }
}
