/*
 * Drives LibFilesPanel on a plain activity over two library files, checking newest-first listing,
 * merging both into a new library, exporting to xlsx and deleting. The libraries are filled
 * directly through PriceDb, and the panel is worked by clicking on-screen text with
 * MainActivityTest.click. The exported workbook is checked by reading its first sheet's XML out of
 * the zip. Each step changes the current library or the files on disk, so later steps depend on
 * earlier ones.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibFilesPanelTest {

    /**
     * Uses a fixed price of 1500 and order number sn-<gid>. Buying the same goods in two libraries
     * therefore gives the same order, which the merge collapses into one row.
     */
    private static void buy(PriceDb db, String gid, String title) {
        Models.Purchase p = new Models.Purchase();
        p.src = "pdd"; p.gid = gid; p.title = title; p.orderSn = "sn-" + gid; p.cents = 1500; p.qty = 1; p.payTs = 1761990000000L;
        db.addPurchase(p);
    }

    /**
     * An xlsx file is a zip archive. This returns the text of the xl/worksheets/sheet1.xml entry,
     * or an empty string if there is no such entry.
     */
    private static String sheet(File xlsx) throws Exception {
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(xlsx))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!e.getName().equals("xl/worksheets/sheet1.xml")) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                z.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        }
        return "";
    }

    @Test
    public void listsNewestFirstMergesExportsAndDeletes() throws Exception {
        PriceDb db = IngestTest.freshLibrary();
        buy(db, "556677881", "汤锅");
        buy(db, "556677882", "马克杯");
        // touchGoods stores a title for 556677881 in the older library; after the merge, db.title
        // must still return it.
        db.touchGoods("pdd", "556677881", "汤锅");
        String older = db.currentLibName();
        // From here rows go to the newer library: 556677882 again, plus 556677883 and a tb row
        // with its own priceKey.
        db.createAndSwitchLibrary();
        buy(db, "556677882", "马克杯");
        buy(db, "556677883", "保温杯");
        Models.Purchase tb = new Models.Purchase();
        tb.src = "tb"; tb.gid = "7001"; tb.title = "保温杯"; tb.orderSn = "tb-1"; tb.cents = 900; tb.qty = 2; tb.payTs = 1761990000000L;
        tb.priceKey = "unitPrice×qty";
        db.addPurchase(tb);
        String newer = db.currentLibName();
        File dir = Dir.libDir(null);
        // Both files are made within moments of each other. Moving the older file's modification
        // time a minute back makes the newest-first order certain.
        assertTrue(new File(dir, older).setLastModified(System.currentTimeMillis() - 60_000));

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        LibFilesPanel.show(act);
        View decor = act.getWindow().getDecorView();
        String s = MainActivityTest.screen(act);
        assertTrue(s, s.indexOf(newer) >= 0 && s.indexOf(newer) < s.indexOf(older));

        // Selecting both files and confirming the merge makes a new library current. The older
        // library has 2 rows and the newer 3, with 556677882 in both, so the merge gives 4 rows.
        MainActivityTest.click(decor, older);
        MainActivityTest.click(decor, newer);
        MainActivityTest.click(decor, "合并");
        MainActivityTest.click(decor, "仍然合并");
        String merged = db.currentLibName();
        assertNotEquals(newer, merged);
        java.util.List<Models.Purchase> mergedRows = db.purchasesOfLib(merged);
        assertEquals(4, mergedRows.size());
        assertTrue(mergedRows.stream().anyMatch(p -> "tb".equals(p.src) && "unitPrice×qty".equals(p.priceKey)));
        assertEquals("汤锅", db.title("pdd", "556677881"));

        MainActivityTest.click(decor, merged);
        MainActivityTest.click(decor, "导出");
        // The export writes exactly one .xlsx into the shared root folder, holding the titles from
        // both source libraries.
        File[] out = Dir.sharedRoot().listFiles((d, n) -> n.endsWith(".xlsx"));
        assertEquals(1, out.length);
        String rows = sheet(out[0]);
        assertTrue(rows, rows.contains("汤锅") && rows.contains("马克杯") && rows.contains("保温杯"));

        // The selection is changed by clicking merged and then older before deleting. The asserts
        // require older to be gone and newer to stay.
        MainActivityTest.click(decor, merged);
        MainActivityTest.click(decor, older);
        MainActivityTest.click(decor, "删除");
        MainActivityTest.click(decor, "确认删除");
        assertFalse(new File(dir, older).exists());
        assertTrue(new File(dir, newer).exists());
    }
}
