/*
 * Matches order fields from three shopping sites by key name and converts their values to common
 * units. Each key is first reduced by norm and then compared exactly against per-site candidate
 * arrays, where a key's index in the array is its priority and exclude lists reject totals,
 * original prices and fees. Money becomes cents under site-specific unit rules, times become epoch
 * milliseconds, and spec values are flattened to "k:v; k:v" text. Titles are compared by token
 * overlap. Most public methods call Src.isTb() and Src.isJd() on every use, so one key can rank
 * differently depending on which site is current, with the PDD rules as the fallback.
 */
package com.pellerio.pddprice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 键名匹配工具。
 *
 * 目标:面对各种常见/不常见键名(驼峰/不规范/接口返回差异),用"归一化+词元"做匹配。
 *
 * 金额处理:拼多多接口的 price/amount 等字段,语义以"分"为单位(如 11900=119.00元);
 *   带小数的值按元计算(×100 转分)。淘宝/京东金额以"元"为单位。
 */
final class Lex {

    /**
     * The class holds only static helpers, so the private constructor prevents instances.
     */
    private Lex() {}

    /** 把一项规格以"键:值"追加到 sb,多项之间以"; "分隔。 */
    private static void appendSpec(StringBuilder sb, String k, Object v) {
        // A null value writes nothing, including no separator, so the output never ends in a
        // dangling "; ".
        if (v == null) return;
        // Nested objects recurse through specStr, which calls back into appendSpec for each inner
        // entry, so the nesting depth of the value sets the recursion depth. The key is written
        // here even when it is a generic label such as "name".
        if (v instanceof JSONObject || v instanceof Map) {
            String s = specStr(v);
            if (s != null) {
                if (sb.length() > 0) sb.append("; ");
                if (k != null && !k.isEmpty()) {
                    sb.append(k).append(':');
                }
                sb.append(s);
            }
            return;
        }
        String s = String.valueOf(v).trim();
        // The "null" text check catches values whose string form is null, such as JSONObject.NULL.
        if (s.isEmpty() || s.equals("null")) return;
        // Each scalar value is cut to 60 characters so that one long field cannot swamp the spec
        // string.
        if (s.length() > 60) s = s.substring(0, 60);
        if (sb.length() > 0) sb.append("; ");
        // Generic label keys are left out, so {name:"红色"} yields "红色" while {size:"XL"} yields
        // "size:XL".
        if (k != null && !k.isEmpty()
                && !"key".equalsIgnoreCase(k) && !"name".equalsIgnoreCase(k)
                && !"spec_key".equalsIgnoreCase(k) && !"spec".equalsIgnoreCase(k)) {
            sb.append(k).append(':');
        }
        sb.append(s);
    }

    // ============ 拼多多常见候选键(归一化后精确匹配) ============
    static final String[] PRICE_KEYS = {
            // 实付类(含常见变体,归一化后匹配)
            "orderamount", "displayamount", "displayprice",
            "actualpayprice", "realpayprice", "actualprice", "payprice", "paidprice", "paymentprice",
            "payamount", "paidamount", "paymentamount",
            "actualamount", "realamount", "paymoney",
            "actualpayamount", "realpayamount",
            // 商品单价
            "goodsamount", "goodsprice", "skuprice", "unitprice",
            // 组团价
            "mingroupprice", "groupprice", "minonsalegroupprice", "minonsalegrouppricev2",
            // 其它单价低优
            "minonsaleprice", "minnormalprice", "normalprice", "saleprice",
            "price"
    };
    /** 平台优惠/补贴类键名。 */
    static final String[] DISCOUNT_KEYS = {
            "discountamount", "platformdiscountamount", "platformdiscount", "platdiscountamount",
            "platdiscount", "pddiscountamount", "discountfee", "discountmoney"
    };
    /**
     * Used by timeRank on the PDD path, where the index is the priority: "paytime" returns 0 and
     * outranks "time", which returns 6.
     */
    static final String[] TIME_KEYS = {
            "paytime", "ordercreatetime", "confirmtime", "ordertime", "createtime", "grouptime", "time"
    };

    // ============ 每个字段的常见键名/变体(都用 norm 归一化后精确匹配) ============
    // 商品编号:各站键名都不同(PDD goodsId/goodsIdStr、TB itemId/auctionId、JD skuId/wareId),按当前站点选
    static final String[] GID_KEYS = {
            "goodsid", "goodsidstr", "goodsidv2", "gid"
    };
    // 商品标题:PDD 全称靠前,TB/JD 各用自己的键
    static final String[] TITLE_KEYS = {
            "goodstitle", "goodsname", "goodsshortname", "shortname", "title"
    };
    // 订单编号(单号)
    static final String[] SN_KEYS = {
            "ordersn", "orderid", "ordersnencrypted", "orderidstr"
    };
    // 购买数量
    static final String[] QTY_KEYS = {
            "quantity", "goodscount", "goodsnumber", "goodsnum", "cnt", "num"
    };
    // 规格:常见/不常见键名;norm 去 -_ 空格点$ 后精确匹配
    static final String[] SPEC_KEYS = {
            "goodsspec", "goodsspecs", "skuspec", "skuspecs", "specdesc", "specdescstr",
            "specification", "specifications", "goodsoptions", "goodsoption", "options", "optionname",
            "selspec", "selectedspec", "skutitle", "skuattrs", "spec", "goodsattrs", "attr", "selsku"
    };
    // ============ 淘宝 ============
    // 买家实付:优先 realPayFee,其次各类 *PayFee/payAmount 等变体
    static final String[] TB_PRICE_KEYS = {
            "realpayfee", "actualfee", "payfee", "settleamount", "payamount",
            "actualpayamount", "paidfee", "paidamount", "paymoney", "displayamount", "displayprice", "price",
            // 促销价排在标准价之后
            "promotionprice", "extraprice"
    };
    // 淘宝订单编号
    static final String[] TB_SN_KEYS = {
            "bizorderid", "bizorderidstr", "tradeid", "orderid", "ordersn"
    };
    // 淘宝商品编号:itemid/auctionid/numiid
    static final String[] TB_GID_KEYS = {
            "itemid", "itemidstr", "auctionid", "numiid"
    };
    // 淘宝商品标题:itemtitle/auctiontitle/subitemtitle 等
    static final String[] TB_TITLE_KEYS = {
            "itemtitle", "auctiontitle", "subitemtitle", "title"
    };
    // 购买数量
    static final String[] TB_QTY_KEYS = {
            "quantity", "buyamount", "num", "count", "itemnum"
    };
    // 淘宝规格:skuInfo/skuProperties/propertyValue 等
    static final String[] TB_SPEC_KEYS = {
            "skuinfo", "skuinfos", "skuproperties", "skupropertynames", "skuattr", "skuattributes", "propertyvalue","properties","sku"
    };
    // 淘宝支付/创建时间
    static final String[] TB_TIME_KEYS = {
            "paytime", "gmtpay", "createtime", "gmtcreate", "ordercreatetime", "time"
    };
    // 淘宝非实付候选(命中不判定为实付):总价/运费/优惠/原价等;key 已 norm 归一化
    private static final String[] TB_EXCLUDE = {
            "totalfee", "itemtotalfee", "sumfee", "postfee", "adjustfee", "discountfee", "couponfee", "pointfee",
            "reserveprice", "originalprice", "marketprice", "lineprice", "strikeprice",
            "totalamount", "amount", "totalprice"
    };
    // ============ 京东 ============
    // 实付:优先 itemPayPrice/skuPayPrice(单品实付),其次各 *Pay* 变体
    static final String[] JD_PRICE_KEYS = {
            "itempayprice", "skupayprice", "actualpayprice", "realpayprice", "payprice", "actualpay", "paymoney",
            "orderpayprice", "actualtotalprice", "orderactualprice", "totalpayprice",
            "skuprice", "jdprice", "detailprice", "price", "orderprice", "totalprice"
    };
    // 京东字段(norm 归一化后精确命中):订单号/商品id/标题/数量/规格/时间
    static final String[] JD_SN_KEYS = {
            "orderid", "orderidstr", "ordersn", "orderno"
    };
    /**
     * gidKeys returns this array when Src.isJd() is true.
     */
    static final String[] JD_GID_KEYS = {
            "skuid", "wareid", "skuidstr", "wareidstr", "productid", "itemid"
    };
    // 京东商品标题:skuName/wareName/wName/name 等(norm 精确命中)
    static final String[] JD_TITLE_KEYS = {
            "skuname", "warename", "wname", "productname", "goodsname", "skutitle", "name", "title"
    };
    /**
     * qtyKeys returns this array when Src.isJd() is true.
     */
    static final String[] JD_QTY_KEYS = {
            "num", "skunum", "quantity", "buynum", "buycount", "count"
    };
    // 京东规格:norm 小写版(spec/skuInfo/skuDesc/sizeName/colorName等)
    static final String[] JD_SPEC_KEYS = {
            "spec", "skuinfo", "skuspec", "propertytext", "propertyext", "attrtitle", "sizename", "colorname",
            "skuattr", "skudesc", "skudescription"
    };
    // 京东下单/支付时间
    static final String[] JD_TIME_KEYS = {
            "ordertime", "paytime", "ordercreatetime", "createtime", "submittime", "submitdate", "datasubmit", "orderdate", "time"
    };
    // 京东非实付候选(命中不判定为实付):含原价/运费/券/豆/总价等;key 已归一化
    private static final String[] JD_EXCLUDE = {
            "marketprice", "jdpriceorigin", "originprice", "originalprice", "lineprice", "strikeprice",
            "postfee", "freight", "discount", "discountprice", "coupon", "couponprice",
            "beancount", "beanprice", "totalfee", "sumfee", "totalamount", "amount"
    };
    // 京东金额是元,不能用拼多多的"分"规则。

    // ============ 匹配 / 打分 ============

    /** arr 中是否有与 x 相等的项。 */
    public static boolean in(String[] arr, String x) {
        // Linear exact match that is case-sensitive, so keys must already be passed through norm.
        // A null x returns false because a.equals(null) is false.
        for (String a : arr) if (a.equals(x)) return true;
        return false;
    }

    /** 实付键:有实付排名且不是标价类键。 */
    public static boolean isPaidKey(String norm) {
        // On the PDD path, "payamount" has rank 9 and is not a listing price, so it is paid.
        // "goodsprice" has rank 18 but is a listing price, so it is not. A null key throws on the
        // PDD path, because pddPriceRank calls key.contains.
        return priceRank(norm) >= 0 && !isListingPrice(norm);
    }

    /** 键名是否像金额字段(子串模糊判断)。 */
    public static boolean looksPrice(String k) {
        if (k == null) return false;
        // Plain case-sensitive substring test, so it expects lowercase input such as norm output.
        // It is deliberately broad and also accepts discount, coupon and subsidy keys.
        return k.contains("price") || k.contains("amount") || k.contains("pay") || k.contains("fee")
                || k.contains("cost") || k.contains("money") || k.contains("cash") || k.contains("yuan")
                || k.contains("total") || k.contains("group") || k.contains("min") || k.contains("coupon")
                || k.contains("discount") || k.contains("promotion") || k.contains("subsidy")
                || k.contains("deduct") || k.contains("reduction") || k.contains("rebate")
                || k.contains("voucher") || k.contains("allowance");
    }

    /** 京东实付候选排名(命中返回优先级数值,越小越靠前;未命中返回 -1)。 */
    private static int jdPriceRank(String key) {
        if (key == null) return -1;
        // Exclusion is checked before ranking, so a key in both lists is never treated as a
        // payment.
        if (in(JD_EXCLUDE, key)) return -1;
        for (int i = 0; i < JD_PRICE_KEYS.length; i++)
            if (JD_PRICE_KEYS[i].equals(key)) return i;
        return -1;
    }

    /** 淘宝实付候选排名(命中返回优先级数值,越小越靠前;未命中返回 -1)。 */
    private static int tbPriceRank(String key) {
        // Same two-step check as jdPriceRank, but it uses the TB exclude and price lists.
        if (key == null) return -1;
        if (in(TB_EXCLUDE, key)) return -1;
        for (int i = 0; i < TB_PRICE_KEYS.length; i++)
            if (TB_PRICE_KEYS[i].equals(key)) return i;
        return -1;
    }

    /** 当前站点标价键排名的前一档(最低为 0)。 */
    public static int paidHintRank() {
        // Ranks just above each site's generic price key: TB "price" is index 11, giving 10; JD
        // "price" is 14, giving 13; PDD "goodsprice" is 18, giving 17. If a lookup missed, -1 - 1
        // = -2 is clamped to 0.
        if (Src.isTb()) return Math.max(0, tbPriceRank("price") - 1);
        if (Src.isJd()) return Math.max(0, jdPriceRank("price") - 1);
        return Math.max(0, pddPriceRank("goodsprice") - 1);
    }

    /**
     * Drops _ - space . and $ and lowercases every remaining character, so "goods_Id" becomes
     * "goodsid" and "$.order-SN" becomes "ordersn". Null becomes "", which matches no candidate
     * array.
     */
    public static String norm(String key) {
        if (key == null) return "";
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_' || c == '-' || c == ' ' || c == '.' || c == '$') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** 拼多多实付候选排名(排除原价/总价类;未命中返回 -1) */
    private static int pddPriceRank(String key) {
        // Market, original, line and strike prices are rejected by substring, so "minmarketprice"
        // is also excluded. The total keys are rejected only by exact match.
        if (key.contains("marketprice") || key.contains("originalprice") || key.contains("lineprice")
                || key.contains("strikeprice") || key.equals("totalamount") || key.equals("totalpayamount")
                || key.equals("ordertotalprice") || key.equals("amount") || key.equals("totalprice")) return -1;
        // The array index is the priority: "orderamount" is 0 and the bare "price" is last at 29.
        for (int i = 0; i < PRICE_KEYS.length; i++) if (PRICE_KEYS[i].equals(key)) return i;
        return -1;
    }

    /** 按当前站点取支付候选排名。 */
    public static int priceRank(String key) {
        // The site is checked on every call, so a key ranks against whichever site is current at
        // that moment.
        if (Src.isTb()) return tbPriceRank(key);
        if (Src.isJd()) return jdPriceRank(key);
        return pddPriceRank(key);
    }

    /**
     * Always returns cents, meaning hundredths of a yuan. PDD values are already in cents, while
     * TB and JD values are in yuan.
     */
    public static long cents(Object v) {
        if (Src.isTb() || Src.isJd()) return centsYuan(v);
        return centsFen(v);
    }

    /** 拼多多:金额字段为"分",带小数的值按元 ×100 */
    private static long centsFen(Object v) {
        try {
            if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                // Zero, negative and NaN values all map to 0. NaN reaches this return because
                // Math.round(NaN) is 0.
                if (d <= 0) return 0;
                // A fractional part marks a yuan value: 119.5 gives 11950. A whole number such as
                // 11900.0 is taken as cents and stays 11900, so 119.0 gives only 119.
                if (d - Math.floor(d) > 0.0001) return Math.round(d * 100);
                return Math.round(d);
            }
            if (v instanceof CharSequence) {
                String s = cleanMoney(v.toString());
                if (s.isEmpty()) return 0;
                // Any dot in a string means yuan even when the fraction is zero: "119.00" gives
                // 11900, while "11900" gives 11900 through parseLong.
                if (s.contains(".")) return Math.round(Double.parseDouble(s) * 100);
                // Strings that parseLong rejects, such as "1e3" or a negative with symbols, throw.
                // The catch then returns 0.
                return Long.parseLong(s);
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 淘宝/京东:金额字段为"元" */
    private static long centsYuan(Object v) {
        try {
            if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                if (d <= 0) return 0;
                // 99.9 gives 9990 and 500000 gives 50000000, while 600000 is returned unchanged as
                // cents.
                if (d > 500000) return Math.round(d); // 过大的值视为已是分,防重复×100
                return Math.round(d * 100);
            }
            if (v instanceof CharSequence) {
                String s = cleanMoney(v.toString());
                if (s.isEmpty()) return 0;
                // Dotted strings are always multiplied by 100, whatever their size: "600000.5"
                // gives 60000050.
                if (s.contains(".")) return Math.round(Double.parseDouble(s) * 100);
                long n = Long.parseLong(s);
                // Integer strings use the same 500000 threshold: "12" gives 1200 and "600000"
                // stays 600000.
                return n > 500000 ? n : n * 100;
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String cleanMoney(String s) {
        if (s == null) return "";
        // Strips both yen signs, thousands commas, 元, the 起 suffix and spaces, so "¥1,299.00起"
        // becomes "1299.00". Any other leftover character makes the caller's parse throw and yield
        // 0.
        return s.trim().replace("¥", "").replace("￥", "").replace(",", "")
                .replace("元", "").replace("起", "").replace(" ", "");
    }

    /** 由键名猜"支付/下单时间"候选(返回优先级,越小越靠前; -1 非候选)。规则集随站点切换 */
    public static int timeRank(String key) {
        // An exact hit returns its index. Otherwise a key containing paytime or ordertime gets the
        // array length + 5, which is 11 for TB and ranks below every exact hit. The key must be
        // non-null.
        if (Src.isTb()) { for (int i = 0; i < TB_TIME_KEYS.length; i++) if (TB_TIME_KEYS[i].equals(key)) return i; if (key.contains("paytime") || key.contains("ordertime")) return TB_TIME_KEYS.length + 5; return -1; }
        // JD has 9 time keys, so a substring-only hit such as "lastpaytime" gets 14.
        if (Src.isJd()) { for (int i = 0; i < JD_TIME_KEYS.length; i++) if (JD_TIME_KEYS[i].equals(key)) return i; if (key.contains("paytime") || key.contains("ordertime")) return JD_TIME_KEYS.length + 5; return -1; }
        // PDD has 7 time keys, so a substring-only hit gets 12. Any other key returns -1.
        for (int i = 0; i < TIME_KEYS.length; i++) if (TIME_KEYS[i].equals(key)) return i; if (key.contains("paytime") || key.contains("ordertime")) return TIME_KEYS.length + 5; return -1;
    }

    /** 按当前站点取商品编号候选键(GID_KEYS/TB_GID_KEYS/JD_GID_KEYS) */
    public static String[] gidKeys() { return Src.isTb() ? TB_GID_KEYS : Src.isJd() ? JD_GID_KEYS : GID_KEYS; }

    /**
     * Chooses TB, then JD, then the PDD list as the fallback, following the same order as gidKeys.
     */
    public static String[] titleKeys()  { return Src.isTb() ? TB_TITLE_KEYS  : Src.isJd() ? JD_TITLE_KEYS  : TITLE_KEYS;  }

    public static String[] qtyKeys()    { return Src.isTb() ? TB_QTY_KEYS    : Src.isJd() ? JD_QTY_KEYS    : QTY_KEYS;    }

    public static String[] snKeys()     { return Src.isTb() ? TB_SN_KEYS     : Src.isJd() ? JD_SN_KEYS     : SN_KEYS;     }

    /**
     * The accessors return the shared static arrays themselves, so a caller that writes into one
     * changes later lookups everywhere.
     */
    public static String[] specKeys()   { return Src.isTb() ? TB_SPEC_KEYS   : Src.isJd() ? JD_SPEC_KEYS   : SPEC_KEYS;   }

    /** 抓规格:把任意值平铺成"键:值"串;失败返 null。 */
    public static String specStr(Object v) {
        if (v == null) return null;
        try {
            if (v instanceof CharSequence) {
                String s = v.toString().trim();
                // Blank text or text over 200 characters is treated as having no spec.
                return (s.isEmpty() || s.length() > 200) ? null : s;
            }
            if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
            StringBuilder sb = new StringBuilder();
            if (v instanceof Map) {
                // Entries with a null key or value are skipped. Output order follows the map's own
                // iteration order.
                for (Map.Entry<?, ?> me : ((Map<?, ?>) v).entrySet()) {
                    if (me.getKey() == null || me.getValue() == null) continue;
                    String k = me.getKey().toString();
                    appendSpec(sb, k, me.getValue());
                }
                return sb.length() == 0 ? null : sb.toString();
            }
            // Accepts lists of key/value records: [{key:"颜色",value:"红"},{name:"尺码",value:"XL"}]
            // gives "颜色:红; 尺码:XL".
            if (v instanceof Iterable) {
                for (Object o : (Iterable<?>) v) {
                    if (o instanceof Map) {
                        Map<?, ?> m = (Map<?, ?>) o;
                        Object k = m.get("key");
                        Object val = m.get("value");
                        // The key is looked up as "key", then "name", then "spec_key", and the
                        // value as "value", then "spec_value". If a key is found but the value is
                        // null, appendSpec writes nothing.
                        if (k == null) k = m.get("name");
                        if (k == null) k = m.get("spec_key");
                        if (val == null) val = m.get("spec_value");
                        if (k != null) { appendSpec(sb, k.toString(), val); continue; }
                    }
                    // Elements with no recognised key, including maps, are flattened whole through
                    // appendSpec.
                    appendSpec(sb, null, o);
                }
                return sb.length() == 0 ? null : sb.toString();
            }
            if (v instanceof JSONObject) {
                JSONObject jo = (JSONObject) v;
                Iterator<String> it = jo.keys();
                // Uses opt, so a missing or odd entry never throws while iterating.
                while (it.hasNext()) { String k = it.next(); appendSpec(sb, k, jo.opt(k)); }
                return sb.length() == 0 ? null : sb.toString();
            }
            if (v instanceof JSONArray) {
                JSONArray ja = (JSONArray) v;
                for (int i = 0; i < ja.length(); i++) {
                    Object o = ja.opt(i);
                    // Only "key"/"name" and "value" are read here. A JSONObject element without
                    // either key is dropped rather than flattened.
                    if (o instanceof JSONObject) {
                        JSONObject m = (JSONObject) o;
                        Object k = m.opt("key"); if (k == null) k = m.opt("name");
                        Object val = m.opt("value");
                        if (k != null) appendSpec(sb, k.toString(), val);
                    } else if (o != null) appendSpec(sb, null, o);
                }
                return sb.length() == 0 ? null : sb.toString();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 值转字符串:数字取整数形式,其它非文本类型返回 null */
    public static String str(Object v) {
        if (v == null) return null;
        if (v instanceof CharSequence) return v.toString();
        // Numbers are truncated toward zero through longValue, so 12.7 gives "12". Booleans and
        // other objects give null.
        if (v instanceof Number) return String.valueOf(((Number) v).longValue());
        return null;
    }

    /** 键名是否为优惠金额字段 */
    public static boolean isDiscount(String key) { return in(DISCOUNT_KEYS, key); }

    /** 值粗判为 gid(至少 5 位的数字串) */
    public static boolean isGid(String s) {
        // Java's \d matches only ASCII digits here, so "12345" passes while "1234" and "12a45"
        // fail.
        return s != null && s.matches("\\d{5,}");
    }

    /** 标价类键名(单价/起售价等),归一化后整串精确相等 */
    public static boolean isListingPrice(String key) {
        // Only whole-string matches count, so keys must be normalized first. On the JD path,
        // "totalprice" is both a price candidate and a listing price.
        if (key == null) return false;
        if (Src.isTb()) return "price".equals(key) || "promotionprice".equals(key) || "extraprice".equals(key);
        if (Src.isJd()) return "price".equals(key) || "jdprice".equals(key) || "skuprice".equals(key)
                || "orderprice".equals(key) || "totalprice".equals(key);
        return "goodsprice".equals(key) || "skuprice".equals(key) || "unitprice".equals(key)
                || "mingroupprice".equals(key) || "groupprice".equals(key)
                || "minonsalegroupprice".equals(key) || "minonsalegrouppricev2".equals(key)
                || "minonsaleprice".equals(key) || "minnormalprice".equals(key)
                || "normalprice".equals(key) || "saleprice".equals(key)
                || "discountprice".equals(key) || "price".equals(key);
    }

    /** 解析整数,失败返回默认值 */
    public static long num(Object v, long def) {
        try {
            // Fractional numbers are truncated: 3.9 gives 3. A string such as "3.0" fails
            // parseLong and returns def.
            if (v instanceof Number) return ((Number) v).longValue();
            if (v instanceof CharSequence) return Long.parseLong(v.toString().trim());
        } catch (Throwable ignored) {}
        return def;
    }

    public static List<String> tokens(String s) {
        ArrayList<String> out = new ArrayList<>();
        if (s == null) return out;
        // Locale.ROOT keeps lowercasing independent of the device locale.
        s = s.toLowerCase(Locale.ROOT);
        String[] noise = {"拼多多", "正品", "包邮", "超值", "新款", "特价", "清仓", "秒杀", "优惠", "券",
                "满减", "官方", "旗舰", "爆款", "热卖", "推荐", "限时", "直降", "补贴", "专柜", "同款",
                "现货", "品质", "优选"};
        // Marketing filler words become spaces before splitting, so they never produce tokens or
        // bigrams.
        for (String n : noise) s = s.replace(n, " ");
        // 在中日韩字符与其它字符的交界处插入空格
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any character above 0x2E80 counts as CJK. A space is inserted wherever CJK-ness
            // changes, so "iphone15手机" becomes "iphone15 手机".
            boolean cjk = c > 0x2E80;
            spaced.append(c);
            if (i + 1 < s.length() && (s.charAt(i + 1) > 0x2E80) != cjk) spaced.append(' ');
        }
        s = spaced.toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Punctuation below 0x2E80 becomes a separator. Characters above it, including
            // full-width punctuation, are kept.
            sb.append(Character.isLetterOrDigit(c) || c > 0x2E80 ? c : ' ');
        }
        String[] parts = sb.toString().split("\\s+");
        // Removes duplicates while keeping first-seen order.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String p : parts) {
            // Single-character tokens are dropped.
            if (p.isEmpty() || p.length() < 2) continue;
            boolean allCjk = true, allDigit = true;
            for (int i = 0; i < p.length(); i++) {
                char c = p.charAt(i);
                if (c <= 0x2E80) allCjk = false;
                if (!Character.isDigit(c)) allDigit = false;
            }
            // Pure digit runs count only at three or more digits: "64" is dropped, "128" is kept.
            if (allDigit) {
                if (p.length() >= 3) set.add(p);
                continue;
            }
            if (allCjk) {
                // 中文词切成两字词元
                for (int i = 0; i + 2 <= p.length(); i++) set.add(p.substring(i, i + 2));
                if (p.length() <= 4) set.add(p);
                continue;
            }
            // Mixed tokens such as "iphone15" or "5g" are kept whole.
            set.add(p);
        }
        out.addAll(set);
        return out;
    }

    /**
     * Sharing one token of at least 3 characters is enough. Otherwise at least 3 shared tokens are
     * needed. "保温杯子" and "保温杯" share only 保温 and 温杯, so they return false.
     */
    public static boolean titlesAlike(String a, String b) {
        if (a == null || b == null) return false;
        List<String> ta = tokens(a), tb = tokens(b);
        if (ta.isEmpty() || tb.isEmpty()) return false;
        HashSet<String> hb = new HashSet<>(tb);
        for (String x : ta) if (x.length() >= 3 && hb.contains(x)) return true;
        int hit = 0;
        for (String x : ta) if (hb.contains(x)) hit++;
        return hit >= 3;
    }

    public static long ts(Object v) {
        try {
            if (v instanceof Number) return normalizeTs(((Number) v).longValue());
            if (v instanceof Date) return ((Date) v).getTime();
            if (v instanceof Calendar) return ((Calendar) v).getTimeInMillis();
            if (v instanceof CharSequence) {
                String s = v.toString().trim();
                if (s.isEmpty()) return 0;
                // Numeric strings of 9 to 14 digits are treated as epoch values, so "1700000000"
                // in seconds becomes ×1000. Other digit strings fall through to the date patterns.
                if (s.matches("\\d{9,14}")) return normalizeTs(Long.parseLong(s));
                // Longer patterns come first because parse accepts a matching prefix. With
                // "yyyy-MM-dd" first, a full timestamp would parse with its time silently dropped.
                String[] fmts = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
                        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy.MM.dd HH:mm"};
                for (String f : fmts) {
                    try {
                        // A new formatter on each attempt avoids sharing SimpleDateFormat, which
                        // is not thread-safe. Parsing uses the device's default time zone.
                        SimpleDateFormat df = new SimpleDateFormat(f, Locale.CHINA);
                        // Lenient parsing rolls out-of-range fields over, for example month 13
                        // into January of the next year, instead of failing.
                        df.setLenient(true);
                        Date d = df.parse(s);
                        if (d != null) return d.getTime();
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // Unparseable strings, unsupported types and any thrown error all end as 0.
        return 0;
    }

    /** 秒级时间戳转毫秒;已是毫秒的原样返回,过小的值返回 0 */
    public static long normalizeTs(long t) {
        // Values above 10^12 are taken as milliseconds. Values above 10^8 are seconds, so
        // 1700000000 becomes 1700000000000. Smaller values, including negatives, give 0.
        if (t > 1_000_000_000_000L) return t;
        if (t > 100_000_000L) return t * 1000;
        return 0;
    }
}
