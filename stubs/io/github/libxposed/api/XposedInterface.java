/*
 * Stand-in for the libxposed framework's XposedInterface (the host is served by no registry).
 * Only the members this module calls: log, hook(...) with its builder, Hooker and Chain.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** One interception: the call's receiver, its arguments, and the rest of the chain. */
    interface Chain {
        Object getThisObject();
        List<Object> getArgs();
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);
        void intercept(Hooker hooker);
    }

    void log(int priority, String tag, String msg);

    HookBuilder hook(Executable origin);
}
