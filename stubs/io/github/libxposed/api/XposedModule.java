/*
 * Stand-in for the libxposed framework's XposedModule: the base class of a module's entry.
 * The host constructs the entry with its XposedInterface and calls onPackageLoaded for each
 * process the module is loaded into.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {

    /** What the host knows of the package being loaded. */
    public interface PackageLoadedParam {
        String getPackageName();
        ClassLoader getClassLoader();
    }

    private final XposedInterface base;

    protected XposedModule(XposedInterface base) {
        this.base = base;
    }

    public void onPackageLoaded(PackageLoadedParam param) {}

    @Override
    public void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }
}
