/*
 * Binds an Activity to one of eight static actions chosen by mode, so that action can be posted or
 * scheduled as a plain Runnable.
 */
package com.pellerio.pddprice;

import android.app.Activity;

public final class ShowPanelTask implements Runnable {
    public final Activity host;
    public final int mode;

    public ShowPanelTask(Activity act, int i) {
        mode = i;
        host = act;
    }

    @Override
    public void run() {
        // Modes 0 to 6 map one to one to an action; any other value shows TimeRangePanel for host.
        if (0 == mode) {
            AutoBuild.switchToAllTab(host);
        } else if (1 == mode) {
            AutoBuild.refreshIfRunning(host);
        } else if (2 == mode) {
            DonatePanel.show(host);
        } else if (3 == mode) {
            FloatingBall.reattach(host);
        } else if (4 == mode) {
            Jumpers.noteOrderPage(host);
        } else if (5 == mode) {
            LibFilesPanel.onShowRequested(host);
        } else if (6 == mode) {
            LibraryPanel.showLater(host);
        } else {
            TimeRangePanel.showPanel(host);
        }
    }
}
