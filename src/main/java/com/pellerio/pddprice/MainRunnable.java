/*
 * Deferred task that calls back into MainActivity. Code 0 runs callRefreshChannel and any other
 * code runs checkChannel, so this work can be posted to a handler or thread.
 */
package com.pellerio.pddprice;

public final class MainRunnable implements Runnable {
    public final int code;
    public final MainActivity activity;
    public MainRunnable(MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                MainActivity.callRefreshChannel(this.activity); break;
            default:
                MainActivity.checkChannel(this.activity);
        }
    }
}
