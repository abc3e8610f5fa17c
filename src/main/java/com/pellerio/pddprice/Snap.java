package com.pellerio.pddprice;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What is known about the offline snapshot Lib keeps: when it was saved, and if it is outdated. */
final class Snap {
    private Snap() {
    }

    private static JSONObject read(Context ctx) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Lib.snapFile(ctx).toPath()), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /** Save time in ms, 0 when unknown. */
    static long savedAt(Context ctx) {
        return read(ctx).optLong("at", 0);
    }

    /** True when the module's current library is not the one the snapshot was taken from. */
    static boolean stale(Context ctx) {
        TbBridge.State st = TbBridge.state(ctx);
        return st.ok && !st.lib.equals(read(ctx).optString("lib", st.lib));
    }
}
