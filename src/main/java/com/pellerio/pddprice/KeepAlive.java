/*
 * Keeps the IPC service running through three paths: a 15-minute JobScheduler job whose onStartJob
 * starts IpcService and calls IpcServer.ensureRunning, a one-shot restart alarm whose delay grows
 * with each consecutive restart, and a non-waking heartbeat alarm. Both alarms target
 * WakeReceiver. Shared state lives in one private SharedPreferences file: onStartJob writes a job
 * counter and last job time that evidence reads, and nextDelay writes a restart streak and time
 * that noteAlive clears. Process uptime is measured from the wall-clock time captured when the
 * class loads.
 */
package com.pellerio.pddprice;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

// Service self-heal: a periodic JobService plus alarm-based restart and heartbeat.
// All bookkeeping lives in SharedPreferences.
public class KeepAlive extends JobService {

    /**
     * The same id is used on every schedule call, so JobScheduler replaces the existing job rather
     * than adding a second one.
     */
    static final int JOB_ID = 9001;
    private static final long PERIOD_MS = 15 * 60 * 1000L;         // 周期自愈，15 分钟一次
    private static final String PREF = "seagull_keepalive";
    private static final String K_JOB_N = "job_count";
    private static final String K_LAST_JOB = "last_job_at";

    private static final String K_LAST = "last_restart_at";        // 最近一次安排重启的时刻
    private static final String K_STREAK = "restart_streak";       // 连续重启次数
    private static final long MAX_BACKOFF_MS = 5 * 60 * 1000L;     // 单次重启间隔上限 5 分钟
    private static final long HEARTBEAT_MS = 10 * 60 * 1000L;      // 存活心跳间隔 10 分钟
    /**
     * Kept apart from the restart alarm's request code 11. Both intents share action and component
     * and differ only by an extra, which PendingIntent matching ignores, so a shared code would
     * make one alarm overwrite the other.
     */
    private static final int RC_HEARTBEAT = 12;
    // Wall-clock time at which this process loaded the class.
    private static final long PROC_START = System.currentTimeMillis();

    // Elapsed wall-clock uptime of this process.
    public static long processUptimeMs() {
        // Clamped at zero because a backward wall-clock change can put now before PROC_START;
        // evidence then leaves the uptime part out.
        return Math.max(0L, System.currentTimeMillis() - PROC_START);
    }

    // Schedules the periodic self-heal job (not persisted across reboots).
    public static void schedule(Context ctx) {
        if (ctx == null) return;
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            ComponentName cn = new ComponentName(ctx.getApplicationContext(), KeepAlive.class);
            // NETWORK_TYPE_NONE adds no network condition, and 15 minutes is the shortest period
            // the platform accepts for periodic jobs on recent Android versions.
            JobInfo job = new JobInfo.Builder(JOB_ID, cn)
                    .setPeriodic(PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPersisted(false)
                    .build();
            js.schedule(job);
            L.v("KeepAlive：周期自愈任务已排（15 分钟）");
        } catch (Throwable t) {
            L.i(LogMessages.formatError("KeepAlive：排任务失败 -> ", t));
        }
    }

    @Override public boolean onStartJob(JobParameters p) {
        try {
            SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
            // Counts each run and stamps its time for evidence; a failure here is swallowed so the
            // restart below still runs.
            sp.edit()
                .putInt(K_JOB_N, sp.getInt(K_JOB_N, 0) + 1)
                .putLong(K_LAST_JOB, System.currentTimeMillis())
                .apply();
        } catch (Throwable ignored) {}
        try {
            // On API 26+ the service is started through the foreground-service helper.
            Intent si = new Intent(this, IpcService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startKeepAliveService(this, si);
            } else {
                startService(si);
            }
            // Shares one try with the service start, so if starting the service throws,
            // ensureRunning is skipped and the error is only logged.
            IpcServer.ensureRunning(this);
            L.i("KeepAlive：系统拉起，已重启 IPC 服务");
        } catch (Throwable t) {
            L.i(LogMessages.formatError("KeepAlive：重启服务失败 -> ", t));
        }
        return false; // work is done synchronously in onStartJob
    }

    @Override public boolean onStopJob(JobParameters p) {
        // Returning true asks JobScheduler to retry when the system stops a job early; since
        // onStartJob returns false, the job has already finished by then.
        return true;
    }

    // ===== Self-heal bookkeeping (prefs-only) + backoff + liveness heartbeat =====

    // Record this restart and return the backoff delay: the caller's delay doubled per
    // consecutive restart (streak capped at 8), limited to MAX_BACKOFF_MS. The streak starts
    // over when the previous restart was more than 10 minutes ago.
    private static long nextDelay(Context ctx, long delayMs) {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences sp = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
            long last = sp.getLong(K_LAST, 0);
            int streak = sp.getInt(K_STREAK, 0);
            // K_LAST defaults to 0, so the very first call resets the streak. With delayMs 10000,
            // streak 1 gives 10s, 2 gives 20s and 5 gives 160s; streak 6 would give 320s and is
            // cut to 300s.
            if (now - last > 600000L) streak = 0;
            streak++;
            int cap = streak > 8 ? 8 : streak;
            long next = delayMs << (cap - 1);
            if (next > MAX_BACKOFF_MS) next = MAX_BACKOFF_MS;
            delayMs = next;
            // The stored streak is the capped value, so it never exceeds 8 and the shift is at
            // most 7 bits.
            sp.edit().putInt(K_STREAK, cap).putLong(K_LAST, now).apply();
        } catch (Throwable e) {}
        // On any preference error the caller's delay comes back unchanged.
        return delayMs;
    }

    // The service is alive: reset the restart streak so the next fault starts at the base delay.
    public static void noteAlive(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
            // Writes only when the streak is nonzero, so frequent liveness calls do not rewrite
            // the file each time.
            if (sp.getInt(K_STREAK, 0) != 0) {
                sp.edit().putInt(K_STREAK, 0).apply();
            }
        } catch (Throwable ignored) {}
    }

    public static void noteServiceUp(Context ctx) {
        if (ctx == null) return;
        processUptimeMs();
    }

    // Compact elapsed-time label: "12s" / "8m" / "2h35m".
    private static String formatDuration(long ms) {
        // Seconds floor at 1, so anything under a second shows as 1s. For example, 9,300,000 ms is
        // 9300 s, which gives 2h35m; leftover seconds are dropped once minutes are shown.
        long s = Math.max(1L, ms / 1000L);
        if (s >= 3600) return (s / 3600) + "h" + ((s % 3600) / 60) + "m";
        if (s >= 60) return (s / 60) + "m";
        return s + "s";
    }

    // Local time of day as "HH:mm".
    private static String hhmm(long ms) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Pads each field to two digits, so 9:05 becomes 09:05.
            return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
        } catch (Throwable t) {
            return "--:--";
        }
    }

    // Evidence line: process uptime and self-heal job count / last run time.
    // Empty when nothing is known yet.
    public static String evidence(Context ctx) {
        if (ctx == null) return "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
            StringBuilder sb = new StringBuilder();
            long uptime = processUptimeMs();
            // A full result looks like 已连续运行 2h35m · 自愈任务 4 次（最近 09:05）. The separator is added
            // only when an earlier part was written.
            if (uptime > 0L) {
                sb.append("已连续运行 ").append(formatDuration(uptime));
            }
            int jobs = sp.getInt(K_JOB_N, 0);
            long lastJob = sp.getLong(K_LAST_JOB, 0L);
            if (jobs > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append("自愈任务 ").append(jobs).append(" 次");
                if (lastJob > 0L) {
                    sb.append("（最近 ").append(hhmm(lastJob)).append("）");
                }
            } else if (lastJob > 0L) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append("自愈任务 最近 ").append(hhmm(lastJob));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // Schedule one deferred self-restart via AlarmManager after the backoff delay.
    public static void restartLater(Context ctx, long delayMs) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            long delay = nextDelay(app, delayMs);
            Intent i = new Intent(app, WakeReceiver.class);
            i.setAction(WakeReceiver.ACTION);
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
            // AlarmManager.set replaces any alarm already holding it. Repeated calls therefore
            // keep a single pending restart at the newest delay.
            PendingIntent pi = PendingIntent.getBroadcast(app, 11, i, flags);
            android.app.AlarmManager am = (android.app.AlarmManager)
                    app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Elapsed realtime is unaffected by wall-clock changes, and the WAKEUP type wakes
                // the device to deliver the restart.
                am.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delay, pi);
                L.i("KeepAlive：" + (delay / 1000L) + "s 后自动重启服务");
            }
        } catch (Throwable t) {
            L.i(LogMessages.formatError("KeepAlive：安排重启失败 -> ", t));
        }
    }

    // Liveness heartbeat: a one-shot alarm that wakes WakeReceiver with the "heartbeat" extra.
    public static void heartbeat(Context ctx) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            Intent i = new Intent(app, WakeReceiver.class);
            i.setAction(WakeReceiver.ACTION);
            i.putExtra(WakeReceiver.EXTRA_HEARTBEAT, true);
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(app, RC_HEARTBEAT, i, flags);
            android.app.AlarmManager am = (android.app.AlarmManager)
                    app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Plain ELAPSED_REALTIME does not wake the device, so a heartbeat that falls due
                // during sleep fires at the next wake-up. Each call moves the single heartbeat
                // alarm to 10 minutes from now.
                am.set(android.app.AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + HEARTBEAT_MS, pi);
            }
        } catch (Throwable t) {
            L.v(LogMessages.formatError("KeepAlive：排心跳失败 -> ", t));
        }
    }
}
