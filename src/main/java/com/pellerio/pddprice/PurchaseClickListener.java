/*
 * Ties a Context and a Purchase to a row: mode 0 calls LibraryPanel.onRowClick and any other value
 * calls Panel.onBuyRowClick, each also getting the clicked view.
 */
package com.pellerio.pddprice;

import android.content.Context;
import android.view.View;

public final class PurchaseClickListener implements View.OnClickListener {

    public final Context ctx;
    public final Models.Purchase bought;
    public final int mode;

    public PurchaseClickListener(Context ctx, Models.Purchase bought, int mode) {
        this.mode = mode;
        this.ctx = ctx;
        this.bought = bought;
    }

    @Override
    public void onClick(View x) {
        if (0 == mode) {
            LibraryPanel.onRowClick(ctx, bought, x);
        } else {
            Panel.onBuyRowClick(ctx, bought, x);
        }
    }
}
