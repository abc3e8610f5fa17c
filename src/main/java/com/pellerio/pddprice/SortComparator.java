/*
 * A raw Comparator whose mode picks both the comparison and the element type. The casts are
 * unchecked, so sorting elements of the wrong type for a mode throws ClassCastException.
 */
package com.pellerio.pddprice;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int i) {
        mode = i;
    }

    @Override
    public int compare(Object x, Object y) {
        // 0 and 1 compare Purchases, 2 compares Files by modification time, and any other value
        // compares TbOrder rows by sequence.
        if (0 == mode) {
            return ExcelExport.comparePurchases((Models.Purchase) x, (Models.Purchase) y);
        } else if (1 == mode) {
            return PriceDb.comparePayTsDesc((Models.Purchase) x, (Models.Purchase) y);
        } else if (2 == mode) {
            return PriceDb.compareByModifiedDesc((File) x, (File) y);
        } else {
            return TbOrder.compareBySeq((TbOrder.Row) x, (TbOrder.Row) y);
        }
    }
}
