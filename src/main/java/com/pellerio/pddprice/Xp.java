/*
 * Gives the libxposed XposedInterface a static facade that works like the old XposedHelpers.
 * attach stores the interface in a volatile field that log, api and hook read, so attach must run
 * before any hook is installed; until then hook returns without doing anything. Classes are looked
 * up in the host loader without being initialized, and method and field lookups walk up the
 * superclass chain and force access. Each hook goes through adapt: it builds a Call from the
 * chain, runs before, calls the original unless before already finished the call, then runs after
 * and returns or rethrows based on the Call's final state.
 */
package com.pellerio.pddprice;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 基于 libxposed API 的老 XposedHelpers 风格接口。
 *
 * 类一律用 Class.forName(name, false, 宿主加载器) 解析。
 *
 * 回调统一映射为老模型 (param.getResult() / setResult / setThrowable)，
 * 业务代码只需写 before / after。
 */
final class Xp {

    private Xp() {}

    /**
     * Null until attach runs. It is volatile so a value written on the entry thread is seen by
     * hooks and logging running on other threads.
     */
    private static volatile XposedInterface API;

    /** 老模型回调：before() 拿到参数/调用 setResult 可跳过原逻辑；after() 改结果。 */
    public abstract static class Hook {
        /**
         * Both callbacks are empty by default, so a subclass overrides only the side it needs.
         */
        public void before(Call p) {}
        public void after(Call p) {}
    }

    /** 一次被挂钩调用的参数与结果。 */
    public static final class Call {
        /**
         * These are read straight from the chain when the Call is built; args is a copy as an
         * array, not a live view of the chain's list.
         */
        final Object thisObject;
        final Object[] args;
        private Object result;
        private Throwable throwable;
        /**
         * Set only by setResult or setThrowable. adapt checks it after before to skip the original
         * method, and after after to replace its outcome.
         */
        private boolean finished;

        private Call(XposedInterface.Chain c) {
            this.thisObject = c.getThisObject();
            List<?> argList = c.getArgs();
            // A null argument list becomes an empty array, so callbacks can always read
            // args.length.
            this.args = argList == null ? new Object[0] : argList.toArray(new Object[0]);
        }

        public Object getResult() { return result; }
        public Throwable getThrowable() { return throwable; }
        public boolean hasThrowable() { return throwable != null; }
        /**
         * Clearing throwable lets after turn a call that threw into a normal return; setThrowable
         * clears result in the same way.
         */
        public void setResult(Object r) { this.result = r; this.throwable = null; this.finished = true; }
        public void setThrowable(Throwable t) { this.throwable = t; this.result = null; this.finished = true; }
    }

    /** 由模块入口注入拿到的 XposedInterface，供业务代码使用。 */
    public static XposedInterface api() {
        return API;
    }

    /** 记录 API，并把日志接到 XposedInterface。 */
    public static void attach(XposedInterface xi) {
        API = xi;
        try {
            // A failure to bind the log sink is swallowed, so API stays recorded even when logging
            // cannot be bound.
            L.bind(msg -> xi.log(Log.INFO, L.TAG, msg));
        } catch (Throwable ignored) {}
    }

    /* ---------- 日志 ---------- */

    public static void log(int pri, String msg) {
        // Reads the volatile field once, so the null check and the call use the same instance.
        XposedInterface xi = API;
        if (xi != null) {
            try {
                xi.log(pri, L.TAG, msg);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Falls back to android.util.Log when nothing is attached or the Xposed log call throws.
        Log.println(pri, L.TAG, msg);
    }

    /* ---------- 类 / 方法查找（宿主加载器）---------- */

    /** 用宿主 app 的加载器解析类；未命中抛 ClassNotFoundException。 */
    public static Class<?> findClass(String name, ClassLoader hostLoader) throws ClassNotFoundException {
        // Passing false means the class's static initializer does not run just because it was
        // looked up.
        return Class.forName(name, false, hostLoader);
    }

    public static Class<?> findClassIfExists(String name, ClassLoader hostLoader) {
        try {
            return Class.forName(name, false, hostLoader);
        } catch (Throwable t) {
            // Catches any Throwable, linkage errors included, and turns every failure into null.
            return null;
        }
    }

    public static Method findMethodExact(Class<?> cls, String name, Class<?>... types) {
        // Walks from cls toward Object and takes the first class that declares an exact signature
        // match, so a subclass declaration wins over a superclass one.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Reported as an Error, not a checked exception, so callers must catch Throwable or Error
        // to continue.
        throw new NoSuchMethodError(cls.getName() + "#" + name);
    }

    /** 以 PROTECTIVE 模式挂钩，老模型回调经 adapt 转换。 */
    public static void hook(Executable m, Hook cb) {
        XposedInterface xi = API;
        // A missing API, method or callback makes this a silent no-op instead of an error.
        if (xi == null || m == null || cb == null) return;
        xi.hook(m)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(adapt(cb));
    }

    public static void hook(Method m, Hook cb) { hook((Executable) m, cb); }
    public static void hook(Constructor<?> c, Hook cb) { hook((Executable) c, cb); }

    /** 挂到类的所有（已声明的）构造方法。 */
    public static void hookAllConstructors(Class<?> cls, Hook cb) {
        if (cls == null) return;
        // Covers private constructors as well, but only this class's own, not inherited ones. A
        // failure on one constructor is logged and the rest are still hooked.
        for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
            try {
                hook(ctor, cb);
            } catch (Throwable t) {
                L.v("挂钩构造 " + cls.getName() + " 失败：" + t);
            }
        }
    }

    /** 按方法名挂类上所有同名方法（只看类自身声明，不含父类）。 */
    public static void hookAllMethods(Class<?> cls, String name, Hook cb) {
        if (cls == null) return;
        // Every overload with this name gets the same callback, so the callback may see different
        // argument counts and types.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    hook(m, cb);
                } catch (Throwable t) {
                    L.v("挂钩 " + cls.getName() + "#" + name + " 失败：" + t);
                }
            }
        }
    }

    /* findAndHookMethod(cls, name, p1, ..., pk, cb) —— 前面为参数类型，最后一个为回调 */
    public static void findAndHookMethod(Class<?> cls, String name, Object... rest) {
        if (cls == null || rest == null || rest.length == 0) return;
        // The last vararg must be a Hook and every earlier one a Class. For example, (cls, "f",
        // int.class, String.class, cb) gives n = 2 and types = [int, String].
        Hook cb = (Hook) rest[rest.length - 1];
        int n = rest.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) types[i] = (Class<?>) rest[i];
        hook(findMethodExact(cls, name, types), cb);
    }

    /* 按类名在宿主加载器中解析后挂钩；找不到类抛 NoClassDefFoundError。 */
    public static void findAndHookMethod(String className, ClassLoader hostLoader, String name, Object... rest) {
        Class<?> cls;
        try {
            cls = findClass(className, hostLoader);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an unchecked Error, matching the method-lookup
            // failure that follows.
            throw new NoClassDefFoundError(className);
        }
        findAndHookMethod(cls, name, rest);
    }

    /** 按方法名匹配（参数个数 + 类型容忍基本类型↔包装类型），沿继承链查找。 */
    private static Method findCompatible(Class<?> cls, String name, Object[] args) {
        // A call made with a null varargs array is treated as a call with no arguments.
        if (args == null) args = new Object[0];
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            // Returns the first compatible method in getDeclaredMethods order, and that order is
            // not specified. Overloads that accept the same arguments may therefore resolve either
            // way.
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                if (!matches(m.getParameterTypes(), args)) continue;
                m.setAccessible(true);
                return m;
            }
        }
        // The message carries the argument count, for example "Foo#bar/2", to tell overload-count
        // mismatches apart.
        throw new NoSuchMethodError(cls.getName() + "#" + name + "/" + args.length);
    }

    private static boolean matches(Class<?>[] pts, Object[] args) {
        // A null argument matches any reference parameter but no primitive one. A non-null
        // argument must be an instance of the boxed parameter type, with no widening: an Integer
        // matches int, Integer, Number or Object, but not long.
        if (pts.length != args.length) return false;
        for (int i = 0; i < pts.length; i++) {
            Object a = args[i];
            if (a == null) {
                if (pts[i].isPrimitive()) return false;
                continue;
            }
            if (!boxed(pts[i]).isInstance(a)) return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> t) {
        // Reference types pass through unchanged, and void falls through to the last line and
        // comes back as itself.
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == char.class) return Character.class;
        if (t == byte.class) return Byte.class;
        if (t == short.class) return Short.class;
        return t;
    }

    /* callMethod(obj, name, args...) —— 按方法名与实参匹配后调用。 */
    public static Object callMethod(Object obj, String name, Object... args) {
        if (obj == null) throw new NullPointerException("callMethod " + name + " on null");
        // Matches against the runtime class of obj, not its declared type, and then searches that
        // class's superclasses.
        return invoke(findCompatible(obj.getClass(), name, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> cls, String name, Object... args) {
        if (cls == null) throw new NullPointerException("callStaticMethod " + name + " on null");
        // A null receiver is passed to invoke, so the matched method has to be static for the call
        // to succeed.
        return invoke(findCompatible(cls, name, args), null, args);
    }

    private static Object invoke(Method m, Object obj, Object[] args) {
        try {
            // Unwraps InvocationTargetException so callers see the target's own unchecked
            // exception. A checked cause is wrapped in RuntimeException, and access errors are
            // wrapped too.
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** getObjectField(obj, name) —— 沿继承链取字段值。 */
    public static Object getObjectField(Object obj, String name) {
        if (obj == null) throw new NullPointerException("getObjectField " + name + " on null");
        // The nearest declaration wins when a subclass shadows a superclass field. A primitive
        // field comes back boxed from Field.get.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new NoSuchFieldError(name);
    }

    /* ---------- 内部：老回调 → libxposed Hooker（同步回调）---------- */

    private static XposedInterface.Hooker adapt(Hook cb) {
        // Runs on the hooked call's own thread and creates a fresh Call for every invocation, so
        // no state is shared between calls.
        return chain -> {
            Call p = new Call(chain);
            cb.before(p);
            // If before set a result or throwable, the original method and after are both skipped,
            // and the call returns that result or throws that throwable.
            if (p.finished) { if (p.throwable != null) throw p.throwable; return p.result; }
            try {
                // A throw from the original is caught and stored, so after still runs and can
                // inspect or replace it.
                p.result = chain.proceed();
            } catch (Throwable t) {
                // Assigned directly, not through setThrowable, so finished stays false and the
                // original exception is rethrown unless after overrides it.
                p.throwable = t;
            }
            cb.after(p);
            // If after calls setResult or setThrowable, that replaces the original outcome. For
            // example, an original that throws IOException followed by after calling
            // setResult("x") returns "x", and setThrowable makes the call throw instead.
            if (p.finished) { if (p.throwable != null) throw p.throwable; return p.result; }
            if (p.throwable != null) throw p.throwable;
            return p.result;
        };
    }
}
