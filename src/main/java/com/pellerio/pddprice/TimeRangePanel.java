/*
 * Shows a modal overlay where the user picks the year-month range of historical orders to collect,
 * then saves that range and starts the build. All state is static, so at most one panel exists at
 * a time. The range lives in fromMs and toMs, where 0 means unbounded. It is seeded from Config on
 * each open, changed by the preset chips, the two month pickers or the clear button, and mirrored
 * into the labels through fieldText, syncPresets and refreshCur. View work runs on the main
 * thread: show and detach repost themselves through main() when called from another thread, and
 * confirmBuild validates, stores, closes and triggers the build.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class TimeRangePanel {
    private static Activity host;
    private static FrameLayout root;
    private static TextView fromLabel;
    private static TextView toLabel;
    private static TextView curLabel;
    private static TextView[] presetViews;
    /**
     * -1 means no preset is chosen (initial open or a manual month pick); otherwise it is an index
     * into PRESETS.
     */
    private static int presetIndex = -1;
    /**
     * Start bound in epoch millis at the first instant of a month; 0 or less means no lower bound.
     */
    private static long fromMs;
    /**
     * End bound in epoch millis at the last second of a month; 0 or less means no upper bound.
     */
    private static long toMs;

    /**
     * Volatile so the double-checked lazy init in main() publishes a fully built Handler to other
     * threads.
     */
    private static volatile Handler MAIN;

    /**
     * Chip labels whose array positions match the switch cases in applyPreset: 0 clears the range,
     * 1 is this year, 2 is last year, and any other index covers last year plus this year.
     */
    private static final String[] PRESETS = {"全部", "今年", "去年", "近两年"};

    private TimeRangePanel() {
    }

    public static void showPanel(Activity activity) {
        show(activity);
    }

    public static void detach() {
        // Removing views must happen on the main thread, so a call from elsewhere reposts a
        // cleanup task and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new PanelCleanupRunnable(14));
            return;
        }
        try {
            // Failures while removing are swallowed so the references below are still cleared and
            // isShowing turns false.
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        } catch (Throwable ignored) {
        }
        // Only view and activity references are dropped; fromMs, toMs and presetIndex keep their
        // values until the next show reseeds them.
        root = null;
        host = null;
        presetViews = null;
        fromLabel = null;
        toLabel = null;
        curLabel = null;
    }

    public static boolean isShowing() {
        return root != null;
    }

    /** Toggles the panel: shows it, or closes it if it is already open. */
    public static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        // Reposts to the main thread rather than building views off it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main().post(new ShowPanelTask(activity, 7));
            return;
        }
        // A second call while open closes the panel instead of stacking another one.
        if (root != null) {
            detach();
            return;
        }
        host = activity;
        Ui.apply(activity);
        // Reseeding from the stored range on each open means edits that were never confirmed are
        // discarded.
        fromMs = Config.buildFrom();
        toMs = Config.buildTo();
        presetIndex = -1;
        try {
            FrameLayout ov = Ui.overlay(activity, false, new PanelCleanupRunnable(14));
            LinearLayout sheet = Ui.sheet(activity);
            GradientDrawable bg = Ui.gradient(activity, 18f, Ui.CARD_HI2, Ui.CARD);
            bg.setStroke(Math.max(1, Ui.dp(activity, 1)), Ui.STROKE);
            sheet.setBackground(bg);
            sheet.setElevation(Ui.dp(activity, 18));
            sheet.setOnClickListener(new PanelClickListener(17));

            ViewGroup header = Ui.row(activity);
            // ANDing with 0x2effffff keeps the accent's RGB and masks its alpha byte with 0x2e, so
            // an opaque accent becomes about 18% opaque.
            header.addView(Ui.pill(activity, "建库", Color.WHITE, Ui.ACCENT & 0x2effffff, 0x4dffffff), Ui.wrapLp(activity));
            header.addView(Ui.space(activity), Ui.weightLp(activity, 1f));
            header.addView(Ui.close(activity, new PanelCleanupRunnable(14)));
            sheet.addView(header, Ui.match(activity, 12));

            sheet.addView(Ui.head(activity, "采集哪段时间的订单？"), Ui.match(activity, 6));
            TextView intro = Ui.caption(activity, "只采集该年月范围内的历史订单；留空表示全部。");
            intro.setLineSpacing(Ui.dp(activity, 2), 1f);
            sheet.addView(intro, Ui.match(activity, 12));

            ViewGroup presetRow = Ui.row(activity);
            presetViews = new TextView[PRESETS.length];
            for (int i = 0; i < PRESETS.length; i++) {
                TextView item = Ui.chip(activity, PRESETS[i], false);
                // The lambda needs an effectively final copy of the loop counter.
                final int index = i;
                item.setOnClickListener(view -> {
                    Ui.haptic(view);
                    applyPreset(index);
                });
                presetViews[i] = item;
                // Zero width with weight 1 makes the four chips split the row equally.
                LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 32), 1f);
                if (i > 0) {
                    itemLp.leftMargin = Ui.dp(activity, 6);
                }
                presetRow.addView(item, itemLp);
            }
            sheet.addView(presetRow, Ui.match(activity, 12));
            // Runs after presetViews is filled; with presetIndex at -1, chip 0 lights only when
            // both bounds are empty.
            syncPresets();

            sheet.addView(Ui.section(activity, "开始年月"), Ui.match(activity, 6));
            fromLabel = pickField(activity);
            fromLabel.setText(fieldText(fromMs));
            fromLabel.setOnClickListener(new ClickDispatcher(activity, 0));
            sheet.addView(fromLabel, Ui.match(activity, 10));

            sheet.addView(Ui.section(activity, "结束年月"), Ui.match(activity, 6));
            toLabel = pickField(activity);
            toLabel.setText(fieldText(toMs));
            toLabel.setOnClickListener(new ClickDispatcher(activity, 1));
            sheet.addView(toLabel, Ui.match(activity, 12));

            curLabel = Ui.tv(activity, currentDesc(), 10.5f, Ui.TEXT3);
            curLabel.setGravity(Gravity.CENTER);
            curLabel.setPadding(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2));
            sheet.addView(curLabel, Ui.match(activity, 12));

            ViewGroup actionRow = Ui.row(activity);
            actionRow.addView(Ui.ghost(activity, "关闭", new PanelClickListener(16)), Ui.weightLp(activity, 0.8f));
            TextView clear = Ui.secondary(activity, "清空", new PanelClickListener(18));
            LinearLayout.LayoutParams clearLp = Ui.weightLp(activity, 1f);
            clearLp.leftMargin = Ui.dp(activity, 8);
            actionRow.addView(clear, clearLp);
            TextView build = Ui.primary(activity, "开始建库", new ClickDispatcher(activity, 2));
            LinearLayout.LayoutParams buildLp = Ui.weightLp(activity, 1.4f);
            buildLp.leftMargin = Ui.dp(activity, 8);
            actionRow.addView(build, buildLp);
            sheet.addView(actionRow);

            ov.addView(sheet, Ui.centerLp(activity, Ui.panelWidth(activity)));
            Ui.attach(activity, ov);
            // root is assigned only after attach succeeds, so a failure above leaves isShowing
            // false.
            root = ov;
            Ui.enter(sheet);
        } catch (Throwable ex) {
            L.e("显示时段面板失败", ex);
        }
    }

    private static String fieldText(long ms) {
        // For example, a bound in March of year Y shows as "Y-03" followed by the arrow, while 0
        // shows the unbounded placeholder.
        return (ms > 0 ? fmtYm(ms) : "不限") + "      ▾";
    }

    private static void refreshCur() {
        if (curLabel != null) {
            curLabel.setText(currentDesc());
        }
    }

    private static String currentDesc() {
        // Both bounds empty gives the full-build text; one empty side is shown as an open end
        // ("earliest" or "now").
        if (fromMs <= 0 && toMs <= 0) {
            return "当前：不限时间段（全量建库）";
        }
        String from = fromMs > 0 ? fmtYm(fromMs) : "最早";
        String to = toMs > 0 ? fmtYm(toMs) : "现在";
        return "当前：" + from + "  ~  " + to;
    }

    private static TextView pickField(Context context) {
        TextView item = Ui.tv(context, "", 13.5f, Ui.TEXT);
        item.setTypeface(Ui.medium());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        item.setPadding(Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12), Ui.dp(context, 12));
        item.setBackground(Ui.ripple(Ui.RIPPLE,
                Ui.box(context, Ui.CARD_HI, 12, Ui.STROKE, 1)));
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(context, 44)));
        Ui.press(item);
        return item;
    }

    private static void applyPreset(int index) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based. If today is in month index 4 of year Y, case 1 gives
        // Y-01-01 00:00:00 to the last second of Y-05, case 2 covers all of Y-1, and the default
        // runs from Y-1 January to the end of Y-05.
        switch (index) {
            case 0:
                fromMs = 0;
                toMs = 0;
                break;
            case 1:
                fromMs = monthStart(year, Calendar.JANUARY);
                toMs = monthEnd(year, month);
                break;
            case 2:
                fromMs = monthStart(year - 1, Calendar.JANUARY);
                toMs = monthEnd(year - 1, Calendar.DECEMBER);
                break;
            default:
                fromMs = monthStart(year - 1, Calendar.JANUARY);
                toMs = monthEnd(year, month);
                break;
        }
        presetIndex = index;
        if (fromLabel != null) {
            fromLabel.setText(fieldText(fromMs));
        }
        if (toLabel != null) {
            toLabel.setText(fieldText(toMs));
        }
        syncPresets();
        refreshCur();
    }

    private static void syncPresets() {
        if (presetViews == null) {
            return;
        }
        int active = presetIndex;
        // With no preset chosen and no bounds, the "all" chip is highlighted, since that is what
        // the range means.
        if (active < 0 && fromMs <= 0 && toMs <= 0) {
            active = 0;
        }
        for (int i = 0; i < presetViews.length; i++) {
            TextView item = presetViews[i];
            if (item == null) {
                continue;
            }
            boolean selected = i == active;
            item.setTextColor(selected ? Color.WHITE : Ui.TEXT2);
            item.setBackground(selected
                    ? Ui.ripple(0x33ffffff, Ui.gradient(null, 9f, Ui.ACCENT, Ui.ACCENT_VIOLET))
                    : Ui.ripple(0x1fffffff,
                    Ui.box(null, Ui.CARD_HI, 9, Ui.STROKE_SOFT, 1)));
        }
    }

    /**
     * Opens a date picker on the current bound's month, or on today if that bound is unset.
     */
    private static void pickMonth(Activity activity, boolean start) {
        Calendar calendar = Calendar.getInstance();
        long current = start ? fromMs : toMs;
        if (current > 0) {
            calendar.setTimeInMillis(current);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        Dialog dialog = new DatePickerDialog(activity, android.R.style.Theme_Material_Dialog,
                (view, y, m, d) -> {
                    if (start) {
                        fromMs = monthStart(y, m);
                        fromLabel.setText(fieldText(fromMs));
                        refreshCur();
                    } else {
                        toMs = monthEnd(y, m);
                        toLabel.setText(fieldText(toMs));
                        refreshCur();
                    }
                    // The click handlers have already set presetIndex to -1, so no chip stays lit
                    // unless both bounds are now empty.
                    syncPresets();
                }, year, month, 1);
        dialog.setTitle(start ? "选择开始年月" : "选择结束年月");
        dialog.show();
    }

    public static void ignoreClick(View view) {
    }

    public static void closeClick(View view) {
        detach();
    }

    public static void clearRange(View view) {
        fromMs = 0;
        toMs = 0;
        // Set to 0 explicitly so the "all" chip lights as soon as the range is cleared.
        presetIndex = 0;
        fromLabel.setText(fieldText(0));
        toLabel.setText(fieldText(0));
        syncPresets();
        refreshCur();
    }

    public static void confirmBuild(Activity activity, View view) {
        // Only an inverted range with both sides set is rejected; a range that is open on one side
        // is allowed.
        if (fromMs > 0 && toMs > 0 && fromMs > toMs) {
            Toast.makeText(activity, "开始年月不能晚于结束年月", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty range clears the stored setting; otherwise both values are stored, and a 0 side
        // stays an open end.
        if (fromMs <= 0 && toMs <= 0) {
            Config.clearBuildRange();
        } else {
            Config.setBuildRange(fromMs, toMs);
        }
        // The panel closes before the build is triggered.
        detach();
        AutoBuild.trigger(activity, "ball");
    }

    public static void pickEndClick(Activity activity, View view) {
        // The preset highlight is dropped before the dialog opens, so it stays off even if the
        // user cancels the picker.
        presetIndex = -1;
        syncPresets();
        pickMonth(activity, false);
    }

    public static void pickStartClick(Activity activity, View view) {
        presetIndex = -1;
        syncPresets();
        pickMonth(activity, true);
    }

    private static long monthStart(int year, int month) {
        // clear() resets all fields, including milliseconds, so the result is exactly midnight
        // local time on day 1.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /** Last second of the given month. */
    private static long monthEnd(int year, int month) {
        // Takes day 1 of the next month minus one second, which also rolls December into the next
        // year: December of Y gives Y-12-31 23:59:59.000.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTimeInMillis();
    }

    private static String fmtYm(long ms) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date(ms));
    }

    private static Handler main() {
        // Reads the volatile field once into a local, and locks only on first use.
        Handler h = MAIN;
        if (h == null) {
            synchronized (TimeRangePanel.class) {
                if (MAIN == null) {
                    MAIN = new Handler(Looper.getMainLooper());
                }
                h = MAIN;
            }
        }
        return h;
    }
}
