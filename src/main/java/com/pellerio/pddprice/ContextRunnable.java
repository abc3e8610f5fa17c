/*
 * Runnable carrying a Context. Mode 0 runs Lib.refreshSnapshot, 1 runs Lib.delayedSnapSync, 2 runs
 * TbBridge.runWarmUp and any other value runs TbBridge.runWakeUp.
 */
package com.pellerio.pddprice;

import android.content.Context;

public final class ContextRunnable implements Runnable {

    public final int mode;
    public final Context ctx;

    public ContextRunnable(Context c, int m) {
        mode = m;
        ctx = c;
    }

    @Override
    public void run() {
        // Any value other than 0 to 2 falls to TbBridge.runWakeUp.
        switch (mode) {
            case 0:
            Lib.refreshSnapshot(ctx);
            break;
            case 1:
            Lib.delayedSnapSync(ctx);
            break;
            case 2:
            TbBridge.runWarmUp(ctx);
            break;
            default:
            TbBridge.runWakeUp(ctx);
            break;
        }
    }
}
