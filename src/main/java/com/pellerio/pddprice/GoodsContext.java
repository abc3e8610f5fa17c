package com.pellerio.pddprice;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The goods page on screen: the last goods id opened, its title and where it came from. */
final class GoodsContext {
    static volatile String gid;
    private static volatile String title;
    private static volatile String source = "";
    /** Activities of this process that are alive, weakly held; MainHook notes each one created. */
    private static final Map<Activity, Boolean> ACTS = new WeakHashMap<>();

    private GoodsContext() {
    }

    static synchronized void open(String id, String name, String from) {
        gid = id;
        title = name;
        source = from == null ? "" : from;
    }

    static String source() {
        return source;
    }

    static synchronized String[] snapshot() {
        return new String[]{gid, title};
    }

    static String currentTitle() {
        return title;
    }

    static void noteActivity(Activity a, boolean alive) {
        synchronized (ACTS) {
            if (alive) ACTS.put(a, Boolean.TRUE);
            else ACTS.remove(a);
        }
    }

    static Iterable<Activity> activities() {
        synchronized (ACTS) {
            return new ArrayList<>(ACTS.keySet());
        }
    }
}
