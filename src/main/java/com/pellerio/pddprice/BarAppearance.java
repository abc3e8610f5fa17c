/*
 * Sets the light status-bar and light navigation-bar appearance bits on a window in a single
 * static call.
 */
package com.pellerio.pddprice;

import android.view.WindowInsetsController;

/**
 * Applies the light status/navigation bar appearance flags through the window's insets controller.
 */
public abstract class BarAppearance {

    /**
     * @param controller the host window's WindowInsetsController
     * @param appearance the {@code APPEARANCE_LIGHT_STATUS_BARS} /
     *                   {@code APPEARANCE_LIGHT_NAVIGATION_BARS} flags to set
     */
    public static void setBarAppearance(WindowInsetsController controller, int appearance) {
        // The mask always covers both light-bar flags, so a flag left out of appearance is cleared
        // rather than kept; passing 0 turns both off.
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
