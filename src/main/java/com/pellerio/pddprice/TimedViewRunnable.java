/*
 * Carries the state of one swipe step to AutoBuild: mode 0 calls swipeUpFrame and any other mode
 * calls swipeDownFrame, passing the remaining fields through unchanged.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class TimedViewRunnable implements Runnable {
    public final long id;
    public final int frame, x, y, mode, step;
    public final View view;

    public TimedViewRunnable(long id, int frame, int x, int y, int step, int mode, View view) {
        this.id = id; this.frame = frame; this.x = x; this.y = y; this.view = view; this.mode = mode; this.step = step;
    }

    @Override
    public void run() {
        if (0 == mode) AutoBuild.swipeUpFrame(id, frame, x, y, view, step);
        else AutoBuild.swipeDownFrame(id, frame, x, y, view, step);
    }
}
