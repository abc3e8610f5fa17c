/*
 * Turns a raw order-list response body into Models.Purchase rows. parse screens the text, decodes
 * it with JSONTokener, walks the tree to gather objects that carry an order id plus items or a
 * price-like key, and separately maps order-id-shaped keys to submit times. Each gathered order
 * that is not a delivery order goes through parseOne. parseOne emits one row per priced paid item,
 * one row for an item-less order card, or one whole-order row when no item yields a price. Rows
 * still lacking a positive time or a title are removed before the list is returned.
 */
package com.pellerio.pddprice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Parses JD order payloads into purchase rows. Prefers item pay price, then unit price × qty, then order total. */
final class JdOrder {
    static final boolean DIAG = false;

    private JdOrder() {}

    /**
     * Key lists hold normalized names and are tried in order, so earlier entries win; getNorm
     * matches them against each raw key's Lex.norm form.
     */
    private static final String[] OID_KEYS = {"orderid", "orderidstr", "ordersn", "orderno"};
    /**
     * statusOf skips values that are objects or 1–3 digit codes, so only textual statuses from
     * these keys reach paid.
     */
    private static final String[] STATUS_KEYS = {"orderstatusname", "orderstatename", "statusname", "orderstatusstr", "orderstatus", "orderstate", "status"};
    /**
     * Any of these holding an array marks an object as an order in hasMoneyOrItems; itemsIn
     * additionally requires the array to be non-empty.
     */
    private static final String[] ITEM_ARRAY_KEYS = {
            "wareinfolist", "productlist", "itemlist", "orderitemlist", "skulist", "warelist",
            "goodslist", "orderitems", "wares", "skus", "items", "products"
    };
    /**
     * Amounts that already cover the whole line; priceFromBag and priceOf use them as they are,
     * without multiplying by quantity.
     */
    private static final String[] ITEM_TOTAL_PRICE_KEYS = new String[]{
            "itempayprice", "skupayprice", "actualpayprice", "realpayprice", "payprice",
            "actualpay", "paymoney", "itemtotalprice"
    };
    /**
     * Per-unit amounts, multiplied by the quantity only when no line total is present.
     */
    private static final String[] UNIT_PRICE_KEYS = new String[]{
            "jdprice", "skuprice", "price"
    };
    /**
     * Read from the order object itself; the result is the fallback for a single-item order and
     * the amount of a whole-order row.
     */
    private static final String[] ORDER_TOTAL_PRICE_KEYS = new String[]{
            "orderpayprice", "actualtotalprice", "orderactualprice", "totalpayprice",
            "paymoney", "payprice", "price", "detailprice"
    };

    /**
     * Text-only screen: it needs a container marker and an id marker, and bodies under 120
     * characters are rejected. parse does not call it and uses looksLikeJdOrders instead.
     */
    public static boolean isOrderPayload(String body) {
        if (body == null || body.length() < 120) return false;
        if (!body.contains("wareInfoList") && !body.contains("orderList") && !body.contains("orderMsg") && !body.contains("\"orderInfo\"")) return false;
        return body.contains("orderId") || body.contains("orderSn");
    }

    /**
     * Requires an order-id marker plus an item or list marker anywhere in the text; this is plain
     * substring search, so a key name inside a string value also counts.
     */
    private static boolean looksLikeJdOrders(String body) {
        if (!body.contains("orderId") && !body.contains("order_id") && !body.contains("orderSn")) return false;
        return body.contains("skuId") || body.contains("sku_id") || body.contains("wareId")
                || body.contains("ware_id") || body.contains("productList")
                || body.contains("itemList") || body.contains("skuList") || body.contains("orderList");
    }

    public static List<Models.Purchase> parse(String body) {
        List<Models.Purchase> out = new ArrayList<>();
        // Null, short or non-matching bodies give an empty list rather than null.
        if (body == null || body.length() < 120 || !looksLikeJdOrders(body)) return out;
        Object root;
        try {
            // nextValue returns whatever the top-level token is, so the root may be an object or
            // an array; any parse failure yields the empty list.
            root = new JSONTokener(body).nextValue();
        } catch (Throwable t) {
            return out;
        }
        List<JSONObject> orders = new ArrayList<>();
        // Shared across the whole walk, so an order id reached through several paths is kept once,
        // with the first occurrence winning.
        Set<String> seen = new HashSet<>();
        collectOrders(root, 0, orders, seen);
        if (orders.isEmpty()) {
            return out;
        }
        // 按订单号登记的下单时间，用于补足订单对象里取不到的时间。
        Map<String, Long> submitTimes = collectSubmitTimes(root, 0, new HashMap<String, Long>());
        int skippedDelivery = 0, droppedNoTime = 0, droppedNoName = 0;
        for (JSONObject o : orders) {
            // 京东秒送/外卖订单直接跳过。
            if (isDelivery(o)) { skippedDelivery++; continue; }
            parseOne(o, out, submitTimes);
        }
        // 取不到下单时间或商品名称的行直接丢弃。
        Iterator<Models.Purchase> it = out.iterator();
        while (it.hasNext()) {
            Models.Purchase pr = it.next();
            // Time is checked before title, so a row missing both is counted as dropped for time
            // only.
            if (pr.payTs <= 0L) { it.remove(); droppedNoTime++; continue; }
            if (pr.title == null || pr.title.isEmpty()) { it.remove(); droppedNoName++; continue; }
        }
        // Nothing is logged when no rows came out and nothing was skipped or dropped.
        if (!out.isEmpty() || skippedDelivery > 0 || droppedNoTime > 0 || droppedNoName > 0) {
            L.i("京东订单解析：订单对象 " + orders.size()
                    + (skippedDelivery > 0 ? "（跳过秒送/外卖 " + skippedDelivery + "）" : "")
                    + (droppedNoTime > 0 ? "（丢弃无时间 " + droppedNoTime + "）" : "")
                    + (droppedNoName > 0 ? "（丢弃无名称 " + droppedNoName + "）" : "")
                    + "，产出 " + out.size() + " 行 len=" + body.length());
        }
        return out;
    }

    private static void collectOrders(Object node, int depth, List<JSONObject> out, Set<String> seen) {
        // Recursion stops below depth 8 and once more than 200 orders are held; the size check
        // happens on entry, so the list can reach 201.
        if (node == null || depth > 8 || out.size() > 200) return;
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            // Only the first 500 elements of any array are visited.
            for (int i = 0; i < a.length() && i < 500; i++) {
                collectOrders(a.opt(i), depth + 1, out, seen);
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            String oid = orderIdOf(o);
            // An object with an order id but neither an item array nor a price-like key is not
            // recorded, though its children are still searched below.
            if (oid != null && hasMoneyOrItems(o)) {
                if (seen.add(oid)) out.add(o);
            }
            // The walk continues into children even after recording, so orders nested inside an
            // order object are found too.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                Object v = o.opt(it.next());
                if (v instanceof JSONObject || v instanceof JSONArray) {
                    collectOrders(v, depth + 1, out, seen);
                }
            }
        }
    }

    /**
     * An empty item array also counts; a key is price-like when its normalized name gets a
     * non-negative Lex.priceRank.
     */
    private static boolean hasMoneyOrItems(JSONObject o) {
        for (String k : ITEM_ARRAY_KEYS) {
            Object arr = getNorm(o, k);
            if (arr instanceof JSONArray) return true;
        }
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            if (Lex.priceRank(Lex.norm(it.next())) >= 0) return true;
        }
        return false;
    }

    private static void parseOne(JSONObject o, List<Models.Purchase> out, Map<String, Long> submitTimes) {
        String oid = orderIdOf(o);
        if (oid == null) return;
        String status = statusOf(o);
        long payTs = timeOf(o);
        // The submit-time map is consulted only when the order's own best time key yields nothing
        // positive.
        if (payTs <= 0L) {
            Long mapped = submitTimes.get(oid);
            if (mapped != null && mapped > 0L) payTs = mapped;
        }
        JSONArray items = itemsOf(o);
        // Without item entries the order object itself is treated as the purchased line.
        if (items == null || items.length() == 0) {
            Models.Purchase row = rowFromOrderCard(o, oid, status, payTs);
            if (row != null) out.add(row);
            return;
        }
        long orderTotal = centsOf(o, ORDER_TOTAL_PRICE_KEYS);
        int n = items.length();
        // The order-level title is offered only when exactly one item exists, so multi-item rows
        // never borrow it.
        String singleTitle = (n == 1) ? titleOf(o) : null;
        int produced = 0;
        for (int i = 0; i < n; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            Models.Purchase row = rowFromItem(item, oid, status, payTs, n == 1, orderTotal, i, singleTitle);
            if (row != null) {
                out.add(row);
                produced++;
            }
        }
        // When several items exist but none produced a priced row, one row for the whole order is
        // emitted with the order total and quantity 1.
        if (produced == 0 && n > 1 && orderTotal > 0L) {
            if (paid(status)) {
                Models.Purchase whole = new Models.Purchase();
                whole.src = "jd"; whole.gid = null;
                whole.title = multiTitle(items);
                whole.orderSn = oid; whole.cents = orderTotal; whole.qty = 1;
                whole.payTs = payTs; whole.spec = "";
                whole.priceKey = "orderPayPrice";
                // raw always holds the plain order id, while orderSn carries an item suffix only
                // in multi-item orders.
                whole.raw = "jd:order:" + oid;
                out.add(whole);
            }
        }
    }

    private static Models.Purchase rowFromItem(JSONObject item, String orderSn, String status, long payTs,
                                                 boolean singleItem, long orderTotal, int itemIdx,
                                                 String singleTitle) {
        // Unpaid orders produce nothing; a null or empty status counts as paid.
        if (!paid(status)) return null;
        // Depth 2 lets fields from item sub-objects up to two levels down fill gaps, with the
        // item's own fields taking precedence.
        Map<String, Object> f = flatten(item, 2);
        String gid = pickStr(f, Lex.JD_GID_KEYS);
        String title = pickStr(f, Lex.JD_TITLE_KEYS);
        // An item with no name field in a one-item order takes the order-level title instead.
        if (title == null && singleItem) title = singleTitle;
        // A missing, zero or negative quantity becomes 1.
        int qty = (int) Math.max(1L, Lex.num(pick(f, Lex.JD_QTY_KEYS), 1L));
        long itemTs = Lex.ts(pick(f, Lex.JD_TIME_KEYS));
        // An item without its own time inherits the order's time, which may itself be 0; such rows
        // are then dropped in parse.
        if (itemTs <= 0L) itemTs = payTs;
        long[] priceRes = priceFromBag(f, qty, orderTotal, singleItem);
        long price = priceRes[0];
        if (price <= 0L) return null;
        Models.Purchase p = new Models.Purchase();
        p.src = "jd";
        p.gid = gid;
        p.title = (title == null) ? "" : title;
        // Order 1234567890 with object items at indexes 0 and 2 gives 1234567890#0 and
        // 1234567890#2; the index also counts skipped non-object entries.
        p.orderSn = singleItem ? orderSn : orderSn + "#" + itemIdx;
        p.cents = price;
        p.qty = qty;
        p.payTs = itemTs;
        p.spec = Lex.specStr(pick(f, Lex.JD_SPEC_KEYS));
        // Code 1 means a line total, 2 a unit price times quantity, and 0 the order-total
        // fallback.
        p.priceKey = priceRes[1] == 1L ? "itemPayPrice"
                : priceRes[1] == 2L ? "unitPrice×qty" : "orderPayPrice";
        p.raw = "jd:order:" + orderSn;
        return p;
    }

    private static Models.Purchase rowFromOrderCard(JSONObject o, String orderSn, String status, long payTs) {
        if (!paid(status)) return null;
        String gid = gidOf(o);
        String title = titleOf(o);
        // Quantity comes only from a num key on the order; a missing value or one below 1 becomes
        // 1.
        int qty = (int) Math.max(1L, Lex.num(getNorm(o, "num"), 1L));
        // No fallback total is passed, so a card without a line or unit price gets a zero price
        // and is discarded.
        long[] priceRes = priceOf(o, qty, 0L);
        long price = priceRes[0];
        if (price <= 0L) return null;
        Models.Purchase p = new Models.Purchase();
        p.src = "jd";
        p.gid = gid;
        p.title = (title == null) ? "" : title;
        p.orderSn = orderSn;
        p.cents = price;
        p.qty = qty;
        p.payTs = payTs;
        p.spec = Lex.specStr(specOf(o));
        p.priceKey = priceRes[1] == 1L ? "itemPayPrice"
                : priceRes[1] == 2L ? "unitPrice×qty" : "orderPayPrice";
        p.raw = "jd:order:" + orderSn;
        return p;
    }

    /**
     * Flattens breadth-first into one map keyed by normalized names. Each key keeps the first
     * value seen, so the item's own level beats nested objects, and earlier objects beat later
     * ones on the same level. With maxDepth 2 the item and objects up to two levels below it are
     * read. Objects inside arrays are not visited, arrays are kept only when their key looks like
     * a spec list, and JSON nulls are skipped.
     */
    private static Map<String, Object> flatten(JSONObject item, int maxDepth) {
        Map<String, Object> bag = new HashMap<>();
        List<JSONObject> level = new ArrayList<>();
        level.add(item);
        for (int d = 0; d <= maxDepth && !level.isEmpty(); d++) {
            List<JSONObject> next = new ArrayList<>();
            for (JSONObject o : level) {
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = o.opt(k);
                    String nk = Lex.norm(k);
                    if (v instanceof JSONObject) {
                        next.add((JSONObject) v);
                    } else if (v instanceof JSONArray) {
                        if (!bag.containsKey(nk) && looksSpecArray(nk)) bag.put(nk, v);
                    } else if (v != null && v != JSONObject.NULL && !bag.containsKey(nk)) {
                        bag.put(nk, v);
                    }
                }
            }
            level = next;
        }
        return bag;
    }

    /**
     * Returns the value of the first listed key present in the bag; list order is the priority.
     */
    private static Object pick(Map<String, Object> bag, String[] keys) {
        for (String k : keys) {
            Object v = bag.get(k);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * A blank value gives null, and the next key is not tried, because pick has already stopped at
     * the first key present.
     */
    private static String pickStr(Map<String, Object> bag, String[] keys) {
        String s = Lex.str(pick(bag, keys));
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Returns {amount, code}. With no line total and jdprice giving 1999 at qty 3, the result is
     * {5997, 2}. With neither key, a single-item order falls back to {orderTotal, 0}; otherwise
     * {0, 0} makes the caller drop the row.
     */
    private static long[] priceFromBag(Map<String, Object> bag, int qty, long fallback, boolean singleItem) {
        int q = Math.max(1, qty);
        for (String k : ITEM_TOTAL_PRICE_KEYS) {
            long v = Lex.cents(bag.get(k));
            if (v > 0L) return new long[]{v, 1L};
        }
        for (String k : UNIT_PRICE_KEYS) {
            long v = Lex.cents(bag.get(k));
            if (v > 0L) return new long[]{v * q, 2L};
        }
        if (singleItem && fallback > 0L) return new long[]{fallback, 0L};
        return new long[]{0L, 0L};
    }

    /**
     * Uses the same key order as priceFromBag but reads one object through getNorm, with no nested
     * fields; the fallback applies whenever it is positive, whatever the item count.
     */
    private static long[] priceOf(JSONObject o, int qty, long fallback) {
        int q = Math.max(1, qty);
        for (String k : ITEM_TOTAL_PRICE_KEYS) {
            long v = Lex.cents(getNorm(o, k));
            if (v > 0L) return new long[]{v, 1L};
        }
        for (String k : UNIT_PRICE_KEYS) {
            long v = Lex.cents(getNorm(o, k));
            if (v > 0L) return new long[]{v * q, 2L};
        }
        if (fallback > 0L) return new long[]{fallback, 0L};
        return new long[]{0L, 0L};
    }

    /**
     * The first key with a positive amount wins; zero or unparsable values move on to the next
     * key.
     */
    private static long centsOf(JSONObject o, String[] keys) {
        for (String k : keys) {
            Object v = getNorm(o, k);
            if (v == null) continue;
            long c = Lex.cents(v);
            if (c > 0L) return c;
        }
        return 0L;
    }

    /**
     * Accepts keys whose normalized form contains spec, attr, propert, size or color.
     */
    private static boolean looksSpecArray(String nk) {
        return nk.contains("spec") || nk.contains("attr") || nk.contains("propert")
                || nk.contains("size") || nk.contains("color");
    }

    /**
     * Uses the first item that has a title. Three items whose first named one is "Mug" give "Mug
     * 等3件", a single item gives just its title, and no titles give an empty string; the count
     * includes non-object entries.
     */
    private static String multiTitle(JSONArray items) {
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String t = pickStr(flatten(it, 2), Lex.JD_TITLE_KEYS);
                if (t != null) {
                    return items.length() - 1 > 0 ? t + " 等" + items.length() + "件" : t;
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /**
     * Takes an already normalized name. A direct hit is used first; otherwise the first raw key
     * whose Lex.norm equals the name is used. A direct JSON null still lets the scan look for
     * another matching key, and a JSON null found by the scan counts as absent.
     */
    private static Object getNorm(JSONObject o, String norm) {
        if (o == null || norm == null) return null;
        Object direct = o.opt(norm);
        if (direct != null && direct != JSONObject.NULL) return direct;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (norm.equals(Lex.norm(k))) {
                Object v = o.opt(k);
                if (v == JSONObject.NULL) return null;
                return v;
            }
        }
        return null;
    }

    private static String orderIdOf(JSONObject o) {
        for (String nk : OID_KEYS) {
            Object v = getNorm(o, nk);
            String s = Lex.str(v);
            if (s == null) continue;
            s = s.trim();
            // "1234567" is too short and the next key is tried; values containing spaces or dots
            // are rejected the same way.
            if (s.length() >= 8 && s.matches("[0-9A-Za-z_-]+")) return s;
        }
        return null;
    }

    private static String statusOf(JSONObject o) {
        for (String nk : STATUS_KEYS) {
            Object v = getNorm(o, nk);
            if (v == null || v instanceof JSONObject) continue;
            String s = Lex.str(v);
            if (s == null) continue;
            s = s.trim();
            if (s.isEmpty()) continue;
            // Numeric codes such as "16" are passed over in favour of a later textual status key.
            if (s.matches("[0-9]{1,3}")) continue;
            return s;
        }
        return null;
    }

    private static String gidOf(JSONObject o) {
        for (String nk : Lex.JD_GID_KEYS) {
            String s = Lex.str(getNorm(o, nk));
            if (s == null) continue;
            s = s.trim();
            // Values shorter than 4 characters are ignored and the next key is tried.
            if (s.length() >= 4) return s;
        }
        return null;
    }

    private static String titleOf(JSONObject o) {
        for (String nk : Lex.JD_TITLE_KEYS) {
            Object v = getNorm(o, nk);
            String s = Lex.str(v);
            // Whitespace-only titles are skipped.
            if (s != null && !s.trim().isEmpty()) return s.trim();
        }
        return null;
    }

    private static Object specOf(JSONObject o) {
        for (String nk : Lex.JD_SPEC_KEYS) {
            Object v = getNorm(o, nk);
            // A JSON null comes back from getNorm as null, so the next key is tried; any other
            // value, including an empty string, is returned as it is.
            if (v != null) return v;
        }
        return null;
    }

    private static JSONArray itemsIn(JSONObject o) {
        for (String k : ITEM_ARRAY_KEYS) {
            Object v = getNorm(o, k);
            if (v instanceof JSONArray && ((JSONArray) v).length() > 0) return (JSONArray) v;
        }
        return null;
    }

    /**
     * Looks only one level down: the first child object, in key order, that holds a non-empty item
     * array supplies the items.
     */
    private static JSONArray itemsOf(JSONObject o) {
        JSONArray direct = itemsIn(o);
        if (direct != null) return direct;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            Object v = o.opt(it.next());
            if (!(v instanceof JSONObject)) continue;
            JSONArray nested = itemsIn((JSONObject) v);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Picks the scalar value under the key with the lowest non-negative Lex.timeRank, keeping the
     * first key on ties, then converts only that value. If it converts to 0, no other key is tried
     * and parseOne turns to the submit-time map.
     */
    private static long timeOf(JSONObject o) {
        long best = 0L;
        int bestRank = Integer.MAX_VALUE;
        Object bestRaw = null;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            String nk = Lex.norm(k);
            int rank = Lex.timeRank(nk);
            if (rank < 0 || rank >= bestRank) continue;
            Object v = o.opt(k);
            if (v == null || v instanceof JSONObject || v instanceof JSONArray) continue;
            bestRaw = v;
            bestRank = rank;
        }
        best = Lex.ts(bestRaw);
        return best;
    }

    // ---- 只记“已付款”：待付款/已取消的不收 ----

    private static boolean paid(String status) {
        if (status == null || status.isEmpty()) return true; // 没有状态时按已付款处理
        // 中文状态：待付款 / 等待付款 / 未付款 / 取消 / 关闭 / 删除 / 无效
        if (status.contains("待付款") || status.contains("等待付款") || status.contains("未付款")
                || status.contains("取消") || status.contains("关闭") || status.contains("删除")
                || status.contains("无效")) return false;
        // 英文状态枚举：WAIT_PAY / UNPAY / NOTPAY / CANCEL…
        String s = status.toLowerCase(Locale.ROOT);
        // The lowercase copy makes the English checks case-insensitive, so CANCELED and WAIT_PAY
        // both match.
        if (s.contains("waitpay") || s.contains("wait_pay") || s.contains("unpay")
                || s.contains("notpay") || s.contains("nopay") || s.contains("cancel")
                || s.contains("close") || s.contains("delete") || s.contains("invalid")) return false;
        // Any status matching none of these words, such as a shipping or completed status, counts
        // as paid.
        return true;
    }

    // ---- 京东秒送/外卖：直接跳过 ----

    /** 是否京东秒送/外卖订单；命中即整单跳过。
     *  信号：storeOrder 为真、orderInfoExt.orderTypeFlag=2、或 siteId 非空且 hourBuy 为真。 */
    private static boolean isDelivery(JSONObject o) {
        if (o == null) return false;
        // Any one signal is enough; a storeOrder of true, 1 or "yes" marks the whole order as
        // skipped.
        if (truthy(getNorm(o, "storeorder"))) return true;
        Object ois = getNorm(o, "orderinfoext");
        if (ois instanceof JSONObject) {
            String otf = Lex.str(getNorm((JSONObject) ois, "ordertypeflag"));
            if (otf != null && "2".equals(otf.trim())) return true;
        }
        String siteId = Lex.str(getNorm(o, "siteid"));
        // siteId alone is not enough; hourBuy must also be truthy.
        if (siteId != null && !siteId.trim().isEmpty() && truthy(getNorm(o, "hourbuy"))) return true;
        return false;
    }

    /**
     * Booleans are taken as they are and numbers by their int value, so 0.5 is false. Strings
     * count only as "true" or "yes" in any case, or exactly "1".
     */
    private static boolean truthy(Object v) {
        if (v == null || v == JSONObject.NULL) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = Lex.str(v);
        if (s == null) return false;
        s = s.trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
    }

    // ---- 下单时间补充 ----

    private static final String[] OT_KEYS = {"submitdate", "submittime", "datasubmit", "ordertime", "ordercreatetime", "paytime"};

    /**
     * Returns the first positive time in OT_KEYS order, so a submit date wins over a pay time.
     */
    private static long orderTimeOf(JSONObject o) {
        for (int i = 0; i < OT_KEYS.length; i++) {
            long t = Lex.ts(getNorm(o, OT_KEYS[i]));
            if (t > 0L) return t;
        }
        return 0L;
    }

    /** 只登记像订单号的键（8+ 位字母数字 _ -），把其对象里的下单时间当作该单下单时间。 */
    private static Map<String, Long> collectSubmitTimes(Object node, int depth, Map<String, Long> out) {
        // Uses the same depth and array limits as collectOrders but has no cap on entries, and it
        // recurses into every nested object and array. A later object under the same key
        // overwrites an earlier time.
        if (node == null || depth > 8) return out;
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length() && i < 500; i++) collectSubmitTimes(a.opt(i), depth + 1, out);
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = obj.opt(k);
                if (v instanceof JSONObject) {
                    JSONObject vo = (JSONObject) v;
                    long t = orderTimeOf(vo);
                    // Only keys of 8 or more letters, digits, underscores or hyphens are
                    // registered, so a key like "1234567890" holding an object with a submit time
                    // maps that order to the time.
                    if (t > 0L && k.matches("[0-9A-Za-z_-]{8,}")) out.put(k, t);
                    collectSubmitTimes(vo, depth + 1, out);
                } else if (v instanceof JSONArray) {
                    collectSubmitTimes(v, depth + 1, out);
                }
            }
        }
        return out;
    }
}
