/*
 * Routes each log line to the bound Sink, or to logcat under one tag when no sink is bound or the
 * sink throws; v lines pass only while verbose is set.
 */
package com.pellerio.pddprice;

import android.util.Log;

/**
 * App-owned log router: forwards lines to the bound sink, else to logcat.
 */
final class L {
    static final String TAG = "PDDPrice";
    /** single verbose gate: off by default. */
    static volatile boolean verbose = false;
    private static volatile Sink sink;

    public interface Sink { void log(String plainTextLine); }
    private L() {}
    public static void bind(Sink value) { sink = value; }

    public static void i(String messageLine) { log(TAG + " | " + messageLine); }

    /** Verbose process/schedule flow (gated). */
    public static void v(String messageLine) { if (verbose) log(TAG + " | " + messageLine); }

    public static void e(String messageLine, Throwable error) {
        log(TAG + " ! " + messageLine + (error == null ? "" : (" :: " + Log.getStackTraceString(error))));
    }

    private static void log(String line) {
        Sink value = sink;
        // Reads the volatile sink once into a local, so a concurrent bind(null) cannot clear it
        // between the null check and the call.
        if (value != null) { try { value.log(line); return; } catch (Throwable ignored) {} }
        Log.i(TAG, line);
    }
}
