/*
 * Stand-in for the libxposed host (the framework's loader and hook engine, served by no registry).
 * It reads the module's entry from META-INF/xposed/java_init.list, loads it into a package, keeps
 * the hookers registered per method, and runs them as a chain when a hooked method is invoked
 * through invoke; the chain's last proceed calls the real method.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Host implements XposedInterface {

    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                // The mode is ignored in this stub, so an exception thrown by a hooker always
                // reaches the caller of invoke, whereas in libxposed this setting decides whether
                // such exceptions are caught.
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                hooks.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(hooker);
            }
        };
    }

    /** Reads the entry class names the module lists and loads each into the named package. */
    public List<XposedModule> load(ClassLoader moduleLoader, String packageName,
                                   ClassLoader packageLoader) throws Exception {
        List<XposedModule> loaded = new ArrayList<>();
        InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list");
        if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                Class<?> cls = Class.forName(line, true, moduleLoader);
                Constructor<?> c = cls.getDeclaredConstructor(XposedInterface.class);
                c.setAccessible(true);
                XposedModule m = (XposedModule) c.newInstance(this);
                m.onPackageLoaded(new XposedModule.PackageLoadedParam() {
                    @Override public String getPackageName() { return packageName; }
                    @Override public ClassLoader getClassLoader() { return packageLoader; }
                });
                loaded.add(m);
            }
        }
        return loaded;
    }

    /** Calls a method or constructor the way the hooked process would: through its hookers. */
    public Object invoke(Executable target, Object thisObject, Object... args) throws Throwable {
        // Hookers run only for calls made through invoke in this stub; a direct or reflective call
        // to the method bypasses them, unlike the real framework, where a hook applies to every
        // call of the method.
        List<Hooker> list = hooks.getOrDefault(target, List.of());
        return new Link(list, 0, target, thisObject, new ArrayList<>(Arrays.asList(args))).proceed();
    }

    private static final class Link implements Chain {
        private final List<Hooker> list;
        private final int index;
        private final Executable target;
        private final Object thisObject;
        private final List<Object> args;

        Link(List<Hooker> list, int index, Executable target, Object thisObject, List<Object> args) {
            this.list = list;
            this.index = index;
            this.target = target;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Object getThisObject() { return thisObject; }
        @Override public List<Object> getArgs() { return args; }

        @Override
        public Object proceed() throws Throwable {
            if (index < list.size()) {
                return list.get(index).intercept(new Link(list, index + 1, target, thisObject, args));
            }
            try {
                target.setAccessible(true);
                if (target instanceof Method) {
                    return ((Method) target).invoke(thisObject, args.toArray());
                }
                return ((Constructor<?>) target).newInstance(args.toArray());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
