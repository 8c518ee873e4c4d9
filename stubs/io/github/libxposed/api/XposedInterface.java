/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api), which no registry here
 * serves. It holds only the members ModeHook calls; hooking records the method and its
 * interceptor and rewrites no bytecode.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public interface XposedInterface {
    enum ExceptionMode { PROTECTIVE }

    int getApiVersion();

    HookBuilder hook(Method origin);

    interface Chain {
        Object getArg(int index);

        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }
}
