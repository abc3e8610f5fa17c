/*
 * Opens the host app's order list and learns a real order entry to replay later. install hooks
 * Instrumentation.execStartActivity so the first Intent argument of each call goes to learn, and
 * observe does the same with a resumed page's Intent and then posts a delayed recheck. Each
 * learning path saves class, action, data and typed extras through Config.saveOrderIntent, and
 * caches the class so repeats are skipped. openOrders chooses a strategy by host: Taobao uses a
 * fixed deep link, JD goes through openJdOrders, and the default host tries the current page, the
 * learned entry, the deep link, then candidate activities from the manifest.
 */
package com.pellerio.pddprice;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 打开订单页，并学习真实的订单入口。
 *
 * 入口学习：
 *   1) 拦截 execStartActivity，Intent 的路由（数据/组件/典型 extra）含 order 且不含拒绝词时记住。
 *   2) 页面 onResume 时学习，并延迟再检查一次当前页是否为订单页。
 *   3) noteActivity：按当前页补学一次。
 */
final class Jumpers {
    /** 拼多多订单列表深链。 */
    static final String DEEPLINK_ORDERS =
            "pinduoduo://com.xunmeng.pinduoduo/orders.html?type=0&combine_orders=1&main_orders=1";
    /** 淘宝：全部订单深链。 */
    static final String DEEPLINK_TB_ORDERS =
            "http://h5.m.taobao.com/awp/base/order/listultron.htm"
            + "?OrderListType=total_orders&openFrom=mytao&rootTabCode=all&mtbShowCount=";

    /**
     * Only string extras under these keys count as route text, both in routeOf and in usable, so
     * an order route stored under any other key is not seen.
     */
    private static final String[] ROUTE_KEYS = {"route", "url", "page_url", "page_name", "page"};
    /** 学习与重放时拒绝的路由关键词。 */
    private static final String[] REJECTED = {
            "order_list", "orderdetail", "order_detail", "orderconfirm", "order_confirm",
            "ordercheckout", "order_checkout", "ordercomment", "order_comment",
    };
    /**
     * Class most recently saved by learn or noteActivity, or restored by install; it is used only
     * to skip saving the same class twice, while openOrders always reloads the entry from Config.
     */
    private static volatile String learnedCls;
    /** 京东：已经学过入口的页面类名，避免重复保存。 */
    private static volatile String learnedJdCls;
    /**
     * Lazily created by main() with double-checked locking; volatile so the published Handler is
     * visible to every thread.
     */
    private static volatile Handler MAIN;

    private Jumpers() {
    }

    /** 延迟任务回调：页面仍是订单页时记住入口。 */
    public static void noteOrderPage(Activity act) {
        // Failures are swallowed inside noteIfOrderPage, so a delayed callback never throws.
        noteIfOrderPage(act);
    }

    /** startActivity 拦截到的 Intent 交给学习。 */
    public static void learnOnStart(Intent intent) {
        learn(intent, "start");
    }

    /**
     * Exposes buildLearned so offline tests can inspect the replayed Intent.
     */
    public static Intent buildForTest(Config.Learned l) {
        return buildLearned(l);
    }

    /** 用学到的「类名+动作+数据+参数」重放一个真实订单入口。 */
    private static Intent buildLearned(Config.Learned l) {
        // Returns null when nothing usable is stored; every caller checks for null before
        // tryStart.
        if (l == null || !l.ok()) {
            return null;
        }
        Intent i = new Intent();
        // The class is always paired with the current host's package, so a class that does not
        // exist in this host is later refused by the getActivityInfo check in tryStart.
        i.setClassName(selfPkg(), l.cls);
        if (l.action != null) {
            i.setAction(l.action);
        }
        if (l.data != null) {
            // A malformed data string is dropped, but the Intent is still built with its class and
            // extras.
            try {
                i.setData(Uri.parse(l.data));
            } catch (Throwable ignored) {
            }
        }
        Bundle b = new Bundle();
        for (Map.Entry<String, String> e : l.extras.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k == null || v == null) {
                continue;
            }
            try {
                // Decodes the prefixes written by dumpExtras: "#i3" becomes putInt(k, 3) and
                // "#l42" becomes putLong(k, 42). A genuine string such as "#iabc" fails parseInt,
                // and the catch drops only that key.
                if (v.startsWith("#i")) {
                    b.putInt(k, Integer.parseInt(v.substring(2)));
                } else if (v.startsWith("#l")) {
                    b.putLong(k, Long.parseLong(v.substring(2)));
                } else if (v.startsWith("#b")) {
                    // parseBoolean never throws; any text other than "true", ignoring case,
                    // becomes false.
                    b.putBoolean(k, Boolean.parseBoolean(v.substring(2)));
                } else {
                    b.putString(k, v);
                }
            } catch (Throwable ignored) {
            }
        }
        // Extras are attached even when the bundle is empty.
        i.putExtras(b);
        return i;
    }

    /**
     * 兜底候选页：本包内名字含 order 且不含拒绝词的 Activity。
     * 名字像订单列表的排在前面。
     */
    private static List<String> candidates(Context ctx) {
        // Two buckets keep list-like names ahead of other order names; within each bucket the
        // manifest's order is kept.
        List<String> hit = new ArrayList<>();
        List<String> ord = new ArrayList<>();
        try {
            // Queries the host package from selfPkg(), not the package of ctx.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(selfPkg(), PackageManager.GET_ACTIVITIES);
            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    if (ai.name == null || ai.name.length() == 0) {
                        continue;
                    }
                    // Lowercased because REJECTED and the keywords below are all lowercase.
                    String l = ai.name.toLowerCase(Locale.ROOT);
                    if (rejected(l)) {
                        continue;
                    }
                    // Example: "x.OrderListActivity" lowercases to contain "orderlist" and goes
                    // into hit, while "x.order_list.Page" has already been dropped by rejected
                    // because of "order_list".
                    if (l.contains("orderlist") || l.contains("myorder") || l.contains("orders")) {
                        hit.add(ai.name);    // 名字像「订单列表」优先
                    } else if (l.contains("order")) {
                        ord.add(ai.name);
                    }
                }
            }
        } catch (Throwable t) {
            // On failure the names collected so far are still merged and returned.
            L.v(LogMessages.formatError("候选页：", t));
        }
        hit.addAll(ord);
        if (!hit.isEmpty()) {
            L.i("订单候选页：" + hit);
        }
        return hit;
    }

    /** 离线测试：按类名/数据/参数构造 Intent，判断是否像订单页。 */
    public static boolean classifyForTest(String cls, String data, Map<String, String> extras) {
        // Every extra is stored as a String, which is the only kind routeOf reads anyway.
        Intent i = new Intent();
        if (cls != null) {
            i.setClassName(selfPkg(), cls);
        }
        if (data != null) {
            try {
                i.setData(Uri.parse(data));
            } catch (Throwable ignored) {
            }
        }
        if (extras != null && !extras.isEmpty()) {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> e : extras.entrySet()) {
                if (e.getKey() != null) {
                    b.putString(e.getKey(), e.getValue());
                }
            }
            i.putExtras(b);
        }
        return looksLikeOrders(i);
    }

    /** 把 Bundle 原生类型（String/Integer/Long/Boolean）带类型前缀转成可持久化的字符串。 */
    private static Map<String, String> dumpExtras(Bundle b) {
        // LinkedHashMap keeps the bundle's key iteration order in the saved record.
        Map<String, String> out = new LinkedHashMap<>();
        if (b == null) {
            return out;
        }
        for (String k : b.keySet()) {
            try {
                // Values of other types, such as arrays, parcelables or null, are skipped, so a
                // replay carries only these four kinds.
                Object v = b.get(k);
                if (v instanceof String) {
                    out.put(k, (String) v);
                } else if (v instanceof Integer) {
                    out.put(k, "#i" + v);
                } else if (v instanceof Long) {
                    out.put(k, "#l" + v);
                } else if (v instanceof Boolean) {
                    out.put(k, "#b" + v);
                }
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /** 枚举已知的 Activity，找订单页。 */
    public static Activity findOrderActivity() {
        // Returns the first match in the order GoodsContext.activities() yields, or null when none
        // matches.
        for (Activity a : GoodsContext.activities()) {
            if (isOrderPage(a)) {
                return a;
            }
        }
        return null;
    }

    /** 挂钩 execStartActivity，在跳转前学习订单入口；并恢复已保存的入口。 */
    public static void install(ClassLoader cl) {
        try {
            // hookAllMethods covers every overload, since the position of the Intent argument
            // differs between them; the loop finds it by type.
            Xp.hookAllMethods(Instrumentation.class, "execStartActivity",
                    new Xp.Hook() {
                        @Override
                        public void before(Xp.Call call) {
                            try {
                                for (Object a : call.args) {
                                    if (a instanceof Intent) {
                                        learnOnStart((Intent) a);
                                        // Only the first Intent argument is learned from; later
                                        // ones are ignored.
                                        return;
                                    }
                                }
                            } catch (Throwable t) {
                                L.v(LogMessages.formatError("学习入口：", t));
                            }
                        }
                    });
            L.i("订单入口学习已挂钩");
        } catch (Throwable t) {
            L.e("挂钩页面启动", t);
        }
        // Restoring the saved entry runs even when hooking failed, so learnedCls still suppresses
        // duplicate saves.
        Config.Learned l = Config.orderIntent();
        if (l.ok()) {
            learnedCls = l.cls;
            L.i("已恢复订单入口：" + l);
        } else {
            L.i("订单入口未知，将用深链跳转");
        }
    }

    /** 页面是否属于订单列表：京东按类名判断，其余按 Intent 路由判断。 */
    public static boolean isOrderPage(Activity act) {
        // A page that is finishing never counts as an order page.
        if (act == null || act.isFinishing()) {
            return false;
        }
        if (Src.isJd()) {
            String c = act.getClass().getName().toLowerCase(Locale.ROOT);
            // JD is judged by class name alone: "…OrderListActivityTaro" passes, while
            // "…OrderDetailActivity" or "…OrderConfirmActivity" fails.
            return c.contains("order") && !c.contains("orderdetail") && !c.contains("ordersubmit")
                    && !c.contains("orderconfirm");
        }
        try {
            // Other hosts are judged by the route of the Intent that started the page; any failure
            // counts as not an order page.
            return looksLikeOrders(act.getIntent());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 页面是否为风控/验证码页。 */
    public static boolean isRiskPage(Activity act) {
        if (act == null) {
            return false;
        }
        String c = act.getClass().getName().toLowerCase(Locale.ROOT);
        // Plain substring checks on the lowercased class name; unlike isOrderPage, finishing pages
        // are not excluded.
        return c.contains("riskhandle") || c.contains("jdrhsdk") || c.contains("captcha")
                || c.contains("verifyactivity");
    }

    /** 若页面仍是订单页，则记住入口。 */
    private static void noteIfOrderPage(Activity act) {
        try {
            // The check runs again at callback time, so a page that finished or navigated away
            // during the delay is not learned.
            if (act.isFinishing() || !isOrderPage(act)) {
                return;
            }
            // noteActivity checks the route again and chooses the JD or default path itself.
            noteActivity(act);
        } catch (Throwable ignored) {
        }
    }

    private static boolean launchDeepLink(Activity act) {
        try {
            // Default host deep link; no package is set, so the system resolves the scheme.
            Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK_ORDERS));
            deep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(deep);
            // True only means startActivity did not throw, not that the order list actually
            // appeared.
            return true;
        } catch (Throwable t) {
            L.v(LogMessages.formatError("深链被拒：", t));
            return false;
        }
    }

    /** 京东：带固定路由参数直接启动订单列表 OrderListActivityTaro。 */
    private static boolean launchJdKnown(Activity act) {
        try {
            Intent i = new Intent();
            // Fixed JD component; tryStart confirms that it exists in the installed host before
            // starting it.
            i.setClassName("com.jingdong.app.mall", "com.jd.lib.ordercenter.taro.OrderListActivityTaro");
            // The same routing values are sent both as a JSON "params" string and as separate
            // extras.
            i.putExtra("params",
                    "{\"category\":\"jump\",\"des\":\"orderlist\",\"fromPage\":\"MyJDHome\","
                            + "\"isSourceInnerApp\":true}");
            i.putExtra("des", "orderlist");
            i.putExtra("category", "jump");
            i.putExtra("fromPage", "MyJDHome");
            i.putExtra("is_deep_link_flag", true);
            i.putExtra("isFromMInside", false);
            i.putExtra("isSourceInnerApp", true);
            i.putExtra("isFromOpenApp", 1);
            return tryStart(act, i);
        } catch (Throwable t) {
            L.i(LogMessages.formatError("京东已知入口直投失败 -> ", t));
            return false;
        }
    }

    /** 淘宝：全部订单深链，清空任务栈后重建。 */
    private static boolean launchTbOrders(Activity act) {
        try {
            Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK_TB_ORDERS));
            // NEW_TASK combined with CLEAR_TASK clears the existing task before the page starts;
            // openOrders logs this as a rebuild that clears the time filter.
            deep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            deep.setPackage("com.taobao.taobao");
            act.startActivity(deep);
            return true;
        } catch (Throwable t) {
            L.v(LogMessages.formatError("淘宝订单深链被拒：", t));
            return false;
        }
    }

    private static void learn(Intent intent, String source) {
        // Only Intents with an explicit component in the host package are learned, so implicit
        // deep-link Intents are never saved here.
        if (intent == null || !looksLikeOrders(intent)) {
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null || !selfPkg().equals(cn.getPackageName())) {
            return;
        }
        String cls = cn.getClassName();
        // Dedup is by class only: a later Intent to the same class with different action or extras
        // is not saved again.
        if (cls.equals(learnedCls)) {
            return;
        }
        Map<String, String> extras = dumpExtras(intent.getExtras());
        // The save comes before the cache update, so if it throws, learnedCls stays unchanged and
        // the next Intent tries again.
        Config.saveOrderIntent(cls, intent.getAction(), intent.getDataString(), extras);
        learnedCls = cls;
        L.i("已学习订单入口（" + source + "）：" + cls + " 动作=" + intent.getAction()
                + " 数据=" + intent.getDataString() + " 参数=" + extras);
    }

    /**
     * Callers reach this only after isOrderPage passed on the class name; the route is not
     * checked, and learnedJdCls keeps its dedup apart from learnedCls.
     */
    private static void learnJd(Activity act) {
        try {
            String cls = act.getClass().getName();
            if (cls.equals(learnedJdCls)) {
                return;
            }
            Intent intent = act.getIntent();
            if (intent == null) {
                // A missing Intent is replaced by an empty one, so the saved record still names
                // the class.
                intent = new Intent();
            }
            if (intent.getComponent() == null) {
                intent.setComponent(new ComponentName(selfPkg(), cls));
            }
            Map<String, String> extras = dumpExtras(intent.getExtras());
            Config.saveOrderIntent(cls, intent.getAction(), intent.getDataString(), extras);
            learnedJdCls = cls;
            L.i("已学习京东订单入口：" + cls + " 动作=" + intent.getAction()
                    + " 数据=" + intent.getDataString() + " 参数=" + extras);
        } catch (Throwable t) {
            L.v(LogMessages.formatError("学习京东订单入口失败：", t));
        }
    }

    /** 路由非空、不含拒绝词且含 order 即视为订单页。 */
    public static boolean looksLikeOrders(Intent intent) {
        String route = routeOf(intent);
        if (route.length() == 0) {
            return false;
        }
        if (rejected(route)) {
            return false;
        }
        return route.contains("order");
    }

    /**
     * Fast path reads the volatile field once; the lock is taken only while MAIN is still null.
     */
    private static Handler main() {
        Handler h = MAIN;
        if (h == null) {
            synchronized (Jumpers.class) {
                if (MAIN == null) {
                    MAIN = new Handler(Looper.getMainLooper());
                }
                h = MAIN;
            }
        }
        return h;
    }

    /** 当前页若是订单页就记住其入口（京东订单页走 learnJd）。 */
    public static void noteActivity(Activity act) {
        if (act == null) {
            return;
        }
        // JD order pages are learned by class name via learnJd; JD pages that fail isOrderPage
        // fall through to the route check below.
        if (Src.isJd() && isOrderPage(act)) {
            learnJd(act);
            return;
        }
        Intent intent;
        try {
            intent = act.getIntent();
        } catch (Throwable t) {
            return;
        }
        if (intent == null || !looksLikeOrders(intent)) {
            return;
        }
        String cls = act.getClass().getName();
        // Dedup uses the activity's runtime class, which is also the class saved, whatever
        // component the Intent names.
        if (cls.equals(learnedCls)) {
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            intent.setComponent(new ComponentName(selfPkg(), cls));
        }
        Map<String, String> extras = dumpExtras(intent.getExtras());
        Config.saveOrderIntent(cls, intent.getAction(), intent.getDataString(), extras);
        learnedCls = cls;
        L.i("已学习订单入口（恢复）：" + cls + " 数据=" + intent.getDataString() + " 参数=" + extras);
    }

    /** 页面恢复时学习入口，并在 1.2 秒后再检查一次当前页是否为订单页。 */
    public static void observe(Activity act) {
        if (act == null) {
            return;
        }
        try {
            Intent intent = act.getIntent();
            if (intent != null) {
                // learn still requires an explicit component in the host package, so pages opened
                // by implicit Intents are left to the delayed check.
                learn(intent, "resume");        // 自学订单入口，下次一键直开
            }
        } catch (Throwable ignored) {
        }
        try {
            // Posted to the main looper after 1200 ms; a failure to post is ignored and does not
            // affect the learning above.
            main().postDelayed(new ShowPanelTask(act, 4), 1200L);
        } catch (Throwable ignored) {
        }
    }

    /** 京东跳转订单列表：已在订单页 → 直接返回；重放已学习入口；已知路由直投；最后试名字含 orderlist 的候选页。 */
    private static boolean openJdOrders(Activity act) {
        // The current page counts as success without starting anything.
        if (isOrderPage(act)) {
            L.i("打开订单：京东已在订单页");
            return true;
        }
        Config.Learned l = Config.orderIntent();
        // Replays the learned entry only if its class name contains "order"; unlike the default
        // host, usable is not consulted.
        if (l != null && l.cls != null && l.cls.toLowerCase(Locale.ROOT).contains("order")) {
            Intent i = buildLearned(l);
            if (i != null && tryStart(act, i)) {
                L.i("打开订单：重放已学习的京东订单入口 " + l.cls + " 参数=" + l.extras);
                return true;
            }
            L.i("打开订单：已学习入口启动失败，改试候选页 " + l.cls);
        }
        if (launchJdKnown(act)) {
            L.i("打开订单：京东已知路由参数直投 OrderListActivityTaro");
            return true;
        }
        // Only candidates whose name contains "orderlist" are tried, in the order candidates
        // returns.
        for (String cls : candidates(act)) {
            if (!cls.toLowerCase(Locale.ROOT).contains("orderlist")) {
                continue;
            }
            Intent i = new Intent();
            i.setClassName(selfPkg(), cls);
            if (tryStart(act, i)) {
                L.i("打开订单：京东候选页 " + cls + "（没学过入口时页面可能空白，手动打开一次后就会记住）");
                return true;
            }
        }
        L.i("京东：没有可用入口。请手动打开「我的 → 我的订单」，模块会记住这个入口，下次点建库就能直接跳");
        return false;
    }

    /**
     * Returns false on a null activity; every other path logs which strategy succeeded or that
     * none did.
     */
    public static boolean openOrders(Activity act) {
        if (act == null) {
            return false;
        }
        if (Src.isTb()) {
            if (launchTbOrders(act)) {
                L.i("打开订单：淘宝全部订单深链（重建以清除时间筛选）");
                return true;
            }
            L.i("淘宝：深链失败，请手动打开「我的订单」");
            return false;
        }
        if (Src.isJd()) {
            return openJdOrders(act);
        }
        if (isOrderPage(act)) {
            L.i("打开订单：已在订单页");
            return true;
        }
        Config.Learned l = Config.orderIntent();
        // Replay requires a route free of rejected words and a learned class different from the
        // current page's class.
        if (usable(l) && !l.cls.equals(act.getClass().getName())) {
            Intent i = buildLearned(l);    // 用记住的路由+参数重放入口
            if (i != null && tryStart(act, i)) {
                L.i("打开订单：重放已学习入口 " + l.cls);
                return true;
            }
        }
        // The deep link is attempted before any manifest guessing, so candidates are reached only
        // if startActivity threw.
        if (launchDeepLink(act)) {    // 订单深链
            L.i("打开订单：深链 " + DEEPLINK_ORDERS);
            return true;
        }
        // The first candidate that exists in the host and starts without error wins.
        for (String cls : candidates(act)) {    // 最后才猜候选页
            Intent i = new Intent();
            i.setClassName(selfPkg(), cls);
            if (tryStart(act, i)) {
                L.i("打开订单：候选页 " + cls);
                return true;
            }
        }
        L.i("打开订单：无可用入口，进入引导模式");
        return false;
    }

    /** 含任一拒绝关键词？ */
    private static boolean rejected(String lower) {
        // Plain substring match on an already lowercased string; the first hit returns true.
        for (String r : REJECTED) {
            if (lower.contains(r)) {
                return true;
            }
        }
        return false;
    }

    /** 把 Intent 的路由凝成一个小写串（数据/组件/典型 extra）。 */
    private static String routeOf(Intent intent) {
        // Parts are joined with spaces, so a keyword cannot be formed across two parts; a failure
        // in one part skips only that part.
        StringBuilder sb = new StringBuilder();
        if (intent == null) {
            return "";
        }
        try {
            String d = intent.getDataString();
            if (d != null) {
                sb.append(d.toLowerCase(Locale.ROOT)).append(' ');
            }
        } catch (Throwable ignored) {
        }
        try {
            ComponentName cn = intent.getComponent();
            if (cn != null) {
                sb.append(cn.getClassName().toLowerCase(Locale.ROOT)).append(' ');
            }
        } catch (Throwable ignored) {
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String k : ROUTE_KEYS) {
                    try {
                        // getString yields null for a key holding a non-String value, so typed
                        // extras add nothing to the route.
                        String v = extras.getString(k);
                        if (v != null) {
                            sb.append(v.toLowerCase(Locale.ROOT)).append(' ');
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return sb.toString();
    }

    /** 当前宿主的包名。 */
    private static String selfPkg() {
        // JD is checked before Taobao; any other host falls back to the default package.
        if (Src.isJd()) {
            return "com.jingdong.app.mall";
        }
        if (Src.isTb()) {
            return "com.taobao.taobao";
        }
        return "com.xunmeng.pinduoduo";
    }

    private static boolean tryStart(Activity act, Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            // The flag is added before any check, so even an Intent that is rejected below keeps
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                return false;
            }
            try {    // 目标页面在本宿主中不存在 → 直接放弃
                // getActivityInfo throws when the component does not exist, which ends the attempt
                // before startActivity.
                act.getPackageManager().getActivityInfo(cn, 0);
            } catch (Throwable t) {
                L.i("无此页面：" + cn.getClassName() + " -> " + t);
                return false;
            }
            act.startActivity(intent);
            return true;
        } catch (Throwable t) {
            L.i("跳转失败：" + intent.getComponent() + " -> " + t);
            return false;
        }
    }

    /** 学到的入口路由（数据/典型 extra）不含拒绝词才重放。 */
    private static boolean usable(Config.Learned l) {
        // Checks the data and route-key extras but not the class name; for example, an extras url
        // containing "order_detail" makes the entry unusable.
        if (l == null || !l.ok()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        if (l.data != null) {
            sb.append(l.data.toLowerCase(Locale.ROOT)).append(' ');
        }
        for (String k : ROUTE_KEYS) {
            String v = l.extras.get(k);
            if (v != null) {
                sb.append(v.toLowerCase(Locale.ROOT)).append(' ');
            }
        }
        return !rejected(sb.toString());
    }

    /**
     * Exposes usable so offline tests can check which stored entries would be replayed.
     */
    public static boolean usableForTest(Config.Learned l) {
        return usable(l);
    }
}
