package com.pellerio.pddprice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Builds a library from the order list: opens it (Jumpers), switches to the all-orders tab and
 * scrolls it frame by frame while Ingest stores each page, until the list ends or Ingest says
 * pastEnd.
 */
final class AutoBuild {
    private static final int FRAMES = 12;
    private static volatile boolean running;
    private static volatile long runId;
    private static volatile boolean libReady;
    private static volatile Activity host;
    private static volatile int steps;
    private static volatile long downAt;
    private static volatile boolean pullFromTop;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AutoBuild() {
    }

    static boolean isRunning() {
        return running;
    }

    /** Starts a run from the given page; the range was stored by TimeRangePanel before. */
    static void trigger(Activity act, String reason) {
        if (act == null) return;
        stop("restart");
        running = true;
        libReady = false;
        host = act;
        steps = 0;
        Ingest.resetProgress();
        Config.markAutoBuild();
        L.i("自动建库开始（" + reason + "）");
        if (!Jumpers.isOrderPage(act) && !Jumpers.openOrders(act)) {
            stop("no order page");
            return;
        }
        MAIN.postDelayed(new PanelCleanupRunnable(0), 1500L);
    }

    /** Goes on with a run once its order page is in front; gives up after ten seconds. */
    static void runMaybeAuto() {
        if (!running) return;
        Activity act = Jumpers.findOrderActivity();
        if (act == null && Jumpers.isOrderPage(host)) act = host;
        if (act != null) refreshIfRunning(act);
        else if (++steps >= 10) stop("no order page");
        else MAIN.postDelayed(new PanelCleanupRunnable(0), 1000L);
    }

    /** Reloads the run's order page: the 全部 tab, then a pull-down on its list. */
    static void refreshIfRunning(Activity act) {
        if (!running || act == null) return;
        host = act;
        MAIN.post(new ShowPanelTask(act, 0));
        MAIN.postDelayed(new PanelCleanupRunnable(6), 800L);
    }

    /** Finds the scrolling list of the order page and pulls it down; gives up after ten seconds. */
    static void probeLists() {
        if (!running || host == null) return;
        View list = scroller(host.getWindow().getDecorView());
        if (list != null) {
            MAIN.post(new TimedViewRunnable(runId, 0, list.getWidth() / 2, list.getHeight() / 6,
                    list.getHeight() * 2 / 3, 1, list));
        } else if (++steps >= 10) {
            stop("no order list");
        } else {
            MAIN.postDelayed(new PanelCleanupRunnable(6), 1000L);
        }
    }

    /** Taps the tab labelled 全部 when it is shown. */
    static void switchToAllTab(Activity act) {
        View tab = byText(act.getWindow().getDecorView(), "全部");
        if (tab != null) tab.performClick();
    }

    /** One frame of a swipe up; before each swipe, checks whether to go on. */
    static void swipeUpFrame(long id, int frame, int x, int y, View list, int step) {
        if (!running || id != runId) return;
        if (frame == 0 && Ingest.pastEnd()) {
            stop("pastEnd");
        } else if (frame == 0 && list.isShown() && !list.canScrollVertically(1)) {
            stop("end of list");
        } else if (drag(frame, x, y, list, -step)) {
            MAIN.postDelayed(new TimedViewRunnable(id, frame + 1, x, y, step, 0, list), 16L);
        } else {
            MAIN.postDelayed(new TimedViewRunnable(id, 0, x, y, step, 0, list), 600L);
        }
    }

    /**
     * One frame of a pull down; pulls again until a pull begins with the list at its top, which
     * makes it reload its first page, then swipes up from there.
     */
    static void swipeDownFrame(long id, int frame, int x, int y, View list, int step) {
        if (!running || id != runId) return;
        if (frame == 0) pullFromTop = !list.canScrollVertically(-1);
        if (drag(frame, x, y, list, step)) {
            MAIN.postDelayed(new TimedViewRunnable(id, frame + 1, x, y, step, 1, list), 16L);
        } else if (!pullFromTop || list.canScrollVertically(-1)) {
            MAIN.postDelayed(new TimedViewRunnable(id, 0, x, y, step, 1, list), 300L);
        } else {
            MAIN.postDelayed(new TimedViewRunnable(id, 0, x, list.getHeight() - y, step, 0, list), 1500L);
        }
    }

    /**
     * Sends one frame of a finger drag from x,y on the list over dy, through the list's window;
     * returns whether more frames follow. The run stops when the list is gone or after
     * Config.AUTOBUILD_MAX_STEPS swipes.
     */
    private static boolean drag(int frame, int x, int y, View list, int dy) {
        if (frame == 0 && (!list.isShown() || ++steps > Config.AUTOBUILD_MAX_STEPS)) {
            stop(list.isShown() ? "max steps" : "order page gone");
            return false;
        }
        int[] at = new int[2];
        list.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (frame == 0) downAt = now;
        int action = frame == 0 ? MotionEvent.ACTION_DOWN
                : frame + 1 < FRAMES ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
        MotionEvent e = MotionEvent.obtain(downAt, now, action, at[0] + x,
                at[1] + y + dy * frame / (FRAMES - 1), 0);
        list.getRootView().dispatchTouchEvent(e);
        e.recycle();
        return frame + 1 < FRAMES;
    }

    static void stop(String reason) {
        if (running) L.i("自动建库结束（" + reason + "）");
        running = false;
        runId++;
        host = null;
    }

    /**
     * A run starts a fresh library before its first rows are stored: in this process for PDD or
     * when this process has its library open, else in the module process.
     */
    static void ensureLibForIngest() {
        if (!running || libReady) return;
        libReady = true;
        if (Src.isPdd() || PriceDb.get().ready()) PriceDb.get().createAndSwitchLibrary();
        else TbBridge.newLib(MainHook.app(), Src.current());
    }

    private static View scroller(View v) {
        if (v.isShown() && (v.canScrollVertically(1) || v.canScrollVertically(-1))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = scroller(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
