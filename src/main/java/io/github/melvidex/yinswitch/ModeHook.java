package io.github.melvidex.yinswitch;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Xposed module that, only inside the SystemUI process, hooks
 * Instrumentation.callApplicationOnCreate and starts ModeObserver once SystemUI's Application has
 * been created. onModuleLoaded records the framework API version only when it is 102 or higher.
 * onPackageReady installs the hook only when that version was recorded. Two AtomicBooleans allow a
 * single hook registration and a single observer start. Every failure is logged through warn and
 * never thrown back into the host process.
 */
public final class ModeHook extends XposedModule {
    private static final String TAG = "YinSwitch";
    private static final String SYSTEM_UI = "com.android.systemui";
    private final AtomicBoolean installed = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private volatile int runtimeApi;

    /**
     * Even logging errors are swallowed, so a failure here cannot reach SystemUI.
     */
    private static void warn(String stage, Throwable error) {
        try { Log.w(TAG, "API 102: " + stage, error); } catch (Throwable ignored) { }
    }

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        try {
            if (param.isSystemServer() || !SYSTEM_UI.equals(param.getProcessName())) return;
            int api = getApiVersion();
            // runtimeApi stays 0 for older framework versions, which makes onPackageReady do
            // nothing.
            if (api >= 102) runtimeApi = api;
        } catch (Throwable error) { warn("module load", error); }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        try {
            if (runtimeApi == 0 || !param.isFirstPackage() ||
                    !SYSTEM_UI.equals(param.getPackageName()) ||
                    !installed.compareAndSet(false, true)) return;
            var method = Instrumentation.class.getMethod(
                    "callApplicationOnCreate", Application.class);
            hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // The original onCreate runs first, so the observer starts only after
                        // SystemUI's Application has finished creating itself.
                        Object result = chain.proceed();
                        try {
                            Application application = (Application) chain.getArg(0);
                            if (application != null && SYSTEM_UI.equals(application.getPackageName()) &&
                                    started.compareAndSet(false, true)) {
                                int api = runtimeApi;
                                Handler main = new Handler(Looper.getMainLooper());
                                // Posting defers the start to a later main-thread message, with
                                // the API version captured beforehand.
                                main.post(() -> {
                                    try {
                                        ModeObserver.startBackground(application, api);
                                    } catch (Throwable error) { warn("observer startup", error); }
                                });
                            }
                        } catch (Throwable error) { warn("application ready", error); }
                        // The original call's result is always returned unchanged, even when
                        // starting the observer failed.
                        return result;
                    });
        } catch (Throwable error) { warn("hook registration", error); }
    }
}
