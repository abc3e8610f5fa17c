/*
 * Click listener with an index. In mode 0 host must be a String[] for LibraryPanel.onChipSelected;
 * in any other mode it must be a MainActivity for selectTheme.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final Object host;
    public final int index;
    public final int mine;

    public IndexedClickListener(Object obj, int i, int idx) {
        // The second parameter is the index and the third is the mode stored in mine, the reverse
        // of what their names suggest.
        mine = idx;
        host = obj;
        index = i;
    }

    @Override
    public void onClick(View x) {
        if (0 == mine) LibraryPanel.onChipSelected((String[]) host, index, x);
        else ((MainActivity) host).selectTheme(index);
    }
}
