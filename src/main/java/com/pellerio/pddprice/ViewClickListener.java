/*
 * Click listener whose two fields take their types from mode. Modes 0 and 1 need a FrameLayout
 * and a List to confirm a LibFilesPanel delete or merge. Any other mode needs a LinearLayout and a
 * TextView for Panel.toggleSection.
 */
package com.pellerio.pddprice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ViewClickListener implements View.OnClickListener {
    public final ViewGroup group;
    public final Object other;
    public final int mode;

    public ViewClickListener(ViewGroup group, Object other, int mode) {
        this.mode = mode;
        this.group = group;
        this.other = other;
    }

    @Override
    public void onClick(View x) {
        // The casts run at click time, so a mismatched pair fails only when the view is tapped.
        if (0 == mode) {
            LibFilesPanel.onDeleteConfirm((FrameLayout) group, (List) other, x);
        } else if (1 == mode) {
            LibFilesPanel.onMergeConfirm((FrameLayout) group, (List) other, x);
        } else {
            Panel.toggleSection((LinearLayout) group, (TextView) other, x);
        }
    }
}
