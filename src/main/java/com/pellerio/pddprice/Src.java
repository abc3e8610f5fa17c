/*
 * The shopping app this process serves: "pdd", "tb" or "jd". The entry sets it from the package
 * name; the module's own process switches it around calls made for another app's library.
 */
package com.pellerio.pddprice;

final class Src {
    private Src() {}

    private static volatile String current = "pdd";

    static String current() { return current; }

    static void set(String src) { current = orPdd(src); }

    static boolean isPdd() { return "pdd".equals(current); }
    static boolean isTb() { return "tb".equals(current); }
    static boolean isJd() { return "jd".equals(current); }

    /** The source of a shopping app's package, or null for any other package. */
    static String ofPackage(String pkg) {
        if ("com.xunmeng.pinduoduo".equals(pkg)) return "pdd";
        if ("com.taobao.taobao".equals(pkg)) return "tb";
        if ("com.jingdong.app.mall".equals(pkg)) return "jd";
        return null;
    }

    /** "tb" and "jd" stay; anything else, null included, is "pdd". */
    static String orPdd(String src) {
        return "tb".equals(src) || "jd".equals(src) ? src : "pdd";
    }

    /** The library file name prefix of the current source. */
    static String currentPrefix() { return orPdd(current).toUpperCase(java.util.Locale.ROOT); }

    /** The source a library file name's prefix gives: "both" for a mixed library, null if none. */
    static String ofPrefix(String name) {
        if (name == null) return null;
        if (name.startsWith("PDD_")) return "pdd";
        if (name.startsWith("TB_")) return "tb";
        if (name.startsWith("JD_")) return "jd";
        if (name.startsWith("MIX_")) return "both";
        return null;
    }

    static String[] others(String src) {
        String s = orPdd(src);
        if ("tb".equals(s)) return new String[]{"pdd", "jd"};
        if ("jd".equals(s)) return new String[]{"pdd", "tb"};
        return new String[]{"tb", "jd"};
    }

    static String label(String src) {
        String s = orPdd(src);
        return "tb".equals(s) ? "淘宝" : "jd".equals(s) ? "京东" : "拼多多";
    }

    static String badge(String src) {
        String s = orPdd(src);
        return "tb".equals(s) ? "淘" : "jd".equals(s) ? "京" : "拼";
    }

    static int badgeFg(String src) {
        String s = orPdd(src);
        return "tb".equals(s) ? 0xFFFF5000 : "jd".equals(s) ? 0xFFE1251B : 0xFFE02E24;
    }

    static int badgeBg(String src) { return badgeFg(src) & 0x26ffffff; }
}
