/*
 * Runs the module's entry through Host as if loaded into the pdd package, then checks the floating
 * ball, response capture, and order storage during a library build. host.load loads the module for
 * a package name, and host.invoke calls a method so that whatever the module attached to it runs.
 * The first such call is application start, after which MainHook holds the application. The second
 * test starts a build through TimeRangePanel, feeds one order response to Ingest, and stops the
 * build before reading PriceDb.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;

import io.github.libxposed.api.Host;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainHookTest {

    @Test
    public void hooksTheShoppingAppBallAndResponses() throws Throwable {
        Host host = new Host();
        ClassLoader cl = MainHookTest.class.getClassLoader();
        // Loading for this package yields exactly one entry.
        assertEquals(1, host.load(cl, "com.xunmeng.pinduoduo", cl).size());
        Application app = RuntimeEnvironment.getApplication();
        host.invoke(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), new Instrumentation(), app);
        assertEquals(app, MainHook.app());

        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        // Calling onResume through the host attaches the ball, the view that reads 比.
        host.invoke(Activity.class.getDeclaredMethod("onResume"), act);
        StringBuilder sb = new StringBuilder();
        MainActivityTest.texts(act.getWindow().getDecorView(), sb);
        assertTrue(sb.toString(), sb.toString().contains("比"));

        String json = "{\"goods_id\":\"987654321\",\"goods_name\":\"保温杯\",\"min_group_price\":1990}";
        Response resp = new Response.Builder()
                .request(new Request.Builder().url("https://api.example.com/goods_detail?goods_id=987654321").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        // Reading body and string through the host must still hand back the unchanged JSON. The
        // goods id is recorded asynchronously, so it is polled for up to 100 rounds of 20 ms.
        Object body = host.invoke(Response.class.getMethod("body"), resp);
        assertEquals(json, host.invoke(ResponseBody.class.getMethod("string"), body));
        for (int i = 0; i < 100 && !"987654321".equals(GoodsContext.gid); i++) Thread.sleep(20);
        assertEquals("987654321", GoodsContext.gid);
        // The context records that the goods came from a network response.
        assertEquals("net", GoodsContext.source());
    }

    @Test
    public void pddBuildStoresItsOrdersInANewPddLibrary() throws Throwable {
        ClassLoader cl = MainHookTest.class.getClassLoader();
        Host host = new Host();
        host.load(cl, "com.xunmeng.pinduoduo", cl);
        Application app = RuntimeEnvironment.getApplication();
        // The library folder must exist before the start call runs.
        Dir.libDir(app).mkdirs();
        host.invoke(Instrumentation.class.getMethod("callApplicationOnCreate", Application.class), new Instrumentation(), app);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        TimeRangePanel.show(act);
        // 全部 picks the whole time range and 开始建库 starts the build. The ingest that follows goes
        // into a new library whose name starts with PDD_.
        MainActivityTest.click(act.getWindow().getDecorView(), "全部");
        MainActivityTest.click(act.getWindow().getDecorView(), "开始建库");
        Ingest.handle("https://mobile.example.com/api/orders", "{\"order_list\":[{\"order_sn\":\"230101-12345678\","
                + "\"pay_time\":1761990000,\"order_amount\":1990,\"goods_id\":\"556677889\",\"goods_name\":\"不锈钢汤锅\"}]}");
        // The build is stopped before the current library is read.
        AutoBuild.stop("test");
        assertTrue(PriceDb.get().currentLibName().startsWith("PDD_"));
        assertEquals(1, PriceDb.get().purchases("556677889").size());
    }
}
