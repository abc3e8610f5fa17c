/*
 * Feeds captured order-list responses from three sources through Ingest.handle and reads the
 * stored rows back from PriceDb. Each test starts on an empty library from freshLibrary, which
 * other test classes also call. The tb and jd cases set the static source with Src.set before
 * calling handle, so tearDown puts it back to pdd for later tests.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IngestTest {
    private PriceDb db;

    /** A new empty library in this test's own storage (the singleton outlives each test's folders). */
    static PriceDb freshLibrary() {
        // Config is set up first. The singleton is then pointed at this test's application, the
        // library folder is created and a new library is made current, so rows from earlier tests
        // are not seen.
        Config.init(RuntimeEnvironment.getApplication());
        PriceDb db = PriceDb.get();
        db.init(RuntimeEnvironment.getApplication());
        Dir.libDir(RuntimeEnvironment.getApplication()).mkdirs();
        db.createAndSwitchLibrary();
        return db;
    }

    @Before
    public void setUp() {
        db = freshLibrary();
    }

    @After
    public void tearDown() {
        // The source is static and outlives the test, so it is restored to the default the pdd
        // test relies on.
        Src.set("pdd");
    }

    @Test
    public void pddOrderListIsStored() {
        // The pay_time 1761990000 is in seconds and comes back as payTs 1761990000000 in
        // milliseconds. The order_amount 1990 is kept as 1990 cents.
        Ingest.handle("https://mobile.example.com/api/orders", "{\"order_list\":[{\"order_sn\":\"230101-12345678\","
                + "\"pay_time\":1761990000,\"order_amount\":1990,\"goods_id\":\"556677889\",\"goods_name\":\"不锈钢汤锅\"}]}");
        List<Models.Purchase> rows = db.purchases("556677889");
        assertEquals(1, rows.size());
        assertEquals(1990, rows.get(0).cents);
        assertEquals("不锈钢汤锅", rows.get(0).title);
        assertEquals(1761990000000L, rows.get(0).payTs);
    }

    @Test
    public void taobaoOrdersStoredOnceWithPlaceholderForMissingItemId() {
        Src.set("tb");
        // Orders come as Main_<orderId> nodes holding the itemId, and item_<orderId>_1_1 nodes
        // holding title, quantity and a fee string in yuan. The fee "129.00" is expected as 12900
        // cents.
        String json = "{\"data\":{\"data\":{"
                + "\"Main_111222333\":{\"fields\":{\"orderId\":\"111222333\",\"itemId\":\"60000001\"}},"
                + "\"item_111222333_1_1\":{\"fields\":{\"basicInfo\":{\"orderId\":\"111222333\"},\"createOrderTime\":1761990000000,"
                + "\"item\":{\"title\":\"蓝牙耳机\",\"quantity\":1,\"priceInfo\":{\"actualTotalFee\":\"129.00\"}}}},"
                + "\"Main_444555666\":{\"fields\":{\"orderId\":\"444555666\",\"itemId\":\"\"}},"
                + "\"item_444555666_1_1\":{\"fields\":{\"basicInfo\":{\"orderId\":\"444555666\"},\"createOrderTime\":1761990000000,"
                + "\"item\":{\"title\":\"数据线\",\"quantity\":2,\"priceInfo\":{\"actualTotalFee\":\"19.90\"}}}}}}}";
        Ingest.handle("https://h5api.example.com/mtop.order.list", json);
        // Handling the same response twice must still leave one row per order, so a repeated
        // capture adds no duplicates.
        Ingest.handle("https://h5api.example.com/mtop.order.list", json);
        List<Models.Purchase> rows = db.purchases("60000001");
        assertEquals(1, rows.size());
        assertEquals(12900, rows.get(0).cents);
        // The order whose itemId is empty is stored under tbnoid- plus its order id, with priceKey
        // noid. The two orders therefore give two rows in all.
        List<Models.Purchase> noId = db.purchases("tbnoid-444555666");
        assertEquals(1, noId.size());
        assertEquals("noid", noId.get(0).priceKey);
        assertEquals(2, db.allPurchases().size());
    }

    @Test
    public void jdOrderListIsStored() {
        Src.set("jd");
        // The payPrice "299.00" is expected as 29900 cents, and raw begins with jd:order: followed
        // by the order id.
        Ingest.handle("https://api.m.example.com/client.action?functionId=orderList", "{\"orderList\":[{\"orderId\":\"30001234567\","
                + "\"orderStatus\":\"已完成\",\"submitDate\":1761990000000,\"wareInfoList\":[{\"skuId\":\"100012345678\","
                + "\"wareName\":\"电饭煲\",\"buyNum\":1,\"payPrice\":\"299.00\"}]}]}");
        List<Models.Purchase> rows = db.purchases("100012345678");
        assertEquals(1, rows.size());
        assertEquals(29900, rows.get(0).cents);
        assertTrue(rows.get(0).raw.startsWith("jd:order:30001234567"));
    }
}
