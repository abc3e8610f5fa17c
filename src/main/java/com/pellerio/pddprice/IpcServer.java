/*
 * Runs a loopback TCP endpoint that answers one JSON request per connection, and exposes the same
 * dispatcher to callers outside the socket path. start binds the first free port in a fixed range,
 * records it in boundPort and starts a daemon thread, while handle reads one line, passes it to
 * dispatch and writes one reply line. dispatch checks a shared token and routes by "op" to
 * handlers backed by PriceDb. Handlers that query one platform switch Src under a lock on
 * Src.class and restore it afterward. server, running, boundPort and CTX are static state shared
 * by start, ensureRunning and loop.
 */
package com.pellerio.pddprice;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class IpcServer {
    /**
     * Every request must carry this value under "k"; dispatch rejects anything else with a
     * "denied" reply before it looks at "op".
     */
    static final String TOKEN = "pddprice-ipc-v1";
    private static ServerSocket server;
    private static volatile boolean running;
    /**
     * Stays -1 until a bind succeeds and is reset to -1 when the accept path tears the listener
     * down, so a port() of -1 means no live port is known.
     */
    private static volatile int boundPort = -1;
    static final int BASE_PORT = 47200;
    /**
     * Ports are tried in order from BASE_PORT, so each start makes at most ten bind attempts.
     */
    static final int PORT_TRIES = 10;   // 47200 被占就顺延到 47209

    public static int port() { return boundPort; }
    private IpcServer() {}

    /**
     * Stores the application context even when already running, so a later rebuild from loop can
     * reuse it; once a listener exists, further calls return without rebinding.
     */
    public static synchronized void start(Context ctx) {
        // 先记下 ctx，accept 异常后重建监听时使用
        if (ctx != null) {
            // If getApplicationContext throws, the context that was passed in is kept instead.
            try { CTX = ctx.getApplicationContext(); } catch (Throwable ig) { CTX = ctx; }
        }
        if (running) return;
        ServerSocket s = null; int p = -1; InetAddress lo = null;
        // If the loopback address cannot be built, lo stays null and the bind below falls back to
        // the wildcard address on the same port.
        try { lo = InetAddress.getByAddress(new byte[]{127,0,0,1}); } catch (Throwable ig) {}
        // 多端口尝试：依次绑定 BASE_PORT ~ BASE_PORT+PORT_TRIES-1，取第一个可用端口
        for (int i = 0; i < PORT_TRIES; i++) {
            int tryPort = BASE_PORT + i;
            ServerSocket cand = null;
            try {
                cand = new ServerSocket();           // 延后 bind，先 setReuseAddress(true) 再绑
                cand.setReuseAddress(true);
                if (lo != null) cand.bind(new InetSocketAddress(lo, tryPort));
                else cand.bind(new InetSocketAddress(tryPort));
                // The first successful bind wins, and a failed candidate is closed in the catch
                // before the next port is tried; e.g. with 47200 and 47201 taken, p becomes 47202.
                s = cand; p = tryPort; break;
            } catch (Throwable e) { if (cand != null) { try { cand.close(); } catch (Throwable ig) {} } continue; }
        }
        // All ten binds failed, so running stays false and a later start or ensureRunning retries
        // the whole range.
        if (s == null) {
            L.i("IPC 服务启动失败：47200~47209 全部被占用"); return;
        }
        // These fields are set only after a successful bind, so isRunning can report true only for
        // an open, bound socket.
        server = s; running = true; boundPort = p;
        // As a daemon, the thread does not keep the process alive by itself.
        Thread tRun = new Thread(new PanelCleanupRunnable(7), "pdd-ipc-accept");
        tRun.setDaemon(true); tRun.start();
        L.i("IPC 服务已启动 127.0.0.1:" + p);
    }

    /** 判断服务是否仍存活。 */
    public static boolean isRunning() {
        ServerSocket s = server;
        // Checks the socket as well as the flag, because running can stay true after the socket
        // has been closed.
        return running && s != null && !s.isClosed() && s.isBound();
    }

    private static Context CTX;

    /**
     * 探活 + 补活：若监听已失效（标 running 但 server 已关/未绑定），先关旧句柄再重建。
     */
    public static synchronized void ensureRunning(Context ctx) {
        ServerSocket s = server;
        boolean alive = running && s != null && !s.isClosed() && s.isBound();
        if (alive) return;                       // 已存活，幂等返回
        if (running) {
            L.i("IPC：监听已失效，重建");
        }
        // running must be cleared before calling start, because start returns at once while it is
        // true; the stale socket is closed and dropped first, so start binds a fresh one.
        running = false;
        if (s != null) { try { s.close(); } catch (Throwable ig) {} }
        server = null;
        start(ctx);
    }

    /**
     * Runs until running is false or the server is gone. After an accept failure it rebuilds the
     * listener through start and returns, instead of going on with the old socket.
     */
    private static void loop() {
        while (running) {
            Socket c;
            try {
                ServerSocket s = server;
                if (s == null || s.isClosed()) break;  // 服务已关闭
                c = s.accept();
            } catch (Throwable e) {
                // accept 异常时短暂等待后关闭旧监听并重新启动
                if (!running) break;
                L.i(LogMessages.formatError("IPC accept 异常，200ms 后重建监听 -> ", e));
                try { Thread.sleep(200L); } catch (Throwable ig) {}
                // After the 200 ms pause the old socket is closed and all three state fields are
                // reset, so start sees running as false and binds again, possibly on another port
                // in the range; CTX is the last non-null context given to start.
                try { if (server != null) server.close(); } catch (Throwable ig) {}
                server = null; boundPort = -1; running = false;
                try { start(CTX); } catch (Throwable ig) {}
                return;
            }
            try {
                // 每个连接在独立的 daemon 线程中处理，避免阻塞 accept
                Thread t = new Thread(new DispatchRunnable(c, 0), "pdd-ipc-conn");
                t.setDaemon(true); t.start();
            } catch (Throwable ig) {}
        }
        // Reached when the loop ends because the server was null or closed, so isRunning then
        // reports false.
        running = false;
    }

    static void runLoop() { loop(); }

    static void handleSocket(Socket c) { handle(c); }

    private static void handle(Socket c) {
        String peer = "";
        try {
            // The 8-second read timeout stops a silent client from holding its thread forever; the
            // timeout exception is logged and the socket is closed in finally.
            c.setSoTimeout(8000);
            try { peer = c.getInetAddress() + ":" + c.getPort(); } catch (Throwable ig) {}
            L.v("IPC 已接受连接 " + peer);
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            // Only the first line is read: one request and one reply per connection.
            String line = br.readLine();
            // An empty or missing first line gets no reply at all.
            if (line == null || line.isEmpty()) { c.close(); return; }
            String reply = dispatch(line);
            OutputStream os = c.getOutputStream();
            // The newline ends the reply, so the client can read it with a single readLine.
            os.write((reply+"\n").getBytes("UTF-8")); os.flush();
            L.v("IPC 已回复 " + peer + " len=" + reply.length());
        } catch (Throwable e) {
            L.v("IPC 处理失败 " + peer + " -> " + e);
        } finally {
            try { c.close(); } catch (Throwable ig) {}
        }
    }

    /** 解析一行 JSON 请求并返回应答 JSON（公开供 IpcService 复用）。 */
    public static String dispatch(String line) {
        // Malformed JSON or any handler exception becomes an error reply carrying the exception
        // text, with double quotes turned into spaces so the hand-built JSON stays well formed.
        try {
            JSONObject req = new JSONObject(line);
            if (!TOKEN.equals(req.optString("k", ""))) {
                L.i("IPC：拒绝未握手连接");
                return "{\"error\":\"denied\"}";
            }
            // A missing or unknown op gets "bad op", and "ping" answers without touching the
            // database.
            String op = req.optString("op", "");
            if ("compare".equals(op))  return compare(req);
            if ("title".equals(op))    return title(req);
            if ("ingest".equals(op))   return ingest(req);
            if ("state".equals(op))    return state(req);
            if ("snapshot".equals(op)) return snapshot(req);
            if ("newlib".equals(op))   return newLib(req);
            if ("ping".equals(op))     return "{\"ok\":1}";
            return "{\"error\":\"bad op\"}";
        } catch (Throwable e) { return "{\"error\":\"" + String.valueOf(e).replace('"',' ') + "\"}"; }
    }

    /** 在请求指定平台的库中查比价匹配结果。 */
    private static String compare(JSONObject r) {
        String gid = r.optString("gid", null);
        String title = r.optString("kw", null);
        // When the request leaves them out, the defaults are limit 200, pct 0, platform "tb" and
        // cross true.
        int limit = r.optInt("limit", 200);
        int pct = r.optInt("pct", 0);
        String platform = r.optString("src", "tb"); boolean auto = r.optBoolean("cross", true);
        if (!PriceDb.get().ready()) return "{\"result\":[]}";
        // 临时切换到请求的平台查询，结束后恢复原平台
        List<Models.Purchase> rows;
        // Src holds the process-wide current platform, and holding the Src.class lock keeps other
        // handlers that take this lock from seeing the temporary value. E.g. if the current
        // platform is "pdd" and src is "jd", the query runs as "jd" and finally restores "pdd"
        // even if compareMatch throws.
        synchronized (Src.class) {
            final String old = Src.current();
            Src.set(platform);
            try { rows = PriceDb.get().compareMatch(gid, title, limit, pct, auto); }
            finally { Src.set(old); }
        }
        return "{\"result\":" + toJson(rows) + "}";
    }

    /** 返回该 gid 的标题。 */
    private static String title(JSONObject r) {
        String gid = r.optString("gid", null);
        String platform = r.optString("src", "tb");
        // t stays null when the database is not ready, and the reply then carries an empty title.
        String t = null;
        if (PriceDb.get().ready()) {
            synchronized (Src.class) { final String old = Src.current(); Src.set(platform);
                try { t = PriceDb.get().title(gid); } finally { Src.set(old); } }
        }
        JSONObject j = new JSONObject(); try { j.put("title", t == null ? "" : t); } catch (Throwable ig) {}
        return j.toString();
    }

    /** 落库：把请求中的 purchase 行写入本进程的库。 */
    private static String ingest(JSONObject r) {
        // Counts only the rows that addPurchase reports as added.
        int added = 0;
        JSONArray arr = r.optJSONArray("rows");
        if (arr != null && PriceDb.get().ready()) {
            PriceDb db = PriceDb.get();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Models.Purchase p = new Models.Purchase();
                p.src = o.optString("src", "tb"); p.gid = o.optString("gid", "");
                // Rows without a gid are skipped before their other fields are read.
                if (p.gid.isEmpty()) continue;
                p.title = o.optString("title", ""); p.orderSn = o.optString("orderSn", "");
                p.cents = o.optLong("cents", 0); p.qty = o.optInt("qty", 1);
                p.payTs = o.optLong("payTs", 0); p.spec = o.optString("spec", "");
                p.priceKey = o.optString("priceKey", ""); p.raw = o.optString("raw", "");
                // Rows with a non-positive price or a pay time outside Config's build range are
                // dropped, e.g. a row with cents 0 never reaches the database.
                if (p.cents <= 0 || !Config.inBuildRange(p.payTs)) continue;
                // Each row opens the library of its own platform, so one request can write to
                // several platforms; if that leaves the database not ready, the remaining rows are
                // abandoned.
                db.ensureOpenFor(p.src);
                if (!db.ready()) break;
                // The price series and goods title below are updated whether or not addPurchase
                // counted the row as new.
                if (db.addPurchase(p)) added++;
                // 占位 gid 不入价格序列，仍正常入 purchase
                if (!Ingest.isPlaceholderGid(p)) {
                    db.addPrice(p.gid, p.cents, p.payTs, "order");
                    if (!p.title.isEmpty()) db.touchGoods(p.gid, p.title);
                }
            }
        }
        L.i("IPC 落库：入库 " + added + " 条，库内 pdd=" + PriceDb.get().buyCountOf("pdd")
                + " tb=" + PriceDb.get().buyCountOf("tb") + " jd=" + PriceDb.get().buyCountOf("jd") + " 条");
        return "{\"added\":" + added + "}";
    }

    /** 返回本进程库的状态、库名及各平台条数。 */
    private static String state(JSONObject r) {
        PriceDb db = PriceDb.get();
        JSONObject j = new JSONObject();
        // An exception from any lookup stops filling the object, and whatever was put so far is
        // still returned.
        try {
            j.put("ready", db.ready()); j.put("lib", db.currentLibName());
            j.put("jdlib", db.libNameOf("jd")); j.put("tblib", db.libNameOf("tb"));
            j.put("pdd", db.buysOfPlatformLib("pdd"));
            j.put("tb", db.buysOfPlatformLib("tb"));
            j.put("jd", db.buysOfPlatformLib("jd"));
            j.put("cleared", Dir.isCleared());
            j.put("from", Config.buildFrom()); j.put("to", Config.buildTo());
        } catch (Throwable ig) {}
        return j.toString();
    }

    /** 为指定平台新建一个库并切换过去，返回新库名。 */
    private static String newLib(JSONObject r) {
        // Defaults to "jd", whereas the query handlers default to "tb".
        String plat = r.optString("src", "jd");
        String name = "";
        PriceDb db = PriceDb.get();
        synchronized (Src.class) {
            String old = Src.current(); Src.set(plat);
            // The library is created while Src is set to plat. If that fails, name stays "" and
            // the reply's lib is empty.
            try { name = db.createAndSwitchLibrary(); }
            catch (Throwable t) { L.e("IPC 建库失败", t); }
            finally { Src.set(old); }
        }
        JSONObject j = new JSONObject(); try { j.put("lib", name == null ? "" : name); } catch (Throwable ig) {}
        return j.toString();
    }

    /** 返回全量快照行及生成时间。 */
    private static String snapshot(JSONObject r) {
        if (!PriceDb.get().ready()) return "{\"rows\":[]}";
        List<Models.Purchase> snap = PriceDb.get().snapshotRows();
        JSONObject j = new JSONObject();
        // toJson's string is parsed back into a JSONArray so that rows nests as an array rather
        // than a quoted string; "at" is the reply time in milliseconds.
        try { j.put("rows", new JSONArray(toJson(snap))); j.put("at", System.currentTimeMillis()); } catch (Throwable ig) {}
        return j.toString();
    }

    /**
     * A null list gives "[]" and null entries are skipped; null strings become "" and src goes
     * through Src.orPdd. The keys match the ones ingest reads, without raw and with sim added.
     */
    private static String toJson(List<Models.Purchase> rows) {
        JSONArray arr = new JSONArray();
        if (rows == null) return arr.toString();
        for (Models.Purchase p : rows) {
            if (p == null) continue;
            JSONObject o = new JSONObject();
            try {
                o.put("src", Src.orPdd(p.src)); o.put("gid", p.gid == null ? "" : p.gid); o.put("title", p.title == null ? "" : p.title);
                o.put("orderSn", p.orderSn == null ? "" : p.orderSn); o.put("cents", p.cents); o.put("qty", p.qty);
                o.put("payTs", p.payTs); o.put("spec", p.spec == null ? "" : p.spec); o.put("priceKey", p.priceKey == null ? "" : p.priceKey);
                o.put("sim", p.sim);
            } catch (Throwable ig) {}
            arr.put(o);
        }
        return arr.toString();
    }
}
