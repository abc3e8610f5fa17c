/*
 * Turns an order-list JSON response into a list of Models.Purchase records, one per paid and
 * priced item line. parse first finds the node table, which is the shallowest object holding Main_
 * keys. It then walks that table's keys three times: Main_ nodes give each order's item ids,
 * sellerInfo_ and pay_ nodes give per-order SgMeta, and item_ nodes become Row objects grouped by
 * order id. Paid, priced orders that have a Main_ node but no item_ rows are counted in static
 * counters shared by all calls, deduplicated by order id until resetSgSkipped clears them. The
 * remaining rows are sorted by seq and emitted.
 */
package com.pellerio.pddprice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class TbOrder {
    /**
     * Key prefixes of the node table: one Main_ entry per order and one item_ entry per item line.
     */
    private static final String NODE_MAIN = "Main_";
    private static final String NODE_ITEM = "item_";
    // 诊断开关
    static final boolean DIAG = false;
    /**
     * Order ids already added to the skipped counters; a concurrent set, so the deduplication
     * holds across calls and threads until resetSgSkipped.
     */
    private static final Set<String> SG_DONE =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Running total of item ids in skipped orders, summed over every parse call since the last
     * reset.
     */
    private static final AtomicInteger SG_ROWS =
        new AtomicInteger();
    private static final AtomicInteger SG_ORDERS =
        new AtomicInteger();

    private TbOrder() {}

    /**
     * A null or empty status counts as paid; any status containing an awaiting-payment, unpaid,
     * closed or cancelled marker counts as unpaid.
     */
    private static boolean paid(String status) {
        if (status == null || status.isEmpty()) return true;
        if (status.contains("待付款") || status.contains("等待付款")
                || status.contains("未付款") || status.contains("关闭")
                || status.contains("取消")) return false;
        return true;
    }

    /**
     * Splits a comma list and keeps trimmed ids of at least 5 characters, e.g. "12345, 99, 678901"
     * gives ["12345","678901"]; returns null rather than an empty array.
     */
    private static String[] splitIds(String itemId) {
        if (itemId == null) return null;
        List<String> ids = new ArrayList<>();
        for (String raw : itemId.split(",")) {
            String id = raw.trim();
            if (id.length() >= 5) ids.add(id);
        }
        return ids.isEmpty() ? null : ids.toArray(new String[0]);
    }

    /**
     * For "item_123_4_5" the rest is "123_4_5", which gives "123"; returns null when there is no
     * underscore or the rest starts with one.
     */
    private static String orderIdFromKey(String key) {
        // item_{orderId}_...
        String rest = key.substring(NODE_ITEM.length());
        int first = rest.indexOf('_');
        return first > 0 ? rest.substring(0, first) : null;
    }

    // 排序号：键尾第 2 段 * 1000 + 第 3 段
    private static int seqFromKey(String key) {
        String[] p = key.substring(NODE_ITEM.length()).split("_");
        if (p.length < 3) return 0;
        int major = 0;
        try {
            major = Integer.parseInt(p[1]);
            return major * 1000 + Integer.parseInt(p[2]);
        } catch (Throwable t) {
            return major * 1000;
        }
    }

    /**
     * Maps JSONObject.NULL and blank text to null, so callers need only a null check; numbers come
     * back as their trimmed string form.
     */
    private static String str(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Walks nested keys and returns null as soon as an intermediate value is not a JSONObject.
     */
    private static Object optPath(JSONObject o, String... path) {
        Object cur = o;
        for (String key : path) {
            if (!(cur instanceof JSONObject)) return null;
            cur = ((JSONObject) cur).opt(key);
        }
        return cur;
    }

    // "共N件" 里的件数
    private static int countFromText(String v) {
        if (v == null) return 0;
        // Only the first match counts; a digit run too large for int fails to parse, and that
        // returns 0.
        Matcher m = Pattern.compile("共(\\d+)件").matcher(v);
        if (!m.find()) return 0;
        try {
            return Integer.parseInt(m.group(1));
        } catch (Throwable t) {
            return 0;
        }
    }

    /** BFS 找出含 Main_ 节点表的最外层 JSONObject。 */
    private static JSONObject findNodes(JSONObject root) {
        ArrayDeque<JSONObject> q = new ArrayDeque<>();
        q.add(root);
        // depth counts levels, so objects up to four levels below root are checked, and the first
        // match found is the shallowest one.
        int depth = 0;
        while (!q.isEmpty() && depth <= 4) {
            // The queue size is taken as a snapshot, so each pass of the outer loop handles
            // exactly one level.
            int n = q.size();
            while (n-- > 0) {
                JSONObject o = q.poll();
                if (o == null) continue;
                if (hasNodeKey(o)) return o;
                Iterator<String> ki = o.keys();
                while (ki.hasNext()) {
                    String k = ki.next();
                    // Children under Main_ or item_ keys are order entries, not containers of the
                    // node table, so they are not searched.
                    if (k.startsWith(NODE_MAIN) || k.startsWith(NODE_ITEM)) continue;
                    JSONObject child = o.optJSONObject(k);
                    if (child != null) q.add(child);
                }
            }
            depth++;
        }
        return null;
    }

    private static boolean hasNodeKey(JSONObject o) {
        Iterator<String> ki = o.keys();
        while (ki.hasNext()) {
            if (ki.next().startsWith(NODE_MAIN)) return true;
        }
        return false;
    }

    /**
     * One item line; cents is the line's own price, wholeCents is the order-level price used only
     * as a fallback, and priceKey names the field that supplied cents (null if none did).
     */
    public static final class Row {
        String key;
        int seq;
        String oid;
        String lineId;
        String title;
        int qty = 1;
        String spec;
        long cents;
        long wholeCents;
        long ts;
        String status;
        String priceKey;
    }

    /**
     * Per-order data from sellerInfo_ and pay_ nodes, used only to decide whether an item-less
     * order counts as skipped.
     */
    public static final class SgMeta {
        String shop;
        String status;
        long cents;
        long ts;
        int qty;
    }

    /**
     * Without this call, an order id counted once is never counted again in any later parse.
     */
    public static void resetSgSkipped() {
        SG_DONE.clear();
        SG_ROWS.set(0);
        SG_ORDERS.set(0);
    }

    public static int sgSkippedRows() {
        return SG_ROWS.get();
    }

    public static int sgSkippedOrders() {
        return SG_ORDERS.get();
    }

    private static int seqCompare(Row a, Row b) {
        return Integer.compare(a.seq, b.seq);
    }

    /**
     * Public comparator form of the seq ordering that parse uses to sort each order's rows.
     */
    public static int compareBySeq(Row a, Row b) {
        return seqCompare(a, b);
    }

    // 整单实付（queryParams.itemInfo）
    private static long wholeOrderCents(JSONObject qp) {
        try {
            JSONObject ii = qp.optJSONObject("itemInfo");
            if (ii == null) return 0;
            long v = Lex.cents(ii.opt("actualFeeValue"));
            if (v > 0) return v;
            return Lex.cents(ii.opt("actualFee"));
        } catch (Throwable t) {
            return 0;
        }
    }

    public static List<Models.Purchase> parse(String dataJson) {
        List<Models.Purchase> out = new ArrayList<>();
        boolean hasItem = dataJson != null && dataJson.contains("\"item_");
        // Inputs shorter than 200 characters, or lacking quoted "Main_ and "item_ text, return an
        // empty list without being parsed.
        if (dataJson == null || dataJson.length() < 200 || !dataJson.contains("\"Main_") || !hasItem)
            return out;

        JSONObject root;
        try {
            root = new JSONObject(dataJson);
        } catch (Throwable t) {
            L.i(LogMessages.formatError("TbOrder JSON 解析失败：", t));
            return out;
        }
        JSONObject nodes = findNodes(root);
        if (nodes == null) {
            L.i("TbOrder 找不到节点表，root keys=" + root.length());
            return out;
        }

        // Main_ → (orderId, [itemId...])  与行下标一一对应
        Map<String, String[]> mainIds = new HashMap<>();
        Map<String, String> shops = new HashMap<>();
        Iterator<String> ki = nodes.keys();
        int orders = 0;
        while (ki.hasNext()) {
            String key = ki.next();
            if (!key.startsWith(NODE_MAIN)) continue;
            JSONObject node = nodes.optJSONObject(key);
            if (node == null) continue;
            JSONObject f = node.optJSONObject("fields");
            if (f == null) continue;
            String oid = str(f.opt("orderId"));
            // Without a usable orderId field, the Main_ key suffix serves as the id.
            if (oid == null || oid.isEmpty()) oid = key.substring(NODE_MAIN.length());
            mainIds.put(oid, splitIds(str(f.opt("itemId"))));
            orders++;
        }
        if (orders == 0) {
            L.i("TbOrder 未找到订单节点，data keys=" + nodes.length());
            return out;
        }

        // 预扫：orderId → {店铺, 创建时间, 状态, 实付分, 件数}
        Map<String, SgMeta> meta = new HashMap<>();
        Iterator<String> mi = nodes.keys();
        while (mi.hasNext()) {
            String key = mi.next();
            if (key.startsWith("sellerInfo_")) {
                String oid = key.substring("sellerInfo_".length());
                JSONObject sn = nodes.optJSONObject(key);
                JSONObject f = sn == null ? null : sn.optJSONObject("fields");
                if (f == null) continue;
                // Reuses any existing entry, so sellerInfo_ and pay_ data for one order merge
                // whatever the key order; shop and ts are overwritten, but status only when
                // present.
                SgMeta m = meta.containsKey(oid) ? meta.get(oid) : new SgMeta();
                m.shop = str(optPath(f, "seller", "shopName"));
                m.ts = Lex.ts(f.opt("orderCreateTime"));
                String st = str(optPath(f, "status", "text"));
                if (st != null) m.status = st;
                meta.put(oid, m);
            } else if (key.startsWith("pay_")) {
                String oid = key.substring("pay_".length());
                // Drops everything from the first slash onward, e.g. "pay_123/x" gives "123".
                int z = oid.indexOf('/');
                if (z > 0) oid = oid.substring(0, z);
                if (oid.isEmpty()) continue;
                JSONObject pn = nodes.optJSONObject(key);
                JSONObject f = pn == null ? null : pn.optJSONObject("fields");
                if (f == null) continue;
                SgMeta m = meta.containsKey(oid) ? meta.get(oid) : new SgMeta();
                long fen = Lex.cents(optPath(f, "actualFee", "value"));
                // Only positive values overwrite, so a zero fee or a missing count leaves earlier
                // data in place.
                if (fen > 0) m.cents = fen;
                int qty = countFromText(str(optPath(f, "totalFee", "prefix")));
                if (qty > 0) m.qty = qty;
                meta.put(oid, m);
            }
        }

        // 按 item_ 收集商品行
        Map<String, List<Row>> byOrder = new HashMap<>();
        ki = nodes.keys();
        while (ki.hasNext()) {
            String key = ki.next();
            if (!key.startsWith(NODE_ITEM)) continue;
            JSONObject node = nodes.optJSONObject(key);
            if (node == null) continue;
            JSONObject f = node.optJSONObject("fields");
            if (f == null) continue;
            JSONObject ba = f.optJSONObject("basicInfo");
            String oid = ba == null ? null : str(ba.opt("orderId"));
            // Falls back to the id embedded in the item_ key; the row is dropped when that also
            // yields nothing.
            if (oid == null || oid.isEmpty()) oid = orderIdFromKey(key);
            if (oid == null) continue;

            Row r = new Row();
            r.key = key;
            r.seq = seqFromKey(key);
            r.oid = oid;
            // 行级 orderLineId，缺省取 basicInfo 里的
            r.lineId = str(f.opt("orderLineId"));
            if (r.lineId == null || r.lineId.isEmpty())
                r.lineId = ba == null ? null : str(ba.opt("orderLineId"));
            r.ts = Lex.ts(f.opt("createOrderTime"));

            JSONObject item = f.optJSONObject("item");
            if (item != null) {
                r.title = str(item.opt("title"));
                // Lex.num is called with 1 as the fallback; its result is narrowed to int.
                r.qty = (int) Lex.num(item.opt("quantity"), 1);
                r.spec = str(item.opt("skuText"));
                JSONObject pi = item.optJSONObject("priceInfo");
                if (pi != null) {
                    // 实付优先，其次单价
                    r.cents = Lex.cents(pi.opt("actualTotalFee"));
                    // priceKey is set only when a positive price is found, so it stays null when
                    // both fields give nothing.
                    if (r.cents > 0) r.priceKey = "actualTotalFee";
                    if (r.cents <= 0) {
                        r.cents = Lex.cents(pi.opt("itemUnitPrice"));
                        if (r.cents > 0) r.priceKey = "itemUnitPrice";
                    }
                }
            }

            // item.priceInfo 为 0 时的兜底：
            //  1) itemPay.actualFee    — 此时为行级实付
            //  2) 整单级价格(queryParams.itemInfo) — 仅单行订单有效，在主循环判定
            if (r.cents <= 0) {
                JSONObject ip = f.optJSONObject("itemPay");
                JSONObject ff = ip == null ? null : ip.optJSONObject("actualFee");
                if (ff != null) {
                    r.cents = Lex.cents(ff.opt("value"));
                    if (r.cents > 0) r.priceKey = "itemPay.actualFee";
                }
            }
            JSONObject qp = f.optJSONObject("queryParams");
            // Status for the paid check comes from queryParams; the shop name is kept per order,
            // and the last non-empty one wins.
            if (qp != null) {
                r.status = str(qp.opt("status"));
                String shop = str(qp.opt("shopName"));
                if (shop != null && !shop.isEmpty()) shops.put(oid, shop);
                r.wholeCents = wholeOrderCents(qp);
            }
            List<Row> rows = byOrder.get(oid);
            if (rows == null) {
                rows = new ArrayList<>();
                byOrder.put(oid, rows);
            }
            rows.add(r);
        }

        // 只有 Main_ 而无 item_ 行的已付订单按闪购单剔除，跨页只计一次
        List<String> sgDbg = new ArrayList<>();
        int sgRows = 0, sgOrd = 0;
        for (Map.Entry<String, String[]> e : mainIds.entrySet()) {
            String oid = e.getKey();
            if (byOrder.containsKey(oid)) continue;
            SgMeta m = meta.get(oid);
            String[] ids = e.getValue();
            if (sgDbg.size() < 6) sgDbg.add(oid
                + "[meta=" + (m == null ? "无" : m.shop + "/" + m.cents + "/" + m.status)
                + " ids=" + (ids == null ? 0 : ids.length) + "]");
            if (m == null || m.cents <= 0 || !paid(m.status)
                    || ids == null || ids.length == 0) continue;
            // 跨页复现不再重复计数
            if (!SG_DONE.add(oid)) continue;
            sgRows += ids.length;
            sgOrd++;
            SG_ROWS.addAndGet(ids.length);
            SG_ORDERS.incrementAndGet();
        }
        // With no item rows, nothing can be emitted; only the skipped count is logged.
        if (byOrder.isEmpty()) {
            if (sgRows > 0) {
                L.i("TbOrder：本响应只有闪购单，已剔除 " + sgRows + " 条/" + sgOrd + " 单");
            }
            return out;
        }

        // 主循环：按订单逐行产出
        int totalRows = 0;
        for (List<Row> rows : byOrder.values()) totalRows += rows.size();
        for (Map.Entry<String, List<Row>> e : byOrder.entrySet()) {
            String oid = e.getKey();
            List<Row> rows = e.getValue();
            // Sorting by seq lets row index i line up with the i-th item id from the Main_ node.
            rows.sort(new SortComparator(3));
            String[] ids = mainIds.get(oid);
            // 整单价只对单行订单可当作行价
            boolean single = rows.size() == 1;
            StringBuilder unpaid = new StringBuilder();
            for (int i = 0; i < rows.size(); i++) {
                Row r = rows.get(i);
                if (!paid(r.status)) {
                    unpaid.append("未付(").append(r.status).append(")");
                    continue;
                }
                String gid = null;
                // Ids are matched by position when their count equals the row count, and a single
                // id is shared by all rows; e.g. 3 ids for 2 rows gives null.
                if (ids != null && ids.length == rows.size()) gid = ids[i];
                else if (ids != null && ids.length == 1) gid = ids[0];
                long cents = r.cents;
                String pkey = r.priceKey;
                // Only a one-row order may take the order-level price, e.g. row cents 0 and
                // wholeCents 1999 gives 1999 tagged itemInfo.actualFeeValue, even if the value
                // came from actualFee.
                if (cents <= 0 && single && r.wholeCents > 0) {
                    cents = r.wholeCents;
                    pkey = "itemInfo.actualFeeValue";
                }
                if (cents <= 0) {
                    unpaid.append("无价(整单=").append(r.wholeCents).append(")");
                    continue;
                }
                Models.Purchase p = new Models.Purchase();
                p.src = "tb";
                p.gid = gid;
                p.title = r.title == null ? "" : r.title;
                // The line id is preferred as the order number; the order id is used when it is
                // absent.
                p.orderSn = r.lineId != null && !r.lineId.isEmpty() ? r.lineId : oid;
                p.cents = cents;
                // A non-positive quantity is recorded as 1.
                p.qty = r.qty > 0 ? r.qty : 1;
                p.payTs = r.ts;
                p.spec = r.spec == null ? "" : r.spec;
                p.priceKey = pkey == null ? "" : pkey;
                // e.g. "tb:order:123@ShopName", or "tb:order:123" when no shop name was seen for
                // the order.
                p.raw = "tb:order:" + oid + (shops.containsKey(oid)
                    ? "@" + shops.get(oid) : "");
                out.add(p);
            }
        }

        // totalRows counts all item rows, including those skipped as unpaid or priceless, so it
        // can exceed the number emitted.
        L.i("TbOrder：订单节点=" + orders + " 商品行=" + totalRows
            + " 本次剔除闪购=" + sgRows + " 产出=" + out.size() + " len=" + dataJson.length());
        return out;
    }

}
