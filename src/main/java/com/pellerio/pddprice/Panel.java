/*
 * Builds a floating price-comparison panel on top of the host activity's decor view and fills it
 * with past purchases that match the goods being viewed. All state lives in static fields. build
 * creates the views and keeps references to them. fill snapshots the inputs, bumps a generation
 * counter and hands a lookup to a single worker thread. The worker posts its result back to the
 * main thread, and renderIfCurrent draws it only if the generation has not moved on. detach
 * removes the views, clears every reference and bumps the generation, so results still in flight
 * are dropped. Results are cached per gid, typed name, precision and source, and build empties
 * that cache.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 比价面板：面板生命周期、异步取数与列表渲染。
 */
final class Panel {

    /**
     * Match precision in percent. It is the slider's starting position and is restored by detach.
     */
    private static final int DEFAULT_FUZZY = 50;

    /**
     * A single thread runs lookups one at a time, in the order they were submitted. A newer
     * request does not cancel an older one; the generation checks are what discard stale work.
     */
    private static final ExecutorService POOL =
            Executors.newSingleThreadExecutor(new WorkerThreadFactory(2));
    /**
     * Generation counter, bumped by every fill and by detach. Work tagged with an older value is
     * discarded. Example: fill takes gen 5, then the slider moves and fill takes gen 6, so task 5
     * either returns early or its result is never rendered.
     */
    private static final AtomicInteger GEN = new AtomicInteger();
    /**
     * One shared instance, so that removeCallbacks can cancel the pending debounced run before a
     * new one is posted.
     */
    private static final Runnable DEBOUNCE_FILL = new PanelCleanupRunnable(12);

    /** 最近使用的匹配结果缓存，最多保留 8 条。 */
    private static final LinkedHashMap<String, Match> CACHE = new LinkedHashMap<String, Match>(12, .75f, true) {
        // The access-order flag (true) makes get refresh an entry's recency, so eviction drops the
        // least recently used key.
        @Override
        public boolean removeEldestEntry(Map.Entry<String, Match> e) {
            // Checked after each put. When a ninth entry arrives, the eldest is removed, so the
            // map never holds more than 8.
            return size() > 8;
        }
    };

    /**
     * Volatile so the lock-free fast path in mainHandler sees a fully constructed Handler.
     */
    private static volatile Handler MAIN;
    /**
     * These view and state references are valid only between build and detach. detach nulls them,
     * which is why readers check for null first.
     */
    private static Activity host;
    private static FrameLayout root;
    private static String shownGid;
    private static EditText nameEdit;
    private static TextView fuzzyValue;
    private static TextView headTitle;
    private static TextView summaryView;
    private static LinearLayout rowBox;
    private static ScrollView listSv;
    private static TextView statMin;
    private static TextView statMax;
    private static TextView statCount;
    /**
     * The name that render last wrote into the edit box. The text watcher compares against it to
     * tell user edits apart from automatic ones.
     */
    private static String autoName;
    /**
     * When true, fill searches by the typed text instead of the gid, and render stops overwriting
     * the edit box.
     */
    private static boolean userEdited;
    private static int fuzzyPercent = DEFAULT_FUZZY;
    /**
     * Raised while render calls setText, so the watcher ignores that programmatic change.
     */
    private static boolean suppressWatch;

    private Panel() {}

    /**
     * Double-checked lazy creation: one volatile read when the handler already exists, and a lock
     * only on first use.
     */
    private static Handler mainHandler() {
        Handler h = MAIN;
        if (h != null) return h;
        synchronized (Panel.class) {
            if (MAIN == null) MAIN = new Handler(Looper.getMainLooper());
            return MAIN;
        }
    }

    /**
     * Runs on the main thread, which showFor arranges. It calls detach first so any old panel is
     * removed and older work is invalidated. It clears the cache so matches from a previous panel
     * are not reused, and its final fill starts the first lookup.
     */
    private static void build(Activity act, String gid, String title) {
        detach();
        Ui.apply(act);
        host = act;
        shownGid = gid;
        autoName = null;
        userEdited = false;
        cacheClear();

        int W = Ui.panelWidth(act);
        LinearLayout panel = Ui.sheet(act);
        applyCardBackground(panel, act);

        // One drag listener serves the whole top bar and moves the panel by translation.
        View.OnTouchListener drag = new DragToucher();

        // 标题栏
        LinearLayout top = Ui.column(act);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(0, 0, 0, Ui.dp(act, 6));
        View handle = new View(act);
        handle.setBackground(Ui.round(act, Ui.HANDLE, 2));
        top.addView(handle, new LinearLayout.LayoutParams(Ui.dp(act, 34), Ui.dp(act, 3)));

        LinearLayout head = Ui.row(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, Ui.dp(act, 8), 0, 0);
        head.addView(Ui.pill(act, "比价", Ui.ACCENT, Ui.ACCENT & 0x33FFFFFF, Ui.ACCENT & 0x55FFFFFF), Ui.wrapLp(act));
        headTitle = Ui.tv(act, TextUtils.isEmpty(title) ? "当前商品" : title, 12.5f, Ui.TEXT);
        headTitle.setTypeface(Ui.medium());
        headTitle.setSingleLine(true);
        headTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Captured separately because render later replaces the header text. A long press always
        // shows the title that was passed in here.
        final String fullTitle = title == null ? "" : title;
        headTitle.setOnLongClickListener(v -> {
            Toast.makeText(act, TextUtils.isEmpty(fullTitle) ? "（未取得商品名）" : fullTitle, Toast.LENGTH_SHORT).show();
            return true;
        });
        LinearLayout.LayoutParams tlp = Ui.weightLp(act, 1f);
        tlp.leftMargin = Ui.dp(act, 8);
        tlp.rightMargin = Ui.dp(act, 6);
        head.addView(headTitle, tlp);
        head.addView(Ui.close(act, new PanelCleanupRunnable(13)));
        top.addView(head, Ui.match(act, 0));
        top.setOnTouchListener(drag);
        panel.addView(top, Ui.match(act, 0));

        // 统计带
        LinearLayout stats = Ui.row(act);
        stats.setBackground(Ui.box(act, Ui.CARD_HI, 12, Ui.STROKE_SOFT, 1));
        stats.setPadding(Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 2), Ui.dp(act, 6));
        statMin = statCell(act, stats, "最低价", Ui.OK, true);
        stats.addView(Ui.vline(act));
        statMax = statCell(act, stats, "最高价", Ui.PRICE, true);
        stats.addView(Ui.vline(act));
        statCount = statCell(act, stats, "买过", Ui.TEXT, false);
        panel.addView(stats, Ui.match(act, 6));

        // 匹配设置行（默认折叠）
        LinearLayout optRow = Ui.row(act);
        optRow.setGravity(Gravity.CENTER_VERTICAL);
        optRow.setBackground(Ui.box(act, Ui.CARD_HI, 10, Ui.STROKE_SOFT, 1));
        optRow.setPadding(Ui.dp(act, 10), 0, Ui.dp(act, 10), 0);
        optRow.setMinimumHeight(Ui.dp(act, 34));
        optRow.addView(Ui.tv(act, "匹配设置", 9.5f, Ui.TEXT3), Ui.weightLp(act, 1f));
        TextView optToggle = Ui.tv(act, "商品名 · 精度  ▾", 10.5f, Ui.ACCENT);
        optRow.addView(optToggle, Ui.wrapLp(act));

        LinearLayout opts = Ui.column(act);
        // The options area starts hidden. toggleSection flips its visibility and swaps the
        // toggle's label.
        opts.setVisibility(View.GONE);
        nameEdit = new EditText(act);
        nameEdit.setHint("商品名称（可手动修改）");
        nameEdit.setHintTextColor(Ui.TEXT3);
        nameEdit.setTextColor(Ui.TEXT);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        nameEdit.setSingleLine(true);
        nameEdit.setBackground(Ui.box(act, Ui.CARD_HI, 10, Ui.STROKE_SOFT, 1));
        nameEdit.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                // Skips changes that render makes while suppressWatch is raised.
                if (isSuppressWatch()) return;
                // Counts as a user edit only when the text differs from autoName. Example: with
                // autoName "A", typing "AB" sets the flag; deleting back to "A" clears it, so
                // matching returns to the gid lookup.
                setUserEdited(!(s == null ? "" : s.toString()).equals(nonEmpty(getAutoName())));
                // Remove, then post with a 160 ms delay, so a burst of keystrokes leaves a single
                // run pending 160 ms after the last key.
                mainHandler().removeCallbacks(getDebounceFill());
                mainHandler().postDelayed(getDebounceFill(), 160);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        opts.addView(nameEdit, Ui.match(act, 4));

        LinearLayout fuzzyRow = Ui.row(act);
        fuzzyRow.setGravity(Gravity.CENTER_VERTICAL);
        fuzzyRow.setPadding(0, Ui.dp(act, 4), 0, 0);
        fuzzyRow.addView(Ui.section(act, "匹配精度"), Ui.wrapLp(act));
        SeekBar seek = new SeekBar(act);
        seek.setMax(100);
        seek.setProgress(fuzzyPercent);
        LinearLayout.LayoutParams sk = new LinearLayout.LayoutParams(0, Ui.dp(act, 32), 1f);
        sk.leftMargin = Ui.dp(act, 10);
        sk.rightMargin = Ui.dp(act, 6);
        fuzzyRow.addView(seek, sk);
        fuzzyValue = Ui.pill(act, fuzzyText(fuzzyPercent), Ui.ACCENT, Ui.ACCENT & 0x26FFFFFF, Ui.ACCENT & 0x33FFFFFF);
        fuzzyRow.addView(fuzzyValue);
        opts.addView(fuzzyRow, Ui.match(act, 0));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Ignores programmatic progress changes such as the setProgress call made during
                // build.
                if (!fromUser) return;
                setFuzzyPercent(p);
                if (getFuzzyValue() != null) getFuzzyValue().setText(fuzzyLabelOf(p));
                mainHandler().removeCallbacks(getDebounceFill());
                // While dragging, a shorter 80 ms debounce is used than for typing.
                mainHandler().postDelayed(getDebounceFill(), 80);
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            // On release, the pending debounced run is cancelled and the panel refreshes
            // immediately with the final value.
            public void onStopTrackingTouch(SeekBar sb) {
                mainHandler().removeCallbacks(getDebounceFill());
                refreshAfterSeek();
            }
        });

        panel.addView(optRow, Ui.match(act, 0));
        panel.addView(opts, Ui.match(act, 0));
        optRow.setOnClickListener(new ViewClickListener(opts, optToggle, 2));

        summaryView = Ui.tv(act, "", 10.5f, Ui.TEXT2);
        summaryView.setSingleLine(false);
        summaryView.setMaxLines(5);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        summaryView.setLineSpacing(Ui.dp(act, 2), 1f);
        summaryView.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 4));
        panel.addView(summaryView, Ui.match(act, 0));

        // 记录列表
        ScrollView listScroll = new ScrollView(act);
        listScroll.setVerticalScrollBarEnabled(false);
        listScroll.setClipToPadding(false);
        rowBox = Ui.column(act);
        listScroll.addView(rowBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listSv = listScroll;

        int screenH = Ui.screenH(act);
        int minBox = Ui.dp(act, 130);
        // List height is 26% of the screen height, raised to at least 130dp and capped at 216dp.
        // Taking units as dp: a 700 screen gives 182, a 1000 screen gives 260 capped to 216, and a
        // 400 screen gives 104 raised to 130.
        int capBox = Math.min(Ui.dp(act, 216), Math.max(minBox, (int) (screenH * 0.26f)));
        panel.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, capBox));

        LinearLayout bottom = Ui.row(act);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, Ui.dp(act, 8), 0, 0);
        TextView manage = Ui.secondary(act, "打开查库", new PanelClickListener(15));
        manage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        bottom.addView(manage, Ui.weightLp(act, 1f));
        TextView close = Ui.ghost(act, "收起", new PanelClickListener(14));
        LinearLayout.LayoutParams cl = Ui.weightLp(act, 0.55f);
        cl.leftMargin = Ui.dp(act, 8);
        bottom.addView(close, cl);
        panel.addView(bottom, Ui.match(act, 0));

        root = new FrameLayout(act);
        root.addView(panel, new FrameLayout.LayoutParams(W, ViewGroup.LayoutParams.WRAP_CONTENT));
        // root wraps the panel and is anchored to the bottom-end corner. Dragging moves root
        // through its translation, not through these margins.
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        rp.setMargins(0, 0, Ui.dp(act, 8), Ui.dp(act, 112));
        ((ViewGroup) act.getWindow().getDecorView()).addView(root, rp);

        fill();
    }

    /**
     * Applies the card gradient, a border and an 18dp elevation to the panel container.
     */
    private static void applyCardBackground(LinearLayout card, Context ctx) {
        GradientDrawable g = Ui.gradient(ctx, 18, Ui.CARD_HI, Ui.CARD);
        // The stroke is kept at least 1px wide even where the dp conversion would round down to 0.
        g.setStroke(Math.max(1, Ui.dp(ctx, 1)), Ui.STROKE);
        card.setBackground(g);
        card.setElevation(Ui.dp(ctx, 18));
    }

    /**
     * Shrinks the list to its content's height when the content is shorter than the current height
     * and that height exceeds a 90dp floor. It does nothing before layout (content height 0) or
     * when the content fills the list. Example: height 300, content 120, and 300 above the floor,
     * so the height becomes 120.
     */
    public static void clampListHeight(ScrollView sv) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sv.getLayoutParams();
        int child = rowBox == null ? 0 : rowBox.getHeight();
        if (child <= 0 || child >= lp.height) return;
        int floor = Ui.dp(sv.getContext(), 90);
        if (lp.height > floor) {
            lp.height = child;
            sv.setLayoutParams(lp);
        }
    }

    /**
     * Builds a detail line: a label 68dp wide, then a value that takes the remaining width and is
     * selectable only when non-empty, with a divider underneath.
     */
    private static View buildDetailRow(Context ctx, String label, String value) {
        LinearLayout rowLay = Ui.row(ctx);
        rowLay.setGravity(Gravity.CENTER_VERTICAL);
        rowLay.setPadding(0, Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
        TextView lb = Ui.tv(ctx, label, 11f, Ui.TEXT3);
        lb.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 68), ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLay.addView(lb);
        TextView va = Ui.tv(ctx, value, 11.5f, Ui.TEXT);
        LinearLayout.LayoutParams vp = Ui.weightLp(ctx, 1f);
        va.setLayoutParams(vp);
        va.setTextIsSelectable(!TextUtils.isEmpty(value));
        rowLay.addView(va);
        LinearLayout box = Ui.column(ctx);
        box.addView(rowLay, Ui.match(ctx, 0));
        box.addView(Ui.hline(ctx));
        return box;
    }

    /**
     * Shows the toast only when the clipboard service was obtained. Any failure is swallowed, so
     * copying never throws.
     */
    private static void copyToClipboard(Context ctx, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("订单号", text));
                Toast.makeText(ctx, "已复制订单号", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A row is highlighted only when its price is positive and equals the lowest positive price.
     * Rows with an unknown price (cents of 0 or less) are never marked as lowest.
     */
    private static LinearLayout buildBuyRow(Context ctx, Models.Purchase b, long lowest) {
        boolean isLowest = b.cents > 0 && b.cents == lowest;
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.TOP);
        row.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 9), Ui.dp(ctx, 10), Ui.dp(ctx, 9));
        row.setBackground(isLowest
                ? Ui.box(ctx, Ui.ROW_LOW_BG, 12, Ui.ROW_LOW_STROKE, 1)
                : Ui.box(ctx, Ui.CARD_HI, 12, Ui.STROKE_SOFT, 1));
        TextView badge = Ui.platformBadge(ctx, b.src);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = Ui.dp(ctx, 1);
        blp.rightMargin = Ui.dp(ctx, 8);
        row.addView(badge, blp);

        LinearLayout col = Ui.column(ctx);
        TextView tv = Ui.tv(ctx, TextUtils.isEmpty(b.title) ? "（未命名商品）" : b.title.trim(), 12f, Ui.TEXT);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLineSpacing(Ui.dp(ctx, 1), 1f);
        col.addView(tv);

        // Builds the meta line from the lowest-price tag, the payment month and the spec, joined
        // with separators. It falls back to "—" when all three are absent.
        StringBuilder sb = new StringBuilder();
        if (isLowest) sb.append("历史低价").append(" · ");
        if (b.payTs > 0) sb.append(U.month(b.payTs));
        if (!TextUtils.isEmpty(b.spec)) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(b.spec);
        }
        TextView meta = Ui.tv(ctx, sb.length() == 0 ? "—" : sb.toString(), 9.5f, isLowest ? Ui.ROW_LOW_TEXT : Ui.TEXT3);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        col.addView(meta);
        row.addView(col, Ui.weightLp(ctx, 1f));

        LinearLayout right = Ui.column(ctx);
        right.setGravity(Gravity.END);
        // Cents are clamped to 0 or above for formatting. When the price is not positive, the
        // formatted text is then replaced with the unknown-price label.
        TextView price = Ui.price(ctx, Math.max(0, b.cents), 15f, b.cents > 0 ? (isLowest ? Ui.OK : Ui.PRICE) : Ui.TEXT3);
        price.setText(b.cents > 0 ? price.getText() : "价格未知");
        price.setGravity(Gravity.END);
        right.addView(price);

        // A negative sim marks an ID match and shows the ID-hit label; otherwise the percentage is
        // shown.
        TextView sim = Ui.tv(ctx, b.sim >= 0 ? b.sim + "%" : (b.sim < 0 ? "ID命中" : ""), 9.5f, simColor(b.sim));
        sim.setGravity(Gravity.END);
        sim.setPadding(0, Ui.dp(ctx, 4), 0, 0);
        right.addView(sim);
        LinearLayout.LayoutParams rlp = Ui.wrapLp(ctx);
        rlp.leftMargin = Ui.dp(ctx, 8);
        row.addView(right, rlp);

        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.bottomMargin = Ui.dp(ctx, 6);
        row.setLayoutParams(wrap);
        row.setOnClickListener(new PurchaseClickListener(ctx, b, 1));
        Ui.press(row);
        return row;
    }

    private static TextView row(Context ctx, String text, int color) {
        TextView tv = Ui.tv(ctx, text, 11f, color);
        tv.setPadding(0, Ui.dp(ctx, 3), 0, Ui.dp(ctx, 3));
        return tv;
    }

    /**
     * Example: -1 and 90 both map to OK, 70 maps to ACCENT, and 30 maps to TEXT3.
     */
    private static int simColor(int s) {
        if (s < 0) return Ui.OK;
        if (s >= 85) return Ui.OK;
        if (s >= 50) return Ui.ACCENT;
        return Ui.TEXT3;
    }

    /**
     * Builds a modal detail card on an overlay attached to host and returns quietly if no panel is
     * shown. The spec and order-number rows, and the copy button, appear only when those fields
     * are non-empty. Any failure is logged rather than thrown.
     */
    private static void showDetail(Context ctx, Models.Purchase b) {
        Activity act = host;
        if (act == null) return;
        try {
            FrameLayout dim = Ui.overlay(act, false, null);
            dim.setOnClickListener(new LayoutClickListener(dim, 7));
            LinearLayout sheet = Ui.sheet(ctx);
            GradientDrawable g = Ui.gradient(ctx, 18, Ui.CARD_HI2, Ui.CARD);
            g.setStroke(Math.max(1, Ui.dp(ctx, 1)), Ui.STROKE);
            sheet.setBackground(g);
            // Giving the sheet a click listener makes it consume taps, so taps on the card do not
            // fall through to the overlay's listener behind it.
            sheet.setOnClickListener(new PanelClickListener(13));

            LinearLayout head = Ui.row(ctx);
            head.addView(Ui.pill(ctx, "购买记录", Ui.ACCENT, Ui.ACCENT & 0x2EFFFFFF, Ui.ACCENT & 0x4DFFFFFF), Ui.wrapLp(ctx));
            head.addView(Ui.space(ctx), Ui.weightLp(ctx, 1f));
            head.addView(Ui.close(ctx, new LayoutRunnable(dim, 2)));
            sheet.addView(head, Ui.match(ctx, 12));

            TextView title = Ui.tv(ctx, TextUtils.isEmpty(b.title) ? "（未命名商品）" : b.title.trim(), 14f, Ui.TEXT);
            title.setTypeface(Ui.medium());
            title.setMaxLines(3);
            title.setLineSpacing(Ui.dp(ctx, 2), 1f);
            sheet.addView(title, Ui.match(ctx, 14));

            sheet.addView(buildDetailRow(ctx, "来源", Src.badge(Src.orPdd(b.src))));
            sheet.addView(buildDetailRow(ctx, "购买时间", b.payTs > 0 ? U.dt(b.payTs) : "未知"));
            sheet.addView(buildDetailRow(ctx, "实际支付", b.cents > 0 ? U.yuan(b.cents) : "未知"));
            if (!TextUtils.isEmpty(b.spec)) sheet.addView(buildDetailRow(ctx, "购买选项", b.spec));
            if (!TextUtils.isEmpty(b.orderSn)) sheet.addView(buildDetailRow(ctx, "订单号", b.orderSn));

            LinearLayout actions = Ui.row(ctx);
            actions.setPadding(0, Ui.dp(ctx, 14), 0, 0);
            TextView closeBtn = Ui.secondary(ctx, "关闭", new LayoutClickListener(dim, 8));
            actions.addView(closeBtn, Ui.weightLp(ctx, 1f));
            if (!TextUtils.isEmpty(b.orderSn)) {
                // Copies the order number, then closes the overlay in the same tap.
                TextView copyBtn = Ui.primary(ctx, "复制订单号", v -> {
                    copyToClipboard(ctx, b.orderSn);
                    Ui.dismiss(dim);
                });
                LinearLayout.LayoutParams cb = Ui.weightLp(ctx, 1f);
                cb.leftMargin = Ui.dp(ctx, 8);
                actions.addView(copyBtn, cb);
            }
            sheet.addView(actions, Ui.match(ctx, 0));

            dim.addView(sheet, Ui.centerLp(ctx, Ui.panelWidth(ctx)));
            Ui.attach(act, dim);
            Ui.enter(sheet);
        } catch (Throwable t) {
            L.e("显示详情失败", t);
        }
    }

    /**
     * Example: 0 shows "不限", 50 shows "50%", and 90 shows "严格 90%". Any value of 85 or more gets
     * the strict prefix.
     */
    private static String fuzzyText(int p) {
        if (p <= 0) return "不限";
        return (p >= 85 ? "严格 " : "") + p + "%";
    }

    /**
     * A non-empty fallback wins. Otherwise the first non-empty purchase title, trimmed, is used,
     * and failing that the original null or empty fallback is returned.
     */
    private static String firstTitle(List<Models.Purchase> buys, String fallback) {
        if (!TextUtils.isEmpty(fallback)) return fallback;
        if (buys == null) return fallback;
        for (Models.Purchase b : buys) {
            if (!TextUtils.isEmpty(b.title)) return b.title.trim();
        }
        return fallback;
    }

    /**
     * Returns the number TextView so later renders can update it. The placeholder includes the ¥
     * sign only for price cells.
     */
    private static TextView statCell(Context ctx, LinearLayout parent, String label, int color, boolean yuan) {
        LinearLayout col = Ui.column(ctx);
        col.setGravity(Gravity.CENTER);
        col.setPadding(Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4), 0);
        TextView num = Ui.tv(ctx, yuan ? "¥—" : "—", 13.5f, color);
        num.setTypeface(Ui.heavy());
        num.setGravity(Gravity.CENTER);
        col.addView(num);
        TextView lb = Ui.tv(ctx, label, 9.5f, Ui.TEXT3);
        lb.setGravity(Gravity.CENTER);
        lb.setPadding(0, Ui.dp(ctx, 2), 0, 0);
        col.addView(lb);
        parent.addView(col, Ui.weightLp(ctx, 1f));
        return num;
    }

    /**
     * The cache is cleared on the main thread but read and written on the worker thread, so every
     * access locks the map.
     */
    private static void cacheClear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private static Match cacheGet(String key) {
        synchronized (CACHE) {
            return CACHE.get(key);
        }
    }

    /**
     * A null match removes the key instead of storing null.
     */
    private static void cachePut(String key, Match match) {
        synchronized (CACHE) {
            if (match != null) CACHE.put(key, match);
            else CACHE.remove(key);
        }
    }

    /**
     * A daemon thread, so it does not keep the process alive.
     */
    public static Thread createWorkerThread(Runnable r) {
        Thread t = new Thread(r, "pdd-compare");
        t.setDaemon(true);
        return t;
    }

    public static void onBuyRowClick(Context ctx, Models.Purchase b, View row) {
        showDetail(ctx, b);
    }

    public static void dismissOnTap(FrameLayout dim, View v) {
        Ui.dismiss(dim);
    }

    public static void onDismissClick(FrameLayout dim, View v) {
        Ui.dismiss(dim);
    }

    public static void dismissOverlay(FrameLayout dim) {
        Ui.dismiss(dim);
    }

    public static void onCloseClick(View v) {
        detach();
    }

    public static void onOpenLibraryClick(View v) {
        LibraryPanel.show(host);
    }

    /**
     * Uses current visibility to decide direction: hidden or gone opens the section, visible
     * closes it.
     */
    public static void toggleSection(LinearLayout rows, TextView toggle, View v) {
        boolean show = rows.getVisibility() != View.VISIBLE;
        rows.setVisibility(show ? View.VISIBLE : View.GONE);
        toggle.setText(show ? "收起  ▴" : "商品名 · 精度  ▾");
    }

    /** 详情卡片自身的点击：不做处理。 */
    public static void noOp(View v) {}

    /**
     * Runs on the worker thread. It reuses a cached match when one exists. A computation that
     * throws is logged and produces a null match, which render shows as the empty state. Every
     * non-stale call posts exactly one result to the main thread.
     */
    public static void runFillTask(int gen, String key, String shownGid, String name, String title, int pct) {
        // This check happens only once, at the start. The generation can still change while
        // computeMatch runs, so renderIfCurrent checks again before drawing.
        if (gen != GEN.get()) return;
        Match match = cacheGet(key);
        if (match == null) {
            try {
                match = computeMatch(shownGid, name, title, pct);
                cachePut(key, match);
            } catch (Throwable t) {
                L.e("比价计算失败", t);
                match = null;
            }
        }
        mainHandler().post(new MatchRunnable(gen, match));
    }

    /**
     * Has two modes. With a typed name, it searches by name alone with no gid; matchBy is set only
     * when results come back, otherwise it stays "无", and the typed text becomes the name. Without
     * one, it searches by gid and title and labels the result by how it matched.
     */
    private static Match computeMatch(String gid, String typedName, String title, int pct) {
        Match match = new Match();
        if (typedName != null && !typedName.isEmpty()) {
            List<Models.Purchase> buys = Lib.compareAll(null, typedName, 200, pct);
            if (buys != null && !buys.isEmpty()) {
                match.buys = buys;
                match.matchBy = "手动分词";
            }
            match.name = typedName;
            return match;
        }
        List<Models.Purchase> buys = Lib.compareAll(gid, title, 200, pct);
        match.buys = buys;
        match.name = firstTitle(buys, title);
        if (buys == null || buys.isEmpty()) {
            match.matchBy = "无";
        } else {
            boolean hasId = false;
            // One entry with a negative sim is enough to label the whole result as an ID match.
            for (Models.Purchase b : buys) {
                if (b.sim < 0) {
                    hasId = true;
                    break;
                }
            }
            match.matchBy = hasId ? "商品ID" : "标题兜底";
        }
        return match;
    }

    public static String getAutoName() {
        return autoName;
    }

    public static String fuzzyLabelOf(int value) {
        return fuzzyText(value);
    }

    public static boolean isSuppressWatch() {
        return suppressWatch;
    }

    public static void setUserEdited(boolean value) {
        userEdited = value;
    }

    public static void setFuzzyPercent(int value) {
        fuzzyPercent = value;
    }

    public static FrameLayout getRoot() {
        return root;
    }

    public static TextView getFuzzyValue() {
        return fuzzyValue;
    }

    public static Runnable getDebounceFill() {
        return DEBOUNCE_FILL;
    }

    public static void refreshAfterSeek() {
        fill();
    }

    public static Handler getMainHandler() {
        return mainHandler();
    }

    /**
     * Acts only while root is attached. If the current goods gid is non-null and differs from the
     * one shown, the panel is rebuilt for it; otherwise it refills. Errors are swallowed.
     */
    public static void refreshIfShownNow() {
        try {
            if (root == null || root.getParent() == null) return;
            String cur = GoodsContext.gid;
            if (cur != null && !cur.equals(shownGid)) {
                showForCurrent(host);
                return;
            }
            fill();
        } catch (Throwable ignored) {}
    }

    /**
     * Removes any pending debounced run and the root view, clears every view reference, restores
     * the default precision and bumps GEN so results in flight are ignored. With no panel shown,
     * it still resets this state and bumps the generation.
     */
    public static void detach() {
        // Off the main thread, the work is posted to the main handler instead of touching views
        // here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler().post(new PanelCleanupRunnable(13));
            return;
        }
        try {
            mainHandler().removeCallbacks(DEBOUNCE_FILL);
            if (root != null && root.getParent() instanceof ViewGroup)
                ((ViewGroup) root.getParent()).removeView(root);
        } catch (Throwable ignored) {}
        root = null;
        host = null;
        shownGid = null;
        autoName = null;
        userEdited = false;
        nameEdit = null;
        fuzzyValue = null;
        headTitle = null;
        summaryView = null;
        rowBox = null;
        listSv = null;
        statMin = null;
        statMax = null;
        statCount = null;
        fuzzyPercent = DEFAULT_FUZZY;
        GEN.incrementAndGet();
    }

    /**
     * Re-posts itself when called off the main thread. The same activity, a non-null matching gid
     * and an attached root lead only to a refill; anything else, including a null gid, triggers a
     * full rebuild.
     */
    public static void showFor(final Activity act, final String gid, final String title) {
        if (act == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler().post(() -> showFor(act, gid, title));
            return;
        }
        try {
            if (root != null && host == act && gid != null && gid.equals(shownGid) && root.getParent() != null) {
                fill();
                return;
            }
            build(act, gid, title);
        } catch (Throwable t) {
            L.e("显示比价面板失败", t);
        }
    }

    public static void showForCurrent(Activity act) {
        if (act == null) return;
        String[] s = GoodsContext.snapshot();
        String gid = s[0];
        String title = s[1];
        L.i("比价入口 商品=" + gid + " 来源=" + GoodsContext.source()
                + " 标题=" + (title == null ? "（无）" : title));
        // A gid shorter than 5 characters is treated as missing, so matching falls back to the
        // title. Example: "1234" opens the panel with a null gid.
        if (gid == null || gid.length() < 5) {
            showFor(act, null, title);
            return;
        }
        showFor(act, gid, title);
    }

    public static void showOrUpdate(Activity act, String gid) {
        showFor(act, gid, null);
    }

    public static void refresh() {
        fill();
    }

    public static void refreshIfShown() {
        mainHandler().post(new PanelCleanupRunnable(11));
    }

    /**
     * Runs on the main thread and snapshots its inputs before handing off the lookup. The
     * placeholder text is shown only when the list is empty, so existing rows stay visible during
     * a refresh.
     */
    private static void fill() {
        if (host == null || rowBox == null) return;
        final String gid = shownGid;
        final boolean edited = userEdited;
        // Typed text is used only after a user edit, and it is trimmed.
        final String nameText = edited && nameEdit != null ? nameEdit.getText().toString().trim() : null;
        // The live title is used while the shown gid is still the current goods gid, or when no
        // gid is shown and matching falls back to the title; otherwise it is null.
        final String title = gid == null || gid.equals(GoodsContext.gid) ? GoodsContext.currentTitle() : null;
        final int gen = GEN.incrementAndGet();
        if (summaryView != null && (rowBox.getChildCount() == 0)) {
            summaryView.setText("匹配中…");
            summaryView.setVisibility(View.VISIBLE);
        }
        // Example: gid "123456", no typed name and precision 50 give the key "123456||50|"
        // followed by the current source. The title is not part of the key.
        String key = (gid == null ? "" : gid) + '|' + (nameText == null ? "" : nameText)
                + '|' + fuzzyPercent + '|' + Src.current();
        POOL.execute(new ParamRunnable(gen, key, gid, nameText, title, fuzzyPercent));
    }

    private static void render(Match match) {
        final Activity act = host;
        if (act == null || rowBox == null || summaryView == null) return;
        List<Models.Purchase> buys = match == null ? null : match.buys;
        String matchBy = match == null ? "无" : match.matchBy;
        String name = match == null ? null : match.name;
        // When the match carries no name, the first purchase's title is used if it has one.
        if (TextUtils.isEmpty(name) && buys != null && !buys.isEmpty() && !TextUtils.isEmpty(buys.get(0).title))
            name = buys.get(0).title;

        if (headTitle != null) headTitle.setText(TextUtils.isEmpty(name) ? "（未取得商品名）" : name);
        // The edit box is overwritten only until the user edits it. The finally block lowers
        // suppressWatch even if setText throws.
        if (nameEdit != null && !userEdited && !TextUtils.isEmpty(name)) {
            suppressWatch = true;
            try {
                autoName = name;
                nameEdit.setText(name);
                nameEdit.setSelection(nameEdit.length());
            } finally {
                suppressWatch = false;
            }
        }

        if (buys != null && !buys.isEmpty()) {
            summaryView.setVisibility(View.VISIBLE);
            // Min and max consider only positive prices, and a sentinel left untouched shows the
            // "¥—" placeholder. Example: cents 0, 1999 and 2599 give min 1999 and max 2599, while
            // the count is 3.
            long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
            int maxSim = -1, pdd = 0, tb = 0, jd = 0;
            for (Models.Purchase b : buys) {
                if (b.cents > 0) {
                    if (b.cents < min) min = b.cents;
                    if (b.cents > max) max = b.cents;
                }
                // maxSim stays at -1 when every entry is an ID match (negative sim), and that
                // selects the hint text below.
                if (b.sim > maxSim) maxSim = b.sim;
                String s = Src.orPdd(b.src);
                if ("tb".equals(s)) tb++;
                else if ("jd".equals(s)) jd++;
                else pdd++;
            }
            if (statMin != null) statMin.setText(min == Long.MAX_VALUE ? "¥—" : U.yuan(min));
            if (statMax != null) statMax.setText(max == Long.MIN_VALUE ? "¥—" : U.yuan(max));
            if (statCount != null) statCount.setText(String.valueOf(buys.size()));

            StringBuilder sb = new StringBuilder();
            // Counts how many sources appear. Any source value other than "tb" or "jd" is counted
            // as pdd.
            int srcParts = (pdd > 0 ? 1 : 0) + (tb > 0 ? 1 : 0) + (jd > 0 ? 1 : 0);
            if (srcParts > 1) {
                if (pdd > 0) sb.append("拼多多 ").append(pdd).append(" 条").append("  ·  ");
                if (tb > 0) sb.append("淘宝 ").append(tb).append(" 条").append("  ·  ");
                if (jd > 0) sb.append("京东 ").append(jd).append(" 条");
            } else if (srcParts == 1) {
                String only = pdd > 0 ? "pdd" : (tb > 0 ? "tb" : "jd");
                sb.append("全部来自 ").append(Src.label(only));
            }
            if (sb.length() > 0) sb.append('\n');
            // Example: maxSim 78 with precision 50 gives a second line reading "相似度 78%（阈值 50%）".
            if (maxSim >= 0) sb.append("相似度 ").append(maxSim).append("%（阈值 ").append(fuzzyPercent).append("%）");
            else sb.append("商品ID".equals(matchBy) ? "商品ID 精确命中 · 不受匹配度影响" : matchByHint(matchBy));

            boolean snap = Lib.lastUsedSnapshot;
            int snapAt = -1;
            if (snap) {
                long t = Snap.savedAt(act);
                // snapAt records where the offline note starts, so the WARN colour span covers
                // only that note.
                snapAt = sb.length();
                sb.append("\n离线快照");
                if (t > 0) sb.append(" · 同步于 ").append(U.dt(t).substring(5));
                else sb.append(" · 同步时间未知");
                if (Snap.stale(act)) sb.append(" · 当前库已更换，通道恢复后自动刷新");
            }
            if (snap && snapAt >= 0) {
                SpannableString t = new SpannableString(sb.toString());
                t.setSpan(new ForegroundColorSpan(Ui.WARN), snapAt, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                summaryView.setText(t);
            } else {
                summaryView.setText(sb.toString());
            }
        } else {
            if (statMin != null) statMin.setText("¥—");
            if (statMax != null) statMax.setText("¥—");
            if (statCount != null) statCount.setText("0");
            summaryView.setVisibility(View.GONE);
        }

        // Rows are rebuilt from scratch and capped at the first 60, while the lowest price is
        // taken over every entry. Example: 80 purchases produce 60 rows, but the highlight
        // reflects the lowest price among all 80.
        rowBox.removeAllViews();
        if (buys == null || buys.isEmpty()) {
            rowBox.addView(emptyState(act));
        } else {
            long lowest = Long.MAX_VALUE;
            for (Models.Purchase x : buys) if (x.cents > 0 && x.cents < lowest) lowest = x.cents;
            for (int i = 0; i < buys.size() && i < 60; i++)
                rowBox.addView(buildBuyRow(act, buys.get(i), lowest));
        }

        // 随内容调整列表高度
        if (listSv != null) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) listSv.getLayoutParams();
            int want;
            // The empty state gets a fixed 62dp height. Results get the same clamped height that
            // build uses.
            if (buys == null || buys.isEmpty()) {
                want = Ui.dp(act, 62);
            } else {
                int screenH = Ui.screenH(act);
                int minBox = Ui.dp(act, 130);
                int capBox = Math.min(Ui.dp(act, 216), Math.max(minBox, (int) (screenH * 0.26f)));
                want = capBox;
            }
            // Layout params are reassigned only when the height actually changes, which avoids an
            // extra layout pass.
            if (llp.height != want) {
                llp.height = want;
                listSv.setLayoutParams(llp);
            }
            listSv.post(new DispatchRunnable(listSv, 1));
        }
        L.v("比价结果 商品ID=" + shownGid + " 记录=" + (buys == null ? 0 : buys.size()) + " 匹配=" + matchBy);
    }

    /**
     * Runs on the main thread and drops any result whose generation is no longer current.
     */
    public static void renderIfCurrent(int gen, Match match) {
        if (gen != GEN.get()) return;
        render(match);
    }


    /**
     * Records the raw touch point and root's translation on down, then applies the finger's
     * movement to that start on each move. Raw coordinates are used because the view itself moves.
     * Returning true on down keeps the move events coming.
     */
    public static final class DragToucher implements View.OnTouchListener {
        private float downX, downY, startTx, startTy;

        public boolean onTouch(View v, MotionEvent e) {
            if (getRoot() == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    startTx = getRoot().getTranslationX(); startTy = getRoot().getTranslationY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    getRoot().setTranslationX(startTx + (e.getRawX() - downX));
                    getRoot().setTranslationY(startTy + (e.getRawY() - downY));
                    return true;
            }
            return false;
        }
    }

    /**
     * A lookup result; matchBy stays "无" unless computeMatch assigns another label.
     */
    public static final class Match {
        List<Models.Purchase> buys;
        String name;
        String matchBy = "无";
    }

    private static String nonEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns no hint for "无" or an empty value, a specific caution for title-based matching, and
     * a generic label otherwise.
     */
    private static String matchByHint(String matchBy) {
        if (TextUtils.isEmpty(matchBy) || "无".equals(matchBy)) return "";
        if ("标题兜底".equals(matchBy))
            return "（按标题近似匹配，不一定是同款；可用「匹配精度」收紧）";
        return "（匹配方式：" + matchBy + "）";
    }

    /**
     * Shown in the list when there are no purchases; the hint line is truncated to a single line.
     */
    private static View emptyState(Context ctx) {
        LinearLayout col = Ui.column(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
        TextView t = Ui.tv(ctx, "没有该商品的历史购买记录", 12.5f, Ui.TEXT2);
        t.setTypeface(Ui.medium());
        t.setGravity(Gravity.CENTER);
        col.addView(t);
        TextView hint = Ui.tv(ctx, "用悬浮球「建库」采集订单后可查历史实付价", 9.5f, Ui.TEXT3);
        hint.setGravity(Gravity.CENTER);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setPadding(0, Ui.dp(ctx, 3), 0, 0);
        col.addView(hint);
        return col;
    }

}
