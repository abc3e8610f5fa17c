/*
 * Builds a single scrolling settings screen in code and keeps its status cards in step with the
 * system: storage access, the local IPC server and the battery or auto-start setup. onCreate
 * starts the IPC service, schedules KeepAlive and builds every card. It then calls the refresh
 * methods, which need the view fields that the card builders fill in. onResume runs those
 * refreshes again and reopens the database on the first resume after storage access is granted.
 * Small SharedPreferences flags record when the battery settings page was opened and whether the
 * user confirmed the setting, so the follow-up question can be asked at most once per visit to
 * that page.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

/**
 * 模块自带的主界面：运行状态（存储权限 / 跨进程通道 / 后台常驻）、界面主题、
 * 「查库」「库文件」入口、启用步骤和打赏。
 */
public class MainActivity extends Activity {

    /** 电池引导相关的存储键：上次询问时刻 / 用户确认 / 不再提示 */
    private static final String K_ACK = "battery_ack";
    private static final String K_ASKED = "battery_asked_at";
    private static final String K_NOASK = "battery_no_ask";
    /** 最近一次打开电池设置页的时刻 */
    private static final String K_TRY = "battery_try_at";
    /**
     * Name of the private SharedPreferences file that holds every battery-guidance key above;
     * residentPrefs opens it.
     */
    private static final String PREF_RESIDENT = "seagull_resident";
    /**
     * Request code for the notification permission; onRequestPermissionsResult only logs the
     * outcome of this request.
     */
    private static final int REQ_NOTIF = 4472;

    /**
     * The battery card's views, filled by batteryCard; refreshBatteryCard returns early while
     * batteryDesc is still null.
     */
    private View batteryCardRef;
    private TextView batteryDesc;
    private TextView batteryPill;
    private TextView channelDesc;
    private View channelDot;
    private TextView channelPill;
    /**
     * True only after Config and PriceDb both initialised without throwing; ensureReady retries
     * initDb while it is false.
     */
    private boolean dbReady;
    /**
     * Whether storage access was granted at the previous check; onResume compares against it so
     * initDb runs only on a not-granted to granted change.
     */
    private boolean lastGranted;
    /**
     * Storage-permission card and its dot, text and pill, assigned in onCreate and statusCard(…,
     * true); refreshPerm restyles them and turns their click handlers on or off.
     */
    private LinearLayout permCard;
    private TextView permDesc;
    /**
     * Set the first time showPermDialogOnce shows its dialog and never cleared here, so each
     * Activity instance shows it at most once.
     */
    private boolean permDialogShown;
    private View permDot;
    private TextView permPill;

    /** 按日夜模式切换状态栏 / 导航栏图标深浅 */
    private void applyStatusBarIcons() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            int flags = 0;
            if (sdk >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    BarAppearance.setBarAppearance(controller, !Ui.isNight()
                            ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : flags);
                    return;
                }
            }
            if (!Ui.isNight()) {
                flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            int vis = sdk >= Build.VERSION_CODES.O && !Ui.isNight() ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags;
            getWindow().getDecorView().setSystemUiVisibility(vis);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Label and message are read once when the sheet opens, so the fourth option flips the acked
     * value captured here, not a value re-read at click time.
     */
    private void showResidentDialog() {
        boolean acked = userAcked();
        String[] opts = {
                "允许电池无限制（推荐）",
                "打开「自启动管理」（允许被其它 App 拉起）",
                "打开本应用系统设置",
                acked ? "取消「已设置为无限制」标记（重新按系统判断）"
                        : "我已在系统里设为「无限制」（标记为已设置）",
        };
        // Message priority: a real system exemption wins over the user's own mark, and the
        // unmarked text explains how to use option 4.
        String msg;
        if (nativeIgnoring()) {
            msg = "系统已允许「电池无限制」，下面几项按需再开。";
        } else if (acked) {
            msg = "已按你的确认标记为「无限制」（ROM 的省电开关模块读不到）。"
                    + "若之后进程仍被冻结，说明系统没真正放行 —— 再去系统页面确认一次。";
        } else {
            msg = "MIUI / HyperOS 的「无限制」不写进系统白名单，模块读不到 —— "
                    + "在系统页面设好之后，回来选第 4 项标记一下，这张卡就不会再显示「未设置」。";
        }
        // Options map by index: 0 requests the exemption, 1 tries the vendor auto-start pages, 2
        // opens app details, and any other index toggles the stored mark.
        showSheet("后台常驻设置", msg, opts, i -> {
            if (i == 0) {
                askBattery();
            } else if (i == 1) {
                askAutoStart();
            } else if (i == 2) {
                openAppSettings();
            } else {
                // 第四项切换「已设置」标记
                residentPrefs().edit().putBoolean(K_ACK, !acked).apply();
                // Restyles the card at once so the new mark shows without waiting for onResume.
                refreshBatteryCard();
                toast(acked ? "已取消标记，重新按系统状态判断"
                        : "已记录。如果之后进程仍被冻结，说明系统没真正放行");
            }
        });
    }

    /** 底部选项面板：标题 + 说明 + 一列选项，点选后关闭并回调序号 */
    private void showSheet(String title, String msg, String[] items, IntConsumer onPick) {
        // Any failure while building or showing the sheet is logged and swallowed, so a bad layout
        // never crashes the caller.
        try {
            LinearLayout c = Ui.column(this);
            c.setBackground(Ui.box(this, Ui.CARD, 18.0F, Ui.STROKE, 1.0F));
            c.setPadding(dp(6), dp(16), dp(6), dp(10));

            TextView head = Ui.tv(this, title, 15.5F, Ui.TEXT);
            head.setTypeface(Ui.medium());
            head.setPadding(dp(14), 0, dp(14), 0);
            // The title gets 6 dp below it when a message follows and 12 dp when it stands alone;
            // empty and null messages are both treated as absent.
            c.addView(head, Ui.match(this, msg != null && !msg.isEmpty() ? 6.0F : 12.0F));
            if (msg != null && !msg.isEmpty()) {
                TextView sub = Ui.tv(this, msg, 11.0F, Ui.TEXT3);
                sub.setLineSpacing(dp(3), 1f);
                sub.setPadding(dp(14), 0, dp(14), 0);
                c.addView(sub, Ui.match(this, 12.0F));
            }

            // Created before the items so each click listener can capture it and dismiss it.
            Dialog dialog = new Dialog(this);
            for (int i = 0; i < items.length; i++) {
                TextView item = Ui.tv(this, items[i], 13.0F, Ui.TEXT2);
                item.setPadding(dp(14), dp(13), dp(14), dp(13));
                item.setBackground(Ui.ripple(Ui.RIPPLE, Ui.round(this, Ui.CARD_HI, 12.0F)));
                final int idx = i;
                // Dismisses first, then reports the index, so a callback that opens another dialog
                // or page does not sit under this sheet.
                item.setOnClickListener(v -> {
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {
                    }
                    onPick.accept(idx);
                });
                c.addView(item, Ui.match(this, 6.0F));
            }
            // The no-title feature must be requested before setContentView, or the framework
            // rejects it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(c);
            dialog.show();
            Window w = dialog.getWindow();
            // The window only exists after show(); its background is made transparent so the
            // rounded card shows through.
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(0));
                // Width is the screen minus 48 dp, capped at 430 dp, with wrap-content height;
                // e.g. a 1080 px screen at density 3 gives min(1080-144, 1290) = 936 px.
                w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(430)), -2);
            }
        } catch (Throwable t) {
            L.e("选择面板弹出失败", t);
        }
    }

    private SharedPreferences residentPrefs() {
        return getSharedPreferences(PREF_RESIDENT, Context.MODE_PRIVATE);
    }

    /** 用户确认过「已设置为无限制」 */
    private boolean userAcked() {
        // Any failure reading prefs counts as not confirmed.
        try {
            return residentPrefs().getBoolean(K_ACK, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 在系统电池优化白名单里 */
    private boolean nativeIgnoring() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // True only when the system reports this package as exempt from battery optimisation;
            // a null service or any exception yields false.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Three states in priority order: system exemption, user mark, neither. Each state picks its
     * own text, colours and pill label, and any evidence text from KeepAlive is added on a second
     * line.
     */
    private void refreshBatteryCard() {
        if (batteryDesc == null) {
            return;
        }
        boolean native_ = nativeIgnoring();
        boolean acked = userAcked();
        String lead;
        if (native_) {
            lead = "系统已允许电池无限制 · 被系统清掉后 10 分钟内自动复活";
        } else if (acked) {
            lead = "已设为「无限制」（ROM 开关读不到，按你的确认计）"
                    + "· 被系统清掉后 10 分钟内复活";
        } else {
            lead = "未设置 · 进程被冻结后比价只剩本平台一个库";
        }
        String note = KeepAlive.evidence(this);
        batteryDesc.setText(note.isEmpty() ? lead : lead + "\n" + note);
        // Colour chain: the exempt state colours everything with one colour; the unmarked state
        // uses a separate warning tint for the pill; the marked state reuses the description
        // colour.
        int color = native_ ? -8658000 : (!acked ? -2641574 : -3950849);
        int pillC = native_ ? color : (!acked ? -13732 : color);
        int pillBg = native_ ? 0x2234d399 : (!acked ? 654032676 : 645553407);
        int pillEdge = native_ ? 0x3334d399 : (!acked ? 1308344100 : 1031429375);
        batteryDesc.setTextColor(color);
        batteryPill.setText(native_ ? "已允许" : (acked ? "已标记" : "去设置"));
        batteryPill.setTextColor(pillC);
        batteryPill.setBackground(Ui.box(this, pillBg, 8.0F, pillEdge, 0.8f));
        // Listeners are set again on every refresh, so the card and pill open the resident dialog
        // in every state.
        batteryCardRef.setClickable(true);
        batteryCardRef.setOnClickListener(new MainClickListener(this, 3));
        batteryPill.setOnClickListener(new MainClickListener(this, 2));
    }

    private void refreshPerm() {
        if (permDot == null) {
            return;
        }
        // Perms.missingDesc returning null is the single test for "granted" used throughout this
        // class.
        boolean ok = Perms.missingDesc(this) == null;
        permDot.setBackground(Ui.round(this, ok ? -13315175 : -495247, 4.0F));
        permDesc.setText(ok ? "已授权 · 库目录可读写" : "未授权 · 点此打开系统设置，允许「所有文件访问」");
        permDesc.setTextColor(ok ? -8658000 : -25701);
        permPill.setText(ok ? "已授权" : "去授权");
        permPill.setTextColor(ok ? -8658000 : -25701);
        permPill.setBackground(Ui.box(this, ok ? 0x2234d399 : 0x26f87171, 8.0F, ok ? 0x3334d399 : 1308127601, 0.8f));
        permCard.setBackground(Ui.box(this, Ui.CARD, 16.0F, ok ? Ui.STROKE : 0x40f87171, 1.0F));
        // 已授权：卡片不再响应点击
        if (ok) {
            permCard.setOnClickListener(null);
            permCard.setClickable(false);
            permPill.setOnClickListener(null);
        } else {
            permCard.setClickable(true);
            permCard.setOnClickListener(new MainClickListener(this, 4));
            permPill.setOnClickListener(new MainClickListener(this, 5));
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the topmost open panel, checked in this fixed order, and the
        // Activity's own back handling runs only when none is showing.
        if (DonatePanel.isShowing()) {
            DonatePanel.detach();
            return;
        }
        if (LibraryPanel.isShowing()) {
            LibraryPanel.detach();
            return;
        }
        if (LibFilesPanel.isShowing()) {
            LibFilesPanel.detach();
            return;
        }
        if (TimeRangePanel.isShowing()) {
            TimeRangePanel.detach();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and window colours are applied before any view is built, so every card picks up
        // the current day or night palette.
        Ui.apply(this);
        Ui.darkWindow(this);
        getWindow().setBackgroundDrawable(Ui.round(this, Ui.BG, 0.0F));
        // Seeds the granted state so onResume, which runs right after onCreate, does not treat the
        // first check as a newly granted permission.
        lastGranted = Perms.missingDesc(this) == null;

        // 确保 IPC 服务和定时器在跑
        try {
            // Android 8 and later requires startForegroundService for a service started from here.
            Intent it = new Intent(this, IpcService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it);
            } else {
                startService(it);
            }
        } catch (Throwable t) {
            L.i("启动常驻服务失败 -> " + t);
            // Fallback when the service cannot start: the server runs inside this process instead
            // of the service.
            IpcServer.start(this); // 服务起不来时至少直接起服务器
        }
        KeepAlive.schedule(this);
        // On Android 13 and later this may show the system prompt; its result arrives in
        // onRequestPermissionsResult.
        askNotificationPermission();
        L.i("权限检测 granted=" + Perms.storageGranted(this)
                + " sharedWritable=" + Perms.sharedWritable()
                + " dir=" + Dir.sharedLibDir()
                + " 缺失=" + Perms.missingDesc(this));

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        sv.setFillViewport(true);

        LinearLayout root = Ui.column(this);
        int pad = dp(18);
        root.setPadding(pad, dp(10), pad, dp(28));
        sv.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(heroCard(), Ui.match(this, 18.0F));

        root.addView(Ui.section(this, "运行状态"), Ui.match(this, 8.0F));
        // permCard must be assigned before refreshPerm runs, because refreshPerm styles it
        // directly.
        permCard = statusCard("存储权限", true);
        root.addView(permCard, Ui.match(this, 8.0F));
        root.addView(statusCard("跨进程通道", false), Ui.match(this, 8.0F));
        root.addView(batteryCard(), Ui.match(this, 18.0F));
        // Called only after the status cards exist; the refreshes return early while their fields
        // are still null. The battery card refreshes itself inside batteryCard.
        refreshPerm();
        refreshChannel();

        root.addView(Ui.section(this, "界面主题"), Ui.match(this, 8.0F));
        root.addView(themeCard(), Ui.match(this, 18.0F));

        root.addView(Ui.section(this, "数据入口"), Ui.match(this, 8.0F));
        root.addView(entryCard("查", "查库", "按名称、日期、序号搜索全部购买记录",
                new MainClickListener(this, 6)), Ui.match(this, 8.0F));
        root.addView(entryCard("库", "库文件", "分平台设当前库 · 合并 · 导出 Excel · 删除",
                new MainClickListener(this, 7)), Ui.match(this, 18.0F));

        root.addView(Ui.section(this, "启用步骤"), Ui.match(this, 8.0F));
        root.addView(stepsCard(), Ui.match(this, 18.0F));

        root.addView(donateCard(), Ui.match(this, 18.0F));

        TextView foot = Ui.caption(this,
                "库目录  " + (Dir.sharedLibDir() == null ? "（外部存储不可用）" : Dir.sharedLibDir().getAbsolutePath())
                        + "\nexample-dev  ·  v" + Config.VERSION + "  ·  " + Config.BUILD_DATE + "  ·  完全本地，不联网");
        foot.setLineSpacing(dp(3), 1f);
        root.addView(foot);

        setContentView(sv);
        // The database is opened last, after the UI is set, so a failure only clears dbReady and
        // is logged while the screen still shows.
        initDb();
    }

    private void initDb() {
        // Both steps use the application context; if either throws, dbReady stays false and
        // ensureReady will try again.
        try {
            Config.init(getApplicationContext());
            PriceDb.get().init(getApplicationContext());
            dbReady = true;
        } catch (Throwable t) {
            dbReady = false;
            L.e("初始化数据库失败", t);
        }
    }

    // ----------------------------------------------------------------------
    // 卡片 / 项
    // ----------------------------------------------------------------------

    private View heroCard() {
        LinearLayout c = Ui.column(this);
        GradientDrawable gd = Ui.gradient(this, 20.0F, Ui.HEAD_TOP, Ui.HEAD_BOTTOM);
        // dp(1) truncates to 0 below density 1, so the stroke is clamped to at least 1 px.
        gd.setStroke(Math.max(1, dp(1)), Ui.STROKE);
        c.setBackground(gd);
        c.setElevation(dp(10));
        c.setPadding(dp(18), dp(18), dp(18), dp(16));

        TextView tag = Ui.tv(this, "LSPOSED 模块 · 本地比价库", 9.5F, Ui.ACCENT);
        tag.setLetterSpacing(0.14f);
        tag.setTypeface(Ui.medium());
        c.addView(tag, Ui.match(this, 8.0F));

        TextView title = Ui.tv(this, "历史订单比价", 22.0F, Ui.TEXT);
        title.setTypeface(Ui.medium());
        c.addView(title, Ui.match(this, 6.0F));

        TextView sub = Ui.tv(this, "拼多多 / 淘宝 / 京东，一件商品翻出你买过几次、每次多少钱。", 11.5F, Ui.TEXT2);
        sub.setLineSpacing(dp(3), 1f);
        c.addView(sub, Ui.match(this, 12.0F));

        LinearLayout chips = Ui.row(this);
        chips.addView(Ui.pill(this, "v" + Config.VERSION, Ui.TEXT2, Ui.STROKE, Ui.STROKE));
        LinearLayout.LayoutParams lp1 = Ui.wrapLp(this);
        lp1.leftMargin = dp(6);
        // ANDing the tint mask with the accent colour keeps the mask's alpha and the colour's
        // channels where both have bits set, giving translucent fills and edges.
        chips.addView(Ui.pill(this, "纯本地", Ui.OK, 0x2234d399 & Ui.OK, 0x3334d399 & Ui.OK), lp1);
        LinearLayout.LayoutParams lp2 = Ui.wrapLp(this);
        lp2.leftMargin = dp(6);
        chips.addView(Ui.pill(this, "三平台", Ui.ACCENT_VIOLET, 0x267a5cff & Ui.ACCENT_VIOLET,
                0x337a5cff & Ui.ACCENT_VIOLET), lp2);
        c.addView(chips);
        return c;
    }

    /** 界面主题：跟随系统 / 白天 / 夜间 */
    private View themeCard() {
        LinearLayout c = Ui.column(this);
        int pad = dp(14);
        c.setBackground(Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F));
        c.setPadding(pad, dp(12), pad, dp(12));

        // Pill index i is used directly as the mode value, so the label order must match the order
        // of Ui's theme modes.
        int mode = Ui.themeMode();
        String[] labels = {"跟随系统", "白天模式", "夜间模式"};
        LinearLayout row = Ui.row(this);
        for (int i = 0; i < labels.length; i++) {
            boolean on = mode == i;
            TextView p = Ui.pill(this, labels[i], on ? 0xFFFFFFFF : Ui.TEXT2,
                    on ? Ui.ACCENT : Ui.CARD_HI, on ? Ui.ACCENT : Ui.STROKE);
            p.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            p.setPadding(dp(6), dp(9), dp(6), dp(9));
            p.setMinHeight(dp(34));
            p.setOnClickListener(new IndexedClickListener(this, i, 1));
            LinearLayout.LayoutParams lp = Ui.weightLp(this, 1.0F);
            if (i > 0) {
                lp.leftMargin = dp(6);
            }
            row.addView(p, lp);
        }
        c.addView(row);

        TextView tip = Ui.caption(this,
                "改完立即生效。选「白天」或「夜间」后，宿主 App 里的悬浮球菜单、比价面板也会同步换色。");
        tip.setLineSpacing(dp(2), 1f);
        tip.setPadding(0, dp(8), 0, 0);
        c.addView(tip);
        return c;
    }

    /**
     * Tapping the current mode does nothing; any other mode is stored, then recreate() rebuilds
     * the Activity so every card is redrawn with the new palette.
     */
    void selectTheme(int mode) {
        if (Ui.themeMode() == mode) {
            return;
        }
        Ui.setThemeMode(mode);
        recreate();
    }

    private void toast(String msg) {
        // Toast failures are ignored so feedback can never break a click handler.
        try {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
    }

    /** 可点击的大入口卡片（查库 / 库文件） */
    private View entryCard(String glyph, String title, String sub, View.OnClickListener cb) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.ripple(0x14ffffff, Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F)));
        row.setPadding(dp(14), dp(14), dp(12), dp(14));
        row.setElevation(dp(4));

        row.addView(Ui.iconTile(this, glyph, 38, true));

        LinearLayout text = Ui.column(this);
        text.addView(Ui.head(this, title));
        TextView hint = Ui.tv(this, sub, 10.5F, Ui.TEXT3);
        hint.setLineSpacing(dp(2), 1f);
        hint.setPadding(0, dp(3), 0, 0);
        text.addView(hint);
        LinearLayout.LayoutParams tlp = Ui.weightLp(this, 1.0F);
        tlp.leftMargin = dp(12);
        row.addView(text, tlp);

        TextView arrow = Ui.tv(this, "›", 15.0F, Ui.TEXT2);
        arrow.setPadding(dp(4), 0, 0, 0);
        row.addView(arrow);

        // Haptic feedback fires before the caller's action.
        row.setOnClickListener(v -> {
            Ui.haptic(v);
            cb.onClick(v);
        });
        Ui.press(row);
        return row;
    }

    /** 数据库就绪检查；缺权限先弹权限提示，没有库文件则提示先建库 */
    private boolean ensureReady() {
        // Order matters: without storage access the dialog shows and nothing else is tried; next a
        // failed earlier init is retried; last the database must report ready, meaning at least
        // one library has been built.
        if (Perms.missingDesc(this) != null) {
            showPermDialogOnce();
            return false;
        }
        if (!dbReady) {
            initDb();
        }
        if (!PriceDb.get().ready()) {
            Toast.makeText(this, "还没有库文件，请先在拼多多/淘宝/京东里点「建库」采集订单",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /** 状态卡片：左侧圆点 + 标题 + 说明，右侧胶囊（通道卡的胶囊用来重启） */
    private LinearLayout statusCard(String title, boolean button) {
        // Shared builder for the two status cards. The button flag only picks which set of fields
        // gets the views: true wires the storage card, false wires the channel card, whose pill
        // restarts the channel.
        LinearLayout c = Ui.column(this);
        int pad = dp(14);
        c.setBackground(Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F));
        c.setPadding(pad, dp(13), pad, dp(13));

        LinearLayout row = Ui.row(this);

        View dot = new View(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(8), dp(8));
        dlp.rightMargin = dp(10);
        row.addView(dot, dlp);

        LinearLayout text = Ui.column(this);
        TextView h = Ui.head(this, title);
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        text.addView(h);
        TextView d = Ui.caption(this, "检测中…");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        d.setLineSpacing(dp(2), 1f);
        d.setPadding(0, dp(3), 0, 0);
        text.addView(d);
        row.addView(text, Ui.weightLp(this, 1.0F));

        // Placeholder pill until refreshPerm or refreshChannel sets the real text and colours.
        TextView action = Ui.pill(this, "…", Ui.TEXT3, Ui.CARD_HI, 0x1fffffff);
        row.addView(action, Ui.wrapLp(this));

        c.addView(row);

        if (button) {
            permDot = dot;
            permDesc = d;
            permPill = action;
        } else {
            channelDot = dot;
            channelDesc = d;
            channelPill = action;
            action.setOnClickListener(new MainClickListener(this, 1));
        }
        return c;
    }

    /** 后台常驻（电池优化 / 自启动）引导卡片 */
    private View batteryCard() {
        LinearLayout c = Ui.column(this);
        int pad = dp(14);
        c.setBackground(Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F));
        c.setPadding(pad, dp(13), pad, dp(13));

        LinearLayout row = Ui.row(this);
        TextView h = Ui.head(this, "后台常驻");
        row.addView(h, Ui.weightLp(this, 1.0F));
        TextView act = Ui.pill(this, "去设置", Ui.TEXT2, Ui.CARD_HI, Ui.STROKE);
        row.addView(act, Ui.wrapLp(this));
        c.addView(row);

        TextView d = Ui.tv(this, "…", 10.5F, Ui.TEXT3);
        d.setLineSpacing(dp(2), 1f);
        d.setPadding(0, dp(5), 0, 0);
        c.addView(d);

        // Fields are stored before the refresh call, because refreshBatteryCard returns early when
        // batteryDesc is null.
        batteryCardRef = c;
        batteryDesc = d;
        batteryPill = act;
        refreshBatteryCard();
        return c;
    }

    private View stepsCard() {
        LinearLayout c = Ui.column(this);
        int pad = dp(14);
        c.setBackground(Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F));
        c.setPadding(pad, pad, pad, dp(8));

        String[] steps = {
                "在 LSPosed 里启用本模块，作用域勾选「拼多多」「淘宝」「京东」",
                "强制停止三个 App 后重新打开（LSPosed 只在进程启动时注入）",
                "屏幕侧边出现「比」悬浮球，按住可拖，单击展开菜单",
                "点「建库」采集订单；之后任意商品点「比价」看历史实付价",
        };
        for (int i = 0; i < steps.length; i++) {
            LinearLayout r = Ui.row(this);
            r.setGravity(Gravity.TOP);
            TextView num = Ui.tv(this, String.valueOf(i + 1), 10.0F, 0xFFFFFFFF);
            num.setTypeface(Ui.medium());
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.round(this, Ui.ACCENT, 9.0F));
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(18), dp(18));
            nlp.topMargin = dp(1);
            nlp.rightMargin = dp(10);
            r.addView(num, nlp);
            TextView t = Ui.tv(this, steps[i], 11.5F, Ui.TEXT2);
            t.setLineSpacing(dp(2), 1f);
            r.addView(t, Ui.weightLp(this, 1.0F));
            // Every step row gets 9 dp below it except the last, which gets none.
            c.addView(r, Ui.match(this, i == steps.length - 1 ? 0.0F : 9.0F));
        }
        TextView fix = Ui.caption(this, "库目录：" + (Dir.sharedLibDir() == null ? "—" : Dir.sharedLibDir().getAbsolutePath()));
        fix.setPadding(0, dp(10), 0, dp(6));
        // Selectable so the user can copy the library path.
        fix.setTextIsSelectable(true);
        c.addView(fix);
        return c;
    }

    /** 一次性提示缺少存储权限 */
    private void showPermDialogOnce() {
        // Shown at most once per Activity instance, and never when access is already granted.
        if (permDialogShown || Perms.missingDesc(this) == null) {
            return;
        }
        permDialogShown = true;
        try {
            new AlertDialog.Builder(this)
                    .setTitle("缺少存储权限")
                    .setMessage("模块要读写共享库目录才能查库 / 建库：\n\n"
                            + (Dir.sharedLibDir() == null ? "外部存储不可用" : Dir.sharedLibDir().getAbsolutePath())
                            + "\n\n点「去授权」后，在系统页面里打开「所有文件访问权限」"
                            + "（部分机型叫「存储」或「特殊权限」），返回本页即自动生效。")
                    .setPositiveButton("去授权", new MainDialogClickListener(this, 0))
                    .setNegativeButton("稍后", null)
                    .setCancelable(true)
                    .show();
        } catch (Throwable t) {
            L.e("权限弹窗失败", t);
        }
    }

    private boolean openAppSettings() {
        try {
            // Opens this app's system details page; returns false instead of throwing when no
            // activity handles the intent.
            Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivity(it);
            return true;
        } catch (Throwable t) {
            L.i("打开应用详情失败 -> " + t);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For this request code the decision is made by Perms.missingDesc, not the grantResults
        // array. A successful check reopens the database, and lastGranted is updated so the next
        // onResume sees no change.
        if (requestCode == 4471) {
            boolean ok = Perms.missingDesc(this) == null;
            if (ok) {
                initDb();
            }
            lastGranted = ok;
            refreshPerm();
        } else if (requestCode == REQ_NOTIF) {
            // An empty or null result array counts as denied; the outcome is only logged.
            boolean ok = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            L.i("通知权限 granted=" + ok + (ok ? "" : "（前台通知不显示，部分 ROM 更容易清服务）"));
        }
    }

    /** 刷新跨进程通道状态，并在后台 ping 一次自检，结果写回卡片 */
    private void refreshChannel() {
        if (channelDot == null) {
            return;
        }
        // The first pass draws from the local isRunning flag at once; the background ping below
        // then overwrites the same views with the measured result.
        boolean running = IpcServer.isRunning();
        channelDot.setBackground(Ui.round(this, running ? -13315175 : -278748, 4.0F));
        channelDesc.setText(running
                ? "已就绪 · 127.0.0.1:" + IpcServer.port() + " · 自检中…"
                : "未运行 · 京东/淘宝点比价会连不上库，点右侧「重启」");
        channelDesc.setTextColor(running ? -8658000 : -2641574);
        channelPill.setText(running ? "已连接" : "重启");
        channelPill.setTextColor(running ? -8658000 : -13732);
        channelPill.setBackground(Ui.box(this, running ? 0x2234d399 : 654032676, 8.0F,
                running ? 0x3334d399 : 1308344100, 0.8f));

        // 真实 ping 自检走后台，免 UI 卡顿
        Thread t = new Thread(new MainRunnable(this, 1), "pdd-chan-check");
        t.setDaemon(true);
        t.start();
    }

    static void checkChannel(MainActivity a) {
        long rtt = TbBridge.ping(a.getApplicationContext());
        final String diag = TbBridge.diag();
        a.runOnUiThread(() -> {
            // Guards against the views being gone by the time the ping returns.
            if (a.channelDesc == null) {
                return;
            }
            // Any round-trip time above 0 ms counts as success; 0 or a negative value shows
            // "not responding" with the bridge's diagnostic text.
            boolean ok = rtt > 0;
            a.channelDot.setBackground(Ui.round(a, ok ? -13315175 : -278748, 4.0F));
            a.channelDesc.setText(ok
                    ? "已就绪 · 127.0.0.1:" + IpcServer.port() + " · 自检 " + rtt + "ms"
                    : "未响应 · " + diag);
            a.channelDesc.setTextColor(ok ? -8658000 : -2641574);
            a.channelPill.setText(ok ? "已连接" : "重启");
            a.channelPill.setTextColor(ok ? -8658000 : -13732);
            a.channelPill.setBackground(Ui.box(a, ok ? 0x2234d399 : 654032676, 8.0F,
                    ok ? 0x3334d399 : 1308344100, 0.8f));
        });
    }

    static void callRefreshChannel(MainActivity a) {
        a.refreshChannel();
    }

    /** 重启通道：重新拉起服务和服务器，补排闹钟，稍后再自检一次 */
    private void restartChannel() {
        // Same start logic as onCreate, but a failure is only logged here because ensureRunning
        // follows anyway.
        try {
            Intent it = new Intent(this, IpcService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it);
            } else {
                startService(it);
            }
        } catch (Throwable t) {
            L.i("重启服务失败 -> " + t);
        }
        IpcServer.ensureRunning(this);
        KeepAlive.schedule(this);
        // Also asks KeepAlive to restart after 1500 ms, with a second check running alongside.
        KeepAlive.restartLater(this, 1500);
        refreshChannel();
        if (channelDot != null) {
            // A second refresh 900 ms later, posted on a view so it runs on the UI thread, catches
            // a server that was still starting during the first check.
            channelDot.postDelayed(new MainRunnable(this, 0), 900);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground reports the service as up to KeepAlive before the cards
        // are refreshed.
        KeepAlive.noteServiceUp(this);
        refreshChannel();
        refreshBatteryCard();
        // 从电池设置页回来时问一次是否已设好
        maybeAskBatteryResult();
        // The database is reopened only when access changes from missing to granted, e.g. on
        // return from the settings page, not on every resume.
        boolean granted = Perms.missingDesc(this) == null;
        if (granted && !lastGranted) {
            L.i("权限已获得，重新初始化数据库");
            initDb();
        }
        lastGranted = granted;
        refreshPerm();
        // Without access the one-time explanation dialog may appear; permDialogShown stops it from
        // repeating on later resumes.
        if (!granted) {
            showPermDialogOnce();
        }
    }

    /**
     * 打开电池设置页后 1.2 秒到 10 分钟内回到前台、且系统没报已放行时，
     * 问用户一次是否已在系统里设好「无限制」
     */
    private void maybeAskBatteryResult() {
        try {
            // No question when the system already reports the exemption, when the user has already
            // confirmed, or when they chose "don't ask again".
            if (nativeIgnoring() || userAcked()) {
                return;
            }
            SharedPreferences sp = residentPrefs();
            if (sp.getBoolean(K_NOASK, false)) {
                return;
            }
            // K_TRY is written only by askBattery after a settings page actually opened; 0 means
            // none was ever opened.
            long tryAt = sp.getLong(K_TRY, 0);
            if (tryAt <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            // Returns faster than 1.2 s or later than 10 minutes after opening are ignored; e.g.
            // opened at T, resumed at T+5 s passes, while T+11 min does not.
            if (now - tryAt < 1200 || now - tryAt > 10 * 60_000L) {
                return;
            }
            // K_ASKED at or after tryAt means this visit was already asked about. A new askBattery
            // writes a later K_TRY, which allows one more question.
            if (sp.getLong(K_ASKED, 0) >= tryAt) {
                return;
            }
            // The ask time is stored before the dialog shows, so dismissing the dialog still
            // counts as asked.
            sp.edit().putLong(K_ASKED, now).apply();
            new AlertDialog.Builder(this)
                    .setTitle("电池设置完成了吗？")
                    .setMessage("系统没有给出「已允许」的回执 —— MIUI / HyperOS 的「无限制」"
                            + "不在 AOSP 那个白名单里，模块读不到。\n\n"
                            + "刚才的页面里如果已经选了「无限制」，点「已设好」，"
                            + "这张卡就按已设置显示，之后不再提示。")
                    .setPositiveButton("已设好", new MainDialogClickListener(this, 1))
                    .setNegativeButton("还没", new MainDialogClickListener(this, 2))
                    .setNeutralButton("别再提示", new MainDialogClickListener(this, 3))
                    .setCancelable(true)
                    .show();
        } catch (Throwable t) {
            L.v("电池结果询问失败 -> " + t);
        }
    }

    static void acknowledgeBattery(MainActivity a, DialogInterface d, int w) {
        a.residentPrefs().edit().putBoolean(K_ACK, true).apply();
        a.refreshBatteryCard();
        a.toast("已记录：之后进程若仍被冻结，说明系统没真正放行");
    }

    static void showBatteryHint(MainActivity a, DialogInterface d, int w) {
        a.toast("可再点右侧胶囊 →「允许电池无限制（推荐）」");
    }

    static void setBatteryNoAsk(MainActivity a, DialogInterface d, int w) {
        a.residentPrefs().edit().putBoolean(K_NOASK, true).apply();
    }

    static void openPermSettingsFromDialog(MainActivity a, DialogInterface d, int w) {
        Perms.openSettings(a);
    }

    static void openPermSettingsFromCard(MainActivity a, View v) {
        Perms.openSettings(a);
    }

    static void openPermSettingsClick(MainActivity a, View v) {
        Perms.openSettings(a);
    }

    static void openResidentDialogFromCard(MainActivity a, View v) {
        a.showResidentDialog();
    }

    static void openResidentDialogClick(MainActivity a, View v) {
        a.showResidentDialog();
    }

    static void restartChannelClick(MainActivity a, View v) {
        a.restartChannel();
    }

    static void openLibraryPanelClick(MainActivity a, View v) {
        if (a.ensureReady()) {
            LibraryPanel.show(a);
        }
    }

    static void openLibFilesPanelClick(MainActivity a, View v) {
        if (a.ensureReady()) {
            LibFilesPanel.show(a);
        }
    }

    static void donatePanelClick(MainActivity a, View v) {
        a.openDonatePanel(v);
    }

    static void donateClick(MainActivity a, View v) {
        a.openDonatePanel(v);
    }

    private void askBattery() {
        // When the exemption is already granted, no page is opened and K_TRY is not touched.
        if (nativeIgnoring()) {
            toast("系统已经允许「电池无限制」了");
            return;
        }
        // One timestamp is taken before any attempt so every fallback records the same K_TRY; it
        // is written only after a page really opened.
        final long tryAt = System.currentTimeMillis();
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getPackageName()));
            // The direct request dialog for this package; if it cannot start, the fallbacks below
            // run in order.
            startActivity(it);
            residentPrefs().edit().putLong(K_TRY, tryAt).apply();
        } catch (Throwable t) {
            L.i("电池优化（包名直达）打不开 -> " + t);
            // 包名直达打不开时，退到全局电池优化列表
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                residentPrefs().edit().putLong(K_TRY, tryAt).apply();
            } catch (Throwable t2) {
                L.i("电池优化（全局列表）打不开 -> " + t2);
                // Last fallback is app details, which still counts as a visit; only when that also
                // fails is a purely manual path shown, with nothing recorded.
                if (openAppSettings()) {
                    residentPrefs().edit().putLong(K_TRY, tryAt).apply();
                    toast("请在「省电策略 / 耗电管理」里选「无限制」，回来点「已设好」");
                } else {
                    toast("请到 系统设置 → 省电与电池 → 应用配置 → 本应用 → 无限制");
                }
            }
        }
    }

    /** 依次尝试各 ROM 的自启动管理页，都打不开就退到应用详情页 */
    private void askAutoStart() {
        // Known vendor auto-start or battery pages tried in order; a page missing on this device
        // makes startActivity throw, and the loop moves on.
        String[][] targets = {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"}, // MIUI
                {"com.miui.securitycenter", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}, // 华为
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}, // 荣耀
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"}, // ColorOS
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}, // VIVO
                {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"}, // 三星
        };
        for (String[] t : targets) {
            try {
                Intent it = new Intent();
                it.setComponent(new ComponentName(t[0], t[1]));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                // Stops at the first page that opens.
                return;
            } catch (Throwable ignored) {
            }
        }
        if (openAppSettings()) {
            toast("请在系统设置里找到「自启动 / 允许后台活动」并打开");
        } else {
            toast("请到 手机管家 / 安全中心 → 应用管理 → 自启动，允许本应用");
        }
    }

    private void askNotificationPermission() {
        try {
            // Notification permission only needs a runtime request on Android 13 and later;
            // earlier versions skip this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                }
            }
        } catch (Throwable t) {
            L.v("申请通知权限失败 -> " + t);
        }
    }


    private int dp(int v) {
        // Truncates rather than rounds; e.g. at density 2.75, dp(18) gives 49.5, which becomes 49.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // ----------------------------------------------------------------------
    // 打赏
    // ----------------------------------------------------------------------

    /** 首页那张打赏卡 */
    private View donateCard() {
        LinearLayout c = Ui.column(this);
        c.setBackground(Ui.box(this, Ui.CARD, 16.0F, Ui.STROKE, 1.0F));
        c.setPadding(dp(14), dp(13), dp(14), dp(13));

        LinearLayout row = Ui.row(this);
        row.addView(Ui.head(this, "打赏"), Ui.weightLp(this, 1.0F));
        boolean night = Ui.isNight();
        // Pill colours are fixed per theme and taken at build time; a theme change rebuilds the
        // card through recreate().
        TextView act = Ui.pill(this, "打赏", night ? -7359745 : Ui.ACCENT_DEEP, night ? 945523967 : 339109877,
                night ? 1935379711 : 1295411189);
        row.addView(act, Ui.wrapLp(this));
        c.addView(row);

        TextView hint = Ui.tv(this, "觉得有用，可以请我喝杯饮料", 10.5F, Ui.TEXT3);
        hint.setLineSpacing(dp(2), 1f);
        hint.setPadding(0, dp(5), 0, 0);
        c.addView(hint);

        // Both the whole card and its pill open the donate panel, each with haptic feedback.
        c.setOnClickListener(new MainClickListener(this, 0));
        act.setOnClickListener(new MainClickListener(this, 8));
        Ui.press(c);
        return c;
    }

    private void openDonatePanel(View v) {
        Ui.haptic(v);
        DonatePanel.show(this);
    }

}
