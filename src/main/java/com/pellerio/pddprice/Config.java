/*
 * Holds fixed build switches and a SharedPreferences store for several values: the auto-build
 * timestamp, an optional time range, a saved intent description, and the current library name per
 * source. init must run first with a non-null Context. Until it does, every getter returns 0, an
 * empty Learned or an empty string, and every setter does nothing. Preference failures are caught
 * and fall back to those same defaults instead of throwing.
 */
package com.pellerio.pddprice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class Config {
    static final String VERSION = "1.22.2";
    static final String BUILD_DATE = "2026-12-10";
    static final String AUTHOR = "dev_example";
    static final boolean DEBUG = false;
    static final boolean AUTO_BUILD = true;
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    static final long AUTO_BUILD_COOLDOWN_MS = 6L * 60L * 60L * 1000L;
    static final long AUTO_BUILD_FIRST_DELAY_MS = 1800L;
    static final int AUTOBUILD_MAX_STEPS = 3000;
    static final boolean SINGLE_PAGE_ONLY = false;
    private static final String PREF = "seagull_pdd_cfg";
    private static final String K_LAST_AUTO = "last_auto_build";
    private static final String K_BUILD_FROM = "build_from";
    private static final String K_BUILD_TO = "build_to";
    /**
     * Set by init and shared by all accessors; it stays null if init was never called, got a null
     * context or failed.
     */
    private static SharedPreferences prefs;

    private Config() {
    }

    public static void init(Context context) {
        // Only the first successful call with a non-null context takes effect; later calls keep
        // the existing preferences.
        if (prefs == null && context != null) {
            try {
                prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // Removes this key on each first init in a process, so any value stored under it
                // is discarded.
                prefs.edit().remove("keep_tb_filter").apply();
            } catch (Throwable error) {
                L.e("\u8bfb\u53d6\u914d\u7f6e\u5931\u8d25", error);
            }

        }
    }

    /**
     * Returns the epoch-millisecond time written by markAutoBuild, or 0 when none was stored.
     */
    public static long lastAutoBuild() {
        try {
            return prefs == null ? 0L : prefs.getLong(K_LAST_AUTO, 0L);
        } catch (Throwable error) {
            return 0L;
        }
    }

    public static void markAutoBuild() {
        try {
            if (prefs != null) {
                prefs.edit().putLong(K_LAST_AUTO, System.currentTimeMillis()).apply();
            }
        } catch (Throwable ignored) {
        }

    }

    public static long buildFrom() {
        try {
            return prefs == null ? 0L : prefs.getLong(K_BUILD_FROM, 0L);
        } catch (Throwable error) {
            return 0L;
        }
    }

    public static long buildTo() {
        try {
            return prefs == null ? 0L : prefs.getLong(K_BUILD_TO, 0L);
        } catch (Throwable error) {
            return 0L;
        }
    }

    /**
     * Both bounds are written in one edit. A bound of 0 or less counts as unset in inBuildRange.
     */
    public static void setBuildRange(long from, long to) {
        try {
            if (prefs != null) {
                prefs.edit().putLong(K_BUILD_FROM, from).putLong(K_BUILD_TO, to).apply();
            }
        } catch (Throwable ignored) {
        }

    }

    public static void clearBuildRange() {
        try {
            if (prefs != null) {
                prefs.edit().remove(K_BUILD_FROM).remove(K_BUILD_TO).apply();
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * True only for a positive time before a positive from bound; the to bound is never consulted.
     * Example: from=1000 with time=500 gives true, and time=0 gives false.
     */
    public static boolean pastRangeStop(long time, long from, long to) {
        return from > 0L && time > 0L && time < from;
    }

    /**
     * Values of 0 or less mean unset. With both bounds unset, or an unknown time, everything
     * passes; otherwise time must be at least from and at most to, both inclusive. Example:
     * from=100, to=200 accepts 100 and 200 and rejects 99 and 201.
     */
    public static boolean inBuildRange(long time, long from, long to) {
        if (from <= 0L && to <= 0L) {
            return true;
        }
        if (time <= 0L) {
            return true;
        }
        if (from > 0L && time < from) {
            return false;
        }
        return to <= 0L || time <= to;
    }

    /**
     * Reads both bounds from preferences on every call.
     */
    public static boolean inBuildRange(long time) {
        return inBuildRange(time, buildFrom(), buildTo());
    }

    private static final String K_ORD_CLS = "ord_cls";
    private static final String K_ORD_ACTION = "ord_action";
    private static final String K_ORD_DATA = "ord_data";
    private static final String K_ORD_EXTRAS = "ord_extras";

    /**
     * Holder for stored intent pieces: a class name, an optional action and data, and string
     * extras kept in insertion order by the LinkedHashMap.
     */
    public static final class Learned {
        String cls;
        String action;
        String data;
        final Map<String, String> extras = new LinkedHashMap<>();

        /**
         * Usable only when a non-empty class name was stored; action, data and extras are
         * optional.
         */
        public boolean ok() {
            return cls != null && cls.length() > 0;
        }

        @Override
        public String toString() {
            // Lists only the extra keys, not their values.
            return "Learned{" + cls + ", action=" + action + ", data=" + data + ", extras=" + extras.keySet() + "}";
        }
    }

    public static Learned orderIntent() {
        Learned learned = new Learned();
        try {
            if (prefs != null) {
                learned.cls = prefs.getString(K_ORD_CLS, null);
                String action = prefs.getString(K_ORD_ACTION, "");
                String data = prefs.getString(K_ORD_DATA, "");
                // saveOrderIntent stores an empty string in place of null, so empty values are
                // turned back into null here.
                learned.action = (action == null || action.length() == 0) ? null : action;
                learned.data = (data == null || data.length() == 0) ? null : data;
                String extras = prefs.getString(K_ORD_EXTRAS, "");
                // Extras are stored as one JSON object string and read back with optString, so any
                // non-string value comes back in string form.
                if (extras != null && extras.length() > 0) {
                    JSONObject object = new JSONObject(extras);
                    Iterator<String> it = object.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        learned.extras.put(key, object.optString(key, ""));
                    }
                }
            }
        } catch (Throwable error) {
            // A malformed JSON string ends up here. Fields read before the failure stay set, so
            // the returned Learned can have a class but only partial extras.
            L.v(LogMessages.formatError("\u8bfb\u53d6\u8ba2\u5355\u5165\u53e3\uff1a", error));
        }
        return learned;
    }

    public static void saveOrderIntent(String cls, String action, String data, Map<String, String> extras) {
        try {
            // Nothing is saved without a class name. extras must be non-null, because iterating a
            // null map throws and the catch below only logs it.
            if (prefs != null && cls != null) {
                JSONObject object = new JSONObject();
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    // Entries with a null key or value are skipped, so they do not reappear on
                    // reload.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        object.put(entry.getKey(), entry.getValue());
                    }
                }
                // All four keys are written in one editor, so each save fully replaces the
                // previous action, data and extras.
                prefs.edit()
                        .putString(K_ORD_CLS, cls)
                        .putString(K_ORD_ACTION, action == null ? "" : action)
                        .putString(K_ORD_DATA, data == null ? "" : data)
                        .putString(K_ORD_EXTRAS, object.toString())
                        .apply();
            }
        } catch (Throwable error) {
            L.v(LogMessages.formatError("\u4fdd\u5b58\u8ba2\u5355\u5165\u53e3\uff1a", error));
        }
    }

    /**
     * Stores one library name per source. The setters store an empty string for null, which
     * matches the getters' default.
     */
    private static final String K_CUR_JD = "cur_jd_lib";
    private static final String K_CUR_TB = "cur_tb_lib";
    private static final String K_CUR_PDD = "cur_pdd_lib";

    public static String curJdLib() {
        try {
            return prefs == null ? "" : prefs.getString(K_CUR_JD, "");
        } catch (Throwable error) {
            return "";
        }
    }

    public static void setCurJdLib(String name) {
        try {
            if (prefs != null) {
                prefs.edit().putString(K_CUR_JD, name == null ? "" : name).apply();
            }
        } catch (Throwable ignored) {
        }

    }

    public static String curTbLib() {
        try {
            return prefs == null ? "" : prefs.getString(K_CUR_TB, "");
        } catch (Throwable error) {
            return "";
        }
    }

    public static void setCurTbLib(String name) {
        try {
            if (prefs != null) {
                prefs.edit().putString(K_CUR_TB, name == null ? "" : name).apply();
            }
        } catch (Throwable ignored) {
        }

    }

    public static String curPddLib() {
        try {
            return prefs == null ? "" : prefs.getString(K_CUR_PDD, "");
        } catch (Throwable error) {
            return "";
        }
    }

    public static void setCurPddLib(String name) {
        try {
            if (prefs != null) {
                prefs.edit().putString(K_CUR_PDD, name == null ? "" : name).apply();
            }
        } catch (Throwable ignored) {
        }

    }
}
