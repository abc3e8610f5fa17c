/*
 * Runnable holding a FrameLayout root: mode 0 hands it to FloatingBall.dismissLayout, 1 to
 * LibraryPanel.dismiss, and any other value to Panel.dismissOverlay.
 */
package com.pellerio.pddprice;

import android.widget.FrameLayout;

public final class LayoutRunnable implements Runnable {
    public final FrameLayout root;
    public final int mode;

    public LayoutRunnable(FrameLayout layout, int i) {
        mode = i;
        root = layout;
    }

    @Override
    public void run() {
        if (0 == mode) FloatingBall.dismissLayout(root);
        else if (1 == mode) LibraryPanel.dismiss(root);
        else Panel.dismissOverlay(root);
    }
}
