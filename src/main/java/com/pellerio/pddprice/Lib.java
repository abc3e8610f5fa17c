package com.pellerio.pddprice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The library as seen from a shopping app's process: compares go to the module process through
 * TbBridge, and a local snapshot of its rows answers while the channel is down.
 */
final class Lib {
    /** True when the last compareAll was answered from the offline snapshot. */
    static volatile boolean lastUsedSnapshot;
    private static volatile long lastSyncAt;

    private Lib() {
    }

    static File snapFile(Context ctx) {
        return new File(ctx.getFilesDir(), "pdd_lib_snapshot.json");
    }

    static List<Models.Purchase> compareAll(String gid, String title, int limit, int fuzzyPercent) {
        Context ctx = MainHook.app();
        List<Models.Purchase> rows = TbBridge.compare(ctx, gid, title, limit, fuzzyPercent);
        if (TbBridge.lastTransportOk || ctx == null) {
            lastUsedSnapshot = false;
            return rows;
        }
        lastUsedSnapshot = true;
        List<Models.Purchase> out = new ArrayList<>();
        List<Models.Purchase> similar = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(new String(Files.readAllBytes(snapFile(ctx).toPath()),
                    StandardCharsets.UTF_8)).optJSONArray("rows");
            // Title matching as PriceDb's vote: at least 2 tokens when there are more than one,
            // and the share of tokens as sim, at least fuzzyPercent; a goods-id hit has sim -1.
            List<String> tokens = Lex.tokens(title);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String t = o.optString("title", "");
                int sim = -1;
                if (gid == null || !gid.equals(o.optString("gid"))) {
                    List<String> own = Lex.tokens(t);
                    int hits = 0;
                    for (String tk : tokens) if (own.contains(tk)) hits++;
                    if (hits == 0 || hits < Math.min(2, tokens.size())) continue;
                    sim = hits * 100 / tokens.size();
                    if (sim < fuzzyPercent) continue;
                }
                Models.Purchase p = new Models.Purchase();
                p.src = o.optString("src", "tb"); p.gid = o.optString("gid", ""); p.title = t;
                p.orderSn = o.optString("orderSn", ""); p.cents = o.optLong("cents", 0);
                p.qty = o.optInt("qty", 1); p.payTs = o.optLong("payTs", 0);
                p.spec = o.optString("spec", ""); p.priceKey = o.optString("priceKey", "");
                p.sim = sim;
                (sim < 0 ? out : similar).add(p);
            }
            similar.sort((a, b) -> b.sim != a.sim ? b.sim - a.sim : Long.compare(b.payTs, a.payTs));
            out.addAll(similar);
            if (out.size() > limit) out.subList(limit, out.size()).clear();
        } catch (Throwable t) {
            L.v("离线快照不可用 -> " + t);
        }
        return out;
    }

    /** Fetches all rows from the module process and keeps them with the library they came from. */
    static void refreshSnapshot(Context ctx) {
        JSONArray rows = TbBridge.snapshot(ctx);
        if (rows == null) return;
        try (FileOutputStream os = new FileOutputStream(snapFile(ctx))) {
            JSONObject j = new JSONObject();
            j.put("rows", rows);
            j.put("at", System.currentTimeMillis());
            j.put("lib", TbBridge.state(ctx).lib);
            os.write(j.toString().getBytes(StandardCharsets.UTF_8));
            lastSyncAt = System.currentTimeMillis();
            L.i("离线快照已保存 " + rows.length() + " 行");
        } catch (Throwable t) {
            L.v("离线快照保存失败 -> " + t);
        }
    }

    /** Lets the page settle for a few seconds, then refreshes the snapshot on a worker thread. */
    static void delayedSnapSync(Context ctx) {
        Thread t = new Thread(new ContextRunnable(ctx, 0), "pdd-snap");
        t.setDaemon(true);
        t.start();
    }

    /** After the channel is ready: refresh when forced, stale, or not done in the last 10 minutes. */
    static void snapSync(Context ctx, boolean force) {
        if (!force && System.currentTimeMillis() - lastSyncAt < 10 * 60_000L && !Snap.stale(ctx)) return;
        new Handler(Looper.getMainLooper()).postDelayed(new ContextRunnable(ctx, 1), 3000L);
    }
}
