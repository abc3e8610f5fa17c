/*
 * Plain records shared by the parsers, PriceDb, the channel and the panels.
 */
package com.pellerio.pddprice;

final class Models {
    private Models() {}

    /** One purchase row: the buy table's columns, plus sim when it comes from a compare. */
    static final class Purchase {
        long id;
        String src;
        String gid;
        String orderSn;
        String title;
        long cents;
        int qty = 1;
        long payTs;
        String raw;
        String spec;
        String priceKey;
        /** Title similarity in percent; negative for a goods-id match. */
        int sim;
    }

    /** One goods line found in a response by Ingest.extract. */
    static final class Hit {
        String gid;
        String title;
        String orderSn;
        String priceKey;
        long cents;
        long ts;
        int qty;
        String spec;
        boolean orderish;
        boolean hasSku;
    }
}
