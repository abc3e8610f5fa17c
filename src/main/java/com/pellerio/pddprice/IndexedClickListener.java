/*
 * Click listener with an index. In mode 0 host must be a String[] for LibraryPanel.onChipSelected;
 * in any other mode it must be a MainActivity for selectTheme.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final Object host;
    public final int index;
    public final int mode;

    public IndexedClickListener(Object host, int index, int mode) {
        this.mode = mode;
        this.host = host;
        this.index = index;
    }

    @Override
    public void onClick(View x) {
        if (0 == mode) LibraryPanel.onChipSelected((String[]) host, index, x);
        else ((MainActivity) host).selectTheme(index);
    }
}
