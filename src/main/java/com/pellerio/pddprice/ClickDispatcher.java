package com.pellerio.pddprice;

import android.app.Activity;
import android.view.View;

/*
 * Click listener carrying an Activity for TimeRangePanel: mode 0 picks the start month, 1 the end
 * month, and any other value confirms the range and starts the build.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final Activity activity;
    public final int mode;

    public ClickDispatcher(Activity act, int i) {
        mode = i;
        activity = act;
    }

    @Override
    public void onClick(View x) {
        if (0 == mode) TimeRangePanel.pickStartClick(activity, x);
        else if (1 == mode) TimeRangePanel.pickEndClick(activity, x);
        else TimeRangePanel.confirmBuild(activity, x);
    }
}
