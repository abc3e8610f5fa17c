/*
 * Builds the app's views, drawables and layout params in code from a palette held in mutable
 * static colour fields, so each helper reads whichever palette apply() last installed. apply()
 * reads the mode that setThemeMode() stored as a digit in a file under the shared root, uses the
 * context's night flag in system mode, and rewrites all the colour fields only when the day/night
 * choice changes. Helpers copy colour values into views when they build them, so apply() must run
 * before a surface is built. Text helpers all go through tv(); buttons layer a RippleDrawable over
 * GradientDrawable backgrounds, and most add haptics and press scaling.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Design-system helpers for the in-app surfaces.
 * Drawables are GradientDrawable + RippleDrawable only, no image assets.
 *
 * <p>Colours are PROCESS-MUTABLE static fields so every helper picks up
 * whichever palette was last applied — day and night render from the SAME
 * code. Apply once at open via {@link #apply(Context)} before building any view.
 */
final class Ui {
    /**
     * Static-only holder; never instantiated.
     */
    private Ui() {
    }

    // Dismiss scrim; `apply()` swaps it together with the rest of the palette.
    static int SCRIM = 0xF2080A0F;
    // Mutable theme inks + surfaces (see apply()); the night palette, plus
    // the status colours the app paints.
    static int BG = 0xFF0E1014, CARD = 0xFF14171D, CARD_HI = 0xFF1B1F27, CARD_HI2 = 0xFF232833;
    /**
     * In the night palette the strokes are translucent white; box() and pill() draw a stroke only
     * when a colour's alpha byte is non-zero.
     */
    static int STROKE = 0x1FFFFFFF, STROKE_SOFT = 0x0FFFFFFF;
    static int TEXT = 0xFFEEF1F7, TEXT2 = 0xFF98A1B2, TEXT3 = 0xFF687084;
    static int ACCENT = 0xFF5B8CFF, ACCENT_DEEP = 0xFF3D6FE0, ACCENT_VIOLET = 0xFF7A5CFF;
    static int PRICE = 0xFFFFC759;
    static int OK = 0xFF34D399, WARN = 0xFFFBBF24, DANGER = 0xFFF87171;
    static int HANDLE = 0x33FFFFFF;
    static int ROW_LOW_BG = 0xFF1A2620, ROW_LOW_STROKE = 0x5934D399, ROW_LOW_TEXT = 0xFF6FCFA6;
    static int RIPPLE = 0x1FFFFFFF, HEAD_TOP = 0xFF26325A, HEAD_BOTTOM = 0xFF151B28;

    // Text sizes [sp].
    static final float SP_TITLE = 17f, SP_HEAD = 14f, SP_BODY = 12.5f;
    static final float SP_CAPTION = 10.5f, SP_MICRO = 9.5f;

    /**
     * Starts true to match the night values the fields are declared with, so apply() choosing
     * night at first open rewrites nothing; only a change of choice rewrites the fields.
     */
    private static boolean nightApplied = true;
    /**
     * Lazily created by medium() and heavy() on first call, then reused.
     */
    private static Typeface medium, heavy;

    /** Whether the night palette is the one currently applied. */
    public static boolean isNight() {
        return nightApplied;
    }

    /** Theme modes, persisted to the shared root. MODE_SYSTEM defers to the
     *  context's configuration. */
    static final int MODE_SYSTEM = 0, MODE_LIGHT = 1, MODE_NIGHT = 2;

    /**
     * Returns null when Dir.sharedRoot() gives null; themeMode() then reports MODE_SYSTEM and
     * setThemeMode() writes nothing.
     */
    private static File themeFile() {
        File root = Dir.sharedRoot();
        return root == null ? null : new File(root, "ui_mode");
    }

    /**
     * Reads only the first line and trims it: "1" gives MODE_LIGHT and "2" gives MODE_NIGHT, e.g.
     * "2\n" trims to "2" and gives night. A missing or empty file, any other text or a read error
     * gives MODE_SYSTEM.
     */
    public static int themeMode() {
        File f = themeFile();
        if (f != null && f.exists()) {
            try {
                java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"));
                String v = r.readLine();
                r.close();
                if (v != null) {
                    v = v.trim();
                    if ("1".equals(v)) return MODE_LIGHT;
                    if ("2".equals(v)) return MODE_NIGHT;
                }
            } catch (Throwable ignored) {
            }
        }
        return MODE_SYSTEM;
    }

    /**
     * Overwrites the file with the mode as decimal text and no newline, e.g. MODE_LIGHT writes
     * "1", which themeMode() reads back. Values other than 1 or 2 read back as MODE_SYSTEM. This
     * does not re-theme anything; apply() must be called afterwards. Errors are ignored.
     */
    public static void setThemeMode(int mode) {
        File f = themeFile();
        if (f == null) return;
        try {
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            java.io.FileOutputStream os = new java.io.FileOutputStream(f);
            os.write(String.valueOf(mode).getBytes("UTF-8"));
            os.close();
        } catch (Throwable ignored) {
        }
    }

    /** Apply the current theme: the stored mode, or the system night mode
     *  when set to MODE_SYSTEM (night without a context). Returns night-ness. */
    public static boolean apply(Context ctx) {
        // Night is the default when the mode lookup throws, or in system mode with a null context.
        boolean night = true;
        try {
            int mode = themeMode();
            // In system mode with a context, day is chosen unless the configuration's night bits
            // equal UI_MODE_NIGHT_YES, so an undefined night mode also gives day.
            if (mode == MODE_LIGHT) night = false;
            else if (mode != MODE_NIGHT && ctx != null
                    && (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                            != Configuration.UI_MODE_NIGHT_YES) night = false;
        } catch (Throwable ignored) {
        }
        // Runs only on a change. Views built before the switch keep the colours they copied and
        // must be rebuilt to show the new palette.
        if (night != nightApplied) {
            nightApplied = night;
            if (night) { // night palette
                BG = 0xFF0E1014; SCRIM = 0xF2080A0F;
                CARD = 0xFF14171D; CARD_HI = 0xFF1B1F27; CARD_HI2 = 0xFF232833;
                STROKE = 0x1FFFFFFF; STROKE_SOFT = 0x0FFFFFFF;
                TEXT = 0xFFEEF1F7; TEXT2 = 0xFF98A1B2; TEXT3 = 0xFF687084;
                ACCENT = 0xFF5B8CFF; ACCENT_DEEP = 0xFF3D6FE0; ACCENT_VIOLET = 0xFF7A5CFF; PRICE = 0xFFFFC759;
                OK = 0xFF34D399; WARN = 0xFFFBBF24; DANGER = 0xFFF87171;
                HANDLE = 0x33FFFFFF; ROW_LOW_BG = 0xFF1A2620; ROW_LOW_STROKE = 0x5934D399;
                ROW_LOW_TEXT = 0xFF6FCFA6; RIPPLE = 0x1FFFFFFF; HEAD_TOP = 0xFF26325A; HEAD_BOTTOM = 0xFF151B28;
            } else {     // day palette
                BG = 0xFFF2F4F8; SCRIM = 0x99141B2B;
                CARD = 0xFFFFFFFF; CARD_HI = 0xFFF4F7FC; CARD_HI2 = 0xFFE9EEFA;
                STROKE = 0x24172854; STROKE_SOFT = 0x12172854;
                TEXT = 0xFF151A24; TEXT2 = 0xFF5A6474; TEXT3 = 0xFF8B94A6;
                ACCENT = 0xFF3667F5; ACCENT_DEEP = 0xFF2450C8; ACCENT_VIOLET = 0xFF6A5BFF; PRICE = 0xFFCF3A2C;
                OK = 0xFF0F9D63; WARN = 0xFFB9720A; DANGER = 0xFFD63B30;
                HANDLE = 0x33172854; ROW_LOW_BG = 0xFFEAF6F0; ROW_LOW_STROKE = 0x4D0F9D63;
                ROW_LOW_TEXT = 0xFF0B7A4E; RIPPLE = 0x14172854; HEAD_TOP = 0xFFE7EDFC; HEAD_BOTTOM = 0xFFFFFFFF;
            }
        }
        return night;
    }

    // ---------------- metrics ----------------
    public static int screenW(Context c) {
        // With no context the width falls back to 320 px and the height to 640 px.
        return c == null ? 320 : c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenH(Context c) {
        return c == null ? 640 : c.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Rounds to whole pixels; a null context means density 1. Example: 24 dp at density 2.75 is 66
     * px.
     */
    public static int dp(Context c, float v) {
        if (c == null) return Math.round(v);
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Panel width: leaves edge breathing room. */
    public static int panelWidth(Context c) {
        // Caps the width at 340 dp but keeps 12 dp free on each side. Example at density 3 on a
        // 1080 px screen: min(1020, 1080 − 72) = 1008 px.
        return Math.min(dp(c, 340), screenW(c) - dp(c, 24));
    }

    // ---------------- typography ----------------
    public static Typeface medium() {
        // Created once and cached in the static field.
        if (medium == null) medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        return medium;
    }

    public static Typeface heavy() {
        if (heavy == null) heavy = Typeface.create("sans-serif", Typeface.BOLD);
        return heavy;
    }

    /**
     * The size is in sp. Font padding is turned off so the view's height follows the text size
     * rather than the font's extra ascent and descent.
     */
    public static TextView tv(Context c, CharSequence s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        return t;
    }

    public static TextView body(Context c, CharSequence s) {
        // TEXT2 is read at call time, so the colour comes from the palette current then.
        return tv(c, s, SP_BODY, TEXT2);
    }

    public static TextView caption(Context c, CharSequence s) {
        return tv(c, s, SP_CAPTION, TEXT3);
    }

    public static TextView head(Context c, CharSequence s) {
        TextView t = tv(c, s, SP_HEAD, TEXT);
        t.setTypeface(medium());
        return t;
    }

    /** 17sp headline, medium weight. */
    public static TextView title(Context c, CharSequence s) {
        TextView t = tv(c, s, SP_TITLE, TEXT);
        t.setTypeface(medium());
        return t;
    }

    /** Small letter-spaced section label. */
    public static TextView section(Context c, CharSequence s) {
        TextView t = tv(c, s, SP_MICRO, TEXT3);
        t.setTypeface(medium());
        try {
            // If setting the letter spacing throws, the label keeps default spacing.
            t.setLetterSpacing(0.12f);
        } catch (Throwable ignored) {
        }
        return t;
    }

    /**
     * Price typography: heavy sans-serif-bold, the yuan sign smaller and dimmed.
     */
    public static TextView price(Context c, long cents, float sp, int color) {
        // Formats cents as yuan with two decimals using a dot separator. Example: 1999 becomes
        // "19.99", giving "¥19.99"; −50 becomes "¥-0.50".
        String n = String.format(java.util.Locale.CHINA, "%.2f", cents / 100.0);
        android.text.SpannableStringBuilder b =
                new android.text.SpannableStringBuilder("\u00a5").append(n);
        // The sign at index 0 is sized at 62% of sp, rounded and given in dip units. Example: sp
        // 20 gives 12.
        b.setSpan(new android.text.style.AbsoluteSizeSpan(
                        Math.round(sp * 0.62f), true), 0, 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // ANDs the alpha byte with 0xB3 and keeps the RGB bits, so an opaque colour is dimmed to
        // about 70%. Example: 0xFFFFC759 becomes 0xB3FFC759.
        b.setSpan(new android.text.style.ForegroundColorSpan(
                        color & 0xB3FFFFFF), 0, 1,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView t = tv(c, b, sp, color);
        t.setTypeface(heavy());
        return t;
    }

    // ---------------- drawables ----------------
    public static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable box(Context c, int color, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable d = round(c, color, radiusDp);
        // The stroke is skipped when the alpha byte is zero. Its width is at least 1 px, so 1 dp
        // still draws at low density.
        if ((stroke >>> 24) != 0) d.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return d;
    }

    public static GradientDrawable gradient(Context c, float radiusDp, int a, int b) {
        // Two-stop gradient running from the top-left corner to the bottom-right corner.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{a, b});
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static Drawable ripple(int rippleColor, Drawable content) {
        // No mask is passed, so the ripple is bounded by the content drawable.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    // ---------------- components ----------------
    /** Gradient primary button — the single most important action on a surface. */
    public static TextView primary(Context c, String s, final View.OnClickListener onClick) {
        // onClick must be non-null, because the handler calls it without a check. The gradient
        // uses ACCENT and ACCENT_VIOLET as they are at build time. The button fills the width and
        // is 44 dp tall.
        TextView t = tv(c, s, 13f, 0xFFFFFFFF);
        t.setTypeface(medium());
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(0x40FFFFFF, gradient(c, 13f, ACCENT, ACCENT_VIOLET)));
        t.setOnClickListener(v -> handlePrimaryClick(onClick, v));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 44)));
        press(t);
        return t;
    }

    /** Neutral button for non-destructive secondary actions. */
    public static TextView secondary(Context c, String s, final View.OnClickListener onClick) {
        // onClick must be non-null; this button gets haptics and press scaling like primary().
        TextView t = tv(c, s, SP_BODY, TEXT);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(0x1FFFFFFF, box(c, CARD_HI2, 12f, STROKE_SOFT, 1f)));
        t.setOnClickListener(v -> handleSecondaryClick(onClick, v));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 42)));
        press(t);
        return t;
    }

    /** Destructive action: tinted surface (NOT a flat saturated slab). */
    public static TextView danger(Context c, String s, final View.OnClickListener onClick) {
        // The fill, stroke and ripple reuse the night DANGER RGB as fixed values at low alpha, so
        // only the text colour follows the palette.
        TextView t = tv(c, s, SP_BODY, DANGER);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(0x33F87171, box(c, 0x14F87171, 12f, 0x4DF87171, 1f)));
        t.setOnClickListener(v -> handleDangerClick(onClick, v));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 42)));
        press(t);
        return t;
    }

    /** Tertiary text action. */
    public static TextView ghost(Context c, String s, final View.OnClickListener onClick) {
        // Has no haptic and no press scaling, and the background is a transparent rounded shape,
        // so only the ripple shows. onClick must be non-null.
        TextView t = tv(c, s, 12f, TEXT2);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(0x14FFFFFF, round(c, 0x00000000, 12f)));
        t.setOnClickListener(v -> handleGhostClick(onClick, v));
        t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 42)));
        return t;
    }

    /** Compact selectable chip. */
    public static TextView chip(Context c, CharSequence s, boolean selected) {
        // The text is 11 sp. A selected chip gets white text on the accent gradient; an unselected
        // one gets TEXT2 on a CARD_HI box.
        TextView t = tv(c, s, SP_MICRO + 1.5f, selected ? 0xFFFFFFFF : TEXT2);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setBackground(selected
                ? ripple(0x33FFFFFF, gradient(c, 9f, ACCENT, ACCENT_VIOLET))
                : ripple(0x1FFFFFFF, box(c, CARD_HI, 9f, STROKE_SOFT, 1f)));
        int px = dp(c, 10);
        t.setPadding(px, dp(c, 7), px, dp(c, 7));
        return t;
    }

    /** Small status pill. */
    public static TextView pill(Context c, CharSequence s, int fg, int bg, int stroke) {
        TextView t = tv(c, s, SP_MICRO, fg);
        t.setTypeface(medium());
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        GradientDrawable d = round(c, bg, 8f);
        // Same alpha-byte rule as box(). Pass a stroke of 0 to omit the outline.
        if ((stroke >>> 24) != 0) d.setStroke(Math.max(1, dp(c, 0.8f)), stroke);
        t.setBackground(d);
        int px = dp(c, 8);
        t.setPadding(px, dp(c, 4), px, dp(c, 4));
        return t;
    }

    /** The per-source platform badge, same bg/fg/stroke recipe as
     *  {@link #pill} so the two sit in one visual family. */
    public static TextView platformBadge(Context c, String src) {
        // The source goes through Src.orPdd before each lookup. The stroke is badgeFg with its
        // alpha byte masked by 0x66.
        String s = Src.orPdd(src);
        TextView t = tv(c, Src.badge(s), SP_MICRO, Src.badgeFg(s));
        t.setTypeface(medium());
        t.setGravity(Gravity.CENTER);
        GradientDrawable d = round(c, Src.badgeBg(s), 6f);
        d.setStroke(Math.max(1, dp(c, 0.8f)), Src.badgeFg(s) & 0x66FFFFFF);
        t.setBackground(d);
        int px = dp(c, 6);
        t.setPadding(px, dp(c, 3), px, dp(c, 3));
        return t;
    }

    /** Round / rounded icon tile hosting a one-char glyph. */
    public static TextView iconTile(Context c, String glyph, int sizeDp, boolean accent) {
        // The glyph is 14 sp for tiles of 34 dp or more, otherwise 11 sp. The corner radius is
        // half the size, so the tile is a circle; for example, 40 dp gives a 20 dp radius.
        TextView t = tv(c, glyph, sizeDp >= 34 ? 14 : 11, 0xFFFFFFFF);
        t.setTypeface(medium());
        t.setGravity(Gravity.CENTER);
        t.setBackground(accent
                ? gradient(c, sizeDp / 2f, ACCENT, ACCENT_VIOLET)
                : box(c, CARD_HI2, sizeDp / 2f, STROKE_SOFT, 1f));
        t.setLayoutParams(sizeLp(c, sizeDp, sizeDp));
        return t;
    }

    /** The one card/sheet/menu surface look. */
    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        // Uses 18 dp corners with the STROKE outline, and a 16 dp elevation for the shadow.
        l.setBackground(box(c, CARD, 18f, STROKE, 1f));
        l.setElevation(dp(c, 16));
        return l;
    }

    public static LinearLayout sheet(Context c) {
        LinearLayout l = card(c);
        // card() plus inner padding of 16 dp on the sides and 14 dp at top and bottom.
        l.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        return l;
    }

    /** Slim close affordance ("✕"). */
    public static TextView close(Context c, final Runnable onTap) {
        // A 32 × 32 dp square with 9 dp corners.
        TextView t = tv(c, "\u2715", SP_BODY + 0.5f, TEXT2);
        t.setGravity(Gravity.CENTER);
        t.setBackground(ripple(0x24FFFFFF, box(c, CARD_HI2, 9f, STROKE_SOFT, 1f)));
        t.setOnClickListener(new RunnableClickListener(onTap, 3));
        t.setLayoutParams(sizeLp(c, 32, 32));
        press(t);
        return t;
    }

    static void closeClick(final Runnable onTap, View v) {
        // Haptics run before the callback; a null onTap only gives the haptic.
        haptic(v);
        if (onTap != null) onTap.run();
    }

    /** Virtual-key haptic on the view; failures are ignored. */
    public static void haptic(View v) {
        // Null views are ignored.
        if (v != null) try {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Throwable ignored) {
        }
    }

    static void overlayClick(final Runnable onDismiss, View v) {
        // Null-safe, unlike the button handlers.
        if (onDismiss != null) onDismiss.run(); // dismiss, no haptic
    }

    private static void handleGhostClick(final View.OnClickListener onClick, View v) {
        // onClick must be non-null.
        onClick.onClick(v); // no haptic
    }

    private static void handleDangerClick(final View.OnClickListener onClick, View v) {
        // onClick must be non-null.
        haptic(v);
        onClick.onClick(v);
    }

    private static void handleSecondaryClick(final View.OnClickListener onClick, View v) {
        // onClick must be non-null.
        haptic(v);
        onClick.onClick(v);
    }

    private static void handlePrimaryClick(final View.OnClickListener onClick, View v) {
        // onClick must be non-null.
        haptic(v); // forwards to the real action after haptics
        onClick.onClick(v);
    }

    // ---------------- containers ----------------
    /** Full-screen dismiss-on-tap scrim root. */
    public static FrameLayout overlay(Activity a, boolean scrim, final Runnable onDismiss) {
        FrameLayout f = new FrameLayout(a);
        // With scrim false the root is transparent but still catches taps and calls onDismiss.
        f.setBackgroundColor(scrim ? SCRIM : 0x00000000);
        f.setOnClickListener(new RunnableClickListener(onDismiss, 2));
        return f;
    }

    /** Paints the system bars with BG; the light-bar flags are cleared for the night palette
     *  and set for the day one; failures are ignored. */
    public static void darkWindow(Activity a) {
        if (a == null) return;
        try {
            // BG is read now, so call this after apply().
            a.getWindow().setStatusBarColor(BG);
            a.getWindow().setNavigationBarColor(BG);
            View dv = a.getWindow().getDecorView();
            // Clearing the light-bar flags keeps the bar icons drawn light on the dark BG; setting
            // them draws the icons dark on the day BG.
            int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            dv.setSystemUiVisibility(nightApplied ? dv.getSystemUiVisibility() & ~light
                    : dv.getSystemUiVisibility() | light);
        } catch (Throwable ignored) {
        }
    }

    /** Adds a full-screen child to the activity's decor view. */
    public static void attach(Activity a, View v) {
        // Null activity or view is a no-op. The view fills the whole decor view.
        if (a == null || v == null) return;
        ((ViewGroup) a.getWindow().getDecorView()).addView(v,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Detach the view from its parent. */
    public static void dismiss(View v) {
        try {
            // A view with no ViewGroup parent is left as is.
            if (v != null && v.getParent() instanceof ViewGroup)
                ((ViewGroup) v.getParent()).removeView(v);
        } catch (Throwable ignored) {
        }
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically within the row.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    // ---------------- layout params ----------------
    public static LinearLayout.LayoutParams wrapLp(Context c) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams weightLp(Context c, float w) {
        // A width of 0 with weight w lets the row share its leftover width by weight.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    public static LinearLayout.LayoutParams sizeLp(Context c, int wDp, int hDp) {
        return new LinearLayout.LayoutParams(dp(c, wDp), dp(c, hDp));
    }

    public static LinearLayout.LayoutParams top(Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, topDp);
        return p;
    }

    public static LinearLayout.LayoutParams match(Context c, float bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(c, bottomDp);
        return p;
    }

    /** Flexible stretch helper for any linear stack. */
    public static View space(final Context c) {
        // The height is fixed at max(1 px, 1 dp). With zero width and weight 1 in a horizontal
        // row, it absorbs the leftover width.
        final int h = Math.max(1, dp(c, 1));
        View v = new View(c) {
            @Override
            public void onMeasure(int ws, int hs) {
                // The width follows whatever the parent allows, but the height stays h.
                setMeasuredDimension(
                        resolveSize(0, ws), h);
            }
        };
        v.setLayoutParams(
                new LinearLayout.LayoutParams(0, h, 1f));
        return v;
    }

    public static View gap(Context c, float hDp) {
        View v = new View(c);
        // Fixed-height, full-width spacer with no background.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, hDp)));
        return v;
    }

    public static View hline(Context c) {
        View v = new View(c);
        v.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1))));
        // The colour is fixed and does not follow apply().
        v.setBackgroundColor(0x14FFFFFF);
        return v;
    }

    public static View vline(Context c) {
        View v = new View(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(c, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        // 10 dp sides and 2 dp top and bottom keep the divider off its neighbours.
        p.setMargins(dp(c, 10), dp(c, 2), dp(c, 10), dp(c, 2));
        v.setLayoutParams(p);
        v.setBackgroundColor(0x14FFFFFF);
        return v;
    }

    /** Press feedback beyond the ripple (which only shows on taps that start on it). */
    public static void press(final View v) {
        if (v == null) return;
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View tv, MotionEvent e) {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    // Shrinks to 96% over 90 ms on touch down; up or cancel restores full scale
                    // over 140 ms.
                    tv.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90)
                            .setInterpolator(new DecelerateInterpolator()).start();
                } else if (act == MotionEvent.ACTION_UP
                        || act == MotionEvent.ACTION_CANCEL) {
                    tv.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                }
                // Returning false lets the event continue to click handling and the ripple.
                return false;
            }
        });
    }

    /** 180ms fade + 0.94→1.0 scale-in for newly-created panels. */
    public static void enter(View v) {
        if (v == null) return;
        // The start state is set before the animation so the first frame is already hidden.
        v.setAlpha(0f);
        v.setScaleX(0.94f);
        v.setScaleY(0.94f);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Centered layout param for the card layer. */
    public static FrameLayout.LayoutParams centerLp(Context c, int widthPx) {
        // A widthPx of 0 or less gives MATCH_PARENT; the height wraps.
        return new FrameLayout.LayoutParams(
                widthPx > 0 ? widthPx : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /** Full-bleed child with uniform margin (scroll body). */
    public static FrameLayout.LayoutParams fillLp(int marginDp, Context c) {
        // Note the argument order: the margin comes first, then the context. The same margin goes
        // on all four sides.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int m = dp(c, marginDp);
        p.setMargins(m, m, m, m);
        return p;
    }

    /** Top-centered child with a top margin. */
    public static FrameLayout.LayoutParams topCenterLp(Context c, int widthPx, int topDp) {
        // Same width rule as centerLp(); the child is pinned to the top and centred horizontally.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                widthPx > 0 ? widthPx : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        p.topMargin = dp(c, topDp);
        return p;
    }
}
