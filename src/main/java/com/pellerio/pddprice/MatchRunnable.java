/*
 * The constructor used sets mode: (String, int) loads LibraryPanel results for that query, and
 * (int, Match) renders through Panel.renderIfCurrent with the same id.
 */
package com.pellerio.pddprice;

public final class MatchRunnable implements Runnable {
    public final int id;
    public final int mode;
    public final Object arg;

    /**
     * The two constructors take id in opposite positions, so the argument order picks which one
     * runs.
     */
    public MatchRunnable(String query, int id) {
        mode = 0;
        arg = query;
        this.id = id;
    }

    public MatchRunnable(int id, Panel.Match match) {
        mode = 1;
        this.id = id;
        arg = match;
    }

    @Override
    public void run() {
        if (0 == mode) {
            LibraryPanel.loadResults((String) arg, id);
        } else {
            Panel.renderIfCurrent(id, (Panel.Match) arg);
        }
    }
}
