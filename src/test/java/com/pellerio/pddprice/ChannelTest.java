/*
 * Checks that a process set up for the tb source answers price comparisons from an offline
 * snapshot file while the channel is down, and through the channel once a boot broadcast has
 * started it. The module is driven through Host in three steps: a load under a different package,
 * a second load under the shopping package, then the application start call. Src,
 * Lib.lastUsedSnapshot, the PriceDb singleton and the channel are static state shared across the
 * steps, so the steps must run in this order.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.github.libxposed.api.Host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void taobaoProcessComparesOfflineThenThroughTheChannelThatBootStarts() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric is told to fail any bind to IpcService, so the channel starts down and ping
        // answers -1 until the boot path starts the server.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpcService.class));
        ClassLoader cl = ChannelTest.class.getClassLoader();
        // The test expects a load under an unrelated package to leave the source at pdd; only the
        // second load switches it to tb.
        new Host().load(cl, "com.android.chrome", cl);
        assertTrue(Src.isPdd());
        Host host = new Host();
        host.load(cl, "com.taobao.taobao", cl);
        assertTrue(Src.isTb());
        // Calls Instrumentation.callApplicationOnCreate through the host, so what the module
        // attached to application start runs with the test application before any channel call.
        host.invoke(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), new Instrumentation(), app);

        // Channel down: ping says so and Lib answers from its offline snapshot, by goods id and title.
        assertEquals(-1, TbBridge.ping(app));
        // Each snapshot row carries source, goods id, title and price in cents; with two rows, one
        // query can hit one row by id and the other by title.
        Files.write(Lib.snapFile(app).toPath(), ("{\"rows\":[{\"src\":\"tb\",\"gid\":\"60000001\",\"title\":\"蓝牙耳机\",\"cents\":12900},"
                + "{\"src\":\"tb\",\"gid\":\"60000002\",\"title\":\"蓝牙音箱\",\"cents\":9900}]}").getBytes(StandardCharsets.UTF_8));
        // The goods id is an ID hit (sim -1), a similar title follows with its share of tokens.
        List<Models.Purchase> offline = Lib.compareAll("60000001", "蓝牙音箱 便携", 10, 50);
        // lastUsedSnapshot tells which path answered the latest compareAll: true here, false once
        // the channel is up.
        assertTrue(Lib.lastUsedSnapshot);
        assertEquals(2, offline.size());
        assertEquals(12900, offline.get(0).cents);
        assertEquals(-1, offline.get(0).sim);
        assertEquals(80, offline.get(1).sim);
        // An unknown id with an unrelated title matches neither row and gives an empty list.
        assertTrue(Lib.compareAll("69999999", "电动牙刷", 10, 50).isEmpty());

        // Boot starts the service, the server and the keep-alive job.
        IngestTest.freshLibrary();
        // The library was just replaced by an empty one, so the online compare below sees only the
        // purchase sent over the bridge. Idling the main looper delivers the broadcast to its
        // receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IpcService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(TbBridge.ping(app) > 0);

        Models.Purchase p = new Models.Purchase();
        p.src = "tb"; p.gid = "60000003"; p.title = "机械键盘"; p.orderSn = "77788899901"; p.cents = 35900; p.qty = 1;
        p.payTs = 1761990000000L;
        // The purchase goes over the channel, not through Ingest; ingest returns the number
        // stored, here 1 for the single row.
        assertEquals(1, TbBridge.ingest(app, Collections.singletonList(p)));
        List<Models.Purchase> online = Lib.compareAll("60000003", "机械键盘", 10, 0);
        assertFalse(Lib.lastUsedSnapshot);
        assertEquals(1, online.size());
        assertEquals(35900, online.get(0).cents);
    }
}
