/*
 * Sends dialog button clicks to MainActivity's static handlers by a fixed integer code. Codes 0, 1
 * and 2 each pick their own handler, and any other code goes to setBatteryNoAsk. The dialog and
 * the pressed button index are passed through unchanged.
 */
package com.pellerio.pddprice;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int code;
    public final MainActivity activity;
    public MainDialogClickListener(MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.code) {
            case 0:
                MainActivity.openPermSettingsFromDialog(this.activity, dialog, which);
                return;
            case 1:
                MainActivity.acknowledgeBattery(this.activity, dialog, which);
                return;
            case 2:
                MainActivity.showBatteryHint(this.activity, dialog, which);
                return;
            default:
                MainActivity.setBatteryNoAsk(this.activity, dialog, which);
        }

    }
}
