/*
 * ThreadFactory that leaves thread creation to Ingest for mode 0, LibraryPanel for mode 1 and
 * Panel for any other mode, so those methods set up the thread.
 */
package com.pellerio.pddprice;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    public final int mode;

    public WorkerThreadFactory(int i) {
        mode = i;
    }

    @Override
    public Thread newThread(Runnable task) {
        if (0 == mode) return Ingest.newThread(task);
        else if (1 == mode) return LibraryPanel.createThread(task);
        else return Panel.createWorkerThread(task);
    }
}
