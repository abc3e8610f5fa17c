/*
 * Shows one overlay on the activity's decor view that lists the saved price libraries. The user
 * taps rows to add them to a shared selection, then sets a library as current, or merges, exports
 * or deletes the selection. All state is static: the root overlay, the list, tip and count views,
 * the host activity and the set of selected names. show builds this state, detach clears it, and
 * render rebuilds the rows from PriceDb after every selection or data change. Calls made off the
 * main thread are posted to a main-looper Handler that is created on first use. Merge and delete
 * each open a second confirmation overlay before they run, and after a successful action the
 * selection is cleared and the list is drawn again.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 库文件列表面板。
 *
 * <p>查看已保存的库（多少条 / 多少种商品 / 采集时间 / 所属平台），并提供：</p>
 * <ul>
 *   <li>设为当前库；</li>
 *   <li>多选 → 导出 Excel；</li>
 *   <li>多选 → 合并为一个新库（同名平台前缀，跨平台为 MIX_*），源库保留；</li>
 *   <li>多选 → 删除（二次确认）。</li>
 * </ul>
 */
final class LibFilesPanel {

    /**
     * Only static members are used; no instance is ever created.
     */
    private LibFilesPanel() {}

    /**
     * A non-null root means the panel is open; isShowing depends on this, and so does the toggle
     * in show.
     */
    private static FrameLayout root;
    private static LinearLayout listBox;
    private static TextView tipView;
    private static TextView countPill;   // 「N 个库」小徽章

    /** 主线程 Handler（懒加载）。 */
    private static volatile Handler MAIN;
    /** 当前宿主 Activity，detach 时清空。 */
    private static Activity host;
    /**
     * Library names picked by tapping rows. Because this is a HashSet, merge, export and delete
     * receive the names in hash order, not in list order. The set is cleared on show, on detach
     * and after each successful action.
     */
    private static final Set<String> selected = new HashSet<String>();

    /**
     * Double-checked creation: the volatile field is read into a local, then read again under the
     * class lock, so two background threads racing here still end up sharing one Handler.
     */
    private static Handler main() {
        Handler h = MAIN;
        if (h == null) {
            synchronized (LibFilesPanel.class) {
                if (MAIN == null) {
                    MAIN = new Handler(Looper.getMainLooper());
                }
                h = MAIN;
            }
        }
        return h;
    }

    /* ===== 点击/回调入口（供监听器类调用） ===== */

    public static void onDeleteBackdropClick(FrameLayout overlay, View v) { deleteBackdropDismiss(overlay, v); }
    /**
     * These are thin forwarders. Of the private targets, only toggleRowSelected and
     * setCurrentFromRow use the View argument, and they use it only for haptic feedback.
     */
    public static void onDeleteSheetClick(View v) { deleteSheetClickIgnored(v); }
    public static void onDeleteCancel(FrameLayout overlay, View v) { deleteCancelDismiss(overlay, v); }
    public static void onDeleteConfirm(FrameLayout overlay, List<String> names, View v) { deleteConfirmed(overlay, names, v); }
    public static void onPanelClick(View v) { panelClickIgnored(v); }
    public static void onShowRequested(Activity a) { showFromActivity(a); }
    public static void onMergeBackdropClick(FrameLayout overlay, View v) { dismissFromBackdrop(overlay, v); }
    public static void onMergeSheetClick(View v) { sheetClickIgnored(v); }
    public static void onMergeCancel(FrameLayout overlay, View v) { dismissFromView(overlay, v); }
    public static void onMergeConfirm(FrameLayout overlay, List<String> names, View v) { mergeConfirmed(overlay, names, v); }
    public static void onRowToggle(String name, View v) { toggleRowSelected(name, v); }
    public static void onSetCurrentClick(String name, View v) { setCurrentFromRow(name, v); }
    public static void onMergeClick(View v) { mergeFromView(v); }
    public static void onExportClick(View v) { exportFromView(v); }
    public static void onDeleteClick(View v) { deleteFromView(v); }
    public static void onDetachClick(View v) { detachFromView(v); }

    private static void deleteBackdropDismiss(FrameLayout overlay, View v) {
        Ui.dismiss(overlay);
    }

    // 吞点击
    private static void deleteSheetClickIgnored(View v) {}

    private static void deleteCancelDismiss(FrameLayout overlay, View v) {
        Ui.dismiss(overlay);
    }

    // 吞点击
    private static void panelClickIgnored(View v) {}

    private static void showFromActivity(Activity a) {
        show(a);
    }

    private static void dismissFromBackdrop(FrameLayout overlay, View v) {
        Ui.dismiss(overlay);
    }

    // 吞点击
    private static void sheetClickIgnored(View v) {}

    private static void dismissFromView(FrameLayout overlay, View v) {
        Ui.dismiss(overlay);
    }

    /**
     * The confirmation overlay is dismissed before the merge runs, so it closes whether doMerge
     * succeeds or only shows the failure toast.
     */
    private static void mergeConfirmed(FrameLayout overlay, List<String> names, View v) {
        Ui.dismiss(overlay);
        doMerge(names);
    }

    /**
     * Flips the name in or out of the set, then rebuilds the whole list. The check mark and the
     * tip counter are both read from the set during render. For example, selecting A and then B
     * makes the tip end with "已选 2 个".
     */
    private static void toggleRowSelected(String name, View v) {
        Ui.haptic(v);
        if (selected.contains(name)) {
            selected.remove(name);
        } else {
            selected.add(name);
        }
        render();
    }

    private static void setCurrentFromRow(String name, View v) {
        Ui.haptic(v);
        onSetCurrent(name);
    }

    private static void mergeFromView(View v) {
        onMerge();
    }

    private static void exportFromView(View v) {
        onExport();
    }

    private static void deleteFromView(View v) {
        onDelete();
    }

    private static void detachFromView(View v) {
        detach();
    }

    /** 面板是否正在显示。 */
    public static boolean isShowing() {
        return root != null;
    }

    /** 拆除面板；非主线程调用时转投主线程。 */
    public static void detach() {
        // A caller on another thread gets a posted task and returns at once, so views are only
        // ever removed here on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new PanelCleanupRunnable(8));
            return;
        }
        try {
            // The overlay is removed only when its parent is a ViewGroup. Any exception is
            // swallowed, so the field resets below still run.
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        } catch (Throwable ignore) {}
        // Nulling every reference lets go of the Activity and the views. It also makes render a
        // no-op until show runs again.
        root = null;
        host = null;
        listBox = null;
        tipView = null;
        countPill = null;
        selected.clear();
    }

    /** 显示库文件列表面板（已显示时则关闭）。非主线程调用时 post 到主线程。 */
    public static void show(Activity activity) {
        if (activity == null) return;
        // A call from a background thread is posted back with the same activity, so all the view
        // building below happens on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new ShowPanelTask(activity, 5));
            return;
        }
        // Calling show while the panel is open closes it instead.
        if (root != null) {
            detach();
            return;
        }
        // host must be set before render and the action handlers run, because both read it and do
        // nothing when it is null.
        host = activity;
        Ui.apply(activity);
        selected.clear();
        try {
            FrameLayout overlay = Ui.overlay(activity, true, new PanelCleanupRunnable(8));
            LinearLayout sheet = Ui.sheet(activity);
            sheet.setOnClickListener(new PanelClickListener(4)); // 吞点击

            ViewGroup head = Ui.row(activity);
            head.addView(Ui.title(activity, "库文件"), Ui.wrapLp(activity));
            // The badge shows "…" until render replaces it with "N 个库".
            countPill = Ui.pill(activity, "…", Ui.ACCENT, 0x24ffffff & Ui.ACCENT, 872415231);
            LinearLayout.LayoutParams lpCount = Ui.wrapLp(activity);
            lpCount.leftMargin = Ui.dp(activity, 8);
            head.addView(countPill, lpCount);
            head.addView(Ui.space(activity), Ui.weightLp(activity, 1));
            head.addView(Ui.close(activity, new PanelCleanupRunnable(8)));
            sheet.addView(head, Ui.match(activity, 0));

            // This starts as a loading caption; refreshTip overwrites it at the end of render.
            tipView = Ui.caption(activity, "读取中…");
            tipView.setLineSpacing(Ui.dp(activity, 2), 1.0f);
            tipView.setPadding(0, Ui.dp(activity, 5), 0, 0);
            sheet.addView(tipView, Ui.match(activity, 8));

            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            listBox = Ui.column(activity);
            scroll.addView(listBox, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 lets the scroll area take whatever space is left between
            // the tip and the action row, so the buttons stay visible however long the list is.
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            sheet.addView(scroll, slp);

            LinearLayout actions = Ui.row(activity);
            actions.setPadding(0, Ui.dp(activity, 10), 0, 0);
            TextView bMerge = Ui.primary(activity, "合并",
                    new PanelClickListener(8));
            // Button widths follow the weights 1.2, 1, 1 and 0.8, a total of 4.0. Merge gets 30%
            // of the row, export and delete 25% each, and close 20%.
            LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1.2f);
            lm.rightMargin = Ui.dp(activity, 6);
            actions.addView(bMerge, lm);
            TextView bExport = Ui.secondary(activity, "导出",
                    new PanelClickListener(7));
            LinearLayout.LayoutParams le = new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1f);
            le.rightMargin = Ui.dp(activity, 6);
            actions.addView(bExport, le);
            TextView bDelete = Ui.danger(activity, "删除",
                    new PanelClickListener(6));
            LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1f);
            ld.rightMargin = Ui.dp(activity, 6);
            actions.addView(bDelete, ld);
            actions.addView(Ui.ghost(activity, "关闭",
                    new PanelClickListener(5)), new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 0.8f));
            sheet.addView(actions);

            overlay.addView(sheet, Ui.fillLp(0, activity));

            ViewGroup.MarginLayoutParams olp = Ui.fillLp(0, activity);
            int side = Ui.dp(activity, 12);
            // The overlay is inset 12dp on the left and right and 36dp at the top and bottom of
            // the decor view.
            olp.setMargins(side, Ui.dp(activity, 36), side, Ui.dp(activity, 36));
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay, olp);
            // root is assigned only after the overlay is attached. If any step above throws, root
            // stays null, so the next show builds the panel again instead of treating it as open
            // and closing it.
            root = overlay;
            render();
        } catch (Throwable t) {
            // A build failure is only logged; nothing is thrown back to the caller.
            L.e("显示库文件列表失败", t);
        }
    }

    /* ===== 列表渲染 ===== */

    /** 重建列表。 */
    private static void render() {
        // This guard makes a render that arrives after detach (for example from a late action) do
        // nothing.
        if (listBox == null || host == null) return;
        final Activity a = host;
        // Libraries are read again from PriceDb on every render, so merges, deletes and
        // current-library switches appear right away.
        final List<PriceDb.LibInfo> libs = PriceDb.get().listLibraries();
        listBox.removeAllViews();
        if (countPill != null) countPill.setText(libs.size() + " 个库");
        // With an empty list only this placeholder is added, and the loop below adds no rows.
        if (libs.isEmpty()) {
            // 图标 + 居中文案
            LinearLayout em = Ui.column(a);
            em.setGravity(Gravity.CENTER_HORIZONTAL);
            em.setPadding(0, Ui.dp(a, 30), 0, Ui.dp(a, 20));
            em.addView(Ui.iconTile(a, "空", 44, false));
            TextView title = Ui.tv(a, "还没有库文件", 13, Ui.TEXT);
            title.setTypeface(Ui.medium());
            title.setPadding(0, Ui.dp(a, 12), 0, 0);
            em.addView(title);
            TextView sub = Ui.caption(a, "点悬浮球「建库」采集订单，完成后会在这里出现");
            sub.setPadding(0, Ui.dp(a, 6), 0, 0);
            em.addView(sub);
            listBox.addView(em);
        }
        for (PriceDb.LibInfo li : libs) listBox.addView(row(a, li));
        refreshTip(libs.size());
    }

    private static void refreshTip(int count) {
        if (tipView == null) return;
        // The selection suffix appears only when something is selected. For example, three
        // selected names add "  ·  已选 3 个".
        tipView.setText(
                "分平台设「当前库」，查库与比价只读当前库"
                        + (selected.isEmpty() ? "" : "  ·  已选 " + selected.size() + " 个"));
    }

    /** 列表行：平台色条、多选标记、平台徽章与库名、统计信息；非当前库带「设为当前」按钮。 */
    private static LinearLayout row(final Context c, final PriceDb.LibInfo li) {
        final String name = li.name;
        // A library counts as current if it is the current one for any of the three platforms. The
        // platform key "both" marks a mixed library, which gets a gradient edge and the "混合库"
        // badge instead of a single platform's colours.
        final boolean isCur = li.curPdd || li.curTb || li.curJd;
        final String srcKey = li.platform();
        final boolean mixed = "both".equals(srcKey);

        LinearLayout row = Ui.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10));
        // Current rows get an accent-tinted fill and border; all other rows share the card
        // colours.
        if (isCur) {
            row.setBackground(Ui.box(c, 0x1fffffff & Ui.ACCENT, 14,
                    Ui.ACCENT & 0x4dffffff, 1));
        } else {
            row.setBackground(Ui.box(c, Ui.CARD_HI, 14, Ui.STROKE_SOFT, 1));
        }

        View edge = new View(c);
        edge.setBackground(mixed
                ? Ui.gradient(c, 2, Ui.ACCENT, Ui.ACCENT_VIOLET)
                : Ui.round(c, Src.badgeFg(srcKey), 2));
        LinearLayout.LayoutParams lcolor = new LinearLayout.LayoutParams(Ui.dp(c, 3), Ui.dp(c, 40));
        lcolor.rightMargin = Ui.dp(c, 9);
        row.addView(edge, lcolor);

        // 多选指示：色块 ✓
        boolean sel = selected.contains(name);
        // A selected row shows a white check on a gradient square; an unselected row shows an
        // empty outlined square.
        TextView selMark = Ui.tv(c, sel ? "✓" : "", 12, sel ? Color.WHITE : Ui.TEXT3);
        selMark.setTypeface(Ui.medium());
        selMark.setGravity(Gravity.CENTER);
        selMark.setBackground(sel
                ? Ui.gradient(c, 10, Ui.ACCENT, Ui.ACCENT_VIOLET)
                : Ui.box(c, Ui.CARD_HI2, 10, Ui.STROKE, 1));
        LinearLayout.LayoutParams lsel = new LinearLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22));
        lsel.rightMargin = Ui.dp(c, 10);
        row.addView(selMark, lsel);

        LinearLayout main = Ui.column(c);
        ViewGroup nameRow = Ui.row(c);
        nameRow.addView(Ui.pill(c, mixed ? "混合库" : Src.badge(srcKey),
                        mixed ? Ui.ACCENT : Src.badgeFg(srcKey),
                        mixed ? Ui.ACCENT & 0x26ffffff : Src.badgeBg(srcKey),
                        mixed ? 872415231 : Src.badgeFg(srcKey) & 0x66ffffff),
                Ui.wrapLp(c));
        TextView nameTv = Ui.tv(c, name, 12, isCur ? Ui.ACCENT : Ui.TEXT);
        nameTv.setTypeface(Ui.medium());
        nameTv.setSingleLine(true);
        // Middle ellipsis keeps both the start and the end of a long library name visible.
        nameTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams lnm = Ui.weightLp(c, 1);
        lnm.leftMargin = Ui.dp(c, 7);
        nameRow.addView(nameTv, lnm);
        if (isCur) {
            // Lists the platforms this library is current for. For example, curPdd and curJd both
            // true give "当前·拼京".
            StringBuilder who = new StringBuilder();
            if (li.curPdd) who.append("拼");
            if (li.curTb) who.append("淘");
            if (li.curJd) who.append("京");
            TextView cb = Ui.pill(c, "当前·" + who, Ui.ACCENT, 0x335b8cff & Ui.ACCENT,
                    Ui.ACCENT & 0x4dffffff);
            nameRow.addView(cb, Ui.wrapLp(c));
        }
        main.addView(nameRow, Ui.match(c, 5));

        StringBuilder sub = new StringBuilder();
        sub.append(li.buys).append(" 条 · ").append(li.goods).append(" 种商品");
        // The build date is appended only when builtAt is positive.
        if (li.builtAt > 0) sub.append("  ·  建于 ").append(U.day(li.builtAt));
        TextView metaTv = Ui.tv(c, sub.toString(), 9.5f, Ui.TEXT2);
        metaTv.setSingleLine(true);
        metaTv.setEllipsize(TextUtils.TruncateAt.END);
        main.addView(metaTv);

        TextView span = Ui.tv(c,
                tsText(li.firstTs) + "  →  " + tsText(li.lastTs), 9.5f, Ui.TEXT3);
        span.setSingleLine(true);
        span.setEllipsize(TextUtils.TruncateAt.END);
        span.setPadding(0, Ui.dp(c, 3), 0, 0);
        main.addView(span);

        // Joins the per-platform counts, with a separator only between parts that are present. For
        // example, pddBuys 5, tbBuys 0 and jdBuys 2 give "拼多多 5  ·  京东 2". When all three are
        // zero, no line is added.
        StringBuilder ps = new StringBuilder();
        if (li.pddBuys > 0) ps.append("拼多多 ").append(li.pddBuys);
        if (li.tbBuys > 0) {
            if (ps.length() > 0) ps.append("  ·  ");
            ps.append("淘宝 ").append(li.tbBuys);
        }
        if (li.jdBuys > 0) {
            if (ps.length() > 0) ps.append("  ·  ");
            ps.append("京东 ").append(li.jdBuys);
        }
        if (ps.length() > 0) {
            TextView platTv = Ui.tv(c, ps.toString(), 9.5f, Ui.TEXT3);
            platTv.setPadding(0, Ui.dp(c, 3), 0, 0);
            main.addView(platTv);
        }
        row.addView(main, Ui.weightLp(c, 1));

        // The "设为当前" pill appears only on rows that are not current for any platform.
        if (!isCur) {
            TextView setCur = Ui.pill(c, "设为当前", Ui.ACCENT,
                    526093567, 1297845503);
            setCur.setPadding(Ui.dp(c, 9), Ui.dp(c, 6), Ui.dp(c, 9), Ui.dp(c, 6));
            setCur.setOnClickListener(new StringClickListener(name, 1));
            LinearLayout.LayoutParams lsc = Ui.wrapLp(c);
            lsc.leftMargin = Ui.dp(c, 6);
            row.addView(setCur, lsc);
        }

        LinearLayout.LayoutParams lrow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lrow.bottomMargin = Ui.dp(c, 7);
        row.setLayoutParams(lrow);

        // 点行 = 多选切换
        row.setOnClickListener(new StringClickListener(name, 0));
        return row;
    }

    private static String tsText(long ms) {
        return ms > 0 ? U.day(ms) : "无";
    }

    private static List<String> selectedList() {
        // Returns a copy, so clearing the selection after an action does not empty the list
        // already handed to a confirmation dialog or to the database call.
        return new ArrayList<String>(selected);
    }

    /* ===== 动作 ===== */

    // 设当前库：切换成功后停自动建库并刷新
    private static void onSetCurrent(final String name) {
        // A null host means the panel has been detached, so the request is ignored.
        if (host == null) return;
        // On success, auto-build is stopped, the other panel is refreshed, the selection is
        // cleared and the list is drawn again. On failure only a toast is shown, and the selection
        // is kept.
        if (PriceDb.get().setCurrentLibrary(name)) {
            AutoBuild.stop("switch library");
            Panel.refreshIfShown();
            selected.clear();
            toast("已设为当前库：\n" + name);
            render();
        } else {
            toast("切换失败，库文件可能已不存在");
        }
    }

    /**
     * 合并选中的库；所选库涉及多个平台时走混库警告确认。
     */
    private static void onMerge() {
        Activity a = host;
        if (a == null) return;
        List<String> names = selectedList();
        // Merging needs at least two selected libraries.
        if (names.size() < 2) {
            toast("请勾选至少 2 个库文件再合并");
            return;
        }
        // 先看选中库所属平台数（>1 → 混库）
        boolean hasPdd = false, hasTb = false, hasJd = false;
        // Only selected libraries are counted, and a "both" library sets all three flags. For
        // example, one pdd library and one tb library give spread 2, which opens the
        // mixed-platform warning; two pdd libraries give spread 1, which opens the plain dialog.
        for (PriceDb.LibInfo li : PriceDb.get().listLibraries()) {
            if (!names.contains(li.name)) continue;
            String sk = li.platform();
            if ("both".equals(sk) || "pdd".equals(sk)) hasPdd = true;
            if ("both".equals(sk) || "tb".equals(sk)) hasTb = true;
            if ("both".equals(sk) || "jd".equals(sk)) hasJd = true;
        }
        int spread = (hasPdd ? 1 : 0) + (hasTb ? 1 : 0) + (hasJd ? 1 : 0);
        confirmMerge(a, names, spread > 1);
    }

    /**
     * 合并二次确认。
     *
     * @param mixed 所选库涉及多个平台（混合库）→ 提示「会混库」并强警告
     */
    private static void confirmMerge(Activity a, final List<String> names, boolean mixed) {
        // No cleanup runnable is passed here; closing this overlay is handled by the click
        // listeners attached below.
        final FrameLayout overlay = Ui.overlay(a, true, null);
        overlay.setOnClickListener(new LayoutClickListener(overlay, 4));

        LinearLayout sheet = Ui.sheet(a);
        sheet.setOnClickListener(new PanelClickListener(10));

        // 风险 pill
        sheet.addView(Ui.pill(a, mixed ? "注意 · 会混库" : "合并库文件",
                mixed ? Ui.WARN : Ui.ACCENT,
                mixed ? 654032676 : Ui.ACCENT & 0x26ffffff,
                mixed ? 1308344100 : 872415231), Ui.match(a, 12));
        TextView t = Ui.head(a, mixed ? "合并后三个平台的订单会放在同一个库里" : "合并库文件");
        t.setLineSpacing(Ui.dp(a, 2), 1.0f);
        sheet.addView(t, Ui.match(a, 8));
        // For example, three names with mixed false give "将合并 3 个库 → 新库 同名平台前缀", followed by the
        // note that source libraries are kept.
        String msg = "将合并 " + names.size() + " 个库 → 新库 "
                + (mixed ? "MIX_*" : "同名平台前缀") + "\n\n"
                + (mixed
                ? "这批库里同时有多个平台的订单（拼多多 / 淘宝 / 京东）。"
                + "合并后每条记录都会带来源标签，比价和查库可以按来源筛。\n\n"
                + "如果你希望各平台各查各的，建议不要合并 —— 分别「设为当前库」即可。"
                : "合并只做去重叠加，源库全部保留，不会删除。");
        TextView body = Ui.body(a, msg);
        body.setLineSpacing(Ui.dp(a, 3), 1.0f);
        sheet.addView(body, Ui.match(a, 0));

        LinearLayout actions = Ui.row(a);
        actions.setPadding(0, Ui.dp(a, 16), 0, 0);
        TextView bCancel = Ui.ghost(a, "取消",
                new LayoutClickListener(overlay, 1));
        LinearLayout.LayoutParams lcance = Ui.weightLp(a, 1);
        actions.addView(bCancel, lcance);
        TextView bConfirm = Ui.primary(a, mixed ? "仍然合并" : "合并",
                new ViewClickListener(overlay, names, 1));
        LinearLayout.LayoutParams lconf = Ui.weightLp(a, 1.2f);
        lconf.leftMargin = Ui.dp(a, 8);
        actions.addView(bConfirm, lconf);
        sheet.addView(actions);

        overlay.addView(sheet, Ui.centerLp(a, Ui.panelWidth(a)));
        Ui.attach(a, overlay);
        Ui.enter(sheet);
    }

    /** 真正执行合并，成功后停自动建库并刷新列表。 */
    private static void doMerge(final List<String> names) {
        if (host == null) return;
        // A null or empty result means the merge failed. The selection is kept so the user can try
        // again.
        String result = PriceDb.get().mergeLibraries(names);
        if (TextUtils.isEmpty(result)) {
            toast("合并失败，请重试");
            return;
        }
        selected.clear();
        toast("已合并 " + names.size() + " 个库 →\n" + result
                + "\n（源库已保留，库内按来源标注）");
        // Auto-build is stopped only after a successful merge, after the selection has been
        // cleared.
        AutoBuild.stop("merged");
        render();
    }

    private static void onExport() {
        Activity a = host;
        if (a == null) return;
        List<String> names = selectedList();
        // Export needs at least one selected library. The host activity and the name list are then
        // passed to ExcelExport.
        if (names.isEmpty()) {
            toast("请先勾选要导出的库文件");
            return;
        }
        ExcelExport.exportLibs(a, names);
    }

    private static void onDelete() {
        Activity a = host;
        if (a == null) return;
        List<String> names = selectedList();
        // Delete needs at least one selected name before the irreversible-delete confirmation is
        // shown.
        if (names.isEmpty()) {
            toast("请先勾选要删除的库文件");
            return;
        }
        showDeleteConfirm(a, names);
    }

    /* ===== 删除二次确认 ===== */

    private static void showDeleteConfirm(Activity a, final List<String> names) {
        final FrameLayout overlay = Ui.overlay(a, true, null);
        overlay.setOnClickListener(new LayoutClickListener(overlay, 2));

        LinearLayout sheet = Ui.sheet(a);
        sheet.setOnClickListener(new PanelClickListener(9));

        sheet.addView(Ui.pill(a, "不可恢复", Ui.DANGER,
                653816177, 1308127601), Ui.match(a, 12));
        sheet.addView(Ui.head(a, "确认删除 " + names.size() + " 个库文件？"),
                Ui.match(a, 8));
        StringBuilder sb = new StringBuilder();
        // Each name goes on its own bulleted line; trim removes the final newline.
        for (String n : names) sb.append("·").append(" ").append(n).append("\n");
        TextView nb = Ui.body(a, sb.toString().trim());
        nb.setLineSpacing(Ui.dp(a, 4), 1.0f);
        sheet.addView(nb, Ui.match(a, 0));

        LinearLayout actions = Ui.row(a);
        actions.setPadding(0, Ui.dp(a, 16), 0, 0);
        TextView bCancel = Ui.ghost(a, "取消",
                new LayoutClickListener(overlay, 3));
        LinearLayout.LayoutParams lcancelD = Ui.weightLp(a, 1);
        actions.addView(bCancel, lcancelD);
        TextView bDo = Ui.danger(a, "确认删除",
                new ViewClickListener(overlay, names, 0));
        LinearLayout.LayoutParams ldo = Ui.weightLp(a, 1.2f);
        ldo.leftMargin = Ui.dp(a, 8);
        actions.addView(bDo, ldo);
        sheet.addView(actions);

        overlay.addView(sheet, Ui.centerLp(a, Ui.panelWidth(a)));
        Ui.attach(a, overlay);
        Ui.enter(sheet);
    }

    /** 执行删除：关闭确认框、删库、清空多选并刷新列表。 */
    private static void deleteConfirmed(FrameLayout overlay, final List<String> names, View anchor) {
        Ui.dismiss(overlay);
        // The toast reports the count returned by PriceDb, not names.size().
        int n = PriceDb.get().deleteLibraries(names);
        selected.clear();
        toast("已删除 " + n + " 个库文件");
        render();
    }

    private static void toast(final String m) {
        // Uses host, so after detach no toast is shown. Any exception from the toast is swallowed.
        final Activity a = host;
        if (a == null) return;
        try {
            Toast.makeText(a, m, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {}
    }
}
