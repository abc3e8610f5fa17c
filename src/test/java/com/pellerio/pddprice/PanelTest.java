/*
 * Taps the floating ball on a plain activity, checks the panels its menu rows open, and checks the
 * compare panel's result against the stored library. The ball is found by its text 比 and tapped
 * with a down and an up event; the main looper is then idled so the menu shows. The compare test
 * starts the module under pdd with binding to IpcService failing, starts IpcServer directly and
 * stores one purchase. It then opens three goods contexts: the same id, a different id with the
 * same title, and unrelated goods.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts with the ball attached to a freshly built activity.
        FloatingBall.attach(act);
    }

    private void tapBall() {
        View decor = act.getWindow().getDecorView();
        View ball = findBall(decor);
        long t = SystemClock.uptimeMillis();
        // Down and up come at the same point 50 ms apart with no movement between, so they form a
        // tap.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findBall(View v) {
        // Returns the first TextView reading 比 in depth-first order, or null.
        if (v instanceof android.widget.TextView && "比".contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findBall(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void ballMenuRowsOpenTheirPanels() {
        tapBall();
        assertTrue(MainActivityTest.screen(act).contains("快捷操作"));
        MainActivityTest.click(act.getWindow().getDecorView(), "建库");
        assertTrue(MainActivityTest.screen(act).contains("采集哪段时间的订单？"));
        android.view.ViewGroup decor = (android.view.ViewGroup) act.getWindow().getDecorView();
        // Clicking the last child added to the decor closes the time range panel, as the next
        // assert checks.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        assertTrue(!MainActivityTest.screen(act).contains("采集哪段时间的订单？"));

        tapBall();
        MainActivityTest.click(act.getWindow().getDecorView(), "比价");
        assertTrue(MainActivityTest.screen(act).contains("最低价"));
        MainActivityTest.click(act.getWindow().getDecorView(), "\u2715");
        assertTrue(!MainActivityTest.screen(act).contains("最低价"));

        tapBall();
        MainActivityTest.click(act.getWindow().getDecorView(), "设置");
        // 设置 starts MainActivity and also closes the menu.
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!MainActivityTest.screen(act).contains("快捷操作"));
    }

    private String comparedScreen() throws InterruptedException {
        tapBall();
        MainActivityTest.click(act.getWindow().getDecorView(), "比价");
        String s = MainActivityTest.screen(act);
        // While 匹配中… shows, waits up to 100 rounds of 30 ms, idling the looper, for the compare to
        // finish.
        for (int i = 0; i < 100 && s.contains("匹配中…"); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            s = MainActivityTest.screen(act);
        }
        return s;
    }

    @Test
    public void comparesTheGoodsOnScreenAgainstTheLibrary() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpcService.class));
        ClassLoader cl = PanelTest.class.getClassLoader();
        io.github.libxposed.api.Host host = new io.github.libxposed.api.Host();
        host.load(cl, "com.xunmeng.pinduoduo", cl);
        host.invoke(android.app.Instrumentation.class.getMethod("callApplicationOnCreate", Application.class),
                new android.app.Instrumentation(), app);
        // The server is started directly, because binding the service was made to fail above.
        IpcServer.start(app);
        Models.Purchase p = new Models.Purchase();
        p.src = "pdd"; p.gid = "556677889"; p.title = "不锈钢汤锅"; p.orderSn = "230101-12345678"; p.cents = 1990;
        p.qty = 1; p.payTs = 1761990000000L;
        // addPurchase must report the row as stored in the fresh library.
        assertTrue(IngestTest.freshLibrary().addPurchase(p));

        GoodsContext.open("556677889", "不锈钢汤锅", "net");
        String found = comparedScreen();
        // The stored 1990 cents show as ¥19.90.
        assertTrue(found, found.contains("¥19.90"));
        assertTrue(found, !found.contains("没有该商品的历史购买记录"));

        // Goods id 1234 is not in the library; the same title still finds the purchase.
        GoodsContext.open("1234", "不锈钢汤锅", "net");
        String byTitle = comparedScreen();
        assertTrue(byTitle, byTitle.contains("¥19.90"));

        GoodsContext.open("998877665", "陶瓷马克杯", "net");
        String none = comparedScreen();
        // Neither the id nor the title matches, so the panel shows its no-history message.
        assertTrue(none, none.contains("没有该商品的历史购买记录"));
    }
}
