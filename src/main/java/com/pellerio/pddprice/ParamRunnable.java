/*
 * Runnable whose constructor fixes mode. Its fields are reused with different types: LibraryPanel
 * search results in mode 0, and a Panel fill task made of Strings in mode 1.
 */
package com.pellerio.pddprice;

import java.io.Serializable;
import java.util.List;

public final class ParamRunnable implements Runnable {
    public final int id;
    public final int mode;
    public final String name;
    public final Serializable data;
    public final Object stats;
    public final Object lines;
    public final int pct;

    /**
     * Mode 1 stores keyword in data, err in stats and info in lines; run passes name, data, stats,
     * lines and the precision taken with the key to Panel.runFillTask in that order.
     */
    public ParamRunnable(int i, String key, String keyword, String err, String info, int percent) {
        mode = 1;
        id = i;
        name = key;
        data = keyword;
        stats = err;
        lines = info;
        pct = percent;
    }

    /**
     * Mode 0 stores the int[] in data, which type-checks because Java arrays are Serializable, and
     * passes the stats and file list to LibraryPanel.onSearchResult.
     */
    public ParamRunnable(int i, int[] counts, PriceDb.LibStats s, String keyword, List rows) {
        mode = 0;
        id = i;
        data = counts;
        stats = s;
        name = keyword;
        lines = rows;
        pct = 0;
    }

    @Override
    public void run() {
        if (0 == mode) LibraryPanel.onSearchResult(id, (int[]) data, (PriceDb.LibStats) stats, name, (List) lines);
        else Panel.runFillTask(id, name, (String) data, (String) stats, (String) lines, pct);
    }
}
