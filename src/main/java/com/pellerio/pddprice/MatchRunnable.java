/*
 * The constructor used sets mtype: (String, int) loads LibraryPanel results for that query, and
 * (int, Match) renders through Panel.renderIfCurrent with the same id.
 */
package com.pellerio.pddprice;

public final class MatchRunnable implements Runnable {
    public final int i;
    public final int mtype;
    public final Object m;

    /**
     * The two constructors take id in opposite positions, so the argument order picks which one
     * runs.
     */
    public MatchRunnable(String query, int id) {
        mtype = 0;
        m = query;
        i = id;
    }

    public MatchRunnable(int id, Panel.Match m2) {
        mtype = 1;
        i = id;
        m = m2;
    }

    @Override
    public void run() {
        if (0 == mtype) {
            LibraryPanel.loadResults((String) m, i);
        } else {
            Panel.renderIfCurrent(i, (Panel.Match) m);
        }
    }
}
