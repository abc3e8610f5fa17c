/*
 * Click listener bound to a path: mode 0 toggles that row through LibFilesPanel.onRowToggle, and
 * any other value calls onSetCurrentClick with the same path.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class StringClickListener implements View.OnClickListener {
    public final String path;
    public final int mode;

    public StringClickListener(String path, int mode) {
        this.mode = mode;
        this.path = path;
    }

    @Override
    public void onClick(View x) {
        if (0 == mode) LibFilesPanel.onRowToggle(path, x);
        else LibFilesPanel.onSetCurrentClick(path, x);
    }
}
