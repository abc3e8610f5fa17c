/*
 * Builds a full-screen overlay on the host Activity's decor view for browsing and searching stored
 * purchase records, filtering them by source, and opening a detail card for any row. show()
 * creates the views and keeps them in static fields that the other methods share. render() bumps a
 * generation counter and hands the query to a single daemon worker thread, where loadResults()
 * reads stats, per-source counts and matching purchases from PriceDb. Results are posted back to
 * the main thread, and onSearchResult() drops any whose generation is no longer current before
 * refreshing the chips, the summary and the list. Typing is debounced through one shared Runnable,
 * and detach() removes the overlay, nulls the views and bumps the generation so pending results
 * are ignored.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 「我的购买记录库」浏览 / 搜索面板（悬浮球「查库」接这里）。
 *
 * 设计要点：
 *   1) 进入面板即显示各来源摘要 + 总条数 + 时间范围；
 *   2) 支持关键字搜索；
 *   3) 支持按来源过滤（全部/拼多多/淘宝/京东）；
 *   4) 支持点击每条拿到完整详情面板；
 *   5) 每次最多渲染 300 条，超过提示用户缩小范围；
 *   6) 查库在后台线程执行，结果回主线程刷新。
 */
final class LibraryPanel {

    /**
     * Caps the rows added to listBox. With 450 matches, 300 rows are built and a hint reports the
     * other 150.
     */
    private static final int MAX_ROWS = 300;    // 一次最多把这么多条记录渲染到屏上

    /**
     * Assigned only once the overlay is in the decor view and nulled by detach(), so isShowing()
     * and the toggle check in show() read it as the open state.
     */
    private static FrameLayout root;
    /**
     * View references are filled by show() and nulled by detach(). The render helpers null-check
     * them, so a result that arrives after closing changes nothing.
     */
    private static LinearLayout listBox;
    private static TextView countView, metaView;
    private static TextView countPill;          // 面板 header 右上角的 "N 条" 胶囊
    private static TextView[] chipViews;        // 4 个来源筛选 chip：全部/拼多多/淘宝/京东
    // chipCounts：缓存上次搜索得到的三源计数[拼多多, 淘宝, 京东]，用于给 chip 文字拼上数字。
    //   初始占位不足三项，updateChips 会按全 0 处理；后台搜索完成后由主线程 post 回填。
    private static int[] chipCounts = new int[]{0, 0};
    /**
     * Activity the panel was shown on. It serves as the Context for rows and as the owner of
     * detail overlays, and it is cleared on detach so both return early.
     */
    private static Activity host;

    // 主线程 Handler，懒加载。
    private static volatile Handler MAIN;
    /**
     * A single worker thread runs queries one at a time in submission order. It is a daemon, so it
     * does not keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(new WorkerThreadFactory(1));

    static Thread createThread(Runnable r) {
        Thread t = new Thread(r, "pdd-search"); t.setDaemon(true); return t;
    }
    /**
     * Generation counter. Each render() and detach() increments it, and a result is applied only
     * if the value it captured still equals the current one.
     */
    private static final AtomicInteger GEN = new AtomicInteger();

    /**
     * Latest typed text. The debounced task and chip clicks rerun the search with it, so changing
     * the source keeps the current keyword.
     */
    private static String lastKeyword = "";
    /** 当前激活的来源过滤：null 全部 / "pdd" / "tb" / "jd"。 */
    private static String srcFilter = null;
    /** 输入防抖到期后执行的搜索任务。 */
    private static final Runnable DEBOUNCE = new PanelCleanupRunnable(10);

    static void refresh() { render(lastKeyword); }

    /**
     * Double-checked lazy init. Because MAIN is volatile, callers after the first see the
     * published Handler without taking the lock.
     */
    private static Handler mainHandler() {
        if (MAIN == null) {
            synchronized (LibraryPanel.class) {
                if (MAIN == null) MAIN = new Handler(Looper.getMainLooper());
            }
        }
        return MAIN;
    }

    /** 是否正展示着。 */
    public static boolean isShowing() { return root != null; }

    /** 按关键词在后台查库；用代次号丢弃过期结果。 */
    private static void render(String keyword) {
        // Null becomes the empty keyword before it is stored and passed to the query.
        if (keyword == null) keyword = "";
        lastKeyword = keyword;

        // Taking the generation before queueing ties this request to a number that any later
        // render or detach will supersede.
        final int gen = GEN.incrementAndGet();
        // Placeholder until onSearchResult replaces it. If this result is dropped as stale, the
        // newer request sets the text.
        if (countView != null) countView.setText("查询中…");
        // The keyword and generation are captured into the task, but srcFilter is read later on
        // the worker thread.
        POOL.execute(new MatchRunnable(keyword, gen));
    }

    /**
     * 查库线程体：先读库概览和三源计数，再按关键词 / 来源查记录，
     * 拿到结果就 post 到 UI 线程去刷新 —— 查询失败也不影响面板继续用。
     */
    static void loadResults(final String keyword, final int gen) {
        // Stays null if the overview read fails, and onSearchResult then skips renderMeta.
        PriceDb.LibStats s = null;
        // srcCounts 三源拆分计数，用于 chip 上标注三家各有多少条。
        int[] srcCounts = new int[]{0, 0, 0};
        // Stats and counts share one try block. If searchSrcCounts throws after stats were read,
        // the stats are kept and the counts stay zeros.
        try {
            s = PriceDb.get().currentLibStats();
            srcCounts = PriceDb.get().searchSrcCounts();
        } catch (Throwable e) { L.e("读库概览失败", e); }
        List<Models.Purchase> list;
        // A failed search yields an empty list, so the panel shows the empty state instead of
        // staying on the placeholder.
        try { list = PriceDb.get().searchPurchases(keyword, srcFilter); }
        catch (Throwable e) { L.e("查库失败", e); list = new ArrayList<>(); }
        // All view work happens on the main thread. The generation travels with the result for the
        // staleness check.
        mainHandler().post(new ParamRunnable(gen, srcCounts, s, keyword, list));
    }

    /** 搜索线程返回主线程后的 UI 更新。 */
    static void onSearchResult(int gen, int[] srcCounts, PriceDb.LibStats stats, String kw, List<Models.Purchase> list) {
        // 是否仍是最新请求？用户连敲了一堆字就可能有过期的回调，直接丢。
        if (gen != GEN.get()) return;
        // Cached so updateChips can rebuild the labels later, for example after a chip click,
        // without a new count query.
        chipCounts = srcCounts;
        updateChips();
        if (stats != null) renderMeta(stats);
        renderList(kw, list);
    }

    /** 用 list 刷新列表视图（主线程调）。超过 300 条自动截断 + 提示用户再筛一下。 */
    private static void renderList(String keyword, List<Models.Purchase> list) {
        // Null after detach, so a result posted late does nothing.
        if (listBox == null) return;
        listBox.removeAllViews();
        if (countView != null) {
            // The count reflects the full list, not the rows drawn. For example, it shows 450
            // while only 300 rows appear.
            countView.setText("共 " + list.size() + " 条记录" + (keyword == null || keyword.isEmpty() ? "" : "（匹配「" + keyword + "」）"));
        }
        // Views need a live Activity context. Without host, the list just stays cleared.
        Context ctx = host; if (ctx == null) return;
        if (list.isEmpty()) {
            listBox.addView(emptyState(ctx, keyword));
            return;
        }
        int shown = 0;
        for (Models.Purchase p : list) {
            if (shown >= MAX_ROWS) break;
            listBox.addView(row(ctx, p));
            shown++;
        }
        // Rows beyond MAX_ROWS are not rendered. The hint gives their number and asks for a
        // narrower keyword.
        if (list.size() > MAX_ROWS) {
            TextView hint = Ui.caption(ctx, "…… 还有 " + (list.size() - MAX_ROWS) + " 条，输入关键字缩小范围");
            hint.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
            hint.setGravity(Gravity.CENTER);
            listBox.addView(hint);
        }
    }

    /** 顶部摘要：各来源当前信息、总条数、时间范围。 */
    private static void renderMeta(PriceDb.LibStats s) {
        if (metaView == null) return;
        StringBuilder sb = new StringBuilder();
        // A per-source line is added only for a non-empty value, with newlines between the lines
        // present. The block ends with a newline before the totals.
        if (!TextUtils.isEmpty(s.curPdd) || !TextUtils.isEmpty(s.curTb) || !TextUtils.isEmpty(s.curJd)) {
            if (!TextUtils.isEmpty(s.curPdd)) sb.append("拼多多 · ").append(s.curPdd);
            if (!TextUtils.isEmpty(s.curTb)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("淘宝 · ").append(s.curTb);
            }
            if (!TextUtils.isEmpty(s.curJd)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("京东 · ").append(s.curJd);
            }
            sb.append("\n");
        }
        // When stats are capped, both totals carry a plus sign. For example, rows 30000 and goods
        // 1200 display as 共 30000+ 条购买记录 / 1200+ 种商品.
        String fmt = s.capped ? "+" : "";
        sb.append("共 ").append(s.rows).append(fmt).append(" 条购买记录 / ")
          .append(s.goods).append(fmt).append(" 种商品");
        // A timestamp of zero or less means unknown and is omitted.
        if (s.firstTs > 0) {
            sb.append("\n首条商品 ").append(U.dt(s.firstTs));
        }
        if (s.lastTs > 0) {
            sb.append("  ·  末条商品 ").append(U.dt(s.lastTs));
        }
        if (s.capped) sb.append("\n只统计最近 3 万条，更早的请到库文件页导出");
        metaView.setText(sb.toString());
        // header 右上角胶囊：突出展示「共 N 条」，N 触顶时用 N+ 表达（与 metaView 文案一致）。
        if (countPill != null) countPill.setText((s.capped ? s.rows + "+" : String.valueOf(s.rows)) + " 条");
    }

    // ===========================================================================
    // 渲染帮助
    // ===========================================================================

    /** 一行购买记录：左侧来源徽章，中间标题 + 序号/时间/规格，右侧价格。 */
    private static LinearLayout row(Context ctx, final Models.Purchase p) {
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.TOP);
        r.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 9), Ui.dp(ctx, 10), Ui.dp(ctx, 9));
        r.setBackground(Ui.box(ctx, Ui.CARD_HI, 12, Ui.STROKE_SOFT, 1));

        // 来源徽章：拼多多 / 淘宝 / 京东。
        TextView tag = Ui.platformBadge(ctx, p.src);
        LinearLayout.LayoutParams btl = Ui.wrapLp(ctx);
        btl.topMargin = Ui.dp(ctx, 1);
        btl.rightMargin = Ui.dp(ctx, 8);
        r.addView(tag, btl);

        LinearLayout text = Ui.column(ctx);
        // 标题：最多两行，太长省略
        TextView t = Ui.tv(ctx, TextUtils.isEmpty(p.title) ? "（未命名商品）" : p.title.trim(), 12, Ui.TEXT);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLineSpacing(Ui.dp(ctx, 1), 1f);
        text.addView(t);
        // 日期 + id 次要行
        StringBuilder sub = new StringBuilder();
        sub.append("#").append(p.id);
        if (p.payTs > 0) sub.append("  ·  ").append(U.dt(p.payTs));
        if (!TextUtils.isEmpty(p.spec)) sub.append("  ·  ").append(p.spec);
        TextView s = Ui.tv(ctx, sub.toString(), 9.5f, Ui.TEXT3);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        s.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        text.addView(s);
        // Weight 1 lets the text column take the width left after the badge and price, so a long
        // title is ellipsized instead of pushing the price aside.
        r.addView(text, Ui.weightLp(ctx, 1f));

        // 价格
        TextView px = Ui.price(ctx, p.cents > 0 ? p.cents : 0, 14f, p.cents > 0 ? Ui.PRICE : Ui.TEXT3);
        // Non-positive cents are drawn as zero in the dim color and then replaced by a dash, so an
        // unknown price does not read as free.
        if (p.cents <= 0) px.setText("—");
        px.setGravity(Gravity.END);
        LinearLayout.LayoutParams pl = Ui.wrapLp(ctx);
        pl.leftMargin = Ui.dp(ctx, 8);
        r.addView(px, pl);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = Ui.dp(ctx, 6);
        r.setLayoutParams(rowLp);
        // Each row captures its own Purchase, so a tap opens the detail card for that record.
        r.setOnClickListener(new PurchaseClickListener(ctx, p, 0));
        Ui.press(r);
        return r;
    }

    static void onRowClick(Context ctx, Models.Purchase p, View v) { showDetail(ctx, p); }

    /** 点击某条后弹出「详情」卡片：来源 / 标题 / 序号 / 时间 / 支付 / 选项 / 订单号 / 商品ID。 */
    private static void showDetail(Context ctx, Models.Purchase p) {
        // Uses host rather than ctx, so a tap after detach does nothing.
        Activity act = host;
        if (act == null) return;
        // Any failure while building the card is logged, and the tap otherwise has no effect.
        try {
            FrameLayout layer = Ui.overlay(act, false, null);
            // 详情卡外侧默认全屏拦下点击；用户点空白关掉，等同于「关闭」。
            layer.setOnClickListener(new LayoutClickListener(layer, 6));

            LinearLayout card = Ui.sheet(ctx);
            GradientDrawable bg = Ui.gradient(ctx, 18, Ui.CARD_HI2, Ui.CARD);
            bg.setStroke(Math.max(1, Ui.dp(ctx, 1)), Ui.STROKE);
            card.setBackground(bg);
            card.setOnClickListener(new PanelClickListener(11));   // 吃掉冒泡，点卡片不关

            // ---- 标题条：详情 pill + 来源徽章 + 关闭 ----
            LinearLayout top = Ui.row(ctx);
            // The pill fill and stroke are the accent color with its alpha masked down, giving
            // faint tints of the same hue.
            top.addView(Ui.pill(ctx, "记录详情", Ui.ACCENT, 0x2effffff & Ui.ACCENT, 0x4dffffff & Ui.ACCENT), Ui.wrapLp(ctx));
            top.addView(Ui.space(ctx), Ui.weightLp(ctx, 1f));
            top.addView(Ui.platformBadge(ctx, p.src), Ui.wrapLp(ctx));
            LinearLayout.LayoutParams xl = Ui.wrapLp(ctx); xl.leftMargin = Ui.dp(ctx, 8);
            top.addView(Ui.close(ctx, new LayoutRunnable(layer, 1)), xl);
            card.addView(top, Ui.match(ctx, 12));

            // ---- 标题（最多 4 行）----
            TextView title = Ui.tv(ctx, TextUtils.isEmpty(p.title) ? "（未命名商品）" : p.title.trim(), 14, Ui.TEXT);
            title.setTypeface(Ui.medium()); title.setMaxLines(4); title.setLineSpacing(Ui.dp(ctx, 2), 1.0f);
            card.addView(title, Ui.match(ctx, 12));

            // ---- 字段网格：几个关键元信息分行列出 ----
            card.addView(detailRow(ctx, "序号", "#" + p.id));
            // An unknown time or a non-positive amount shows 未知. The optional fields below are
            // skipped when they are empty.
            card.addView(detailRow(ctx, "购买时间", p.payTs > 0 ? U.dt(p.payTs) : "未知"));
            card.addView(detailRow(ctx, "实际支付", p.cents > 0 ? U.yuan(p.cents) : "未知"));
            if (!TextUtils.isEmpty(p.spec)) card.addView(detailRow(ctx, "购买选项", p.spec));
            if (!TextUtils.isEmpty(p.orderSn)) card.addView(detailRow(ctx, "订单号", p.orderSn));
            if (!TextUtils.isEmpty(p.gid)) card.addView(detailRow(ctx, "商品ID", p.gid));

            // ---- 底部关闭按钮 ----
            TextView close = Ui.secondary(ctx, "关闭", new LayoutClickListener(layer, 5));
            // The top margin is set after addView, because only then does close carry LinearLayout
            // params to edit.
            card.addView(close, Ui.match(ctx, 0));
            ((LinearLayout.LayoutParams) close.getLayoutParams()).topMargin = Ui.dp(ctx, 14);

            layer.addView(card, Ui.centerLp(ctx, Ui.panelWidth(ctx)));
            Ui.attach(act, layer); Ui.enter(card);
        } catch (Throwable e) { L.e("显示库详情失败", e); }
    }

    static void onDismissClick(FrameLayout layer, View v) { Ui.dismiss(layer); }

    static void onCloseClick(FrameLayout layer, View v) { Ui.dismiss(layer); }

    static void dismiss(FrameLayout layer) { Ui.dismiss(layer); }

    static void noop(View v) {}

    static void ignoreClick(View v) {}

    static void showLater(Activity act) { show(act); }

    /** 详情卡片中的一行「标签 : 值」。 */
    private static View detailRow(Context ctx, String k, String v) {
        LinearLayout r = Ui.row(ctx); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
        TextView key = Ui.tv(ctx, k, 11, Ui.TEXT3);
        // The fixed 68dp key column keeps values aligned across rows.
        key.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 68), LinearLayout.LayoutParams.WRAP_CONTENT));
        r.addView(key);
        TextView val = Ui.tv(ctx, v, 11.5f, Ui.TEXT);
        val.setLayoutParams(Ui.weightLp(ctx, 1f));
        r.addView(val);
        // Row and divider are wrapped in one column, so the card gets a single child per field.
        LinearLayout c = Ui.column(ctx); c.addView(r, Ui.match(ctx, 0)); c.addView(Ui.hline(ctx));
        return c;
    }

    /** 空状态：插图 + 引导文字（搜不到/空库）。 */
    private static View emptyState(Context ctx, String kw) {
        LinearLayout box = Ui.column(ctx); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(0, Ui.dp(ctx, 40), 0, Ui.dp(ctx, 30));

        box.addView(Ui.iconTile(ctx, "空", 44, false));

        // An empty keyword under the 全部 filter gets the empty-library text pointing to 建库.
        // Otherwise the hint suggests another keyword or the 全部 filter.
        boolean none = (kw == null || kw.isEmpty()) && srcFilter == null;
        TextView t = Ui.tv(ctx, none ? "库里还没有记录" : "没有匹配的记录", 13, Ui.TEXT);
        t.setTypeface(Ui.medium()); t.setPadding(0, Ui.dp(ctx, 12), 0, 0); box.addView(t);
        TextView hint = Ui.caption(ctx, none
                ? "点悬浮球「建库」采集拼多多 / 淘宝 / 京东的历史订单"
                : "换个关键词，或切到「全部」来源再试");
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, Ui.dp(ctx, 6), 0, 0); box.addView(hint);
        return box;
    }

    // ===========================================================================
    // 整屏面板构建：标题栏 + 摘要 + 搜索栏 + 来源筛选 + 下滚列表
    // ===========================================================================

    /** 展示面板（从悬浮球点调）。已展示时再点则关闭。 */
    public static void show(final Activity act) {
        if (act == null) return;
        // When called off the main thread, show reposts itself, since the views must be built on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler().post(new ShowPanelTask(act, 6)); return; }
        // A second call while the panel is shown closes it instead, giving toggle behaviour.
        if (root != null) { detach(); return; }
        // host is set before building, so later results and row taps have a context.
        host = act;
        Ui.apply(act);
        try {
            FrameLayout layer = Ui.overlay(act, true, new PanelCleanupRunnable(9));
            LinearLayout card = Ui.sheet(act);
            // The empty listener keeps taps on the card from reaching the layer behind it.
            card.setOnClickListener(new PanelClickListener(12));
            card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 10));

            // ---- header：标题 + 摘要胶囊（countPill）+ 关闭 ----
            LinearLayout top = Ui.row(act);
            top.addView(Ui.title(act, "查库"), Ui.wrapLp(act));
            // countPill 默认占位「…」，真正数字由 renderMeta 在拿到 LibStats 后回填
            countPill = Ui.pill(act, "…", Ui.ACCENT, 0x24ffffff & Ui.ACCENT, 0x33ffffff);
            LinearLayout.LayoutParams cpl = Ui.wrapLp(act); cpl.leftMargin = Ui.dp(act, 8);
            top.addView(countPill, cpl);
            top.addView(Ui.space(act), Ui.weightLp(act, 1f));
            top.addView(Ui.close(act, new PanelCleanupRunnable(9)));
            card.addView(top, Ui.match(act, 0));

            // ---- meta 区（总览数据） ----
            metaView = Ui.caption(act, "读取中…");
            metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            metaView.setLineSpacing(Ui.dp(act, 2), 1.0f);
            metaView.setPadding(0, Ui.dp(act, 5), 0, 0);
            card.addView(metaView, Ui.match(act, 10));

            // ---- 搜索栏：圆角框 + 图标 + EditText ----
            LinearLayout searchBox = Ui.row(act);
            searchBox.setBackground(Ui.box(act, Ui.CARD_HI, 12, Ui.STROKE_SOFT, 1));
            searchBox.setPadding(Ui.dp(act, 6), Ui.dp(act, 5), Ui.dp(act, 8), Ui.dp(act, 5));
            searchBox.addView(Ui.iconTile(act, "搜", 28, false));
            final EditText edit = new EditText(act);
            edit.setHint("名称 / 日期 2025-11 / 序号 #12");
            edit.setHintTextColor(Ui.TEXT3); edit.setTextColor(Ui.TEXT); edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            edit.setSingleLine(true); edit.setBackgroundColor(Color.TRANSPARENT); edit.setPadding(Ui.dp(act, 8), 0, 0, 0);
            edit.setIncludeFontPadding(false);
            LinearLayout.LayoutParams el = Ui.weightLp(act, 1f); el.leftMargin = Ui.dp(act, 4);
            searchBox.addView(edit, el);
            card.addView(searchBox, Ui.match(act, 10));

            // ---- 来源筛选 chip（全部 / 拼多多 / 淘宝 / 京东）----
            LinearLayout chips = Ui.row(act);
            // Four slots line up by index with labels and tags. updateChips relies on this order,
            // mapping counts [pdd, tb, jd] to slots 1 to 3.
            chipViews = new TextView[4];
            String[] labels = new String[]{"全部", "拼多多", "淘宝", "京东"};
            final String[] tags = new String[]{null, "pdd", "tb", "jd"};
            for (int i = 0; i < labels.length; i++) {
                TextView c = Ui.chip(act, labels[i], false);
                c.setOnClickListener(new IndexedClickListener(tags, i, 0));
                chipViews[i] = c;
                // Zero width with weight 1 splits the row into four equal chips.
                LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, Ui.dp(act, 32), 1f);
                if (i > 0) cl.leftMargin = Ui.dp(act, 6);
                chips.addView(c, cl);
            }
            card.addView(chips, Ui.match(act, 10));
            updateChips();  // 启动时按当前 srcFilter 和计数刷一次 chip 文字 + 选中态

            // ---- 结果计数标签 ----
            countView = Ui.caption(act, "");
            countView.setTextColor(Ui.TEXT2);
            countView.setPadding(0, Ui.dp(act, 9), 0, Ui.dp(act, 6));
            card.addView(countView);

            // ---- 结果列表（可滚动）----
            ScrollView sv = new ScrollView(act); sv.setVerticalScrollBarEnabled(false);
            listBox = Ui.column(act);
            sv.addView(listBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 gives the scroll view all vertical space left in the card.
            card.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            layer.addView(card, Ui.fillLp(0, act));
            // 四周留白（左右 12 / 顶 36 / 底 36 dp），不铺满全屏。
            ViewGroup.MarginLayoutParams flp = Ui.fillLp(0, act);
            int hm = Ui.dp(act, 12); flp.setMargins(hm, Ui.dp(act, 36), hm, Ui.dp(act, 36));
            ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
            // root is assigned only after the layer is in the decor view, so an earlier failure
            // leaves the panel reported as not showing.
            decor.addView(layer, flp); root = layer;

            // 输入时 260ms 防抖后再搜（避免每敲一个字就查一次库）
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setLastKeyword(s == null ? "" : s.toString());
                    // Removing the shared task before reposting restarts the 260ms wait on every
                    // keystroke, so only the last pause triggers render.
                    mainHandler().removeCallbacks(debounceTask());
                    mainHandler().postDelayed(debounceTask(), 260);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // 初次进来先用空关键字拉一次
            render("");
        } catch (Throwable e) { L.e("显示查库面板失败", e); }
    }

    /** 关闭面板并清空状态。 */
    public static void detach() {
        // Reposts to the main thread because it removes views.
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler().post(new PanelCleanupRunnable(9)); return; }
        try {
            // Cancels a pending debounced search so it cannot run after closing.
            mainHandler().removeCallbacks(debounceTask());
            if (root != null && root.getParent() instanceof ViewGroup)
                ((ViewGroup) root.getParent()).removeView(root);
        } catch (Throwable ignore) {}
        // Nulling these views makes late callbacks return early in renderList, renderMeta and
        // updateChips. srcFilter is not reset, so the next show() queries and highlights the last
        // chosen source.
        root = null; listBox = null; countView = null; metaView = null; countPill = null;
        chipViews = null; chipCounts = new int[]{0, 0};
        // Bumping the generation invalidates any query still running on the worker.
        GEN.incrementAndGet();
        host = null;
    }

    /**
     * Returns the same Runnable instance every time, which removeCallbacks needs in order to match
     * the posted task.
     */
    public static Runnable debounceTask() { return DEBOUNCE; }
    public static void setLastKeyword(String k) { lastKeyword = k; }

    /** 来源 chip 点击回调：更新 srcFilter 再刷新列表。 */
    static void onChipSelected(String[] tags, int index, View v) {
        // The tags index parallels the chip array. Index 0 maps to null, meaning all sources.
        srcFilter = tags[index];
        // Chips are restyled at once from the cached counts, and the list refreshes when the new
        // query returns.
        updateChips(); render(lastKeyword);
    }

    /** 把 chip 文字（含计数）、选中态按最新计数 / srcFilter 刷一遍。 */
    private static void updateChips() {
        if (chipViews == null) return;
        // An array shorter than three, like the two-slot initial value, is read as all zeros.
        int[] cs = chipCounts != null && chipCounts.length >= 3 ? chipCounts : new int[]{0, 0, 0};
        // The 全部 count is the sum of the three sources. For example, counts {5, 3, 2} label it 全部
        // 10.
        String[] labels = new String[]{"全部 " + (cs[0] + cs[1] + cs[2]), "拼多多 " + cs[0], "淘宝 " + cs[1], "京东 " + cs[2]};
        String[] tags = new String[]{null, "pdd", "tb", "jd"};
        for (int i = 0; i < chipViews.length && i < labels.length; i++) {
            TextView c = chipViews[i];
            if (c == null) continue;
            String t = tags[i];
            // The null tag is selected only when no filter is set. Other chips compare with
            // equals, so a null filter matches none of them.
            boolean sel = t == null ? srcFilter == null : t.equals(srcFilter);
            c.setText(labels[i]);
            c.setTextColor(sel ? Color.WHITE : Ui.TEXT2);
            c.setBackground(sel
                    ? Ui.ripple(0x33ffffff, Ui.gradient(null, 9, Ui.ACCENT, Ui.ACCENT_VIOLET))
                    : Ui.ripple(0x1fffffff, Ui.box(null, Ui.CARD_HI, 9, Ui.STROKE_SOFT, 1)));
        }
    }
}
