/*
 * Holds two untyped values whose expected types depend on mode. Modes 0 and 1 need a FrameLayout
 * and an Activity to detach or attach the FloatingBall menu, and any other mode needs two Strings
 * for Ingest.handle.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.widget.FrameLayout;

public final class PairRunnable implements Runnable {
    public final Object fst;
    public final Object snd;
    public final int mode;

    /**
     * Nothing is checked here, so a wrong type shows up as ClassCastException only when run
     * executes.
     */
    public PairRunnable(Object fst, Object snd, int mode) {
        this.mode = mode;
        this.fst = fst;
        this.snd = snd;
    }

    @Override
    public void run() {
        if (0 == mode) {
            FloatingBall.detachMenu((FrameLayout) fst, (Activity) snd);
        } else if (1 == mode) {
            FloatingBall.attachMenu((FrameLayout) fst, (Activity) snd);
        } else {
            Ingest.handle((String) fst, (String) snd);
        }
    }
}
