/*
 * Routes view clicks back into MainActivity's static handlers. Each instance carries the activity
 * and an integer code, and onClick picks the handler by that code, so one listener class serves
 * eight buttons plus a fallback.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int code;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 7 map to fixed handlers, and any other code, negatives included, falls
        // through to donateClick. A new button therefore needs both a case here and the matching
        // code passed at construction.
        switch (this.code) {
            case 0:
                MainActivity.donatePanelClick(this.activity, view);
                return;
            case 1:
                MainActivity.restartChannelClick(this.activity, view);
                return;
            case 2:
                MainActivity.openResidentDialogClick(this.activity, view);
                return;
            case 3:
                MainActivity.openResidentDialogFromCard(this.activity, view);
                return;
            case 4:
                MainActivity.openPermSettingsFromCard(this.activity, view);
                return;
            case 5:
                MainActivity.openPermSettingsClick(this.activity, view);
                return;
            case 6:
                MainActivity.openLibraryPanelClick(this.activity, view);
                return;
            case 7:
                MainActivity.openLibFilesPanelClick(this.activity, view);
                return;

            default:
                MainActivity.donateClick(this.activity, view);
        }
    }
}
