/*
 * Sends JSON requests from this process to the module's IpcService and returns the JSON reply. It
 * tries a long-lived Messenger binding first, then a one-shot binding, then a newline-delimited
 * exchange on loopback TCP ports. The public operations (ping, state, snapshot, newLib, ingest,
 * compare, title) each build an "op" object and pass it to one of three request paths, which
 * differ in Binder timeout and in whether they wake the module and retry. Shared static state
 * includes the bound Messenger and timeout count guarded by CH_LOCK, bind serialization and
 * backoff under BIND_LOCK, the reply-waiter table keyed by message id, the last working TCP port,
 * and the status fields diag reports.
 */
package com.pellerio.pddprice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** IPC client to the module process (IpcService), with transport fallback. */
final class TbBridge {
    /**
     * Running sum of rows the module reports as added by ingest; only positive counts are added,
     * and resetAdded sets it back to zero.
     */
    static volatile long addedTotal;

    private static final String MODULE_PKG = "com.pellerio.pddprice";
    private static final String SERVICE_CLS = "com.pellerio.pddprice.IpcService";
    private static final InetAddress LOOP4 = loop4();

    /**
     * Transport status written by ok and fail after each request; lastOkAt is the wall-clock time
     * of the latest success and stays 0 until one happens, which diag shows as never.
     */
    static volatile boolean lastTransportOk;
    static volatile long lastOkAt;
    static volatile String lastErr = "";

    /**
     * Socket timeouts for the TCP fallback: CONNECT_MS bounds each port's connect, READ_MS bounds
     * waiting for the reply line. WARM_MS is the bind wait used by runWarmUp.
     */
    private static final int CONNECT_MS = 400;
    private static final int READ_MS = 2500;
    private static final int WARM_MS = 5000;

    /**
     * Budget for request: each Binder attempt waits up to BIND_MS, and after waking the module it
     * retries up to RETRY_TIMES rounds, sleeping RETRY_GAP_MS before each.
     */
    private static final int BIND_MS = 3500;
    private static final int RETRY_TIMES = 12;
    private static final int RETRY_GAP_MS = 220;

    /**
     * Shorter Binder wait used by requestQuick, so ping and state give up sooner.
     */
    private static final int QUICK_BIND_MS = 1200;

    /**
     * Consecutive failed persistent binds; bindBackoffUntil is the time before which no new bind
     * is attempted. Both reset to 0 when a bind or a one-shot Binder call succeeds.
     */
    private static int bindFails;
    private static volatile long bindBackoffUntil;

    /**
     * Backoff doubles from 15 s per extra failure and caps at 2 min: fails 1 gives 15000, 2 gives
     * 30000, 3 gives 60000, and 4 or more give 120000. A fails value of 0 or below is treated like
     * 1.
     */
    private static long backoffMs(int fails) {
        int shift = Math.min(Math.max(fails - 1, 0), 3);
        long ms = 15000L << shift;
        return Math.min(ms, 2 * 60 * 1000L);
    }

    /**
     * Result of state(): ok is true only when the module answered; the other fields keep their
     * defaults (empty strings, zeros, false) otherwise, or when the reply lacks a key.
     */
    public static final class State {
        boolean ok;
        String lib = "";
        String jdLib = "";
        long pdd;
        long tb;
        long jd;
        boolean cleared;
        long from;
        long to;

        /**
         * Picks the counter for a source name: "jd" and "tb" map to their own fields, and every
         * other value, null included, falls back to pdd.
         */
        public long of(String src) {
            if ("jd".equals(src)) return jd;
            if ("tb".equals(src)) return tb;
            return pdd;
        }
    }

    private TbBridge() {
    }

    /**
     * TCP port that last answered, tried first by tryAll; 0 means none is known, which diag shows
     * as not probed.
     */
    private static volatile int lastGoodPort;

    /**
     * Persistent Binder channel. module is published by TbBridgeUnbinder and cleared on binder
     * death, disconnect, send failure or repeated timeouts, always under CH_LOCK. persistentConn
     * is created on the first bind and reused for every later one.
     */
    private static Messenger module;
    private static ServiceConnection persistentConn;
    private static HandlerThread replyThread;
    private static Handler replyHandler;
    /**
     * Waiters for persistent-channel replies keyed by message id; viaPersistent adds an entry just
     * before sending and removes it after the wait or a failed send.
     */
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<Integer, Pending>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Consecutive persistent-channel timeouts, guarded by CH_LOCK; the third in a row drops
     * module.
     */
    private static int timeouts;
    private static final Object CH_LOCK = new Object();
    private static final Object BIND_LOCK = new Object();

    /**
     * Accessors used by the reply handler and by TbBridgeUnbinder, which updates module under the
     * same lock.
     */
    public static Map<Integer, Pending> getPending() { return PENDING; }
    public static Object getChLock() { return CH_LOCK; }

    /**
     * One outstanding persistent call: the reply handler stores resp, which may be null if the
     * reply could not be parsed, then counts down the latch so the waiting caller wakes.
     */
    public static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile JSONObject resp;
    }

    /**
     * Adds the shared token under key "k"; a failed put is ignored and the request goes out
     * without it.
     */
    private static void putToken(JSONObject o) {
        try { o.put("k", IpcServer.TOKEN); } catch (Throwable ignored) {}
    }

    private static void ok() {
        lastTransportOk = true;
        lastOkAt = System.currentTimeMillis();
        lastErr = "";
    }

    private static void fail(String reason) {
        lastTransportOk = false;
        if (reason != null) lastErr = reason;
    }

    /**
     * Most persistent path, used by newLib, ingest and title: Binder, then TCP, then wake the
     * module and poll both transports. The retry loop alone sleeps up to 12 × 220 = 2640 ms, plus
     * each attempt's own timeouts, before giving up with null.
     */
    private static JSONObject request(Context ctx, JSONObject o) {
        putToken(o);
        JSONObject bnd = viaBinder(ctx, o.toString(), BIND_MS);
        if (bnd != null) { ok(); return bnd; }
        String wire = o.toString() + "\n";
        JSONObject r = tryAll(wire);
        if (r != null) { ok(); return r; }
        wake(ctx);
        for (int i = 0; i < RETRY_TIMES; i++) {
            try { Thread.sleep(RETRY_GAP_MS); } catch (Throwable ignored) {}
            JSONObject b = viaBinder(ctx, o.toString(), BIND_MS);
            if (b != null) { ok(); return b; }
            r = tryAll(wire);
            if (r != null) { ok(); return r; }
        }
        fail("模块进程不可达");
        return null;
    }

    /**
     * One Binder attempt and one TCP sweep, with no wake and no retries; used by snapshot and
     * compare. Returns null when both fail.
     */
    private static JSONObject requestCompare(Context ctx, JSONObject o) {
        putToken(o);
        JSONObject bnd = viaBinder(ctx, o.toString(), BIND_MS);
        if (bnd != null) { ok(); return bnd; }
        JSONObject r = tryAll(o.toString() + "\n");
        if (r != null) { ok(); return r; }
        fail("比价查询未拿到响应");
        L.v("IPC 查询：模块进程不在线");
        return r;
    }

    /**
     * Same shape as requestCompare but with a 1200 ms Binder wait; used by ping and state.
     */
    private static JSONObject requestQuick(Context ctx, JSONObject o) {
        putToken(o);
        JSONObject b = viaBinder(ctx, o.toString(), QUICK_BIND_MS);
        if (b != null) { ok(); return b; }
        JSONObject r = tryAll(o.toString() + "\n");
        if (r != null) { ok(); return r; }
        fail("快速探测未拿到响应");
        return r;
    }

    public static void setModule(Messenger messenger) {
        module = messenger;
    }

    /**
     * Lazily starts one shared HandlerThread and handler under CH_LOCK; every persistent call
     * reuses it as replyTo.
     */
    private static Handler replyHandler() {
        synchronized (CH_LOCK) {
            if (replyHandler == null) {
                replyThread = new HandlerThread("pdd-ipc-reply");
                replyThread.start();
                replyHandler = new Handler(replyThread.getLooper()) {
                    @Override
                    public void handleMessage(Message m) {
                        JSONObject resp = null;
                        try {
                            // A missing or unparsable "resp" leaves resp null, but the waiter
                            // below is still released, so it does not sit out its full timeout.
                            String s = m.getData() == null ? null : m.getData().getString("resp");
                            if (s != null) resp = new JSONObject(s);
                        } catch (Throwable ignored) {}
                        Pending p = getPending().get(m.arg1);
                        if (p != null) {
                            p.resp = resp;
                            p.latch.countDown();
                        }
                        // A reply carrying id 0 is delivered to every outstanding waiter rather
                        // than to one.
                        if (m.arg1 == 0) {
                            for (Pending p2 : getPending().values()) {
                                p2.resp = resp;
                                p2.latch.countDown();
                            }
                        }
                    }
                };
            }
            return replyHandler;
        }
    }

    /**
     * Sends over the bound Messenger and blocks until the matching reply arrives or timeoutMs
     * passes. Returns null when no channel could be bound, the send throws, or no reply came.
     */
    private static JSONObject viaPersistent(Context ctx, String reqJson, long timeoutMs) {
        if (ctx == null) return null;
        Messenger main = ensure(ctx, timeoutMs);
        if (main == null) return null;
        // The mask keeps ids non-negative after the counter wraps past Integer.MAX_VALUE.
        int id = NEXT_ID.getAndIncrement() & 0x7fffffff;
        Pending pending = new Pending();
        // Registered before sending so that a fast reply always finds its waiter.
        PENDING.put(id, pending);
        try {
            Message m = Message.obtain();
            m.what = IpcService.MSG_CALL;
            m.arg1 = id;
            m.replyTo = new Messenger(replyHandler());
            Bundle b = new Bundle();
            b.putString("req", reqJson);
            m.setData(b);
            main.send(m);
        } catch (Throwable t) {
            PENDING.remove(id);
            // Drop the channel so the next call binds afresh instead of reusing a broken
            // Messenger.
            synchronized (CH_LOCK) { module = null; }
            L.i(LogMessages.formatError("IPC 常驻发送失败 -> ", t));
            return null;
        }
        // The await result is not checked; resp still being null afterwards is what marks a
        // timeout.
        try { pending.latch.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (Throwable ignored) {}
        PENDING.remove(id);
        synchronized (CH_LOCK) {
            if (pending.resp == null) {
                timeouts++;
                // Example: three calls in a row time out, timeouts reaches 3, module is cleared
                // and the counter restarts; any answered call in between resets it to 0.
                if (timeouts >= 3) {
                    module = null;
                    timeouts = 0;
                    L.i("IPC：连续超时，丢弃旧连接准备重连");
                }
            } else timeouts = 0;
        }
        return pending.resp;
    }

    /**
     * Persistent channel first; a one-shot binding is tried only outside the bind backoff window,
     * and its success clears the backoff.
     */
    private static JSONObject viaBinder(Context ctx, String reqJson, long timeoutMs) {
        JSONObject p = viaPersistent(ctx, reqJson, timeoutMs);
        if (p != null) return p;
        if (System.currentTimeMillis() < bindBackoffUntil) return null;
        JSONObject transient_ = viaBinderOnce(ctx, reqJson, timeoutMs);
        if (transient_ != null) { bindFails = 0; bindBackoffUntil = 0; }
        return transient_;
    }

    /**
     * Returns the bound Messenger, binding if needed and waiting up to timeoutMs for the
     * connection. The first check skips BIND_LOCK when already bound; the second, under BIND_LOCK,
     * stops a thread that queued on the lock from binding again after another thread succeeded.
     */
    private static Messenger ensure(Context ctx, long timeoutMs) {
        synchronized (CH_LOCK) {
            if (module != null) return module;
        }
        if (System.currentTimeMillis() < bindBackoffUntil) return null;
        synchronized (BIND_LOCK) {
            synchronized (CH_LOCK) {
                if (module != null) return module;
            }
            if (System.currentTimeMillis() < bindBackoffUntil) return null;
            final CountDownLatch bound = new CountDownLatch(1);
            if (persistentConn == null) {
                persistentConn = new TbBridgeUnbinder(bound);
            }
            boolean connected = false;
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(MODULE_PKG, SERVICE_CLS));
                // A false return means the system refused the bind, so no wait is done and the
                // attempt counts as a failure.
                connected = ctx.bindService(intent, persistentConn, Context.BIND_AUTO_CREATE);
                if (!connected) L.i("IPC：bindService 被拒（未安装 / ROM 拦截）");
            } catch (Throwable t) {
                L.i("IPC 常驻 bind 失败 -> " + t);
            }
            if (connected) {
                try { bound.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (Throwable ignored) {}
            }
            synchronized (CH_LOCK) {
                if (module != null) {
                    bindFails = 0;
                    bindBackoffUntil = 0;
                    return module;
                }
            }
            // Reached on refusal, exception or no connection within timeoutMs; each such failure
            // lengthens the backoff through backoffMs.
            bindFails++;
            bindBackoffUntil = System.currentTimeMillis() + backoffMs(bindFails);
            L.i("IPC：bind 无响应，退避 " + backoffMs(bindFails) / 1000
                    + "s（连续第 " + bindFails + " 次）");
            return null;
        }
    }

    /**
     * Binds, sends one request once connected, waits for the reply, then unbinds; a fresh
     * HandlerThread receives the reply and is quit in finally. A reply, a send failure or a
     * disconnect each release the latch, and only a parsed reply gives a non-null result.
     */
    private static JSONObject viaBinderOnce(Context ctx, String reqJson, long timeoutMs) {
        if (ctx == null) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        final JSONObject[] out = new JSONObject[1];
        HandlerThread ht = null;
        try {
            ht = new HandlerThread("pdd-ipc-reply");
            ht.start();
            final Messenger reply = new Messenger(new Handler(ht.getLooper()) {
                @Override
                public void handleMessage(Message m) {
                    try {
                        String s = m.getData() == null ? null : m.getData().getString("resp");
                        if (s != null) out[0] = new JSONObject(s);
                    } catch (Throwable ignored) {}
                    latch.countDown();
                }
            });
            final ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    try {
                        Message m = Message.obtain();
                        m.what = IpcService.MSG_CALL;
                        m.replyTo = reply;
                        Bundle b = new Bundle();
                        b.putString("req", reqJson);
                        m.setData(b);
                        new Messenger(binder).send(m);
                    } catch (Throwable t) {
                        L.i(LogMessages.formatError("IPC Binder 发送失败 -> ", t));
                        latch.countDown();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    latch.countDown();
                }
            };
            boolean bound;
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(MODULE_PKG, SERVICE_CLS));
                bound = ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                L.i("IPC bindService 失败 -> " + t);
                return null;
            }
            if (!bound) return null;
            try {
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {}
            // Unbind whether or not a reply came, so the one-shot connection is not left open.
            try { ctx.unbindService(conn); } catch (Throwable ignored) {}
            return out[0];
        } catch (Throwable t) {
            L.i("IPC Binder 异常 -> " + t);
            return null;
        } finally {
            if (ht != null) try { ht.quit(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a one-line status from the channel, last TCP port and last success time (HH:mm:ss);
     * the error and bind-failure parts appear only when set.
     */
    public static String diag() {
        boolean conn;
        synchronized (CH_LOCK) { conn = (module != null); }
        return "binder=" + (conn ? "已连接" : "未连接")
                + " · tcp=" + (lastGoodPort > 0 ? String.valueOf(lastGoodPort) : "未探测")
                + " · 上次成功=" + (lastOkAt > 0 ? new SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(new Date(lastOkAt)) : "从未")
                + (lastErr.isEmpty() ? "" : " · 最近错误=" + lastErr)
                + (bindFails > 0 ? " · bind失败=" + bindFails + "次" : "");
    }

    public static void runWakeUp(Context context) {
        try { wake(context); } catch (Throwable ignored) {}
    }

    /**
     * Starts the module service and broadcasts a wake intent, at most once per 8 s; calls inside
     * that window return at once. On O and later, startForeground through NotificationHelper is
     * tried first, and startService only if it throws or on older releases.
     */
    private static void wake(Context ctx) {
        long now = System.currentTimeMillis();
        if (now - lastWakeAt < 8000L) return;
        lastWakeAt = now;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(MODULE_PKG, SERVICE_CLS));
        boolean kicked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationHelper.startForeground(ctx, intent);
                kicked = true;
                L.i("IPC：已显式拉起模块服务（startForegroundService）");
            } catch (Throwable t) {
                L.i(LogMessages.formatError("IPC：startForegroundService 失败 -> ", t));
            }
        }
        if (!kicked) {
            try {
                ctx.startService(intent);
                kicked = true;
                L.i("IPC：已显式拉起模块服务（startService）");
            } catch (Throwable t) {
                L.i(LogMessages.formatError("IPC：startService 失败 -> ", t));
            }
        }
        // Sent whether or not a start succeeded; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the
        // module package even while that package is stopped.
        try {
            Intent wk = new Intent(WakeReceiver.ACTION);
            wk.setPackage(MODULE_PKG);
            wk.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(wk);
            L.i("IPC：已发送唤醒广播（兜底）started=" + kicked);
        } catch (Throwable t) {
            L.i(LogMessages.formatError("IPC：唤醒广播失败 -> ", t));
        }
    }

    /**
     * Time of the last wake attempt, 0 until the first; shared by all callers of wake.
     */
    private static volatile long lastWakeAt;

    /**
     * Binds the persistent channel with a 5 s wait and calls Lib.snapSync only when that succeeds;
     * any failure is swallowed.
     */
    public static void runWarmUp(Context context) {
        try {
            long startedAt = System.currentTimeMillis();
            Messenger m = ensure(context, WARM_MS);
            if (m != null) {
                L.v("IPC 通道预热完成 " + (System.currentTimeMillis() - startedAt) + "ms");
                Lib.snapSync(context, false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * wakeUpAsync and warmUp both run their work on a new daemon thread, so the caller never
     * blocks on binding or waking.
     */
    public static void wakeUpAsync(Context ctx) {
        if (ctx == null) return;
        Thread t = new Thread(new ContextRunnable(ctx, 3), "pdd-ipc-wake");
        t.setDaemon(true);
        t.start();
    }

    public static void warmUp(Context ctx) {
        if (ctx == null) return;
        Thread t = new Thread(new ContextRunnable(ctx, 2), "pdd-ipc-warm");
        t.setDaemon(true);
        t.start();
    }

    /** Round trip of a ping to the module process in ms (at least 1), or -1 when it does not answer. */
    public static long ping(Context ctx) {
        if (ctx == null) return -1;
        try {
            JSONObject o = new JSONObject();
            o.put("op", "ping");
            long t0 = System.currentTimeMillis();
            JSONObject r = requestQuick(ctx, o);
            // An answer without ok == 1 counts the same as none. The max keeps a sub-millisecond
            // reply from returning 0.
            if (r == null || r.optInt("ok", 0) != 1) return -1;
            return Math.max(1, System.currentTimeMillis() - t0);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Asks for the counters of the current source; a missing context or reply leaves ok false.
     */
    public static State state(Context ctx) {
        State st = new State();
        if (ctx == null) return st;
        try {
            JSONObject o = new JSONObject();
            o.put("op", "state");
            o.put("src", Src.current());
            JSONObject r = requestQuick(ctx, o);
            if (r == null) return st;
            st.ok = true;
            String lib = r.optString("lib", "");
            st.lib = lib;
            st.jdLib = r.optString("jdlib", "");
            st.pdd = r.optLong("pdd", 0);
            st.tb = r.optLong("tb", 0);
            st.jd = r.optLong("jd", 0);
            st.cleared = r.optBoolean("cleared", false);
            st.from = r.optLong("from", 0);
            st.to = r.optLong("to", 0);
        } catch (Throwable t) {
            L.i(LogMessages.formatError("IPC 状态查询失败 -> ", t));
        }
        return st;
    }

    /**
     * Returns the "rows" array, or null on no context, no reply, a missing key or any error.
     */
    public static JSONArray snapshot(Context ctx) {
        if (ctx == null) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("op", "snapshot");
            JSONObject r = requestCompare(ctx, o);
            if (r == null) return null;
            return r.optJSONArray("rows");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null name means the current source. Returns the new library name, or an empty string when
     * the module is unreachable, returns no name, or the call fails.
     */
    public static String newLib(Context ctx, String name) {
        if (ctx == null) return "";
        try {
            JSONObject o = new JSONObject();
            o.put("op", "newlib");
            o.put("src", name == null ? Src.current() : name);
            JSONObject r = request(ctx, o);
            if (r == null) {
                L.i("IPC 建库：模块进程不可达");
                return "";
            }
            String n = r.optString("lib", "");
            L.i("IPC 建库：" + (n.isEmpty() ? "失败" : n));
            return n;
        } catch (Throwable t) {
            L.i(LogMessages.formatError("IPC 建库失败 -> ", t));
            return "";
        }
    }

    /**
     * Returns 0 when nothing is eligible, -1 when the module is unreachable or an error occurs,
     * and otherwise the module's added count.
     */
    public static int ingest(Context ctx, List<Models.Purchase> rows) {
        if (ctx == null || rows == null || rows.isEmpty()) return 0;
        try {
            JSONArray arr = new JSONArray();
            for (Models.Purchase p : rows) {
                // Rows without a gid or with cents of 0 or less are skipped, and qty below 1 is
                // sent as 1. Example: of three rows, one with cents 0, two are sent.
                if (p == null || p.gid == null || p.gid.isEmpty() || p.cents <= 0) continue;
                JSONObject o = new JSONObject();
                o.put("src", Src.orPdd(p.src));
                o.put("gid", p.gid);
                o.put("title", p.title == null ? "" : p.title);
                o.put("orderSn", p.orderSn == null ? "" : p.orderSn);
                o.put("cents", p.cents);
                o.put("qty", p.qty > 0 ? p.qty : 1);
                o.put("payTs", p.payTs);
                o.put("spec", p.spec == null ? "" : p.spec);
                o.put("priceKey", p.priceKey == null ? "" : p.priceKey);
                o.put("raw", p.raw == null ? "" : p.raw);
                arr.put(o);
            }
            // Every row was filtered out, so no request is made.
            if (arr.length() == 0) return 0;
            JSONObject o = new JSONObject();
            o.put("op", "ingest");
            o.put("rows", arr);
            JSONObject r = request(ctx, o);
            if (r == null) {
                L.i("IPC 落库：模块进程不可达");
                return -1;
            }
            int added = r.optInt("added", 0);
            if (added > 0) addedTotal += added;
            L.i("IPC 落库：提交 " + arr.length() + " 条，模块入库 " + added + " 条");
            return added;
        } catch (Throwable t) {
            L.i(LogMessages.formatError("IPC 落库失败 -> ", t));
            return -1;
        }
    }

    public static List<Models.Purchase> compare(Context ctx, String gidOrNull, String keywordOrNull,
                                                int limit, int excludePct) {
        return compare(ctx, gidOrNull, keywordOrNull, limit, excludePct, true);
    }

    /**
     * Needs a gid or a non-empty keyword, else returns an empty list without contacting the
     * module. A limit of 0 or below is sent as 200. Reply rows missing fields get defaults: src
     * "tb", qty 1, sim -1.
     */
    public static List<Models.Purchase> compare(Context ctx, String gidOrNull, String keywordOrNull,
                                                int limit, int excludePct, boolean crossAll) {
        ArrayList<Models.Purchase> out = new ArrayList<Models.Purchase>();
        if (ctx == null) return out;
        if (gidOrNull == null && (keywordOrNull == null || keywordOrNull.isEmpty())) return out;
        try {
            JSONObject o = new JSONObject();
            o.put("op", "compare");
            if (gidOrNull != null) o.put("gid", gidOrNull);
            if (keywordOrNull != null) o.put("kw", keywordOrNull);
            o.put("limit", limit <= 0 ? 200 : limit);
            o.put("pct", excludePct);
            o.put("src", Src.current());
            o.put("cross", crossAll);
            JSONObject r = requestCompare(ctx, o);
            JSONArray arr = r.optJSONArray("result");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) continue;
                Models.Purchase p = new Models.Purchase();
                p.src = row.optString("src", "tb");
                p.gid = row.optString("gid", "");
                p.title = row.optString("title", "");
                p.orderSn = row.optString("orderSn", "");
                p.cents = row.optLong("cents", 0);
                p.qty = row.optInt("qty", 1);
                p.payTs = row.optLong("payTs", 0);
                p.spec = row.optString("spec", "");
                p.priceKey = row.optString("priceKey", "");
                p.sim = row.optInt("sim", -1);
                out.add(p);
            }
        } catch (Throwable t) {
            // On any failure the rows collected so far are returned and the transport is marked
            // not OK.
            lastTransportOk = false;
            L.i(LogMessages.formatError("IPC 查询失败 -> ", t));
        }
        return out;
    }

    /**
     * Returns null for an empty gid, an unreachable module, an empty title or any error.
     */
    public static String title(Context ctx, String gid) {
        if (ctx == null || gid == null || gid.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("op", "title");
            o.put("gid", gid);
            o.put("src", Src.current());
            JSONObject r = request(ctx, o);
            if (r == null) return null;
            String s = r.optString("title", "");
            return s.isEmpty() ? null : s;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void resetAdded() {
        addedTotal = 0;
    }

    /**
     * Tries the last good port first; if it fails it is forgotten, and ports BASE_PORT to
     * BASE_PORT + PORT_TRIES - 1 are swept in order, skipping the one just tried. The first port
     * to answer becomes lastGoodPort.
     */
    private static JSONObject tryAll(String wire) {
        int good = lastGoodPort;
        if (good > 0) {
            JSONObject r = tryOne(good, wire);
            if (r != null) return r;
            lastGoodPort = 0;
        }
        for (int i = 0; i < IpcServer.PORT_TRIES; i++) {
            int port = IpcServer.BASE_PORT + i;
            if (port == good) continue;
            JSONObject r = tryOne(port, wire);
            if (r != null) {
                lastGoodPort = port;
                return r;
            }
        }
        return null;
    }

    /**
     * One newline-terminated request and a one-line reply over loopback. An empty line, an
     * exception or a "denied" error all return null so tryAll moves on to the next port; the
     * socket is closed in every case.
     */
    private static JSONObject tryOne(int port, String wire) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(LOOP4, port), CONNECT_MS);
            s.setSoTimeout(READ_MS);
            OutputStream os = s.getOutputStream();
            os.write(wire.getBytes("UTF-8"));
            os.flush();
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line = br.readLine();
            if (line == null || line.isEmpty()) return null;
            JSONObject r = new JSONObject(line);
            if (r.has("error") && "denied".equals(r.optString("error"))) return null;
            return r;
        } catch (Throwable t) {
            L.v("IPC 端口 " + port + " 失败 -> " + t);
            return null;
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    private static InetAddress loop4() {
        try {
            return InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (Throwable t) {
            return null;
        }
    }
}
