/*
 * Exercises LibraryPanel's search over a library of three purchases, two from pdd and one from tb:
 * by keyword, by source chip and on an empty library. Results reach the screen through the main
 * looper after the search worker answers, so every check goes through settled, which polls the
 * screen text. setUp fills a fresh library before show, and tearDown detaches the panel so the
 * next test's show starts anew.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPanelTest {
    private Activity act;

    /**
     * Each call adds one purchase at 2990 cents; distinct order numbers keep the three rows apart.
     */
    private static void buy(PriceDb db, String src, String gid, String title, String sn) {
        Models.Purchase p = new Models.Purchase();
        p.src = src; p.gid = gid; p.title = title; p.orderSn = sn; p.cents = 2990; p.qty = 1; p.payTs = 1761990000000L;
        db.addPurchase(p);
    }

    @Before
    public void setUp() {
        PriceDb db = IngestTest.freshLibrary();
        buy(db, "pdd", "556677889", "不锈钢汤锅", "230101-1");
        buy(db, "pdd", "556677890", "陶瓷马克杯", "230101-2");
        buy(db, "tb", "60000001", "不锈钢保温杯", "777888999");
        act = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryPanel.show(act);
    }

    @After
    public void tearDown() {
        LibraryPanel.detach();
    }

    /** Waits for the search worker's answer to reach the screen, then returns the screen. */
    private String settled(String expect) throws InterruptedException {
        String s = "";
        // Runs up to 100 rounds. A real 20 ms sleep gives the worker time, and 300 ms of looper
        // time runs delayed posts. The last screen is returned even if expect never shows, so the
        // caller's assert prints it.
        for (int i = 0; i < 100 && !s.contains(expect); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            s = MainActivityTest.screen(act);
        }
        return s;
    }

    /**
     * Searches depth-first and returns the first EditText found, or null.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void keywordFindsTheMatchingPurchases() throws InterruptedException {
        // Waits for the full list first, so the keyword result is not mistaken for the initial
        // load.
        settled("共 3 条记录");
        edit(act.getWindow().getDecorView()).setText("不锈钢");
        // 不锈钢 appears in two of the three titles.
        String s = settled("共 2 条记录（匹配「不锈钢」）");
        assertTrue(s, s.contains("不锈钢汤锅") && s.contains("不锈钢保温杯"));
        assertFalse(s, s.contains("陶瓷马克杯"));
    }

    @Test
    public void sourceChipFilters() throws InterruptedException {
        // The chip text joins the source label and its count, here 1 tb row. Clicking it narrows
        // the list, and clicking 全部 3 brings all three back.
        settled("淘宝 1");
        MainActivityTest.click(act.getWindow().getDecorView(), "淘宝 1");
        String s = settled("共 1 条记录");
        assertTrue(s, s.contains("不锈钢保温杯"));
        assertFalse(s, s.contains("不锈钢汤锅"));
        MainActivityTest.click(act.getWindow().getDecorView(), "全部 3");
        settled("共 3 条记录");
    }

    @Test
    public void emptyKeywordListsAllAndEmptyLibrarySaysSo() throws InterruptedException {
        String s = settled("共 3 条记录");
        assertTrue(s, s.contains("陶瓷马克杯") && s.contains("不锈钢保温杯"));
        // Detaches, replaces the library with an empty one, then shows the panel again so it reads
        // the new library.
        LibraryPanel.detach();
        IngestTest.freshLibrary();
        LibraryPanel.show(act);
        s = settled("库里还没有记录");
        assertTrue(s, s.contains("共 0 条记录"));
    }
}
