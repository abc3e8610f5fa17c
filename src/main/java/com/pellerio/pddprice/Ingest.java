/*
 * Turns captured network responses into stored prices and purchases. feedBytes inflates gzip
 * bodies and passes anything starting with { or [ to feed. feed applies size limits, a keyword
 * prefilter chosen by the Src checks and a hash dedup, then queues the text for a one-thread pool
 * that runs parse. parse first tries TbOrder and JdOrder and sends their rows through
 * ingestOrders; otherwise it walks the whole JSON tree with extract and writes each hit to
 * PriceDb. ingestOrders also keeps the stalePages and pastEnd paging state, which callers read
 * through pastEnd() and clear with resetProgress().
 */
package com.pellerio.pddprice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析管线：把抓到的响应交给单线程解析池。
 *
 * <ul>
 *   <li>{@link #feedBytes}：按 gzip 魔数解压后再 feed；</li>
 *   <li>{@link #feed}：做廉价预过滤 + 去重，投入解析池；</li>
 *   <li>{@link #extract}：深度遍历一棵 JSON 树，多键兜底抽出 (gid,title,orderSn,priceKey,cents,ts) 等字段。</li>
 * </ul>
 */
final class Ingest {

    /**
     * Captures the first run of five or more digits after an id-like key such as goods_id, skuId
     * or item_id, ignoring case, with optional quotes or spaces before = or :. For example
     * goodsId":"98765" yields group 1 98765, while sku_id=123 does not match because it has only
     * three digits.
     */
    private static final Pattern URL_GID = Pattern.compile(
            "(?:goods_?id|goodsId|sku_?id|skuId|ware_?id|wareId|item_?id)[\"'\\s]*[=:]\\s*\"?(\\d{5,})",
            Pattern.CASE_INSENSITIVE);

    /** 单线程解析池：队列满时直接丢弃新任务。 */
    private static final ExecutorService POOL = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256), new WorkerThreadFactory(0), new ThreadPoolExecutor.DiscardPolicy());

    static Thread newThread(Runnable r) {
        // The thread is a daemon, so a pending parse never keeps the process alive. Every
        // parse runs on this one thread. Beyond 256 queued tasks, DiscardPolicy drops new
        // ones silently.
        Thread thread = new Thread(r, "pdd-ingest");
        thread.setDaemon(true);
        return thread;
    }

    // ----------- 解析去重：哈希防重入，弹出 eldest 防无限增长 -----------
    private static final int DEDUP_MAX = 64;

    /**
     * Insertion-ordered (access order false): putting a key that is already present leaves its
     * position unchanged, so entries age out by first insertion. The same map holds hashes of
     * whole responses from feed and of order-batch fingerprints from ingestOrders. All access is
     * synchronized on the map itself.
     */
    private static final LinkedHashMap<Integer, Boolean> DEDUP =
            new LinkedHashMap<Integer, Boolean>(128, 0.75f, false) {
                @Override
                public boolean removeEldestEntry(Map.Entry<Integer, Boolean> eldest) {
                    // Evicts the oldest entry once a put brings the size to 65, so at most 64
                    // hashes are kept.
                    return size() > DEDUP_MAX;
                }
            };

    private Ingest() {}

    /** 清空去重集合，使随后内容相同的响应能再次被解析。 */
    public static void resetDedup() {
        // Locks on DEDUP, as dup does, because dup is reached both from feed's callers and from
        // the parse thread.
        synchronized (DEDUP) {
            DEDUP.clear();
        }
    }

    /** 解析池任务入口：解析中的任何异常都吞掉，只打日志。 */
    private static void parseSafely(String url, String json) {
        // Catching Throwable stops one malformed response from escaping the pool task. The failure
        // is only passed to L.v.
        try {
            parse(url, json);
        } catch (Throwable t) {
            L.v("解析失败：" + t);
        }
    }

    /**
     * 原始响应字节：gzip 魔数则先解压，跳过前导空白，首字是 { 或 [ 才转字符串交给 {@link #feed}。
     * 任何异常都静默丢弃。
     */
    public static void feedBytes(String url, byte[] body) {
        // The 16-byte minimum also ensures that body[0] and body[1] exist for the magic check.
        // Bodies over 4,000,000 bytes are ignored before any decompression.
        if (body == null || body.length < 16 || body.length > 4_000_000) return;
        int p = 0;
        try {
            // 0x1F 0x8B is the gzip header magic. Any other body is used as is.
            if ((body[0] & 0xFF) == 0x1F && (body[1] & 0xFF) == 0x8B) {
                body = gunzip(body);
            }
            // Only ASCII space, newline, carriage return and tab are skipped. Any other leading
            // byte, such as a byte order mark, fails the first-character test, and the body is
            // dropped.
            while (p < body.length && (body[p] == ' ' || body[p] == '\n'
                    || body[p] == '\r' || body[p] == '\t')) p++;
            if (p >= body.length) return;
            byte c = body[p];
            if (c != '{' && c != '[') return;
            // Decodes the whole body from index 0, not from p. Failures from gunzip or decoding
            // fall into the empty catch, so a corrupt gzip stream just drops the body.
            feed(url, new String(body, "UTF-8"));
        } catch (Throwable ignored) {
        }
    }

    /** 解压 gzip；解压后超过 8MB 的部分丢弃。 */
    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        // Starts with three times the compressed size, at least 1 KB. Because data is at most
        // 4,000,000 bytes, the product stays within int range.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, data.length * 3));
        byte[] buf = new byte[8192];
        int total = 0;
        while (true) {
            int n = in.read(buf);
            if (n <= 0) break;
            total += n;
            // The chunk that pushes the running total past 8,000,000 is not written, so the result
            // never exceeds 8,000,000 bytes. A read that returns 0 or -1 ends the loop.
            if (total > 8_000_000) break;
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** 预过滤 + 去重，再投解析池跑完整解析。 */
    public static void feed(String url, String json) {
        if (json == null) return;
        int len = json.length();
        // The checks run from cheapest to costliest: length bounds, a bracket anywhere, the
        // keyword scan, and only then the hash. Rejected responses therefore never enter DEDUP.
        if (len < 30 || len > 3_000_000) return;
        if (json.indexOf('{') < 0 && json.indexOf('[') < 0) return;
        if (!looksRelevant(json)) return;
        if (dup(json)) return;
        try {
            // With DiscardPolicy a full queue loses this task without an exception. The catch
            // covers any other submission failure.
            POOL.execute(new PairRunnable(url, json, 2));
        } catch (Throwable t) {
            L.e("网络数据入队失败", t);
        }
    }

    static void handle(String url, String json) {
        parseSafely(url, json);
    }

    /** 哈希去重；true=重复须丢弃。 */
    private static boolean dup(String json) {
        // Mixes the length into String.hashCode, and the int arithmetic wraps. Two different texts
        // with the same h count as the same response.
        int h = json.length() * 31 + json.hashCode();
        synchronized (DEDUP) {
            // put returns the previous value. The first sighting of h returns null, so this is
            // false and h is stored. Any later sighting while h is still among the 64 kept entries
            // returns true.
            return DEDUP.put(h, Boolean.TRUE) != null;
        }
    }

    /** 廉价预过滤：不含任一关键字段直接丢，省去深度遍历。 */
    private static boolean looksRelevant(String json) {
        // The substring checks are case-sensitive and match anywhere, including inside values.
        // When neither Src.isTb nor Src.isJd holds, the last list is used.
        if (Src.isTb()) {
            return json.contains("itemId")
                    || json.contains("item_id")
                    || json.contains("bizOrderId")
                    || json.contains("biz_order_id")
                    || json.contains("orderList")
                    || json.contains("mainOrderList")
                    || json.contains("payAmount")
                    || json.contains("realPayFee")
                    || json.contains("skuInfo")
                    || json.contains("auctionId");
        }
        if (Src.isJd()) {
            return json.contains("orderId")
                    || json.contains("order_id")
                    || json.contains("orderSn")
                    || json.contains("orderState")
                    || json.contains("skuId")
                    || json.contains("sku_id")
                    || json.contains("wareId")
                    || json.contains("ware_id")
                    || json.contains("skuName")
                    || json.contains("wareName")
                    || json.contains("productList")
                    || json.contains("itemList");
        }
        return json.contains("goods_id")
                || json.contains("goodsId")
                || json.contains("goods_id_str")
                || json.contains("order_sn")
                || json.contains("orderSn")
                || json.contains("ordersn")
                || json.contains("min_group_price")
                || json.contains("group_price")
                || json.contains("pay_time")
                || json.contains("goods_name")
                || json.contains("goods_title")
                || json.contains("order_list");
    }

    /** 是否像商品详情响应：按当前平台看特征字段或 URL。 */
    private static boolean isGoodsDetail(String url, String json) {
        // Only quoted keys are searched, directly in the raw text, before any JSON parsing.
        if (Src.isTb()) {
            if (json.contains("\"skuBase\"") || json.contains("\"skuCore\"")) return true;
            if (url == null) return false;
            String u = url.toLowerCase(Locale.ROOT);
            if (u.contains("pcdetail")
                    || u.contains("getdetail")
                    || u.contains("detail")
                    || u.contains("item")) {
                // A detail-like URL is not enough on its own here; the body must also contain a
                // quoted itemId key.
                return json.contains("\"itemId\"");
            }
            return false;
        }
        if (Src.isJd()) {
            // Any one of these quoted keys decides true without looking at the URL. Otherwise the
            // lowercased URL must contain one of the markers.
            if (json.contains("\"skuName\"")
                    || json.contains("\"wareName\"")
                    || json.contains("\"jdPrice\"")
                    || json.contains("\"skuPrice\"")) {
                return true;
            }
            if (url == null) return false;
            String u = url.toLowerCase(Locale.ROOT);
            return u.contains("item.jd.com")
                    || u.contains("wareid")
                    || u.contains("skuid")
                    || u.contains("productdetail")
                    || u.contains("warebusiness");
        }
        // The URL is tested first. With a null URL, the body keys alone decide.
        if (url != null) {
            String u = url.toLowerCase(Locale.ROOT);
            if (u.contains("goods_detail")
                    || u.contains("/goods/detail")
                    || u.contains("goods.html")
                    || u.contains("goods/detail")
                    || u.contains("mall/goods")) {
                return true;
            }
        }
        return json.contains("\"min_group_price\"")
                || json.contains("\"skus\"")
                || json.contains("\"min_on_sale_group_price\"");
    }

    /** 是否像订单响应：按当前平台看特征字段或 URL。 */
    private static boolean isOrder(String url, String json) {
        if (Src.isTb()) {
            // Lowercasing the body lets bizOrderId, mainOrderList and orderItems match in any
            // letter case.
            String lower = json.toLowerCase(Locale.ROOT);
            if (lower.contains("bizorderid")
                    || lower.contains("mainorderlist")
                    || lower.contains("\"orderlist\"")
                    || lower.contains("orderitems")) {
                return true;
            }
            if (url != null) {
                String u = url.toLowerCase(Locale.ROOT);
                return u.contains("order") || u.contains("trade");
            }
            return false;
        }
        if (Src.isJd()) {
            String lower = json.toLowerCase(Locale.ROOT);
            // Needs both an order-id key and an item or list key somewhere in the body. A body
            // with only orderId falls back to the URL test.
            if ((lower.contains("orderid") || lower.contains("ordersn"))
                    && (lower.contains("skuid")
                    || lower.contains("wareid")
                    || lower.contains("productlist")
                    || lower.contains("orderlist")
                    || lower.contains("itemlist"))) {
                return true;
            }
            if (url != null) {
                return url.toLowerCase(Locale.ROOT).contains("order");
            }
            return false;
        }
        // A URL containing order, trade or purchase is enough. Otherwise one of the quoted order
        // keys must appear in the body.
        if (url != null) {
            String u = url.toLowerCase(Locale.ROOT);
            if (u.contains("order") || u.contains("trade") || u.contains("purchase")) return true;
        }
        return json.contains("\"order_sn\"")
                || json.contains("\"orderSn\"")
                || json.contains("\"ordersn\"")
                || json.contains("\"order_create_time\"")
                || json.contains("\"pay_time\"");
    }
    // ---------------------------------------------------------------
    // 解析正确性
    // ---------------------------------------------------------------

    /** 沿遍历向下收敛的字段上下文。 */
    public static final class Ctx {
        /**
         * gid, title, orderSn and spec come from the nearest enclosing object that set them. cents
         * and priceKey pass down only from an object that holds an order number; see walk.
         */
        String gid, title, orderSn, priceKey, spec;
        long cents, payTs;
        /**
         * Defaults to 1, so a hit without a quantity key counts one item.
         */
        int qty = 1;
        /**
         * Response-level flag from isOrder. It is fixed for the whole walk and carried unchanged
         * by copy.
         */
        final boolean orderish;
        /** 已采纳的价格 / 时间所用键的准度 rank，越小越可信。 */
        int priceRank = Integer.MAX_VALUE, timeRank = Integer.MAX_VALUE;

        public Ctx(boolean orderish) {
            this.orderish = orderish;
        }

        /**
         * Copies every field, so each object node can change its own copy without touching its
         * parent's or its siblings' values.
         */
        public Ctx copy() {
            Ctx c = new Ctx(orderish);
            c.gid = gid;
            c.title = title;
            c.orderSn = orderSn;
            c.priceKey = priceKey;
            c.cents = cents;
            c.payTs = payTs;
            c.qty = qty;
            c.spec = spec;
            c.priceRank = priceRank;
            c.timeRank = timeRank;
            return c;
        }
    }

    /**
     * 解析一条响应 JSON → 抽出的命中列表。
     */
    public static List<Models.Hit> extract(String json, boolean orderish) {
        ArrayList<Models.Hit> out = new ArrayList<>();
        try {
            if (json == null) return out;
            // Invalid JSON throws and is caught below. A scalar root reaches walk and produces no
            // hits.
            Object root = new JSONTokener(json).nextValue();
            if (root == null) return out;
            walk(root, new Ctx(orderish), out, 0);
        } catch (Throwable t) {
            L.v("提取字段：" + t);
        }
        // If walk throws part-way through, the hits already added are still returned.
        return out;
    }

    /** 订单批次入库：过滤无效行、判定翻页是否已滑过建库区间、整批去重后写库。 */
    private static void ingestOrders(String url, List<Models.Purchase> list, String tag) {
        // Counts every call, including batches that end up storing nothing. batchCount reads this
        // value.
        BATCHES.incrementAndGet();
        ArrayList<Models.Purchase> keep = new ArrayList<>();
        int noId = 0, outOfRange = 0, pastStart = 0, noTime = 0, noName = 0;
        boolean jd = Src.isJd();
        String placeholderTag = jd ? "jdnoid-" : "tbnoid-";
        PriceDb db = PriceDb.get();
        for (Models.Purchase p : list) {
            // Rows without a positive amount are dropped and counted in none of the tallies.
            if (p.cents <= 0) {
                continue;
            }
            if (p.gid == null || p.gid.isEmpty()) {
                // 缺商品ID：用订单号（无则下单时间）生成占位 gid，priceKey 标 noid
                noId++;
                // For example, a row with orderSn 1234567 and no gid becomes tbnoid-1234567 when
                // Src.isJd is false. Without an orderSn, the payTs value is used instead.
                p.gid = placeholderTag + (p.orderSn != null && !p.orderSn.isEmpty()
                        ? p.orderSn : String.valueOf(p.payTs));
                p.priceKey = "noid";
            }
            // The range check runs before the time and name checks, so a row outside the window
            // counts only toward outOfRange.
            if (!Config.inBuildRange(p.payTs)) {
                // 建库时间段外：跳过，计数供触顶判停
                outOfRange++;
                // Only rows older than the range start tell that paging has gone past it.
                if (Config.pastRangeStop(p.payTs, Config.buildFrom(), Config.buildTo())) pastStart++;
                continue;
            }
            if (jd && p.payTs <= 0) {
                // 京东订单缺下单时间直接丢弃
                noTime++;
                L.i(tag + "丢弃 无下单时间 " + p.orderSn + " 标题=" + p.title);
                continue;
            }
            if (jd && (p.title == null || p.title.isEmpty())) {
                // 京东订单缺商品名：先用库里已知的名称补，仍无名则丢弃
                String cached = db != null && db.ready() ? db.title(p.gid) : null;
                if (cached == null) {
                    noName++;
                    L.i(tag + "丢弃 无商品名 " + p.orderSn + " gid=" + p.gid);
                    continue;
                }
                p.title = cached;
            }
            keep.add(p);
        }
        String droppedTail = (noId > 0 ? "，无商品ID占位 " + noId : "")
                + (outOfRange > 0 ? "，时间段外跳过 " + outOfRange : "")
                + (noTime > 0 ? "，无时间丢弃 " + noTime : "")
                + (noName > 0 ? "，无名称丢弃 " + noName : "")
                + (url != null ? " 来源=" + url : "");
        // 分页触顶判停：统计本页带下单时间的订单数与最新下单时间
        int paid = 0;
        long newestTs = 0;
        // Scans the whole list, not keep. Rows dropped above for amount, range or name still count
        // toward paid and newestTs.
        for (Models.Purchase p : list) {
            if (p.payTs > 0) {
                paid++;
                if (p.payTs > newestTs) newestTs = p.payTs;
            }
        }
        // 京东：本页最新订单也早于建库起始 → 判定已滑过区间
        long buildFrom = Config.buildFrom();
        // Applies only under Src.isJd with a configured start. If even the newest dated row is
        // older than buildFrom, the page lies wholly before the window. For example, newestTs 100
        // with buildFrom 200 sets this flag.
        boolean pageBeforeWindow = jd && buildFrom > 0 && newestTs > 0 && newestTs < buildFrom;
        if (keep.isEmpty()) {
            // A page with nothing to keep and at least one row older than the range ends paging at
            // once, without counting stale pages. stalePages is left unchanged on this path.
            if (pastStart > 0) pastEnd = true;
            L.i(tag + "订单解析：命中 " + list.size() + " 行，无可入库" + droppedTail);
            return;
        }
        if (pageBeforeWindow) {
            pastEnd = true;
            L.i(tag + "本页最新订单 " + newestTs + " 早于建库起始 " + buildFrom + "，判定已滑过区间");
        } else if (pastStart > 0) {
            // denom equals paid, the number of dated rows, and the test asks for at least 80%
            // older than the range. With 10 dated rows, 8 older gives 40 >= 40 and counts the page
            // as stale. 7 gives 35 < 40 and resets the run.
            int denom = (paid - pastStart) + pastStart;
            if (denom > 0 && pastStart * 5 >= denom * 4) {
                // The counter persists across calls, so three consecutive qualifying pages set
                // pastEnd.
                stalePages++;
                if (stalePages >= 3) {
                    pastEnd = true;
                    L.i(tag + "连续 " + stalePages + " 页 ≥80% 订单早于建库时间段，判定已滑过区间");
                }
            } else {
                stalePages = 0;
            }
        } else {
            stalePages = 0;
        }
        // 整批指纹去重：与上一批完全相同则跳过
        StringBuilder fp = new StringBuilder();
        for (Models.Purchase p : keep) {
            // Each kept row contributes only orderSn, amount and quantity, in list order. The same
            // orders in a different order give a different key.
            fp.append(p.orderSn).append('|').append(p.cents).append('|').append(p.qty).append(';');
        }
        // The prefix keeps batch keys apart from response texts in DEDUP. A batch is skipped when
        // it matches any fingerprint still among the 64 kept, not only the one before it.
        String dedupKey = (jd ? "jd-orders:" : "tb-orders:") + fp;
        if (dup(dedupKey)) {
            L.i(tag + "订单解析：命中 " + list.size() + " 行，与上一批完全相同，跳过" + droppedTail);
            return;
        }
        if (!Src.isPdd()) {
            AutoBuild.ensureLibForIngest();
        }
        // db is fetched again after ensureLibForIngest rather than reusing the earlier reference.
        db = PriceDb.get();
        int stored = 0;
        if (db.ready()) {
            for (Models.Purchase p : keep) {
                boolean added = db.addPurchase(p);
                // Placeholder rows are stored only as purchases. They add no price point and no
                // goods title, so nothing is keyed on a tbnoid- or jdnoid- id.
                if (!isPlaceholderGid(p)) {
                    db.addPrice(p.gid, p.cents, p.payTs, "order");
                    if (p.title != null && !p.title.isEmpty()) {
                        db.touchGoods(p.gid, p.title);
                    }
                }
                // stored counts only rows for which addPurchase returned true, and it decides
                // whether Panel.refreshIfShown runs.
                if (added) {
                    stored++;
                }
            }
            L.i(tag + "订单解析：命中 " + list.size() + " 行，本地入库 " + stored + " 行" + droppedTail);
        } else {
            // When the local database is not ready, the kept rows go to TbBridge.ingest, and its
            // return value is used as stored.
            stored = TbBridge.ingest(MainHook.app(), keep);
            L.i(tag + "订单解析：命中 " + list.size() + " 行，跨进程入库 " + stored + " 行" + droppedTail);
        }
        if (stored > 0) {
            Panel.refreshIfShown();
        }
    }

    private static final AtomicLong BATCHES = new AtomicLong();

    /**
     * Plain substring test for the quoted keys skus, sku_list or sku, with no parsing.
     */
    public static boolean hasSkuBlock(String json) {
        if (json == null) return false;
        return json.contains("\"skus\"") || json.contains("\"sku_list\"") || json.contains("\"sku\"");
    }

    /**
     * True when any hit for this gid came from an object with a non-empty skus or skulist array.
     */
    public static boolean hasSkuHit(List<Models.Hit> hits, String gid) {
        if (hits == null || gid == null) return false;
        for (Models.Hit h : hits) {
            if (gid.equals(h.gid) && h.hasSku) return true;
        }
        return false;
    }

    /**
     * Returns group 1 of the first URL_GID match, or null. For example, goods_id=1234567 in a form
     * body yields 1234567.
     */
    public static String gidFromRequestBody(String body) {
        if (body == null) return null;
        Matcher m = URL_GID.matcher(body);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * parse uses this as its last resort when no hit carries a gid.
     */
    private static String gidFromUrl(String url) {
        if (url == null) return null;
        Matcher m = URL_GID.matcher(url);
        if (m.find()) return m.group(1);
        return null;
    }

    /**
     * A gid that is repeated across nested nodes counts once.
     */
    public static int distinctGids(List<Models.Hit> hits) {
        if (hits == null) return 0;
        HashSet<String> s = new HashSet<>();
        for (Models.Hit h : hits) if (h.gid != null) s.add(h.gid);
        return s.size();
    }

    public static long batchCount() {
        return BATCHES.get();
    }

    /** 是否为缺商品ID时生成的占位 gid。 */
    public static boolean isPlaceholderGid(Models.Purchase p) {
        // Recognizes both prefixes made by ingestOrders and the noid priceKey, so a row is
        // detected by either mark.
        return p != null && p.gid != null
                && (p.gid.startsWith("tbnoid-") || p.gid.startsWith("jdnoid-") || "noid".equals(p.priceKey));
    }

    /** 连续多数订单早于建库时间段的页数 */
    private static volatile int stalePages;

    /** 翻页是否已滑过建库区间 */
    private static volatile boolean pastEnd;

    /**
     * Callers read this to stop paging. It is set only in ingestOrders and cleared by
     * resetProgress.
     */
    public static boolean pastEnd() {
        return pastEnd;
    }

    /** 清除翻页触顶状态。 */
    public static void resetProgress() {
        pastEnd = false;
        stalePages = 0;
    }

    /**
     * Looks one level below o: at each child object and at the first 20 elements of each child
     * array. Each is scored by paidInNode, and the amount with the lowest rank wins, with ties
     * keeping the first found. Returns 0 when no child has a positive paid amount.
     */
    private static long shallowPaidCents(JSONObject o) {
        Iterator<String> it = o.keys();
        int bestRank = Integer.MAX_VALUE;
        long bestCents = 0;
        while (it.hasNext()) {
            Object v = o.opt(it.next());
            if (v instanceof JSONObject) {
                long[] hit = paidInNode((JSONObject) v);
                if (hit[0] > 0 && hit[1] < bestRank) {
                    bestRank = (int) hit[1];
                    bestCents = hit[0];
                }
            } else if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.length() && i < 20; i++) {
                    Object ai = arr.opt(i);
                    if (ai instanceof JSONObject) {
                        long[] hit = paidInNode((JSONObject) ai);
                        if (hit[0] > 0 && hit[1] < bestRank) {
                            bestRank = (int) hit[1];
                            bestCents = hit[0];
                        }
                    }
                }
            }
        }
        return bestCents;
    }

    /**
     * Returns {cents, rank} for the best paid-type key directly in o, using the normalized key.
     * Returns {0, Integer.MAX_VALUE} when no such key has a positive amount.
     */
    private static long[] paidInNode(JSONObject o) {
        Iterator<String> it = o.keys();
        int bestRank = Integer.MAX_VALUE;
        long found = 0;
        while (it.hasNext()) {
            String k = it.next();
            String nk = Lex.norm(k);
            if (!Lex.isPaidKey(nk)) continue;
            long c = Lex.cents(o.opt(k));
            if (c <= 0) continue;
            int r = Lex.priceRank(nk);
            if (r < bestRank) {
                bestRank = r;
                found = c;
            }
        }
        return new long[]{found, bestRank};
    }

    private static void parse(String url, String json) {
        // The order parsers take precedence. A non-empty result from TbOrder or JdOrder skips the
        // generic walk entirely.
        if (Src.isTb()) {
            List<Models.Purchase> tbOrders = TbOrder.parse(json);
            if (!tbOrders.isEmpty()) {
                ingestOrders(url, tbOrders, "淘宝");
                return;
            }
        }
        if (Src.isJd()) {
            List<Models.Purchase> jdOrders = JdOrder.parse(json);
            if (!jdOrders.isEmpty()) {
                ingestOrders(url, jdOrders, "京东");
                return;
            }
            // Order-shaped payloads that yield no rows stay out of the generic walk, so none of
            // their rows are stored through the looser path.
            if (JdOrder.isOrderPayload(json)) {
                L.i("京东订单解析：订单结构命中但无可入库行，跳过通用链路 len=" + json.length());
                return;
            }
        }
        // Decided once per response; the flag seeds every Ctx in the walk.
        boolean orderish = isOrder(url, json);
        List<Models.Hit> hits = extract(json, orderish);
        if (hits.isEmpty()) return;
        long nowSec = System.currentTimeMillis();
        // walk repeats inherited fields on nested objects, so one response can yield identical
        // rows many times.
        HashSet<String> seen = new HashSet<>();
        if (orderish) AutoBuild.ensureLibForIngest();
        PriceDb db = PriceDb.get();
        for (Models.Hit h : hits) {
            if (h.gid == null) continue;
            // 同一响应内完全重复的行只处理一次
            if (!seen.add(h.gid + "|" + (h.orderSn == null ? "" : h.orderSn) + "|" + h.ts + "|" + h.cents)) continue;
            // 无下单时间时按当前时间记价
            long g = h.ts > 0 ? h.ts : nowSec;
            // 京东通用链路：订单行缺时间或名称则跳过
            if (Src.isJd() && h.orderish && (h.ts <= 0 || h.title == null || h.title.isEmpty())) {
                L.v("京东通用链路：跳过无时间/无名称的订单行 gid=" + h.gid + " 金额=" + h.cents);
                continue;
            }
            // The price point is stored before the range check below. A price outside the build
            // range is still recorded even though its purchase row is not.
            if (h.cents > 0) {
                db.addPrice(h.gid, h.cents, g, h.orderish ? "order" : "detail");
            }
            if (h.orderish && (h.ts > 0 || h.cents > 0)) {
                // This continue also skips touchGoods for the hit.
                if (!Config.inBuildRange(h.ts)) continue;
                Models.Purchase r = new Models.Purchase();
                r.src = Src.current();
                r.gid = h.gid;
                r.title = h.title;
                r.orderSn = h.orderSn;
                r.cents = h.cents;
                // A missing or non-positive quantity is stored as 1.
                r.qty = h.qty > 0 ? h.qty : 1;
                r.payTs = h.ts;
                r.raw = url;
                r.spec = h.spec;
                r.priceKey = h.priceKey;
                db.addPurchase(r);
            }
            if (h.title != null && h.title.length() > 0) {
                db.touchGoods(h.gid, h.title);
            }
        }

        // 非订单接口的商品详情：优先取有价的 gid，否则取 URL 里的，打开商品上下文
        if (!orderish && isGoodsDetail(url, json)) {
            // Takes the first hit with a positive amount. Without one, pick ends as the last hit
            // that has a gid, because each pass overwrites it.
            String pick = null;
            for (Models.Hit h : hits) {
                if (h.gid == null) continue;
                if (h.cents > 0) {
                    pick = h.gid;
                    break;
                }
                pick = h.gid;
            }
            if (pick == null) pick = gidFromUrl(url);
            if (pick != null) {
                // Opens the context with the first non-empty title among the hits for that gid, or
                // with null.
                GoodsContext.open(pick, titleOf(hits, pick), "net");
            }
        } else if (orderish) {
            // 订单接口：刷新展示中的面板
            Panel.refreshIfShown();
        }
    }

    /** 给定 gid 时直接用；否则优先取带规格的命中，再取任一足够长的 gid。 */
    public static String pickDetailGid(List<Models.Hit> hits, String gid) {
        // A gid given by the caller wins even if no hit carries it. Otherwise ids shorter than 5
        // characters are skipped.
        if (gid != null) return gid;
        if (hits == null) return null;
        for (Models.Hit h : hits) {
            if (h.gid != null && h.gid.length() >= 5 && h.hasSku) return h.gid;
        }
        for (Models.Hit h : hits) {
            if (h.gid != null && h.gid.length() >= 5) return h.gid;
        }
        return null;
    }

    public static String titleOf(List<Models.Hit> hits, String gid) {
        if (hits == null || gid == null) return null;
        for (Models.Hit h : hits) {
            if (gid.equals(h.gid) && h.title != null && !h.title.isEmpty()) return h.title;
        }
        return null;
    }

    /** 深度遍历 JSON 树，沿路向下收敛 gid/名/单号/金额/时间/规格，gid 与价格或时间齐备时记一条命中。 */
    private static void walk(Object node, Ctx ctx, List<Models.Hit> out, int depth) {
        // Stops below depth 12 or once more than 4000 hits exist. Scalars and null nodes add
        // nothing.
        if (depth > 12 || out.size() > 4000 || node == null) return;
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                // Each element gets the same ctx object, not a copy, because an array sets no
                // fields and each element object copies it in turn. Depth still grows by one per
                // array level.
                Object c = a.opt(i);
                if (c != null) walk(c, ctx, out, depth + 1);
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Ctx here = ctx.copy();
            Iterator<String> it = o.keys();
            int rawPriceRank = Integer.MAX_VALUE;
            String rawPriceKey = null;
            boolean snHit = false;
            long rawCents = 0;
            boolean hasSku = false;
            // Each key is tested against gid, title, order number, quantity and spec in that
            // order, and each of those ends with continue. Such a key is therefore never read as a
            // price or time. When two keys in one object fill the same field, the one met last
            // wins.
            while (it.hasNext()) {
                String k = it.next();
                String nk = Lex.norm(k);
                Object v = o.opt(k);
                if (v == null || v == JSONObject.NULL) continue;
                // skus/sku_list 非空 → 标记为带规格的详情节点
                if (("skus".equals(nk) || "skulist".equals(nk)) && v instanceof JSONArray
                        && ((JSONArray) v).length() > 0) {
                    hasSku = true;
                }
                boolean scalar = !(v instanceof JSONObject || v instanceof JSONArray);

                if (scalar && Lex.in(Lex.gidKeys(), nk)) {
                    String n = Lex.str(v);
                    if (Lex.isGid(n)) {
                        here.gid = n;
                    }
                    continue;
                }
                if (scalar && Lex.in(Lex.titleKeys(), nk) && (v instanceof String)) {
                    String t = ((String) v).trim();
                    // Titles of 2 to 199 characters after trimming are kept. Any other length
                    // leaves the inherited title.
                    if (t.length() > 1 && t.length() < 200) here.title = t;
                    continue;
                }
                if (scalar && Lex.in(Lex.snKeys(), nk)) {
                    String s = Lex.str(v);
                    // Order numbers shorter than 6 characters are ignored and do not set snHit.
                    if (s != null && s.length() >= 6) {
                        here.orderSn = s;
                        snHit = true;
                    }
                    continue;
                }
                if (scalar && Lex.in(Lex.qtyKeys(), nk)) {
                    long q = Lex.num(v, 1);
                    // A quantity outside 1 to 9999 keeps the inherited value, which defaults to 1.
                    if (q > 0 && q < 10000) here.qty = (int) q;
                    continue;
                }
                // Unlike the keys above, a spec value may be an object or an array, which
                // Lex.specStr turns into text. Specs from several keys, or from enclosing objects,
                // are joined with a space.
                if (Lex.in(Lex.specKeys(), nk)) {
                    String sp = Lex.specStr(v);
                    if (sp != null && !sp.isEmpty()) {
                        if (here.spec != null && !here.spec.isEmpty()) {
                            here.spec = here.spec + " " + sp;
                        } else {
                            here.spec = sp;
                        }
                    }
                    continue;
                }
                // A key that is both a price key and a time key is read as both. Within one object
                // the lowest-ranked price key with a positive amount wins, and equal ranks keep
                // the earlier key.
                int pp = Lex.priceRank(nk);
                if (pp >= 0 && scalar) {
                    long cv = Lex.cents(v);
                    if (cv > 0 && pp < rawPriceRank) {   // 节点内多键取准度最优的值
                        rawPriceRank = pp;
                        rawCents = cv;
                        rawPriceKey = nk;
                    }
                }
                int tp = Lex.timeRank(nk);
                if (tp >= 0 && scalar) {
                    long ts = Lex.ts(v);
                    // Time goes straight into here, so children inherit it. A child replaces it
                    // only with a key of strictly better rank.
                    if (ts > 0 && tp < here.timeRank) {
                        here.payTs = ts;
                        here.timeRank = tp;
                    }
                }
            }
            // 本层有订单号但无价或只有标价 → 取下一层子节点里的实付价兜底
            if (snHit && (rawCents <= 0 || Lex.isListingPrice(rawPriceKey))) {
                // The paid amount from a child then takes Lex.paidHintRank as its rank and the key
                // label shown.
                long paid = shallowPaidCents(o);
                if (paid > 0) {
                    rawPriceRank = Lex.paidHintRank();
                    rawPriceKey = "旁路实付";
                    rawCents = paid;
                }
            }
            // 本层更优的价用于本条命中；只有本层带订单号时才写回上下文传给子节点
            long cents = here.cents;
            int priceRank = here.priceRank;
            String priceKey = here.priceKey;
            // The inherited price is replaced only by a strictly better rank. For example, an
            // inherited rank 2 with a local rank 5 keeps the inherited amount.
            if (rawCents > 0 && rawPriceRank < priceRank) {
                cents = rawCents;
                priceRank = rawPriceRank;
                priceKey = rawPriceKey;
            }
            // An item node's own price stays local, so its children do not inherit it.
            if (snHit && rawCents > 0 && rawPriceRank < here.priceRank) {
                here.cents = rawCents;
                here.priceRank = rawPriceRank;
                here.priceKey = rawPriceKey;
            }

            // Needs a gid plus an amount or a time, and either may be inherited. A descendant
            // object with no fields of its own therefore repeats its ancestor's hit.
            if (here.gid != null && (cents > 0 || here.payTs > 0)) {
                Models.Hit h = new Models.Hit();
                h.gid = here.gid;
                h.title = here.title;
                h.orderSn = here.orderSn;
                h.priceKey = priceKey;
                h.cents = cents;
                h.ts = here.payTs;
                h.qty = here.qty;
                h.spec = here.spec;
                // Counts as an order line when the response was judged an order, or when this
                // object or an enclosing one supplied an order number.
                h.orderish = here.orderish || h.orderSn != null;
                h.hasSku = hasSku;
                out.add(h);
            }
            // 递归子节点（带上已收敛的上下文）
            Iterator<String> it2 = o.keys();
            while (it2.hasNext()) {
                Object v = o.opt(it2.next());
                if (v instanceof JSONObject || v instanceof JSONArray) {
                    // Children receive here, with every field this object set, but with its price
                    // only when the order-number rule above passed it down.
                    walk(v, here, out, depth + 1);
                }
            }
        }
    }

}
