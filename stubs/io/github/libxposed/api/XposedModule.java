/*
 * Stand-in for the Xposed framework's API (io.github.libxposed:api): the base class a module
 * extends. hook records each method with its interceptor; call is the framework's side, running a
 * hooked method through its interceptor, where proceed invokes the real method.
 */
package io.github.libxposed.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    /** The API version this stand-in provides. */
    public static final int API = 102;
    private final Map<Method, Hooker> hooks = new HashMap<>();

    @Override
    public int getApiVersion() {
        return API;
    }

    @Override
    public HookBuilder hook(Method origin) {
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                hooks.put(origin, hooker);
            }
        };
    }

    public final Object call(Method method, Object self, Object... args) throws Throwable {
        Hooker hooker = hooks.get(method);
        Chain chain = new Chain() {
            @Override
            public Object getArg(int index) {
                return args[index];
            }

            @Override
            public Object proceed() throws Throwable {
                try {
                    return method.invoke(self, args);
                } catch (InvocationTargetException error) {
                    throw error.getCause();
                }
            }
        };
        return hooker == null ? chain.proceed() : hooker.intercept(chain);
    }
}
