package com.pellerio.pddprice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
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
        Ingest.resetProgress();
        Config.markAutoBuild();
        L.i("自动建库开始（" + reason + "）");
        if (!Jumpers.isOrderPage(act)) Jumpers.openOrders(act);
        MAIN.postDelayed(new PanelCleanupRunnable(6), 1500L);
    }

    /** Continues a run on whatever order page is in front, if one is running. */
    static void runMaybeAuto() {
        if (running) probeLists();
    }

    static void refreshIfRunning(Activity act) {
        if (!running || act == null) return;
        host = act;
        MAIN.postDelayed(new ShowPanelTask(act, 0), 800L);
    }

    /** Finds the order page and its scrolling list, then starts the first frame. */
    static void probeLists() {
        if (!running) return;
        Activity act = Jumpers.findOrderActivity();
        if (act == null) act = host;
        if (act == null) { stop("no page"); return; }
        switchToAllTab(act);
        View list = scroller(act.getWindow().getDecorView());
        if (list == null) {
            MAIN.postDelayed(new PanelCleanupRunnable(6), 1000L);
            return;
        }
        MAIN.post(new TimedViewRunnable(runId, 0, 0, 0, list.getHeight() * 2 / 3, 0, list));
    }

    /** Taps the tab labelled 全部 when it is shown. */
    static void switchToAllTab(Activity act) {
        View tab = byText(act.getWindow().getDecorView(), "全部");
        if (tab != null) tab.performClick();
    }

    /** One frame of a swipe up; the last frame checks whether to go on with the next swipe. */
    static void swipeUpFrame(long id, int frame, int x, int y, View list, int step) {
        if (!running || id != runId) return;
        list.scrollBy(0, Math.max(1, step / FRAMES));
        if (frame + 1 < FRAMES) {
            MAIN.postDelayed(new TimedViewRunnable(id, frame + 1, x, y, step, 0, list), 16L);
        } else if (Ingest.pastEnd()) {
            stop("pastEnd");
        } else if (!list.canScrollVertically(1)) {
            stop("end of list");
        } else {
            MAIN.postDelayed(new TimedViewRunnable(id, 0, x, y, step, 0, list), 600L);
        }
    }

    /** One frame of a pull down, which makes the list reload its first page. */
    static void swipeDownFrame(long id, int frame, int x, int y, View list, int step) {
        if (!running || id != runId) return;
        list.scrollBy(0, -Math.max(1, step / FRAMES));
        if (frame + 1 < FRAMES) MAIN.postDelayed(new TimedViewRunnable(id, frame + 1, x, y, step, 1, list), 16L);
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
        if (v.isShown() && v.canScrollVertically(1)) return v;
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
