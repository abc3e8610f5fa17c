/*
 * One View.OnClickListener class shared by many panel controls. The mode chosen at construction
 * decides which static handler receives the clicked view.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class PanelClickListener implements View.OnClickListener {
    public final int mode;

    public PanelClickListener(int i) {
        mode = i;
    }

    @Override
    public void onClick(View x) {
        // Modes 0 to 17 are matched explicitly; every other value goes to
        // TimeRangePanel.clearRange, so a mistyped mode clears the range.
        switch (mode) {
            case 0: DonatePanel.ignoreClick(x); break;
            case 1: FloatingBall.ignoreMenuTap(x); break;
            case 2: FloatingBall.onHideMenuTap(x); break;
            case 3: FloatingBall.ignoreSettingsTap(x); break;
            case 4: LibFilesPanel.onPanelClick(x); break;
            case 5: LibFilesPanel.onDetachClick(x); break;
            case 6: LibFilesPanel.onDeleteClick(x); break;
            case 7: LibFilesPanel.onExportClick(x); break;
            case 8: LibFilesPanel.onMergeClick(x); break;
            case 9: LibFilesPanel.onDeleteSheetClick(x); break;
            case 10: LibFilesPanel.onMergeSheetClick(x); break;
            case 11: LibraryPanel.noop(x); break;
            case 12: LibraryPanel.ignoreClick(x); break;
            case 13: Panel.noOp(x); break;
            case 14: Panel.onCloseClick(x); break;
            case 15: Panel.onOpenLibraryClick(x); break;
            case 16: TimeRangePanel.closeClick(x); break;
            case 17: TimeRangePanel.ignoreClick(x); break;
            default: TimeRangePanel.clearRange(x);
        }
    }
}
