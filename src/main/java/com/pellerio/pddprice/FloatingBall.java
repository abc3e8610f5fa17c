/*
 * Draws a draggable round button onto the current Activity's decor view. A tap on it opens a popup
 * menu whose three entries open the price, library-building or settings screens. The methods share
 * static fields: attach and detach build and tear down the ball, BallToucher tells drags from
 * taps, and showMenu and hideMenu add or remove a full-screen layer on the same decor view. attach
 * and detach repost themselves to the main looper when called from another thread, because views
 * may only be touched there.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可拖动的小圆按钮，点一下弹出功能菜单。
 */
final class FloatingBall {
    // 圆按钮尺寸（dp）
    private static final int BALL_DP = 50;

    /**
     * The Activity whose window holds the ball; null after detach, and read by showMenu and onMenu
     * to build and dispatch the menu.
     */
    private static Activity host;
    private static FrameLayout ballRoot;
    /**
     * Set by showMenu and cleared by hideMenu; while it is non-null, the next tap on the ball
     * closes the menu instead of opening another.
     */
    private static FrameLayout menuRoot;
    /**
     * Created lazily by main(); volatile so the unsynchronized first read there sees a fully built
     * Handler.
     */
    private static volatile Handler MAIN;

    private FloatingBall() {
    }

    /**
     * 挂载悬浮按钮到当前 Activity 的窗口；已挂载的会先移除再重建。
     */
    public static void attach(Activity context) {
        if (context == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new ShowPanelTask(context, 3));
            return;
        }
        try {
            // Removing the earlier ball first means a second attach replaces it instead of
            // stacking another. Because this code already runs on the main thread, detach acts at
            // once rather than posting.
            detach();
            host = context;
            ballRoot = new FrameLayout(context);

            TextView ball = Ui.tv(context, "比", 16, 0xFFFFFFFF);
            ball.setTypeface(Ui.medium());
            ball.setGravity(Gravity.CENTER);
            GradientDrawable ballBg = Ui.gradient(context, 25, 0xFF6E9BFF, Ui.ACCENT_VIOLET);
            ballBg.setStroke(Math.max(1, Ui.dp(context, 1.5f)), 0x59FFFFFF);
            ball.setBackground(ballBg);
            ball.setElevation(Ui.dp(context, 10));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(context, BALL_DP), Ui.dp(context, BALL_DP));
            ballRoot.addView(ball, lp);

            ball.setOnTouchListener(new BallToucher());

            // Adding to the decor view places the ball above the Activity's own content;
            // END|BOTTOM with these margins starts it 14dp from the right edge and 180dp above the
            // bottom.
            ViewGroup root = (ViewGroup) context.getWindow().getDecorView();
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            flp.setMargins(0, 0, Ui.dp(context, 14), Ui.dp(context, 180));
            root.addView(ballRoot, flp);
            L.v("悬浮球已挂载");
        } catch (Throwable t) {
            L.e("挂载悬浮球失败", t);
        }
    }

    static void reattach(Activity context) {
        attach(context);
    }

    /**
     * 移除悬浮球与展开的菜单。
     */
    public static void detach() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new PanelCleanupRunnable(2));
            return;
        }
        try {
            hideMenu();
            // The fields below are cleared even if removal throws, so a later attach starts from
            // scratch.
            if (ballRoot != null && ballRoot.getParent() instanceof ViewGroup) {
                ((ViewGroup) ballRoot.getParent()).removeView(ballRoot);
            }
        } catch (Throwable ignored) {
        }
        ballRoot = null;
        menuRoot = null;
        host = null;
    }

    /**
     * Tells a drag from a tap: moving more than 8 raw pixels on either axis from the down point
     * counts as a drag, and lifting without that opens the menu.
     */
    public static final class BallToucher implements View.OnTouchListener {
        private float downX, downY, startTx, startTy;
        private boolean moved;

        private BallToucher() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Events that arrive after detach are not consumed.
            if (ballRoot == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    // The starting translation is stored so that a drag adds the finger's raw
                    // screen delta to where the ball already sat; for example, a ball at
                    // translationX -200 dragged 50 px right ends at -150.
                    startTx = ballRoot.getTranslationX();
                    startTy = ballRoot.getTranslationY();
                    moved = false;
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(90).start();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    if (Math.abs(dx) > 8 || Math.abs(dy) > 8) {
                        moved = true;
                        // A drag closes any open menu, because the menu's position was computed
                        // from the ball's old location.
                        hideMenu();
                    }
                    ballRoot.setTranslationX(startTx + dx);
                    ballRoot.setTranslationY(startTy + dy);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                    // Only a lift that never passed the threshold counts as a tap; UP and CANCEL
                    // both restore the scale.
                    if (!moved && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        Ui.haptic(v);
                        showMenu();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /** 圆按钮上方（空间不足时下方）弹出的菜单：全屏浮层 + 菜单卡片；已展开时再点则收起 */
    private static void showMenu() {
        Activity a = host;
        if (a == null || ballRoot == null) return;
        // Tapping while the menu is open closes it, so the ball works as a toggle.
        if (menuRoot != null) {
            hideMenu();
            return;
        }
        Ui.apply(a);
        final int mw = Ui.dp(a, 182);
        try {
            FrameLayout root = new FrameLayout(a);
            // Taps on the full-screen layer outside the card close the menu.
            root.setOnClickListener(new PanelClickListener(2));

            LinearLayout menu = Ui.column(a);
            menu.setPadding(Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8));
            GradientDrawable md = Ui.gradient(a, 16, Ui.CARD_HI2, Ui.CARD);
            md.setStroke(Math.max(1, Ui.dp(a, 1)), Ui.STROKE);
            menu.setBackground(md);
            menu.setElevation(Ui.dp(a, 16));
            // An empty listener consumes taps on the card itself, so they do not fall through to
            // the layer and close it.
            menu.setOnClickListener(new PanelClickListener(1));
            TextView hint = Ui.tv(a, "快捷操作", 9.5f, Ui.TEXT3);
            hint.setLetterSpacing(0.12f);
            hint.setPadding(Ui.dp(a, 8), 0, 0, Ui.dp(a, 6));
            menu.addView(hint);
            menu.addView(menuItem(a, "价", "比价", "看这个商品的历史实付价", new PanelCleanupRunnable(5)));
            menu.addView(menuItem(a, "采", "建库", "采集三个平台的历史订单", new PanelCleanupRunnable(4)));
            menu.addView(menuItem(a, "设", "设置", "查库 · 库文件 · 权限", new PanelCleanupRunnable(3)));
            menu.setMinimumWidth(mw);

            int[] loc = new int[2];
            ballRoot.getLocationOnScreen(loc);
            // 菜单右缘大致与圆球右缘对齐，再夹在屏内；先以球顶为上边定位，量好高度后再上移或下移。
            int bw = ballRoot.getWidth() > 0 ? ballRoot.getWidth() : Ui.dp(a, BALL_DP);
            // Right-aligns the card with the ball, then clamps it 8dp inside both screen edges.
            // Example at 3x density: mw is 546 and the ball sits at x 900 with width 150 on a 1080
            // px screen, so mx = 900+150-546 = 504. That is below maxX = 1080-546-24 = 510, so it
            // stays.
            int mx = loc[0] + bw - mw;
            int sw = Ui.screenW(a);
            int maxX = sw - mw - Ui.dp(a, 8);
            if (mx > maxX) mx = maxX;
            if (mx < Ui.dp(a, 8)) mx = Ui.dp(a, 8);

            FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                    mw, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
            glp.leftMargin = mx;
            glp.topMargin = Math.max(0, loc[1]);
            root.addView(menu, glp);

            final int ballTop = loc[1];
            final int ballH = ballRoot.getHeight() > 0 ? ballRoot.getHeight() : Ui.dp(a, BALL_DP);
            // The card's height is known only after layout, so the vertical shift waits for a
            // posted pass. Example: ball top 1500, card height 600, 8dp = 24 gives topY 876, which
            // is at least 40dp (120), so the card moves up 624 and its bottom sits 24 px above the
            // ball. Otherwise it drops below the ball by the ball's height plus 8dp.
            menu.post(() -> {
                int mh = menu.getHeight();
                int topY = ballTop - mh - Ui.dp(a, 8);
                if (topY >= Ui.dp(a, 40)) {
                    menu.setTranslationY(-(mh + Ui.dp(a, 8)));
                } else {
                    menu.setTranslationY(ballH + Ui.dp(a, 8));
                }
            });

            menuRoot = root;
            ((ViewGroup) a.getWindow().getDecorView()).addView(
                    menuRoot, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The ball stays hidden while its menu is open; hideMenu makes it visible again.
            if (ballRoot != null) ballRoot.setVisibility(View.INVISIBLE);
            Ui.enter(menu);
        } catch (Throwable t) {
            L.e("显示菜单失败", t);
        }
    }

    static void onHideMenuTap(View v) {
        hideMenu();
    }

    static void ignoreMenuTap(View v) {
    }

    /**
     * With no menu open, this only resets the field and shows the ball; it runs before every
     * toggle-close, drag and menu action.
     */
    private static void hideMenu() {
        try {
            if (menuRoot != null && menuRoot.getParent() instanceof ViewGroup) {
                ((ViewGroup) menuRoot.getParent()).removeView(menuRoot);
            }
        } catch (Throwable ignored) {
        }
        menuRoot = null;
        if (ballRoot != null) ballRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a centered sheet with library-search and library-file entries; each entry dismisses
     * the sheet before opening its panel.
     */
    private static void showSettingsMenu(Activity a) {
        if (a == null) return;
        try {
            FrameLayout root = Ui.overlay(a, true, null);
            root.setOnClickListener(new LayoutClickListener(root, 0));
            LinearLayout sheet = Ui.sheet(a);
            sheet.setOnClickListener(new PanelClickListener(3));
            LinearLayout head = Ui.row(a);
            head.addView(Ui.head(a, "设置"), Ui.weightLp(a, 1));
            head.addView(Ui.close(a, new LayoutRunnable(root, 0)));
            sheet.addView(head, Ui.match(a, 10));
            sheet.addView(menuRow(a, "查", "查库", "按名称 / 日期 / 序号搜索购买记录", new PairRunnable(root, a, 1)));
            sheet.addView(menuRow(a, "库", "库文件列表", "设当前库 · 合并 · 导出 · 删除", new PairRunnable(root, a, 0)));
            root.addView(sheet, Ui.centerLp(a, Ui.panelWidth(a)));
            Ui.attach(a, root);
            Ui.enter(sheet);
        } catch (Throwable t) {
            L.e("显示设置菜单失败", t);
        }
    }

    static void dismissOnTap(FrameLayout root, View v) {
        Ui.dismiss(root);
    }

    static void ignoreSettingsTap(View v) {
    }

    static void dismissLayout(FrameLayout root) {
        Ui.dismiss(root);
    }

    /** Settings-sheet row that opens the library search. */
    static void attachMenu(FrameLayout root, Activity a) {
        Ui.dismiss(root);
        LibraryPanel.show(a);
    }

    /** Settings-sheet row that opens the library files. */
    static void detachMenu(FrameLayout root, Activity a) {
        Ui.dismiss(root);
        LibFilesPanel.show(a);
    }

    /**
     * Starts a fixed Activity by explicit class name in a new task. If starting it throws, for
     * example because that component is absent, the in-app settings sheet is shown instead.
     */
    private static void openSettings(Activity a) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.pellerio.pddprice", "com.pellerio.pddprice.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
        } catch (Throwable t) {
            L.e("打开设置界面失败", t);
            // 回退到模块内部菜单
            showSettingsMenu(a);
        }
    }

    // ==== 设置菜单的行 ====
    private static View menuRow(Context c, String ic, String t, String s, Runnable item) {
        // Row for the settings sheet: an icon tile, then title and subtitle in a weighted column.
        // A click gives haptic feedback before running the action.
        LinearLayout r = Ui.row(c);
        r.setPadding(Ui.dp(c, 8), Ui.dp(c, 9), Ui.dp(c, 8), Ui.dp(c, 9));
        r.setBackground(Ui.ripple(Ui.RIPPLE, Ui.round(c, Ui.CARD_HI, 12)));
        r.addView(Ui.iconTile(c, ic, 32, false));
        LinearLayout col = Ui.column(c);
        TextView tt = Ui.tv(c, t, 12.5f, Ui.TEXT);
        tt.setTypeface(Ui.medium());
        col.addView(tt);
        TextView st = Ui.tv(c, s, 9.5f, Ui.TEXT3);
        st.setPadding(0, Ui.dp(c, 2), 0, 0);
        col.addView(st);
        LinearLayout.LayoutParams lp = Ui.weightLp(c, 1);
        lp.leftMargin = Ui.dp(c, 9);
        r.addView(col, lp);
        r.setOnClickListener(new RunnableClickListener(item, 1));
        return r;
    }

    static void onSubActionClick(Runnable item, View v) {
        Ui.haptic(v);
        item.run();
    }

    /**
     * Popup-menu variant of menuRow, with smaller padding and tile, true passed to iconTile, a
     * single-line subtitle and a trailing chevron.
     */
    private static View menuItem(Context c, String ic, String t, String s, Runnable item) {
        LinearLayout r = Ui.row(c);
        r.setPadding(Ui.dp(c, 7), Ui.dp(c, 8), Ui.dp(c, 7), Ui.dp(c, 8));
        r.setBackground(Ui.ripple(Ui.RIPPLE, Ui.round(c, Ui.CARD_HI, 11)));
        r.addView(Ui.iconTile(c, ic, 30, true));
        LinearLayout col = Ui.column(c);
        TextView tt = Ui.tv(c, t, 12.5f, Ui.TEXT);
        tt.setTypeface(Ui.medium());
        col.addView(tt);
        TextView st = Ui.tv(c, s, 9.5f, Ui.TEXT3);
        st.setSingleLine(true);
        st.setPadding(0, Ui.dp(c, 2), 0, 0);
        col.addView(st);
        LinearLayout.LayoutParams lp = Ui.weightLp(c, 1);
        lp.leftMargin = Ui.dp(c, 9);
        r.addView(col, lp);
        TextView a = Ui.tv(c, "›", 14, Ui.TEXT3);
        a.setPadding(Ui.dp(c, 4), 0, Ui.dp(c, 2), 0);
        r.addView(a);
        r.setOnClickListener(new RunnableClickListener(item, 0));
        return r;
    }

    static void onMenuActionClick(Runnable item, View v) {
        Ui.haptic(v);
        item.run();
    }

    /**
     * Double-checked locking builds one main-looper Handler on first use and afterwards returns it
     * without taking the lock.
     */
    private static Handler main() {
        Handler h = MAIN;
        if (h != null) return h;
        synchronized (FloatingBall.class) {
            if (MAIN == null) MAIN = new Handler(Looper.getMainLooper());
            return MAIN;
        }
    }

    static void openPriceCompare() {
        onMenu("比价");
    }

    static void openLibrary() {
        onMenu("建库");
    }

    static void openSettingsMenu() {
        onMenu("设置");
    }

    /** 菜单三项：按文案分发 */
    private static void onMenu(String t) {
        // The popup closes first so the ball reappears before the chosen screen opens; a label
        // with no case only closes the menu.
        hideMenu();
        Activity a = host;
        if (a == null) return;
        // Matches the exact labels passed by the three menuItem calls in showMenu.
        switch (t) {
            case "比价":
                Panel.showForCurrent(a);
                break;
            case "建库":
                TimeRangePanel.show(a);
                break;
            case "设置":
                openSettings(a);
                break;
        }
    }
}
