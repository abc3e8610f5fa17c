package com.pellerio.pddprice;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * Module entry, named in META-INF/xposed/java_init.list. In a shopping app's process it keeps the
 * Application, installs Jumpers, puts the floating ball on the resumed activity and hands the
 * app's network responses to Ingest.
 */
public class MainHook extends XposedModule {
    private static volatile Application app;
    /** Response body → URL of its request, noted when the app asks okhttp3.Response for its body. */
    private static final Map<Object, String> URLS = Collections.synchronizedMap(new WeakHashMap<>());

    public MainHook(XposedInterface base) {
        super(base);
    }

    static Application app() {
        return app;
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        String src = Src.ofPackage(param.getPackageName());
        if (src == null) return;
        Src.set(src);
        Xp.attach(this);
        ClassLoader cl = param.getClassLoader();
        Xp.hookAllMethods(Instrumentation.class, "callApplicationOnCreate", new Xp.Hook() {
            @Override public void before(Xp.Call c) {
                app = (Application) c.args[0];
                Config.init(app);
                PriceDb.get().init(app);
                TbBridge.warmUp(app);
            }
        });
        Jumpers.install(cl);
        Xp.findAndHookMethod(Activity.class, "onCreate", Bundle.class, new Xp.Hook() {
            @Override public void after(Xp.Call c) {
                GoodsContext.noteActivity((Activity) c.thisObject, true);
            }
        });
        Xp.findAndHookMethod(Activity.class, "onResume", new Xp.Hook() {
            @Override public void after(Xp.Call c) {
                Activity a = (Activity) c.thisObject;
                Jumpers.noteActivity(a);
                Jumpers.observe(a);
                FloatingBall.attach(a);
            }
        });
        Xp.findAndHookMethod(Activity.class, "onPause", new Xp.Hook() {
            @Override public void after(Xp.Call c) {
                FloatingBall.detach();
            }
        });
        Xp.findAndHookMethod(Activity.class, "onDestroy", new Xp.Hook() {
            @Override public void after(Xp.Call c) {
                GoodsContext.noteActivity((Activity) c.thisObject, false);
            }
        });
        Class<?> response = Xp.findClassIfExists("okhttp3.Response", cl);
        Class<?> body = Xp.findClassIfExists("okhttp3.ResponseBody", cl);
        if (response != null && body != null) {
            Xp.hookAllMethods(response, "body", new Xp.Hook() {
                @Override public void after(Xp.Call c) {
                    if (c.getResult() == null) return;
                    Object url = Xp.callMethod(Xp.callMethod(c.thisObject, "request"), "url");
                    URLS.put(c.getResult(), String.valueOf(url));
                }
            });
            Xp.hookAllMethods(body, "string", new Xp.Hook() {
                @Override public void after(Xp.Call c) {
                    if (c.getResult() instanceof String) Ingest.feed(URLS.get(c.thisObject), (String) c.getResult());
                }
            });
            Xp.hookAllMethods(body, "bytes", new Xp.Hook() {
                @Override public void after(Xp.Call c) {
                    if (c.getResult() instanceof byte[]) Ingest.feedBytes(URLS.get(c.thisObject), (byte[]) c.getResult());
                }
            });
        }
    }
}
