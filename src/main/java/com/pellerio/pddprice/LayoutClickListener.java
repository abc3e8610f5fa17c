/*
 * Click listener holding a FrameLayout root; mode picks the FloatingBall, LibFilesPanel,
 * LibraryPanel or Panel handler that receives both the root and the clicked view.
 */
package com.pellerio.pddprice;

import android.view.View;
import android.widget.FrameLayout;

public final class LayoutClickListener implements View.OnClickListener {
    public final FrameLayout root;
    public final int mode;

    public LayoutClickListener(FrameLayout layout, int i) {
        mode = i;
        root = layout;
    }

    @Override
    public void onClick(View x) {
        // Modes 0 to 7 are matched explicitly; any other value goes to Panel.onDismissClick.
        if (0 == mode) FloatingBall.dismissOnTap(root, x);
        else if (1 == mode) LibFilesPanel.onDeleteBackdropClick(root, x);
        else if (2 == mode) LibFilesPanel.onMergeBackdropClick(root, x);
        else if (3 == mode) LibFilesPanel.onMergeCancel(root, x);
        else if (4 == mode) LibFilesPanel.onDeleteCancel(root, x);
        else if (5 == mode) LibraryPanel.onCloseClick(root, x);
        else if (6 == mode) LibraryPanel.onDismissClick(root, x);
        else if (7 == mode) Panel.dismissOnTap(root, x);
        else Panel.onDismissClick(root, x);
    }
}
