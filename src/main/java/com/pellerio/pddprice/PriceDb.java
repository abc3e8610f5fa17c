/*
 * Keeps a directory of SQLite library files, holds one of them open as the working handle, and
 * resolves a current library for each of the "pdd", "tb" and "jd" sources from a marker, then the
 * config, then the newest covering file. Writers (touchGoods, addPrice, addPurchase) take the
 * shared lock, check through ensureAlive that the file still exists, and rely on UNIQUE uniq
 * columns to drop duplicates. Readers use lazily built CompareIndex objects, cached per library
 * file under a size-and-mtime stamp, and a merged, deduplicated SearchRow snapshot. Every write
 * and every handle switch calls invalidateIndex so these caches are rebuilt on next use. init must
 * run first, because until ctx is set most directory-based methods return empty results.
 */
package com.pellerio.pddprice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellerio.pddprice.Models.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多库版本的 SQLite 数据库管理器（单例）。
 *
 * 库目录下每个 {@code *.db} 文件是一个独立的库；拼多多、淘宝、京东各有一个“当前库”，
 * 写入落在当前打开的库里。每个库带一张 meta 键值表（built_at 等），以及
 * goods（主键 src+gid）、price、buy 三张表，buy 每行记录来源 src。
 * 比价索引 {@link CompareIndex} 与查库快照都是按需懒建，写入后通过 {@link #invalidateIndex} 失效，
 * 查库快照另外按当前库文件指纹（路径/修改时间/大小）自动重建。双重检查加锁，并发访问只建一份。
 */
final class PriceDb {
    /**
     * Applied separately to each index built from one file and again to the merged snapshot. Rows
     * arrive sorted by pay_ts descending, so truncation keeps the newest 30,000 and drops the
     * oldest.
     */
    private static final int INDEX_MAX_ROWS     = 30_000; // 比价索引的内存上限
    /**
     * searchCache() asks SQLite for one row more than this limit (LIMIT 30001), so a result longer
     * than the cap shows the table was truncated.
     */
    private static final int SEARCH_MAX_ROWS    = 30_000; // 查库缓存上限
    /**
     * Upper bound for the hot map in SearchCache; inserting a ninth entry evicts the least
     * recently accessed one.
     */
    private static final int SEARCH_HOT_MAX     = 8;      // 查库热点结果保留条数

    /**
     * Created eagerly when the class loads; all callers share this instance through get().
     */
    private static final PriceDb INSTANCE = new PriceDb();

    /**
     * Set once by init; while it is null, methods that list the library directory return "", 0,
     * false or an empty list.
     */
    private Context ctx;
    /**
     * The single open library handle, or null when none is open. openDb replaces it, and closeDb,
     * ensureAlive and deleteLibraries clear it.
     */
    private SQLiteDatabase db;
    // 守护当前库句柄上的读写
    private final Object lock = new Object();

    /**
     * Volatile so the unlocked read in index() sees a fully built index published by another
     * thread.
     */
    private volatile CompareIndex idx;
    private final Object idxLock = new Object();
    // 库索引缓存：path -> {库指纹, 索引}。指纹（lastModified*31 + length）一变就重建。
    private final Object libIdxLock = new Object();
    /**
     * Each value is a two-element array {Long stamp, CompareIndex}. Entries are checked against
     * the file's current stamp on every lookup and pruned to the live current-library paths in
     * currentIndexes.
     */
    private final Map<String, Object[]> libIdx = new HashMap<>();

    /**
     * Read and filled only by searchCache(); invalidateIndex resets it to null.
     */
    private volatile SearchCache searchCache;
    /**
     * The merged snapshot returned by currentSearchRows; null forces a rebuild on next access.
     */
    private volatile List<SearchRow> allRows;
    /**
     * Distinct src|gid pairs in allRows, written just before allRows is published.
     */
    private volatile int allGoods;
    private volatile boolean allCapped;
    /**
     * Compared with a freshly computed currentLibStamp on every snapshot read; the initial ""
     * cannot equal a stamp built from at least one file.
     */
    private volatile String allStamp = ""; // allRows 快照建立时的当前库指纹
    private final Object allLock = new Object();
    private PriceDb() {}

    /**
     * The only way to reach the instance, since the constructor is private.
     */
    public static PriceDb get() {
        return INSTANCE;
    }

    /** 打开库目录中最新的库文件；库目录为空时按当前库标记兜底。不向外抛异常。 */
    public void init(Context ctx) {
        // Returns at once when a handle is already open, so repeated calls do nothing. If
        // directory creation fails, ctx stays set and db stays null, so a later call tries again.
        synchronized (lock) {
            if (db != null || ctx == null) return;
            this.ctx = ctx;
            try {
                File dir = libDir(ctx);
                if (!dir.exists() && !dir.mkdirs()) {
                    L.e("创建库目录失败", null);
                    return;
                }
                // Migration and orphan cleanup run before listing, so a migrated legacy file is
                // visible in dbs and stray sidecars of deleted libraries are gone first.
                migrateLegacy(ctx, dir);
                cleanOrphanSidecars(dir);
                List<File> dbs = listDbFiles(dir);
                // 诊断：把目录真实可见度打进日志
                File[] raw = dir.listFiles();
                L.i("库目录诊断 dir=" + dir.getAbsolutePath()
                        + " exists=" + dir.exists() + " r=" + dir.canRead() + " w=" + dir.canWrite()
                        + " raw=" + (raw == null ? "null" : raw.length)
                        + " db=" + dbs.size());
                // The directory listing can return no .db files even though a marker names one.
                // The marked name is then opened directly by path, without relying on the listing.
                if (dbs.isEmpty()) {
                    String src = Src.orPdd(Src.current());
                    String curName = Dir.readCurrentLibMarker(src);
                    if (!curName.isEmpty()) {
                        File cur = new File(dir, curName);
                        if (cur.isFile()) {
                            L.i("按当前库标记打开 -> " + curName + "（readdir 被过滤时的兜底）");
                            openDb(cur);
                            return;
                        } else {
                            L.i("当前库标记指向的文件不存在 -> " + curName);
                        }
                    }
                    L.i("没有库文件，等待建库");
                    return;
                }
                // dbs is sorted by modification time, newest first, so startup opens the most
                // recently modified file whatever source it belongs to.
                openDb(dbs.get(0));
            } catch (Throwable t) {
                L.e("数据库初始化", t);
            }
        }
    }

    /** 写入前确保当前打开的库覆盖 {@code src} 平台：该平台没有当前库时新建一个，否则切到它。 */
    public void ensureOpenFor(String src) {
        // Runs under the lock so the check and the switch cannot interleave with another writer's
        // switch.
        synchronized (lock) {
            String srcOf = Src.orPdd(src);
            // A name whose prefix maps to "both" passes coversPlatform for every source, so a
            // mixed library stays open for any write.
            if (db != null && coversPlatform(namePlatform(currentLibName()), srcOf)) return; // 已在覆盖该平台的库上（混合库覆盖所有平台）
            if (ctx == null) return;
            List<File> files = listDbFiles(libDir(ctx));
            String target = resolveName(files, srcOf);
            if (target.isEmpty()) {
                // 该平台还没有当前库：新建一个。
                L.i("落库前新建平台库 -> src=" + srcOf);
                // createAndSwitchLibrary takes the file prefix and the marker source from
                // Src.current(), so the current source is switched to srcOf for the call and
                // restored in finally, even when creation throws.
                String prev = Src.current();
                Src.set(srcOf);
                try { createAndSwitchLibrary(); } catch (Throwable t) { L.e("新建平台库失败", t); } finally { Src.set(prev); }
                return;
            }
            // findByName returns null for a resolved name that is not in the listing; nothing is
            // opened then and db keeps its previous value.
            File f = findByName(files, target);
            if (f == null) return;
            L.i("落库前切库 -> " + f.getName() + "（src=" + srcOf + "）");
            openDb(f);
        }
    }

    public boolean ready() { return db != null; }

    /** 按当前平台的当前库标记打开库；返回是否已有打开的库。 */
    public boolean tryOpenCurrent() {
        synchronized (lock) {
            if (db != null) return true;
            if (ctx == null) return false;
            String curName = Dir.readCurrentLibMarker(Src.orPdd(Src.current()));
            if (curName.isEmpty()) return false;
            File f = new File(libDir(ctx), curName);
            if (!f.isFile()) return false;
            openDb(f);
            return db != null;
        }
    }

    /** 当前库中来源为当前平台的购买记录数。 */
    public int buyCount() {
        // The field is copied to a local once, so the null check and the query use the same
        // handle. The call does not take the lock.
        SQLiteDatabase d = db; if (d == null) return 0;
        // Counts only rows whose src column equals the current source text; rows of other sources
        // in a mixed library are excluded.
        return count(d, "SELECT COUNT(*) FROM buy WHERE src='" + Src.current() + "'");
    }

    /** 当前库全部来源的购买记录数。 */
    public int buyCountAll() {
        // Counts rows of every source in the open library, the total that buyCount splits by
        // source.
        SQLiteDatabase d = db; if (d == null) return 0;
        return count(d, "SELECT COUNT(*) FROM buy");
    }

    /** 当前库中来源为 {@code srcTag}（"pdd" / "tb" / "jd"）的购买记录数。 */
    public int buyCountOf(String srcTag) {
        SQLiteDatabase d = db; if (d == null) return 0;
        return count(d, "SELECT COUNT(*) FROM buy WHERE src='" + Src.orPdd(srcTag) + "'");
    }

    /** 当前库的完整购买记录 */
    public List<Purchase> allPurchases() {
        // The null check happens before the lock and the field is read again inside it;
        // readPurchases returns rows newest first.
        List<Purchase> out = new ArrayList<>();
        if (db == null) return out;
        synchronized (lock) { readPurchases(db, null, null, out); }
        return out;
    }

    /** 不同商品数（按 gid 计） */
    public int distinctGoodsCount() {
        SQLiteDatabase d = db; if (d == null) return 0;
        // Distinct by gid alone, so the same gid recorded under two sources counts once.
        return count(d, "SELECT COUNT(DISTINCT gid) FROM buy");
    }

    /**
     * Returns 0 when no library is open, and also when built_at is missing or not a number,
     * because metaLong maps both cases to 0.
     */
    public long builtAt() {
        SQLiteDatabase d = db;
        if (d == null) return 0;
        return metaLong(d, "built_at");
    }

    /**
     * Derived from the handle's own path, so it names the file that is actually open and returns
     * null before init.
     */
    private File currentFile() {
        if (ctx == null || db == null) return null;
        String p = db.getPath();
        return p == null ? null : new File(p);
    }

    public String currentLibName() {
        File f = currentFile();
        return f == null ? "" : f.getName();
    }

    /** 各平台当前库对应的文件（去重）。 */
    public List<File> currentLibFiles() {
        // Several sources can resolve to the same file, for example a mixed library, so duplicates
        // are skipped. The order follows resolveCurrentNames: pdd, tb, jd.
        List<File> out = new ArrayList<>();
        if (ctx == null) return out;
        List<File> files = listDbFiles(libDir(ctx));
        if (files.isEmpty()) return out;
        for (String name : resolveCurrentNames(files)) {
            File f = findByName(files, name);
            if (f != null && !out.contains(f)) out.add(f);
        }
        return out;
    }

    /** 指纹：各平台当前库文件的 (path,mtime,size)，任一变化即重建查库快照。 */
    private String currentLibStamp() {
        // One "path|mtime|size;" segment per current file, e.g. "a.db|123|4096;". Any write that
        // changes a file's size or mtime changes the stamp.
        StringBuilder sb = new StringBuilder();
        for (File f : currentLibFiles()) {
            sb.append(f.getPath()).append('|')
              .append(f.lastModified()).append('|')
              .append(f.length()).append(';');
        }
        return sb.toString();
    }

    /** 当前库汇总行快照：各当前库的购买记录按指纹去重、按支付时间倒序、封顶。
     *  懒加载，写入靠 {@link #invalidateIndex} 显式失效，兜底靠 {@link #currentLibStamp}。 */
    private List<SearchRow> currentSearchRows() {
        // The stamp is computed outside the lock on every call, which lists the directory and
        // reads file attributes each time.
        String stamp = currentLibStamp();
        List<SearchRow> rows = allRows;
        // Fast path without locking; the check is repeated inside allLock so that two threads
        // arriving together build the snapshot once.
        if (rows != null && stamp.equals(allStamp)) return rows;
        synchronized (allLock) {
            rows = allRows;
            if (rows != null && stamp.equals(allStamp)) return rows;
            List<Purchase> ps = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Rows come from the per-library CompareIndex objects, so the snapshot reuses the same
            // Purchase instances as compareMatch. A purchase present in two libraries is kept once
            // by fingerprint.
            for (CompareIndex ix : currentIndexes()) {
                for (Purchase p : ix.rows) {
                    if (seen.add(fingerprint(p))) ps.add(p);
                }
            }
            // Each index is newest first on its own, but merging several loses that order. Sorting
            // again before the cap makes the truncation keep the newest 30,000 rows overall.
            ps.sort(new SortComparator(1));
            boolean cap = ps.size() > INDEX_MAX_ROWS;
            if (cap) ps = new ArrayList<>(ps.subList(0, INDEX_MAX_ROWS));
            Set<String> goods = new HashSet<>();
            List<SearchRow> global = new ArrayList<>(ps.size());
            for (Purchase p : ps) {
                // Goods are keyed by source plus gid here, so the same gid under pdd and tb counts
                // as two goods, unlike distinctGoodsCount.
                goods.add(Src.orPdd(p.src) + "|" + p.gid);
                global.add(new SearchRow(p));
            }
            // allRows and allStamp are written after the counters, so a reader that passes the
            // stamp check on the fast path also finds allGoods and allCapped from the same build.
            allGoods = goods.size();
            allCapped = cap;
            allRows = global;
            allStamp = stamp;
            L.i("查库快照已建立（当前库）：" + global.size() + " 条" + (cap ? "（已截断）" : ""));
            return global;
        }
    }

    /** 以当前平台前缀新建一个空库并切换过去；返回新库名，失败返回 ""。 */
    public String createAndSwitchLibrary() {
        // The lock is held across close, open and the marker update, so no writer can run between
        // the old handle closing and the new one opening.
        synchronized (lock) {
            if (ctx == null) return "";
            try {
                closeDb();
                File fresh = newDbFile(libDir(ctx));
                openDb(fresh);
                // 补上 built_at、清掉“已清空”标记并把新库记为当前平台的当前库
                putMeta("built_at", String.valueOf(System.currentTimeMillis()));
                Dir.clearCleared();
                // The new file becomes the current library of Src.current(); this is why
                // ensureOpenFor switches the current source before calling here.
                Dir.markCurrentLib(Src.current(), fresh.getName());
                L.i("已新建库文件 -> " + fresh.getName());
                return fresh.getName();
            } catch (Throwable t) {
                L.e("新建库文件失败", t);
                return "";
            }
        }
    }

    /** 生成形如 "PDD_<时间戳>.db" 的新库文件；重名时追加序号。 */
    private File newDbFile(File dir, String prefix) {
        // A null or empty prefix falls back to "PDD".
        if (prefix == null || prefix.isEmpty()) prefix = "PDD";
        // If the name is taken, a counter starting at 2 is appended and a new timestamp is taken
        // on each try: PDD_<stamp>.db exists, so PDD_<stamp>_2.db, then _3, until a free name is
        // found.
        File f = new File(dir, prefix + "_" + U.fileStamp(System.currentTimeMillis()) + ".db");
        int i = 2;
        while (f.exists()) {
            f = new File(dir, prefix + "_" + U.fileStamp(System.currentTimeMillis()) + "_" + i + ".db");
            i++;
        }
        return f;
    }

    /** 以当前平台前缀调用 {@link #newDbFile(File, String)}。 */
    private File newDbFile(File dir) { return newDbFile(dir, Src.currentPrefix()); }

    /** 按库名只读读取某个库文件的购买记录，不切换当前库。 */
    public List<Purchase> purchasesOfLib(String libName) {
        // Returns an empty list when init has not run, when the name is null, or when the file is
        // missing. Read errors are logged and leave whatever rows were already collected.
        List<Purchase> out = new ArrayList<>();
        if (ctx == null || libName == null) return out;
        SQLiteDatabase d = null;
        boolean owner = false;
        try {
            // The open library is read through the existing handle rather than a second
            // connection, and owner stays false so the shared handle is never closed here.
            if (libName.equals(currentLibName())) {
                d = db;
            } else {
                File f = new File(libDir(ctx), libName);
                if (!f.exists()) return out;
                d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                owner = true;
            }
            readPurchases(d, null, null, out);
        } catch (Throwable t) {
            L.e("读取库文件失败 " + libName, t);
        } finally {
            if (owner && d != null) {
                try { d.close(); } catch (Throwable ignored) {}
            }
        }
        return out;
    }

    /** 统计 {@code srcTag} 平台当前库中该平台的购买记录数（当前库复用已开句柄，其它库只读打开）。 */
    public int buysOfPlatformLib(String srcTag) {
        // Resolves the source's current library the same way writes do; that may be a file other
        // than the open one, which is then opened read-only just to count.
        synchronized (lock) {
        if (ctx == null) return 0;
        String s = Src.orPdd(srcTag);
        List<File> files = listDbFiles(libDir(ctx));
        String name = resolveName(files, s);
        if (name.isEmpty()) return 0;
        File f = findByName(files, name);
        if (f == null) return 0;
        File cur = currentFile();
        // When the resolved file is the open one, the existing handle is reused through
        // buyCountOf.
        if (cur != null && cur.getPath().equals(f.getPath())) return buyCountOf(s);
        SQLiteDatabase d = null;
        try {
            d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // Counts only the src rows of that source, so a mixed library reports its share for
            // this source only.
            return count(d, "SELECT COUNT(*) FROM buy WHERE src='" + s + "'");
        } catch (Throwable t) {
            L.v("只读统计失败 " + name + " -> " + t);
            return 0;
        } finally {
            if (d != null) {
                try { d.close(); } catch (Throwable ignored) {}
            }
        }
        }
    }

    // ===================== 快速比价：本地索引 =====================

    /** 库内汇总行：标题、订单号、月份、日期的小写检索串。 */
    public static final class SearchRow {
        /**
         * The underlying record; searchPurchases and searchSrcCounts return or inspect this object
         * directly.
         */
        final Purchase p;
        /**
         * Lowercased with Locale.ROOT, matching the lowercasing of queries in searchPurchases so
         * results do not depend on the device locale.
         */
        final String lt;
        final String lsn;
        final String ym;
        final String ymd;
        /**
         * The numeric row id as text, compared whole rather than as a substring.
         */
        final String id;

        public SearchRow(Purchase p) {
            this.p = p;
            this.lt = low(p.title);
            this.lsn = low(p.orderSn);
            this.ym = U.month(p.payTs);
            this.ymd = U.day(p.payTs);
            this.id = String.valueOf(p.id);
        }

        private static String low(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

        /**
         * Expects term already lowercased. Title, order number and the two U date strings match by
         * substring; the id must be equal. For term "12", a title "x12" hits, but id 123 does not.
         */
        public boolean hit(String term) {
            return lt.contains(term)
                || lsn.contains(term)
                || ym.contains(term)
                || ymd.contains(term)
                || id.equals(term);
        }
    }

    /** 当前库的查库缓存：汇总行、只读购买记录列表、不同商品数及最近查询结果。 */
    public static final class SearchCache {
        final List<SearchRow> rows;
        final List<Purchase> all;
        final int goods;
        final boolean capped;
        /**
         * The third constructor argument turns on access order, so get moves an entry to the end
         * and removeEldestEntry drops the least recently used one once size exceeds
         * SEARCH_HOT_MAX.
         */
        final LinkedHashMap<String, List<Purchase>> hot =
                new LinkedHashMap<String, List<Purchase>>(16, 0.75f, true) {
                    @Override public boolean removeEldestEntry(Map.Entry<String, List<Purchase>> e) {
                        return size() > SEARCH_HOT_MAX;
                    }
                };

        /**
         * all is wrapped as unmodifiable, but the Purchase objects inside are the same ones held
         * by rows. goods counts distinct non-null gids and ignores the source.
         */
        public SearchCache(List<SearchRow> rows, boolean capped) {
            this.rows = rows;
            this.capped = capped;
            List<Purchase> lp = new ArrayList<>(rows.size());
            Set<String> gs = new HashSet<>();
            for (SearchRow r : rows) {
                lp.add(r.p);
                if (r.p.gid != null) gs.add(r.p.gid);
            }
            this.all = Collections.unmodifiableList(lp);
            this.goods = gs.size();
        }
    }

    /**
     * Uses the current source; the three-argument form does the work.
     */
    public void touchGoods(String gid, String title) {
        touchGoods(Src.current(), gid, title);
    }

    public void touchGoods(String src, String gid, String title) {
        // Null checks happen before the lock; ensureAlive repeats the handle check under the lock.
        if (db == null || gid == null) return;
        String srcOf = Src.orPdd(src);
        String t = title == null ? "" : title.trim();
        long now = System.currentTimeMillis();
        synchronized (lock) {
        if (!ensureAlive()) return;
        try {
            // An empty title must not overwrite a stored title. Only last_seen is refreshed; a
            // placeholder row with title "" is inserted if none exists, and CONFLICT_IGNORE keeps
            // any row that appears meanwhile.
            if (t.isEmpty()) {
                if (db.update("goods", lastSeen(now), "src=? AND gid=?", new String[]{srcOf, gid}) == 0) {
                    ContentValues cv = lastSeen(now);
                    cv.put("src", srcOf);
                    cv.put("gid", gid);
                    cv.put("title", "");
                    db.insertWithOnConflict("goods", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
                return;
            }
            // With a real title, REPLACE rewrites the whole (src,gid) row with the trimmed title
            // and the new last_seen.
            ContentValues cv = lastSeen(now);
            cv.put("src", srcOf);
            cv.put("gid", gid); cv.put("title", t);
            db.insertWithOnConflict("goods", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable e) { L.e("写入商品信息", e); }
        }
    }

    /** 写入前检查当前库文件仍存在；文件已被删除时释放句柄并拒绝写入。 */
    private boolean ensureAlive() {
        // Callers hold the lock. If the open file was deleted from outside, writes would go to an
        // unlinked file, so the handle is closed, db cleared and the caches invalidated.
        if (db == null) return false;
        File f = currentFile();
        if (f == null) return false;
        if (!f.exists()) {
            try { db.close(); } catch (Throwable ignored) {}
            db = null; invalidateIndex();
            L.i("当前库文件已被删除，停止写入并释放句柄");
            return false;
        }
        return true;
    }

    /**
     * Uses the current source; the five-argument form does the work.
     */
    public void addPrice(String gid, long cents, long ts, String kind) {
        addPrice(Src.current(), gid, cents, ts, kind);
    }

    public void addPrice(String src, String gid, long cents, long ts, String kind) {
        // Prices of zero or below are ignored, and a missing timestamp (ts <= 0) is replaced by
        // the current time below.
        if (db == null || gid == null || cents <= 0) return;
        String s = Src.orPdd(src);
        if (ts <= 0) ts = System.currentTimeMillis();
        // 同一商品同一价格每小时只记一条
        String uniq = s + "|" + gid + "|" + cents + "|" + (ts / 3_600_000L);
        synchronized (lock) {
        if (!ensureAlive()) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put("src", s);
            cv.put("gid", gid);
            cv.put("cents", cents);
            cv.put("ts", ts);
            cv.put("kind", kind == null ? "price" : kind);
            cv.put("uniq", uniq);
            // The UNIQUE uniq column makes a repeated key a silent no-op; nothing is invalidated
            // because no index reads the price table.
            db.insertWithOnConflict("price", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Throwable e) { L.e("写入价格", e); }
        }
    }

    /**
     * 收录一笔购买。按 uniq 去重：有订单号时为 来源|gid|sn|订单号，否则为 来源|gid|支付时间|金额|数量。
     * 已存在时尝试用更好的价格档位升级该行。返回是否新插入。
     */
    public boolean addPurchase(Purchase p) {
        // Rows need a gid; null purchases or null gids return false without touching the database.
        if (db == null || p == null || p.gid == null) return false;
        String uniq;
        String srcOf = Src.orPdd(p.src);
        // With an order number the key is e.g. "pdd|123|sn|A1", so re-ingesting the same order
        // with other details is still a duplicate. Without one it is
        // "pdd|123|<payTs>|<cents>|<qty>", so any change in those fields makes a new row.
        if (p.orderSn != null && p.orderSn.length() > 0) {
            uniq = srcOf + "|" + p.gid + "|sn|" + p.orderSn;
        } else {
            uniq = srcOf + "|" + p.gid + "|" + p.payTs + "|" + p.cents + "|" + p.qty;
        }
        synchronized (lock) {
        if (!ensureAlive()) return false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("src", srcOf);
            cv.put("gid", p.gid);
            cv.put("order_sn", p.orderSn == null ? "" : p.orderSn);
            cv.put("title", p.title == null ? "" : p.title);
            // A quantity of zero or below is stored as 1.
            cv.put("cents", p.cents); cv.put("qty", p.qty > 0 ? p.qty : 1);
            cv.put("pay_ts", p.payTs);
            cv.put("raw", p.raw == null ? "" : p.raw);
            cv.put("spec", p.spec == null ? "" : p.spec);
            cv.put("price_key", p.priceKey == null ? "" : p.priceKey);
            cv.put("uniq", uniq);
            // CONFLICT_IGNORE returns -1 when uniq already exists, which sends the record to
            // upgradePriceIfBetter instead of inserting a second row.
            long inserted = db.insertWithOnConflict("buy", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted <= 0) {
                upgradePriceIfBetter(uniq, p);
                return false;
            }
            // Only a real insert updates the meta range and drops the caches, so duplicates leave
            // the indexes and snapshot in place.
            touchBuilt(p.payTs);
            invalidateIndex();
            return true;
        } catch (Throwable e) { L.e("写入购买记录", e); return false; }
        }
    }

    /** uniq 已存在时：旧行无价格或新价格档位更优（rank 更小）就用新记录的金额、计价字段，
     *  以及非空的标题/数量/选项/支付时间覆盖该行。 */
    private void upgradePriceIfBetter(String uniq, Purchase p) {
        // Runs inside addPurchase's lock on the same handle. Lower rank is better, and a missing
        // or unknown key ranks Integer.MAX_VALUE.
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT cents,price_key FROM buy WHERE uniq=? LIMIT 1",
                    new String[]{ uniq });
            if (!c.moveToFirst()) return;
            long oldCents = c.getLong(0);
            String oldKey = c.getString(1);
            int oldRank = priceRankOfKey(oldKey);
            int newRank = priceRankOfKey(p.priceKey);
            // Example: old row 500 cents with empty key (MAX_VALUE), new 480 cents with rank 2, so
            // it upgrades. Equal ranks do not upgrade. An old row with cents <= 0 accepts any
            // positive new price.
            boolean betterPrice = p.cents > 0 && (oldCents <= 0 || newRank < oldRank);
            if (!betterPrice) return;
            ContentValues cv = new ContentValues();
            cv.put("cents", p.cents);
            cv.put("price_key", p.priceKey == null ? "" : p.priceKey);
            if (p.title != null && p.title.length() > 0) cv.put("title", p.title);
            if (p.qty > 0) cv.put("qty", p.qty);
            if (p.spec != null && p.spec.length() > 0) cv.put("spec", p.spec);
            if (p.payTs > 0) cv.put("pay_ts", p.payTs);
            // Fields left out of cv keep their stored values, so an empty title or spec in the new
            // record never blanks the row.
            int n = db.update("buy", cv, "uniq=?", new String[]{ uniq });
            if (n > 0) {
                invalidateIndex();
                // The upgrade is logged only when the normalized new key has a non-negative
                // Lex.priceRank; the update itself does not depend on it.
                if (Lex.priceRank(Lex.norm(p.priceKey == null ? "" : p.priceKey)) >= 0) {
                    L.i("价格升级 " + oldKey + "¥" + oldCents
                            + " -> " + p.priceKey + "¥" + p.cents
                            + " 订单=" + p.orderSn);
                }
            }
        } catch (Throwable t) {
            L.v("价格升级失败：" + t);
        } finally {
            close(c);
        }
    }

    /**
     * Used to deduplicate across indexes and libraries. It differs from the uniq column: it always
     * includes payTs, cents and the order number, so two uniq-distinct rows with equal fields
     * collapse here.
     */
    private static String fingerprint(Purchase p) {
        return Src.orPdd(p.src) + '|' + p.gid + '|' + p.payTs + '|' + p.cents + '|' + (p.orderSn == null ? "" : p.orderSn);
    }

    /**
     * Null, empty and negative ranks become Integer.MAX_VALUE, so a record with a recognized key
     * beats one without.
     */
    private static int priceRankOfKey(String key) {
        if (key == null || key.isEmpty()) return Integer.MAX_VALUE;
        // 「旁路实付」是购买侧的合成键，单独取实付档位
        if ("旁路实付".equals(key)) return Lex.paidHintRank();
        int r = Lex.priceRank(Lex.norm(key));
        return r < 0 ? Integer.MAX_VALUE : r;
    }

    /**
     * Zero in meta means unset. Example: first=100, last=200; payTs 50 lowers first to 50, payTs
     * 300 raises last to 300, payTs 150 changes neither. Errors are swallowed so a failed meta
     * write never fails the purchase insert.
     */
    private void touchBuilt(long payTs) {
        try {
            putMeta("built_at", String.valueOf(System.currentTimeMillis()));
            if (payTs > 0) {
                long first = metaLong(db, "first_buy_ts");
                long last = metaLong(db, "last_buy_ts");
                if (first <= 0 || payTs < first) putMeta("first_buy_ts", String.valueOf(payTs));
                if (last <= 0 || payTs > last) putMeta("last_buy_ts", String.valueOf(payTs));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Prefers the value kept by touchBuilt and falls back to a MIN scan of buy when meta has none,
     * e.g. for libraries built by merging.
     */
    public long firstBuyTs() {
        SQLiteDatabase d = db;
        if (d == null) return 0;
        long v = metaLong(d, "first_buy_ts");
        if (v > 0) return v;
        return buyRange(db)[0];
    }

    /**
     * Same as firstBuyTs, with the MAX side of the scan as the fallback.
     */
    public long lastBuyTs() {
        SQLiteDatabase d = db;
        if (d == null) return 0;
        long v = metaLong(d, "last_buy_ts");
        if (v > 0) return v;
        return buyRange(db)[1];
    }

    /** 扫一次 buy.pay_ts，把首末支付时间写回 meta。 */
    private void refreshStats() {
        try {
            long[] range = buyRange(db);
            if (range[0] > 0) putMeta("first_buy_ts", String.valueOf(range[0]));
            if (range[1] > 0) putMeta("last_buy_ts", String.valueOf(range[1]));
        } catch (Throwable ignored) {}
    }

    /**
     * Rows with pay_ts <= 0 are excluded. An empty table yields NULL aggregates, which become {0,
     * 0}, and so does any query error.
     */
    private static long[] buyRange(SQLiteDatabase d) {
        long[] out = new long[]{0, 0};
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT MIN(pay_ts),MAX(pay_ts) FROM buy WHERE pay_ts>0", null);
            if (c.moveToFirst()) {
                out[0] = c.isNull(0) ? 0 : c.getLong(0);
                out[1] = c.isNull(1) ? 0 : c.getLong(1);
            }
        } catch (Throwable ignored) {} finally { close(c); }
        return out;
    }

    /**
     * Looks up the title under the current source.
     */
    public String title(String gid) {
        return title(Src.current(), gid);
    }

    /**
     * Returns null, not "", for a missing row and for the empty placeholder titles written by
     * touchGoods, so callers test a single value.
     */
    public String title(String src, String gid) {
        if (db == null || gid == null) return null;
        synchronized (lock) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT title FROM goods WHERE src=? AND gid=? LIMIT 1",
                    new String[]{Src.orPdd(src), gid});
            if (c.moveToFirst()) {
                String t = c.getString(0);
                if (t != null && !t.isEmpty()) return t;
            }
        } catch (Throwable e) { L.e("读取商品名", e); } finally { close(c); }
        return null;
        }
    }

    /**
     * 比价匹配：先按 gid 精确命中（sim 标为 -1），再按标题分词投票补足，结果按指纹去重、最多 topN 条。
     */
    public List<Purchase> compareMatch(String gid, String originTitle, int topN) {
        // minPercent 0 means the token pass applies only the minimum-hits gate.
        return compareMatch(gid, originTitle, topN, 0);
    }

    /** 指定最低相似度百分比，仅在当前库中匹配。 */
    public List<Purchase> compareMatch(String gid, String originTitle, int topN, int minPercent) {
        return compareMatch(gid, originTitle, topN, minPercent, false);
    }

    /** {@code allLibs} 为 true 时改用各平台当前库的索引。 */
    public List<Purchase> compareMatch(String gid, String originTitle, int topN, int minPercent, boolean allLibs) {
        // A non-positive topN falls back to 200.
        List<Purchase> out = new ArrayList<>();
        if (topN <= 0) topN = 200;
        List<CompareIndex> ixs;
        // Cross-library mode uses one index per current library; otherwise only the open handle's
        // index, which is absent when nothing is open.
        if (allLibs) {
            ixs = currentIndexes();
        } else {
            CompareIndex one = index();
            ixs = new ArrayList<>();
            if (one != null) ixs.add(one);
        }
        if (ixs.isEmpty()) return out;

        Set<String> seen = new HashSet<>();

        // gid 精确命中
        if (gid != null && gid.length() >= 5) {
            String gidKey = Src.current() + "|" + gid;
            for (CompareIndex ix : ixs) {
                if (out.size() >= topN) break;
                int[] ids = ix.byGid.get(gidKey);
                if (ids == null) continue;
                for (int id : ids) {
                    if (out.size() >= topN) break;
                    Purchase p = ix.rows.get(id);
                    // sim is written on the cached Purchase shared with the index and the
                    // snapshot, so the value seen later is the one from the most recent match that
                    // touched the row.
                    p.sim = -1;
                    // Recording fingerprints here makes the token pass below skip rows already
                    // returned as exact gid hits.
                    if (seen.add(fingerprint(p))) out.add(p);
                }
            }
        }

        // 标题分词投票，按指纹去重
        String q = originTitle == null ? "" : originTitle.trim();
        if (q.isEmpty()) return out;

        // 来源白名单：仅当前库时只取当前平台；跨库且已有 gid 命中时只取其它平台；否则不限
        Set<String> allowSrcs;
        // A null allowSrcs means vote applies no source filter.
        if (!allLibs) allowSrcs = Collections.singleton(Src.current());
        else if (!out.isEmpty()) {
            allowSrcs = new HashSet<>();
            Collections.addAll(allowSrcs, Src.others(Src.current()));
        } else allowSrcs = null;

        for (CompareIndex ix : ixs) {
            if (out.size() >= topN) break;
            // Each library receives only the quota still open, so the first libraries in
            // currentLibFiles order can fill topN before later ones are asked.
            List<Purchase> tokenHits = tokenMatch(ix, q, topN - out.size(), minPercent, allowSrcs);
            for (Purchase p : tokenHits) {
                if (out.size() >= topN) break;
                if (seen.add(fingerprint(p))) out.add(p);
            }
        }
        return out;
    }

    /**
     * A query that yields no tokens returns an empty list without touching the index.
     */
    private static List<Purchase> tokenMatch(CompareIndex ix, String q, int topN, int minPercent, Set<String> allowSrcs) {
        List<String> tokens = Lex.tokens(q);
        if (tokens.isEmpty()) return new ArrayList<>();
        return vote(ix, tokens, topN, minPercent, allowSrcs);
    }

    /** 分词投票：多于一个分词时至少命中 2 个，命中比例不低于 minPercent；sim 记命中百分比。 */
    private static List<Purchase> vote(CompareIndex ix, List<String> tokens, int topN, int minPercent, Set<String> allowSrcs) {
        // Maps row position to the number of query tokens found in that row's title; every entry
        // in tokens adds one vote per row it lists.
        HashMap<Integer, Integer> vote = new HashMap<>();
        for (String tk : tokens) {
            int[] ids = ix.byToken.get(tk);
            if (ids == null) continue;
            for (int id : ids) {
                Integer cur = vote.get(id);
                vote.put(id, cur == null ? 1 : cur + 1);
            }
        }
        if (vote.isEmpty()) return new ArrayList<>();
        int n = tokens.size();
        // Example: 5 tokens, a row hitting 2 passes the gate with pct 40; hitting 1 fails. With a
        // single token one hit is enough, and pct is 100.
        int gate = n >= 2 ? 2 : 1;

        List<int[]> kept = new ArrayList<>();
        for (Map.Entry<Integer, Integer> en : vote.entrySet()) {
            // 白名单外来源的行直接跳过
            if (allowSrcs != null
                    && !allowSrcs.contains(Src.orPdd(ix.rows.get(en.getKey()).src))) continue;
            int hits = en.getValue();
            if (hits < gate) continue;
            // Integer division rounds down: 2 of 3 tokens gives 66, so minPercent 67 rejects it.
            int pct = hits * 100 / n;
            if (pct < minPercent) continue;
            kept.add(new int[]{en.getKey(), hits, pct});
        }
        if (kept.isEmpty()) return new ArrayList<>();
        // 命中比例 desc → 命中数 desc → 支付时间 desc
        kept.sort((a, b) -> {
            int d = b[2] - a[2];
            if (d != 0) return d;
            d = b[1] - a[1];
            if (d != 0) return d;
            return Long.compare(ix.rows.get(b[0]).payTs, ix.rows.get(a[0]).payTs);
        });
        List<Purchase> out = new ArrayList<>();
        for (int[] e : kept) {
            if (out.size() >= topN) break;
            Purchase p = ix.rows.get(e[0]);
            // sim carries the percentage onto the shared row, replacing -1 or an older value.
            p.sim = e[2];
            out.add(p);
        }
        return out;
    }

    /** 各平台当前库的比价索引；按库文件指纹缓存，缺失或建索引失败的库跳过。 */
    private List<CompareIndex> currentIndexes() {
        // Returns an empty list before init and when no library resolves. The per-file stamp is
        // mtime*31 + size, e.g. mtime 1000 and size 50 give 31050.
        List<CompareIndex> out = new ArrayList<>();
        if (ctx == null) return out;
        List<File> files = currentLibFiles();
        if (files.isEmpty()) return out;
        File cf = currentFile();
        String curPath = cf == null ? null : cf.getPath();
        List<String> livePaths = new ArrayList<>();
        for (File f : files) {
            String path = f.getPath();
            livePaths.add(path);
            long stamp = f.lastModified() * 31L + f.length();
            synchronized (libIdxLock) {
                Object[] c = libIdx.get(path);
                if (c != null && (Long) c[0] == stamp) {
                    out.add((CompareIndex) c[1]);
                    continue;
                }
            }
            // The open library reuses the shared idx through index() instead of a second read-only
            // connection; other files are opened read-only. The build runs outside libIdxLock.
            CompareIndex ix = path.equals(curPath) ? index() : indexOfFile(f);
            // A library whose index cannot be built is left out of the result, not replaced with
            // an empty index.
            if (ix == null) continue;
            synchronized (libIdxLock) { libIdx.put(path, new Object[]{stamp, ix}); }
            out.add(ix);
        }
        // Drops cached indexes of files that are no longer any source's current library.
        synchronized (libIdxLock) { libIdx.keySet().retainAll(livePaths); }
        int rows = 0;
        for (CompareIndex ix : out) rows += ix.rows.size();
        L.v("当前库索引：" + out.size() + " 个库（拼多多/淘宝各一），共 "
                + rows + " 条");
        return out;
    }

    /** 只读打开单个库文件建比价索引；任何异常 → null（调用方跳过该库）。 */
    private CompareIndex indexOfFile(File f) {
        // Any failure, such as a missing buy table, yields null, and currentIndexes then skips
        // that file.
        SQLiteDatabase d = null;
        try {
            d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            List<Purchase> lst = new ArrayList<>();
            readPurchases(d, null, null, lst);
            // readPurchases sorts newest first, so the cut keeps the newest INDEX_MAX_ROWS rows.
            if (lst.size() > INDEX_MAX_ROWS) lst = new ArrayList<>(lst.subList(0, INDEX_MAX_ROWS));
            return new CompareIndex(lst);
        } catch (Throwable t) {
            L.v("建库索引失败 " + f.getName() + "：" + t);
            return null;
        } finally {
            if (d != null) { try { d.close(); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Double-checked lazy build of the open library's index. It returns null when no handle is
     * open, and a failed build leaves idx null so the next call tries again.
     */
    private CompareIndex index() {
        CompareIndex i = idx;
        if (i != null) return i;
        synchronized (idxLock) {
            if (idx == null) {
                SQLiteDatabase d = db; if (d == null) return null;
                try {
                    List<Purchase> lst = new ArrayList<>();
                    readPurchases(d, null, null, lst); // 已按 pay_ts DESC 排序
                    if (lst.size() > INDEX_MAX_ROWS) {
                        // 超过上限只保留最新的 N 条
                        lst = new ArrayList<>(lst.subList(0, INDEX_MAX_ROWS));
                    }
                    idx = new CompareIndex(lst);
                    L.i("比价索引已建立：" + lst.size() + " 条");
                } catch (Throwable t) {
                    L.e("建立比价索引", t);
                }
            }
            return idx;
        }
    }

    /**
     * Clears every derived cache at once: the open library's index, the search cache, the merged
     * snapshot and all per-file indexes. allStamp stays, but a null allRows forces a rebuild
     * anyway.
     */
    private void invalidateIndex() {
        idx = null;
        searchCache = null;
        allRows = null;
        synchronized (libIdxLock) { libIdx.clear(); }
    }

    /**
     * Newest first; used before capping the merged snapshot.
     */
    static int comparePayTsDesc(Purchase a, Purchase b) {
        return Long.compare(b.payTs, a.payTs);
    }

    /** 购买记录的比价索引：按 来源|gid 和标题分词两种方式定位行号。 */
    public static final class CompareIndex {
        /**
         * Row positions in this list are the ids stored in byGid and byToken, so the list must not
         * change after construction.
         */
        final List<Purchase> rows;
        /**
         * Key "src|gid" built from each row's source, e.g. "pdd|123"; values are row positions in
         * ascending order.
         */
        final Map<String, int[]> byGid;
        /**
         * Token to row positions; a token repeated inside one title adds that row once per
         * occurrence.
         */
        final Map<String, int[]> byToken;

        public CompareIndex(List<Purchase> rows) {
            this.rows = rows;
            Map<String, List<Integer>> gids = new HashMap<>();
            Map<String, List<Integer>> tokens = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                Purchase p = rows.get(i);
                if (p.gid != null) {
                    // Same key shape as gidKey in compareMatch.
                    String key = Src.orPdd(p.src) + "|" + p.gid;
                    List<Integer> lst = gids.get(key);
                    if (lst == null) {
                        lst = new ArrayList<>();
                        gids.put(key, lst);
                    }
                    lst.add(i);
                }
                // Titles of one character or none are not tokenized, so such rows can only be
                // found by gid.
                if (p.title != null && p.title.length() > 1) {
                    for (String tk : Lex.tokens(p.title)) {
                        List<Integer> lst = tokens.get(tk);
                        if (lst == null) {
                            lst = new ArrayList<>();
                            tokens.put(tk, lst);
                        }
                        lst.add(i);
                    }
                }
            }
            byGid = freeze(gids);
            byToken = freeze(tokens);
        }

        /**
         * Converts each position list to a primitive array, so lookups iterate ints instead of
         * boxed Integers; the map is sized at twice the key count.
         */
        private static Map<String, int[]> freeze(Map<String, List<Integer>> map) {
            Map<String, int[]> out = new HashMap<>(map.size() * 2);
            for (Map.Entry<String, List<Integer>> en : map.entrySet()) {
                List<Integer> lst = en.getValue();
                int n = lst.size();
                int[] arr = new int[n];
                for (int i = 0; i < n; i++) arr[i] = lst.get(i);
                out.put(en.getKey(), arr);
            }
            return out;
        }
    }

    // =================== 库管理 ===================

    /** 删除指定的库文件：如果删的是当前库，先关库再删。返回成功删掉的文件数。 */
    public int deleteLibraries(List<String> names) {
        // The current library is closed before deletion, since the open handle would otherwise
        // keep using the removed file.
        synchronized (lock) {
        if (ctx == null || names == null) return 0;
        String curName = currentLibName();
        boolean touchedCurrent = false;
        for (String n : names) {
            if (n != null && n.equals(curName)) { touchedCurrent = true; break; }
        }
        if (touchedCurrent) closeDb();
        int removed = 0;
        for (String n : names) {
            if (n == null) continue;
            File f = new File(libDir(ctx), n);
            try {
                if (f.exists()) {
                    Dir.deleteLibraryWithSidecars(f);
                    // A file counts as removed only if it no longer exists after the delete call,
                    // so a silent failure is not counted.
                    if (!f.exists()) { removed++; L.i("已删除库文件 -> " + n); }
                }
            } catch (Throwable t) {
                L.e("删除库文件失败 " + n, t);
            }
        }
        // 删的是当前库且还有剩下的库 → 切到最新的一个；库空了 → 标记已清空状态
        if (touchedCurrent) {
            List<File> remaining = listDbFiles(libDir(ctx));
            if (remaining.isEmpty()) {
                db = null; invalidateIndex();
                Dir.markCleared();
                L.i("全部库文件已删除，等待用户手动建库");
            } else {
                openDb(remaining.get(0));
                L.i("当前库已删除，现用库 -> " + currentLibName());
            }
        }
        return removed;
        }
    }

    /**
     * Empties all four tables of the open library, meta included, so built_at and the stored buy
     * range read as 0 afterwards; the file itself stays.
     */
    public int clearAll() {
        if (db == null) return 0;
        synchronized (lock) {
            int removed = buyCountAll();
            try {
                db.execSQL("DELETE FROM buy");
                db.execSQL("DELETE FROM price");
                db.execSQL("DELETE FROM goods");
                db.execSQL("DELETE FROM meta");
                invalidateIndex();
                L.i("已清空当前库：删除购买记录 " + removed + " 条");
            } catch (Throwable t) {
                L.e("清空数据库", t);
            }
            return removed;
        }
    }

    /**
     * Every source's rows with this gid in the open library, newest first.
     */
    public List<Purchase> purchases(String gid) {
        List<Purchase> out = new ArrayList<>();
        if (db == null || gid == null) return out;
        synchronized (lock) {
        readPurchases(db, null, new String[]{gid}, out);
        return out;
        }
    }

    // =================== 本地多库：首页 / 管理页用 ===================

    /** 首页统计快照：覆盖各平台当前库文件。 */
    public static final class LibStats {
        int libs;          // 当前库文件数
        int rows;          // 查库快照条数（封顶）
        int goods;         // 同样范围的不同商品数（按 src+gid）
        long firstTs;      // 同样范围的最早支付时间
        long lastTs;       // 同样范围的最晚支付时间
        long builtAt;      // 当前库 built_at 毫秒（0=当前库未打开）
        boolean capped;    // rows 是否触顶被截断
        /**
         * File name of the current library covering each source, "" when none.
         */
        String curPdd = "";
        String curTb = "";
        String curJd = "";
    }

    /** 首页统计：基于查库快照汇总。 */
    public LibStats currentLibStats() {
        // Row count, goods count and the time range all come from the capped snapshot. When it is
        // capped, firstTs is the earliest of the kept newest rows rather than of the whole
        // library.
        LibStats s = new LibStats();
        List<SearchRow> src = currentSearchRows();
        s.rows = src.size();
        s.goods = allGoods;
        s.capped = allCapped;
        if (ctx != null) {
            List<File> files = currentLibFiles();
            s.libs = files.size();
            for (File f : files) {
                String name = f.getName();
                String plat = namePlatform(name);
                // The first file that covers each source wins; a mixed file can fill all three
                // names.
                if (s.curPdd.isEmpty() && coversPlatform(plat, "pdd")) s.curPdd = name;
                if (s.curTb.isEmpty() && coversPlatform(plat, "tb")) s.curTb = name;
                if (s.curJd.isEmpty() && coversPlatform(plat, "jd")) s.curJd = name;
            }
        }
        long first = 0, last = 0;
        for (SearchRow row : src) {
            long ts = row.p.payTs;
            if (ts <= 0) continue;
            if (first == 0 || ts < first) first = ts;
            if (ts > last) last = ts;
        }
        s.firstTs = first;
        s.lastTs = last;
        synchronized (lock) {
            SQLiteDatabase d = db;
            // built_at is read under the lock from the open handle only, so other current
            // libraries do not contribute.
            if (d != null) s.builtAt = metaLong(d, "built_at");
        }
        return s;
    }

    /** 库管理对话框用的单库摘要。 */
    public static final class LibInfo {
        String name;
        File file;
        int buys;
        int goods;
        int pddBuys;       // 本库 src='pdd' 条数
        int tbBuys;        // 本库 src='tb' 条数
        int jdBuys;        // 本库 src='jd' 条数
        long firstTs;      // 本库最早支付时间
        long lastTs;       // 本库最晚支付时间
        long builtAt;      // meta.built_at
        boolean curPdd;    // 是否拼多多平台的当前库
        boolean curTb;     // 是否淘宝平台的当前库

        boolean curJd;     // 是否京东平台的当前库

        /** 实际覆盖的平台：pdd / tb / jd / both。优先看各来源的购买记录数，
         *  都为 0 时按文件名前缀推断，仍推不出则为 pdd。 */
        public String platform() {
            // Example: pdd 3, tb 0, jd 2 gives sum 2, so "both". pdd 0, tb 4, jd 0 gives "tb". All
            // zero falls back to the name prefix.
            int sum = (pddBuys > 0 ? 1 : 0) + (tbBuys > 0 ? 1 : 0) + (jdBuys > 0 ? 1 : 0);
            String only = null;
            if (pddBuys > 0) only = "pdd";
            if (tbBuys > 0) only = "tb";
            if (jdBuys > 0) only = "jd";
            if (sum > 1) return "both";
            if (sum == 1) return only;
            // 没有购买记录 → 按文件名兜底
            String byName = Src.ofPrefix(name);
            return byName != null ? byName : "pdd";
        }

        /** 可读平台文案：单平台时 = Src.label；多平台时拼 "拼多多 + 淘宝"。 */
        public String platformText() {
            // Mixed libraries list each source with rows in the fixed order pdd, tb, jd, joined by
            // " + ".
            String p = platform();
            if ("both".equals(p)) {
                StringBuilder sb = new StringBuilder();
                if (pddBuys > 0) sb.append("拼多多");
                if (tbBuys > 0) {
                    if (sb.length() > 0) sb.append(" + ");
                    sb.append("淘宝");
                }
                if (jdBuys > 0) {
                    if (sb.length() > 0) sb.append(" + ");
                    sb.append("京东");
                }
                return sb.length() == 0 ? "混合库" : sb.toString();
            }
            return Src.label(p);
        }
    }

    /** 列出库目录下所有 db 文件及其摘要，按修改时间倒序。
     *  当前库复用已开句柄，其他库只读打开后关闭。 */
    public List<LibInfo> listLibraries() {
        // Runs without the lock. Each file gets its own LibInfo even when reading fails, with
        // counts left at 0.
        List<LibInfo> out = new ArrayList<>();
        if (ctx == null) return out;
        File dir = libDir(ctx);
        List<File> files = listDbFiles(dir);
        String[] curNames = resolveCurrentNames(files);
        String curName = currentLibName();
        for (File f : files) {
            LibInfo li = new LibInfo();
            li.name = f.getName();
            li.file = f;
            li.curPdd = li.name.equals(curNames[0]);
            li.curTb = li.name.equals(curNames[1]);
            li.curJd = li.name.equals(curNames[2]);
            // Starts from the shared handle, used as-is for the open library; any other file is
            // opened read-only and marked owned so only that connection is closed.
            SQLiteDatabase d = db;
            boolean owner = false;
            try {
                if (!li.name.equals(curName)) {
                    d = SQLiteDatabase.openDatabase(f.getPath(), null,
                            SQLiteDatabase.OPEN_READONLY);
                    owner = true;
                }
                li.buys = count(d, "SELECT COUNT(*) FROM buy");
                li.goods = count(d, "SELECT COUNT(DISTINCT gid) FROM buy");
                li.pddBuys = count(d, "SELECT COUNT(*) FROM buy WHERE src='pdd'");
                li.tbBuys = count(d, "SELECT COUNT(*) FROM buy WHERE src='tb'");
                li.jdBuys = count(d, "SELECT COUNT(*) FROM buy WHERE src='jd'");
                li.builtAt = metaLong(d, "built_at");
                li.firstTs = metaLong(d, "first_buy_ts");
                li.lastTs = metaLong(d, "last_buy_ts");
                // Libraries whose meta lacks the range, such as fresh merges before refreshStats,
                // fall back to a MIN/MAX scan of buy.
                if (li.firstTs <= 0 || li.lastTs <= 0) {
                    // meta 里没有时扫一次 MIN/MAX
                    long[] r = buyRange(d);
                    if (li.firstTs <= 0) li.firstTs = r[0];
                    if (li.lastTs <= 0) li.lastTs = r[1];
                }
            } catch (Throwable t) {
                L.v("读取库摘要失败 " + f.getName() + "：" + t);
            } finally {
                if (owner) { try { d.close(); } catch (Throwable ignored) {} }
            }
            out.add(li);
        }
        return out;
    }

    /** 按来源查当前库名。 */
    public String libNameOf(String src) {
        // Uses the same resolution order as writes: marker, config, newest covering file.
        synchronized (lock) {
            if (ctx != null) {
                return resolveName(listDbFiles(libDir(ctx)), Src.orPdd(src));
            }
        }
        return "";
    }

    /** 把当前库设为其文件名前缀所覆盖平台的当前库，必要时切换过去。 */
    public boolean setCurrentLibrary(String name) {
        // Runs under the lock so the marker, config and handle switch happen as one step for other
        // callers.
        synchronized (lock) {
            if (ctx == null || name == null) return false;
            File f = findByName(listDbFiles(libDir(ctx)), name);
            if (f == null) return false;
            String plat = namePlatform(name);
            boolean pdd = coversPlatform(plat, "pdd");
            boolean tb = coversPlatform(plat, "tb");
            boolean jd = coversPlatform(plat, "jd");
            // resolveName checks the marker before the config, so a leftover marker would win over
            // the new config value. Clearing it first makes the config choice take effect.
            if (pdd) { Dir.clearCurrentLibMarker("pdd"); Config.setCurPddLib(name); }
            if (tb) { Dir.clearCurrentLibMarker("tb"); Config.setCurTbLib(name); }
            if (jd) { Dir.clearCurrentLibMarker("jd"); Config.setCurJdLib(name); }
            // The handle switches only when another file is named. The caches are dropped either
            // way, since the set of current files may have changed.
            if (!name.equals(currentLibName())) {
                closeDb();
                openDb(f);
            }
            invalidateIndex();
            L.i("已设为当前库 -> " + name
                    + (pdd ? "（拼多多）" : "")
                    + (tb ? "（淘宝）" : ""));
            return true;
        }
    }

    /** 合并多个库：新建一个库文件，把选中库的 buy/goods/price 去重后合入，并切为当前库。
     *  新库按所含平台取前缀（多平台为 MIX），同时设为这些平台的当前库。返回新库名，失败返回 ""。 */
    public String mergeLibraries(List<String> names) {
        synchronized (lock) {
        // Fewer than two names does nothing and returns "".
        if (ctx == null || names == null || names.size() < 2) return "";
        try {
            File dir = libDir(ctx);
            // 先关当前库句柄，合并完再打开新库
            closeDb();
            // A first read-only pass over the inputs finds which sources have rows, so the new
            // file's prefix is known before it is created.
            boolean hasPdd = false, hasTb = false, hasJd = false;
            for (String n : names) {
                if (n == null) continue;
                File f = new File(dir, n);
                if (!f.exists()) continue;
                SQLiteDatabase md = null;
                try {
                    md = SQLiteDatabase.openDatabase(f.getPath(), null,
                            SQLiteDatabase.OPEN_READONLY);
                    if (count(md, "SELECT COUNT(*) FROM buy WHERE src='pdd'") > 0) hasPdd = true;
                    if (count(md, "SELECT COUNT(*) FROM buy WHERE src='tb'") > 0) hasTb = true;
                    if (count(md, "SELECT COUNT(*) FROM buy WHERE src='jd'") > 0) hasJd = true;
                } catch (Throwable ignored) {
                } finally {
                    if (md != null) { try { md.close(); } catch (Throwable ignored) {} }
                }
            }
            int platformTypes = (hasPdd ? 1 : 0) + (hasTb ? 1 : 0) + (hasJd ? 1 : 0);
            // Two or more sources give "MIX"; a single source gives its prefix. Example: only tb
            // rows gives "TB"; no rows in any input gives "PDD".
            String suffix = platformTypes > 1 ? "MIX" : (hasTb ? "TB" : (hasJd ? "JD" : "PDD"));
            File fresh = newDbFile(dir, suffix);
            // The fresh file becomes the open handle, and each input is copied into it through db.
            openDb(fresh);

            int totalBuys = 0;
            for (String n : names) {
                if (n == null) continue;
                File f = new File(dir, n);
                // Names that do not exist are skipped. The input files are left in place after
                // merging.
                if (!f.exists()) continue;
                SQLiteDatabase d = null;
                try {
                    d = SQLiteDatabase.openDatabase(f.getPath(), null,
                            SQLiteDatabase.OPEN_READONLY);
                    totalBuys += copyBuys(d, db);
                    copyGoods(d, db);
                    copyPrices(d, db);
                    L.i("已合并库文件 -> " + n);
                } catch (Throwable t) {
                    L.e("合并库文件失败 " + n, t);
                } finally {
                    if (d != null) { try { d.close(); } catch (Throwable ignored) {} }
                }
            }
            // built_at is set and refreshStats rescans pay_ts, since rows copied here never passed
            // through touchBuilt.
            putMeta("built_at", String.valueOf(System.currentTimeMillis()));
            refreshStats();
            // 新库同时当选各平台当前库（对应平台有 buy）
            if (hasPdd) { Dir.clearCurrentLibMarker("pdd"); Config.setCurPddLib(fresh.getName()); }
            if (hasTb) { Dir.clearCurrentLibMarker("tb"); Config.setCurTbLib(fresh.getName()); }
            if (hasJd) { Dir.clearCurrentLibMarker("jd"); Config.setCurJdLib(fresh.getName()); }
            invalidateIndex();
            L.i("合并完成 -> " + fresh.getName() + "，购买记录 " + totalBuys + " 条");
            return fresh.getName();
        } catch (Throwable t) {
            L.e("合并库文件失败", t);
            return "";
        }
        }
    }

    /** 把 src 库的购买记录合入 dst；uniq 冲突的行忽略。返回新插入条数。 */
    private int copyBuys(SQLiteDatabase src, SQLiteDatabase dst) {
        // Rows are inserted directly, so the meta range and the caches are left to mergeLibraries.
        // The count is of real inserts, so a purchase present in two inputs counts once.
        int n = 0;
        Cursor c = null;
        try {
            c = src.rawQuery("SELECT gid,order_sn,title,cents,qty,pay_ts,raw,spec,uniq,src,price_key"
                    + " FROM buy", null);
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("src", c.getString(9));
                cv.put("price_key", c.getString(10));
                cv.put("gid", c.getString(0));
                cv.put("order_sn", c.getString(1));
                cv.put("title", c.getString(2));
                cv.put("cents", c.getLong(3));
                cv.put("qty", c.getInt(4));
                cv.put("pay_ts", c.getLong(5));
                cv.put("raw", c.getString(6));
                cv.put("spec", c.getString(7));
                cv.put("uniq", c.getString(8));
                // CONFLICT_IGNORE：已有相同 uniq 的行保留，不重复入账
                if (dst.insertWithOnConflict("buy", null, cv, SQLiteDatabase.CONFLICT_IGNORE) > 0) n++;
            }
        } catch (Throwable e) {
            L.e("合并购买记录失败", e);
        } finally { close(c); }
        return n;
    }

    /**
     * With CONFLICT_REPLACE, when two inputs carry the same key, the input later in the names list
     * wins.
     */
    private void copyGoods(SQLiteDatabase src, SQLiteDatabase dst) {
        Cursor c = null;
        try {
            c = src.rawQuery("SELECT gid,title,last_seen,src FROM goods", null);
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("src", c.getString(3));
                cv.put("gid", c.getString(0));
                cv.put("title", c.getString(1));
                cv.put("last_seen", c.getLong(2));
                // CONFLICT_REPLACE：后合入的库覆盖同键商品行
                dst.insertWithOnConflict("goods", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Throwable e) {
            L.e("合并商品信息失败", e);
        } finally { close(c); }
    }

    /**
     * Duplicate price points across inputs collapse on the uniq column.
     */
    private void copyPrices(SQLiteDatabase src, SQLiteDatabase dst) {
        Cursor c = null;
        try {
            c = src.rawQuery("SELECT gid,cents,ts,kind,uniq,src FROM price", null);
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("src", c.getString(5));
                cv.put("gid", c.getString(0));
                cv.put("cents", c.getLong(1));
                cv.put("ts", c.getLong(2));
                cv.put("kind", c.getString(3));
                cv.put("uniq", c.getString(4));
                // uniq 唯一；冲突忽略 → 去重
                dst.insertWithOnConflict("price", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Throwable e) {
            L.e("合并价格记录失败", e);
        } finally { close(c); }
    }

    // =================== 查库 ===================

    public List<Purchase> searchPurchases(String query) {
        // Searches across all sources.
        return searchPurchases(query, null);
    }

    /** 在查库快照中搜索：query 为空且不限来源时返回全部；src 为空表示不限来源。 */
    public List<Purchase> searchPurchases(String query, String src) {
        // Works on the merged current-library snapshot, not just the open library, so results can
        // include rows from several files.
        List<SearchRow> rows = currentSearchRows();
        if (src == null || src.isEmpty()) src = null;
        // Lowercased with Locale.ROOT, matching SearchRow's fields; SearchRow.hit relies on this.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // With no query and no source, every snapshot row is returned in snapshot order, newest
        // first.
        if (q.isEmpty() && src == null) {
            List<Purchase> all = new ArrayList<>(rows.size());
            for (SearchRow r : rows) all.add(r.p);
            return Collections.unmodifiableList(all);
        }
        List<Purchase> out = new ArrayList<>();
        for (SearchRow r : rows) {
            // The source filter compares exact text with the row's normalized source, so callers
            // must pass a tag in the same form.
            if (src != null && !src.equals(Src.orPdd(r.p.src))) continue;
            if (!q.isEmpty() && !r.hit(q)) continue;
            out.add(r.p);
        }
        return Collections.unmodifiableList(out);
    }

    /** 查库快照中各来源条数：{拼多多, 淘宝, 京东}。 */
    public int[] searchSrcCounts() {
        // Anything that is neither "tb" nor "jd" is counted under pdd.
        int pdd = 0, tb = 0, jd = 0;
        for (SearchRow r : currentSearchRows()) {
            String s = Src.orPdd(r.p.src);
            if ("tb".equals(s)) { tb++; continue; }
            if ("jd".equals(s)) { jd++; continue; }
            pdd++;
        }
        return new int[]{pdd, tb, jd};
    }

    /** 各当前库索引中的全部行（不去重）。 */
    public List<Purchase> snapshotRows() {
        // Returns the cached Purchase objects themselves, without deduplication, so a purchase
        // stored in two current libraries appears twice.
        List<Purchase> out = new ArrayList<>();
        try {
            for (CompareIndex ix : currentIndexes()) {
                if (ix == null || ix.rows == null) continue;
                out.addAll(ix.rows);
            }
        } catch (Throwable t) {
            L.i("快照取行失败 -> " + t);
        }
        return out;
    }

    /** 当前库中标题包含关键字（忽略大小写）的购买记录。 */
    public List<Purchase> fuzzyByTitle(String keyword) {
        // Reads every buy row of the open library and filters titles in Java; there is no row cap
        // here.
        List<Purchase> out = new ArrayList<>();
        if (db == null || keyword == null) return out;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return out;
        synchronized (lock) {
            Cursor c = null;
            try {
                // Column order must match the positions rowToPurchase reads.
                c = db.rawQuery("SELECT id,src,gid,order_sn,title,cents,qty,pay_ts,raw,spec,price_key FROM buy ORDER BY pay_ts DESC, id DESC", null);
                while (c.moveToNext()) {
                    String t = c.getString(4);
                    if (t != null && t.toLowerCase(Locale.ROOT).contains(k)) out.add(rowToPurchase(c));
                }
            } catch (Throwable e) {
                L.e("标题模糊匹配", e);
            } finally { close(c); }
        }
        return out;
    }

    /** 当前库中标题与给定标题分词相近的购买记录。 */
    public List<Purchase> fuzzyByTitleTokens(String title) {
        // Same full scan as fuzzyByTitle, but each title is compared with Lex.titlesAlike instead
        // of a substring test.
        List<Purchase> out = new ArrayList<>();
        if (db == null || title == null) return out;
        String q = title.trim();
        if (q.isEmpty()) return out;
        synchronized (lock) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT id,src,gid,order_sn,title,cents,qty,pay_ts,raw,spec,price_key FROM buy ORDER BY pay_ts DESC, id DESC", null);
                while (c.moveToNext()) {
                    String t = c.getString(4);
                    if (t != null && Lex.titlesAlike(q, t)) out.add(rowToPurchase(c));
                }
            } catch (Throwable e) {
                L.e("标题分词匹配", e);
            } finally { close(c); }
        }
        return out;
    }

    // =================== 分享 / 备份 ===================

    /** 把当前库 goods+price+buy 三表序列化成 JSON 字符串。 */
    public String dumpJson() {
        // Returns "{}" when no library is open. Each goods row nests its price points in time
        // order and its purchases newest first.
        JSONObject root = new JSONObject();
        if (db == null) return root.toString();
        synchronized (lock) {
            Cursor gc = null;
            try {
                JSONArray gArr = new JSONArray();
                gc = db.rawQuery("SELECT src,gid,title,last_seen FROM goods ORDER BY last_seen DESC", null);
                while (gc.moveToNext()) {
                    JSONObject g = new JSONObject();
                    String gsrc = Src.orPdd(gc.getString(0));
                    String ggid = gc.getString(1);
                    g.put("src", gsrc);
                    g.put("platform", Src.label(gsrc));
                    g.put("goods_id", ggid);
                    g.put("title", gc.getString(2));
                    g.put("last_seen", gc.getLong(3));

                    // 该商品的价格记录
                    JSONArray prices = new JSONArray();
                    // The inner cursors are closed explicitly after each goods row so they do not
                    // pile up during the outer loop.
                    Cursor pc = db.rawQuery("SELECT ts,cents,kind FROM price WHERE src=? AND gid=? ORDER BY ts ASC", new String[]{gsrc, ggid});
                    while (pc.moveToNext()) {
                        prices.put(new JSONObject()
                                .put("ts", pc.getLong(0))
                                .put("price_cents", pc.getLong(1))
                                .put("price", pc.getLong(1) / 100.0)
                                .put("kind", pc.getString(2)));
                    }
                    pc.close();
                    // 该商品的购买记录
                    JSONArray purchases = new JSONArray();
                    Cursor bc = db.rawQuery("SELECT order_sn,cents,qty,pay_ts,title FROM buy WHERE src=? AND gid=? ORDER BY pay_ts DESC", new String[]{gsrc, ggid});
                    while (bc.moveToNext()) {
                        purchases.put(new JSONObject()
                                .put("order_sn", bc.getString(0))
                                .put("price_cents", bc.getLong(1))
                                .put("price", bc.getLong(1) / 100.0)
                                .put("qty", bc.getInt(2))
                                .put("pay_ts", bc.getLong(3))
                                .put("pay_time", U.dt(bc.getLong(3)))
                                .put("title", bc.getString(4)));
                    }
                    bc.close();
                    g.put("price_points", prices);
                    g.put("purchases", purchases);
                    gArr.put(g);
                }
                root.put("exported_at", System.currentTimeMillis());
                root.put("package", "com.xunmeng.pinduoduo");
                root.put("lib", currentLibName());
                root.put("goods", gArr);
            } catch (Throwable e) { L.e("导出JSON", e); } finally { close(gc); }
        }
        return root.toString();
    }

    // ===================== 内部 =====================

    private File libDir(Context context) {
        // Directory location comes from Dir.libDir; every listing in this class goes through here.
        return Dir.libDir(context);
    }

    /** 库目录下的 *.db 文件，按修改时间倒序。 */
    private List<File> listDbFiles(File dir) {
        // listFiles returns null for an unreadable directory, which becomes an empty list. The
        // newest-first order matters: init, deleteLibraries and resolveName's fallback all take
        // the first match.
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".db"));
        if (files != null) Collections.addAll(out, files);
        Collections.sort(out, new SortComparator(2));
        return out;
    }

    static int compareByModifiedDesc(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }

    /** 库目录里还没有库时，把私有目录下的旧库文件移进来。 */
    private void migrateLegacy(Context context, File dir) {
        // The legacy file is moved only into a directory without .db files, so existing libraries
        // are never joined by it. If renameTo returns false, the legacy file simply stays where it
        // is.
        try {
            File legacy = new File(context.getFilesDir(), "seagull_pdd_price.db");
            if (!legacy.exists()) return;
            File[] existing = dir.listFiles((d, name) -> name.endsWith(".db"));
            if (existing != null && existing.length > 0) return;
            File moved = new File(dir, "PDD_迁移_老库.db");
            if (legacy.renameTo(moved)) {
                L.i("已迁移旧库 -> " + moved.getName());
            }
        } catch (Throwable t) {
            L.v("旧库迁移：" + t);
        }
    }

    /** 删除主库文件已不存在的 -journal / -wal / -shm 附属文件。 */
    private void cleanOrphanSidecars(File dir) {
        // Stripping the suffix gives the main file name: "x.db-journal" minus 8 characters is
        // "x.db", and "-wal" or "-shm" is 4 characters. A sidecar is deleted only when that main
        // file is gone.
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                String name = f.getName();
                String main;
                if (name.endsWith(".db-journal")) {
                    main = name.substring(0, name.length() - 8);
                } else if (name.endsWith(".db-wal")) {
                    main = name.substring(0, name.length() - 4);
                } else if (name.endsWith(".db-shm")) {
                    main = name.substring(0, name.length() - 4);
                } else {
                    main = null;
                }
                if (main != null && !new File(dir, main).exists() && f.delete()) {
                    L.i("清理孤儿日志 -> " + name);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Every open runs createSchema, so older files gain missing tables and columns. The caches are
     * cleared and Ingest.resetDedup is called for the new handle; on failure db ends up null.
     */
    private void openDb(File file) {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            createSchema(db);
            invalidateIndex();
            Ingest.resetDedup();
            L.i("已打开库文件 -> " + file.getName());
        } catch (Throwable t) {
            L.e("打开库文件失败", t);
            db = null;
        }
    }

    /**
     * The field is cleared even if close throws, so callers never see a closed handle.
     */
    private void closeDb() {
        try {
            SQLiteDatabase d = db;
            if (d != null) d.close();
        } catch (Throwable ignored) {}
        db = null;
    }

    /**
     * Order matters: goods is migrated before the rest, src columns are added before the ix_*_src
     * indexes that name src, and those indexes are created last.
     */
    private void createSchema(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY, v TEXT)");
        if (!tableExists(d, "goods")) {
            d.execSQL("CREATE TABLE goods(src TEXT, gid TEXT, title TEXT, last_seen INTEGER, PRIMARY KEY(src,gid))");
        } else if (!columnExists(d, "goods", "src")) {
            migrateGoodsToSrcKey(d);
        }
        d.execSQL("CREATE TABLE IF NOT EXISTS price(id INTEGER PRIMARY KEY AUTOINCREMENT, src TEXT, gid TEXT, cents INTEGER, ts INTEGER, kind TEXT, uniq TEXT UNIQUE)");
        d.execSQL("CREATE TABLE IF NOT EXISTS buy(id INTEGER PRIMARY KEY AUTOINCREMENT, src TEXT, gid TEXT, order_sn TEXT, title TEXT, cents INTEGER, qty INTEGER, pay_ts INTEGER, raw TEXT, spec TEXT, price_key TEXT, uniq TEXT UNIQUE)");
        addSrcColumn(d, "buy");
        addSrcColumn(d, "price");
        try {
            if (!columnExists(d, "buy", "spec")) {
                d.execSQL("ALTER TABLE buy ADD COLUMN spec TEXT");
                L.i("数据库迁移：新增购买选项列");
            }
        } catch (Throwable t) {
            L.v("购买选项列迁移：" + t);
        }
        try {
            if (!columnExists(d, "buy", "price_key")) {
                d.execSQL("ALTER TABLE buy ADD COLUMN price_key TEXT");
                L.i("数据库迁移：新增计价字段列");
            }
        } catch (Throwable t) {
            L.v("计价字段列迁移：" + t);
        }
        d.execSQL("CREATE INDEX IF NOT EXISTS ix_price_gid ON price(gid,ts)");
        d.execSQL("CREATE INDEX IF NOT EXISTS ix_buy_gid ON buy(gid,pay_ts)");
        d.execSQL("CREATE INDEX IF NOT EXISTS ix_price_src ON price(src,gid,ts)");
        d.execSQL("CREATE INDEX IF NOT EXISTS ix_buy_src ON buy(src,gid,pay_ts)");
    }

    /** 旧表没有 src 列时补上，并把空来源记为 pdd。 */
    private static void addSrcColumn(SQLiteDatabase d, String table) {
        // The backfill runs on every open, so rows later written with an empty or null src are
        // also set to 'pdd'.
        try {
            if (!columnExists(d, table, "src")) {
                d.execSQL("ALTER TABLE " + table + " ADD COLUMN src TEXT");
                L.i("数据库迁移：" + table + " 新增来源列");
            }
            d.execSQL("UPDATE " + table + " SET src='pdd' WHERE src IS NULL OR src=''");
        } catch (Throwable t) {
            L.v(table + " 来源列迁移：" + t);
        }
    }

    /** 把旧 goods 表（主键 gid）重建为 (src,gid) 复合主键，旧行记为 pdd。 */
    private void migrateGoodsToSrcKey(SQLiteDatabase d) {
        // All four steps run in one transaction; if any throws, endTransaction without success
        // rolls back, and the goods table keeps its old shape.
        d.beginTransaction();
        try {
            d.execSQL("ALTER TABLE goods RENAME TO goods_old");
            d.execSQL("CREATE TABLE goods(src TEXT, gid TEXT, title TEXT, last_seen INTEGER, PRIMARY KEY(src,gid))");
            d.execSQL("INSERT OR REPLACE INTO goods(src,gid,title,last_seen) SELECT 'pdd',gid,title,last_seen FROM goods_old");
            d.execSQL("DROP TABLE goods_old");
            d.setTransactionSuccessful();
            L.i("数据库迁移：goods 改为 (来源,商品ID) 复合主键");
        } catch (Throwable t) {
            L.e("goods 主键迁移失败", t);
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Any query error reads as "not present".
     */
    private static boolean tableExists(SQLiteDatabase d, String table) {
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            return c.moveToFirst();
        } catch (Throwable t) {
            return false;
        } finally { close(c); }
    }

    private static boolean columnExists(SQLiteDatabase d, String table, String column) {
        Cursor c = null;
        try {
            c = d.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        } finally { close(c); }
    }

    /**
     * Any error, such as a missing table, and an empty result both read as 0, so callers cannot
     * tell a failure from an empty library.
     */
    private static int count(SQLiteDatabase d, String sql) {
        Cursor c = null;
        try {
            c = d.rawQuery(sql, null);
            if (!c.moveToFirst()) return 0;
            return c.getInt(0);
        } catch (Throwable t) {
            return 0;
        } finally { close(c); }
    }

    /**
     * A missing key, a null value and a value that is not a number all return 0, which callers
     * treat as unset.
     */
    private static long metaLong(SQLiteDatabase d, String key) {
        Cursor c = null;
        try {
            c = d.rawQuery("SELECT v FROM meta WHERE k=? LIMIT 1", new String[]{key});
            if (!c.moveToFirst()) return 0;
            return Long.parseLong(c.getString(0));
        } catch (Throwable t) {
            return 0;
        } finally { close(c); }
    }

    /**
     * Upsert on the k primary key; does nothing when no library is open.
     */
    private void putMeta(String key, String value) {
        if (db == null) return;
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues lastSeen(long ts) {
        ContentValues cv = new ContentValues();
        cv.put("last_seen", ts);
        return cv;
    }

    private static void close(Cursor c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    /** 读取购买记录（可按来源、gid 过滤），按支付时间和 id 倒序。 */
    private static void readPurchases(SQLiteDatabase d, String src, String[] gids, List<Purchase> out) {
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder("SELECT id,src,gid,order_sn,title,cents,qty,pay_ts,raw,spec,price_key FROM buy");
            List<String> args = new ArrayList<>(2);
            StringBuilder where = new StringBuilder();
            if (src != null) {
                where.append("src=?");
                args.add(src);
            }
            if (gids != null && gids.length > 0) {
                if (where.length() > 0) where.append(" AND ");
                where.append("gid=?");
                args.add(gids[0]);
            }
            if (where.length() > 0) {
                sql.append(" WHERE ");
                sql.append(where);
            }
            sql.append(" ORDER BY pay_ts DESC, id DESC");
            c = d.rawQuery(sql.toString(), args.isEmpty() ? null : args.toArray(new String[0]));
            while (c.moveToNext()) out.add(rowToPurchase(c));
        } catch (Throwable t) {
            L.e("读取购买记录", t);
        } finally { close(c); }
    }

    /**
     * Positions 0 to 10 must match id,src,gid,order_sn,title,cents,qty,pay_ts,raw,spec,price_key.
     * A failure reading price_key leaves it unset instead of dropping the row.
     */
    private static Purchase rowToPurchase(Cursor c) {
        Purchase p = new Purchase();
        p.id = c.getLong(0);
        p.src = Src.orPdd(c.getString(1));
        p.gid = c.getString(2);
        p.orderSn = c.getString(3);
        p.title = c.getString(4);
        p.cents = c.getLong(5);
        p.qty = c.getInt(6);
        p.payTs = c.getLong(7);
        p.raw = c.getString(8);
        p.spec = c.getString(9);
        try {
            p.priceKey = c.getString(10);
        } catch (Throwable ignored) {}
        return p;
    }

    /** 当前库的查库缓存（最多 SEARCH_MAX_ROWS 条，不读 raw 列）。 */
    private SearchCache searchCache() {
        // Built under the main lock from the open handle only. raw is replaced by an empty string
        // so cached rows stay small, and a build failure returns null so the next call retries.
        SearchCache sc = searchCache;
        if (sc != null) return sc;
        synchronized (lock) {
            if (searchCache != null) return searchCache;
            SQLiteDatabase d = db;
            if (d == null) return null;
            Cursor c = null;
            try {
                c = d.rawQuery("SELECT id,src,gid,order_sn,title,cents,qty,pay_ts,'' AS raw,spec,price_key FROM buy ORDER BY pay_ts DESC, id DESC LIMIT 30001", null);
                List<SearchRow> rows = new ArrayList<>();
                while (c.moveToNext()) rows.add(new SearchRow(rowToPurchase(c)));
                boolean cap = rows.size() > SEARCH_MAX_ROWS;
                if (cap) rows = new ArrayList<>(rows.subList(0, SEARCH_MAX_ROWS));
                searchCache = new SearchCache(rows, cap);
                L.i("查库缓存已建立：" + rows.size() + " 条" + (cap ? "（已截断）" : ""));
                return searchCache;
            } catch (Throwable t) {
                L.e("建立查库缓存", t);
                return null;
            } finally { close(c); }
        }
    }

    /** 库名前缀对应的平台；无法识别时为 pdd。 */
    private static String namePlatform(String name) {
        // A name whose prefix Src.ofPrefix does not recognize is treated as a pdd library.
        String p = Src.ofPrefix(name);
        return p == null ? "pdd" : p;
    }

    /** 平台 plat 的库是否覆盖 src（混合库覆盖所有平台）。 */
    private static boolean coversPlatform(String plat, String src) {
        // Example: ("both", "tb") is true, ("tb", "tb") is true, ("pdd", "tb") is false.
        return "both".equals(plat) || plat.equals(src);
    }

    /**
     * Exact file-name match; a null or empty name yields null rather than a search.
     */
    private static File findByName(List<File> files, String name) {
        if (name == null || name.isEmpty()) return null;
        for (File f : files) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    private static boolean hasName(List<File> files, String name) {
        for (File f : files) {
            if (f.getName().equals(name)) return true;
        }
        return false;
    }

    /** 三个平台的当前库名：{拼多多, 淘宝, 京东}，没有时为 ""。 */
    private String[] resolveCurrentNames(List<File> files) {
        // Slot order pdd, tb, jd is relied on by listLibraries and currentLibFiles; an empty file
        // list returns three empty names.
        String[] out = {"", "", ""};
        if (files == null || files.isEmpty()) return out;
        out[0] = resolveName(files, "pdd");
        out[1] = resolveName(files, "tb");
        out[2] = resolveName(files, "jd");
        return out;
    }

    /** 平台的当前库名：先看当前库标记，再看配置，最后取最新的一个覆盖该平台的库。 */
    private String resolveName(List<File> files, String src) {
        // The marker wins only if it names an existing file, then the configured name under the
        // same check. Otherwise the first, and so newest, file whose prefix covers src is used,
        // and "" means no library serves this source.
        String marker = Dir.readCurrentLibMarker(src);
        if (marker.length() > 0 && hasName(files, marker)) return marker;
        String configured;
        if ("tb".equals(src)) {
            configured = Config.curTbLib();
        } else if ("jd".equals(src)) {
            configured = Config.curJdLib();
        } else {
            configured = Config.curPddLib();
        }
        if (configured.length() > 0 && hasName(files, configured)) return configured;
        for (File f : files) {
            if (coversPlatform(namePlatform(f.getName()), src)) return f.getName();
        }
        return "";
    }
}
