/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api): the module callbacks and
 * their parameters, with only the members ModeHook calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
