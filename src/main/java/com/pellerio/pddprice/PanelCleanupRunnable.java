/*
 * A Runnable whose mode, fixed at construction, picks one static action that takes no arguments,
 * from AutoBuild, the panels, FloatingBall or IpcServer. This lets one class be posted for many
 * different actions.
 */
package com.pellerio.pddprice;

public final class PanelCleanupRunnable implements Runnable {
    public final int mode;

    public PanelCleanupRunnable(int i) {
        mode = i;
    }

    @Override
    public void run() {
        // Modes 0 to 13 each pick one call. Any other value, negative ones included, runs
        // TimeRangePanel.detach, so a wrong mode runs that action instead of failing.
        switch (mode) {
            case 0: AutoBuild.runMaybeAuto(); break;
            case 1: DonatePanel.detach(); break;
            case 2: FloatingBall.detach(); break;
            case 3: FloatingBall.openSettingsMenu(); break;
            case 4: FloatingBall.openLibrary(); break;
            case 5: FloatingBall.openPriceCompare(); break;
            case 6: AutoBuild.probeLists(); break;
            // IpcServer.runLoop runs on whatever thread executes this runnable.
            case 7: IpcServer.runLoop(); break;
            case 8: LibFilesPanel.detach(); break;
            case 9: LibraryPanel.detach(); break;
            case 10: LibraryPanel.refresh(); break;
            case 11: Panel.refresh(); break;
            case 12: Panel.refreshIfShownNow(); break;
            case 13: Panel.detach(); break;
            default: TimeRangePanel.detach();
        }
    }
}
