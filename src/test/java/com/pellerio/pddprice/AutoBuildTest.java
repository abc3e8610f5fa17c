package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoBuildTest {
    private static final long DAY = 86_400_000L;
    private PriceDb db;
    private OrderListActivity act;

    /**
     * Stand-in order list of the shopping app: each 400 px scrolled brings the next page of orders, older ones last;
     * a pull-down that begins at the top reloads page 1.
     */
    public static class OrderListActivity extends Activity {
        ScrollView list;
        int pages;
        int tabTaps;
        float pullFrom = -1;

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView all = new TextView(this);
            all.setText("全部");
            all.setOnClickListener(v -> tabTaps++);
            col.addView(all);
            list = new ScrollView(this) {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    super.onScrollChanged(l, t, oldl, oldt);
                    while (pages < t / 400) page(pages + 1);
                }

                @Override
                public boolean dispatchTouchEvent(MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) pullFrom = getScrollY() == 0 ? e.getY() : -1;
                    if (e.getAction() == MotionEvent.ACTION_UP && pullFrom >= 0 && e.getY() > pullFrom) page(1);
                    return super.dispatchTouchEvent(e);
                }

                private void page(int n) {
                    pages = n;
                    long ts = System.currentTimeMillis() - (pages < 3 ? pages * 60_000L : 800 * DAY);
                    Ingest.handle("https://api.m.example.com/client.action?functionId=orderList",
                            "{\"orderList\":[{\"orderId\":\"300000" + hashCode() + pages + "\",\"orderStatus\":\"已完成\",\"submitDate\":"
                                    + ts + ",\"wareInfoList\":[{\"skuId\":\"10001234567" + pages
                                    + "\",\"wareName\":\"电饭煲\",\"buyNum\":1,\"payPrice\":\"299.00\"}]}]}");
                }
            };
            View orders = new View(this);
            orders.setMinimumHeight(20000);
            list.addView(orders);
            col.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
            setContentView(col);
        }
    }

    @Before
    public void setUp() {
        db = IngestTest.freshLibrary();
        Src.set("jd");
        act = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        TimeRangePanel.show(act);
    }

    @After
    public void tearDown() {
        AutoBuild.stop("test");
        Src.set("pdd");
    }

    private void runUntilStopped() {
        for (int i = 0; i < 600 && AutoBuild.isRunning(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void scrollsTheOrderListUntilIngestIsPastTheRange() {
        MainActivityTest.click(act.getWindow().getDecorView(), "今年");
        MainActivityTest.click(act.getWindow().getDecorView(), "开始建库");
        assertTrue(AutoBuild.isRunning());
        runUntilStopped();
        assertFalse(AutoBuild.isRunning());
        assertTrue(Ingest.pastEnd());
        assertEquals(3, act.pages);
        assertTrue(act.tabTaps > 0);
        assertEquals(1, db.purchases("100012345671").size());
        assertEquals(1, db.purchases("100012345672").size());
        assertEquals(0, db.purchases("100012345673").size());
        assertTrue(act.list.canScrollVertically(1));
    }

    @Test
    public void rangeOlderThanTheFirstPagesIsReachedAndStored() {
        TimeRangePanel.detach();
        long now = System.currentTimeMillis();
        Config.setBuildRange(now - 1000 * DAY, now - 600 * DAY);
        AutoBuild.trigger(act, "test");
        for (int i = 0; i < 600 && db.purchases("100012345673").isEmpty(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, db.purchases("100012345673").size());
        assertEquals(0, db.purchases("100012345671").size());
    }

    @Test
    public void runStartedOnTheScrolledListReloadsPageOneIntoItsFreshLibrary() {
        MainActivityTest.click(act.getWindow().getDecorView(), "今年");
        MainActivityTest.click(act.getWindow().getDecorView(), "开始建库");
        runUntilStopped();
        String first = db.currentLibName();
        assertTrue(act.list.getScrollY() >= 1200);
        AutoBuild.trigger(act, "test");
        runUntilStopped();
        assertFalse(first.equals(db.currentLibName()));
        assertEquals(1, db.purchases("100012345671").size());
    }

    @Test
    public void lastYearPresetHandsOnItsBounds() {
        MainActivityTest.click(act.getWindow().getDecorView(), "去年");
        MainActivityTest.click(act.getWindow().getDecorView(), "开始建库");
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(year, Calendar.JANUARY, 1);
        Calendar to = Calendar.getInstance();
        to.clear();
        to.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        assertEquals(from.getTimeInMillis(), Config.buildFrom());
        assertEquals(to.getTimeInMillis(), Config.buildTo());
        assertTrue(AutoBuild.isRunning());
    }

    @Test
    public void stopMidRunLeavesTheListWhereItIs() {
        MainActivityTest.click(act.getWindow().getDecorView(), "全部");
        MainActivityTest.click(act.getWindow().getDecorView(), "开始建库");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        int y = act.list.getScrollY();
        assertTrue(y > 0);
        AutoBuild.stop("user");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(y, act.list.getScrollY());
        assertFalse(AutoBuild.isRunning());
    }
}
