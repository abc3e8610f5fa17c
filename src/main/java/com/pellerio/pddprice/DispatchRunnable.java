/*
 * Holds one untyped object whose type must match mode: a Socket, a ScrollView, an IpcService, or,
 * for any other mode, a BroadcastReceiver.PendingResult.
 */
package com.pellerio.pddprice;

import android.content.BroadcastReceiver;
import android.widget.ScrollView;

import java.net.Socket;

public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int mode;

    public DispatchRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // The cast happens only when the runnable runs, so a mismatched object fails on the
        // executing thread.
        if (0 == mode) IpcServer.handleSocket((Socket) target);
        else if (1 == mode) Panel.clampListHeight((ScrollView) target);
        else if (2 == mode) IpcService.checkKeepAlive((IpcService) target);
        else WakeReceiver.holdAndFinish((BroadcastReceiver.PendingResult) target);
    }
}
