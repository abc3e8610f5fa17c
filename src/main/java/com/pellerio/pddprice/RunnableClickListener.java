/*
 * Click listener carrying a Runnable: modes 0 and 1 pass it with the view to FloatingBall
 * handlers, 2 to Ui.overlayClick, and any other to Ui.closeClick. The listener never runs the
 * action itself.
 */
package com.pellerio.pddprice;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int mode;

    public RunnableClickListener(Runnable r, int i) {
        mode = i;
        action = r;
    }

    @Override
    public void onClick(View x) {
        if (0 == mode) FloatingBall.onMenuActionClick(action, x);
        else if (1 == mode) FloatingBall.onSubActionClick(action, x);
        else if (2 == mode) Ui.overlayClick(action, x);
        else Ui.closeClick(action, x);
    }
}
