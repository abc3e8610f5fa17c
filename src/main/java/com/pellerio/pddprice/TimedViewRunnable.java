/*
 * Carries the state of one swipe step to AutoBuild: mode 0 calls swipeUpFrame and any other mode
 * calls swipeDownFrame, passing the remaining fields through unchanged.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class TimedViewRunnable implements Runnable {
    public final long id;
    public final int start, x, y, mode, extra;
    public final View view;

    public TimedViewRunnable(long scrollId, int scrollY, int sx, int sy, int col, int i, View v) {
        // The col argument goes to extra and i goes to mode, so the parameter order differs from
        // the field order.
        id = scrollId; start = scrollY; x = sx; y = sy; view = v; mode = i; extra = col;
    }

    @Override
    public void run() {
        if (0 == mode) AutoBuild.swipeUpFrame(id, start, x, y, view, extra);
        else AutoBuild.swipeDownFrame(id, start, x, y, view, extra);
    }
}
