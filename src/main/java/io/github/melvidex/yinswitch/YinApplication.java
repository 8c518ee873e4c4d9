/*
 * Watches for day/night changes for the whole process and passes each new mode to
 * Engine.reconcile. onCreate records the current mode and subscribes through ModeSource; the
 * observer and configuration changes both call schedule. schedule waits 480 ms, and reconcile acts
 * only when enabled and the mode is known and differs from the last one seen.
 */
package io.github.melvidex.yinswitch;

import android.app.Application;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

public final class YinApplication extends Application {
    private Handler handler;
    private ContentObserver subscription;
    /**
     * Stays -1 until onCreate, follows the mode while switching is off, and reconcile ignores
     * negative values.
     */
    private int seen = -1;
    private final Runnable reconcile = () -> {
        if (!Engine.prefs(this).getBoolean("enabled", false)) return;
        int value = ModeSource.current(this);
        if (value < 0 || value == seen) return;
        seen = value;
        Engine.reconcile(this, value, "本地监听", null);
    };

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        seen = ModeSource.current(this);
        subscription = ModeSource.watch(this, handler, this::schedule);
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Scheduling is only a hint; reconcile reads the mode again and drops repeats.
        if (SwitchPolicy.fromUiMode(configuration.uiMode) != seen) schedule();
    }

    void schedule() {
        boolean enabled = Engine.prefs(this).getBoolean("enabled", false);
        // While switching is off the mode is still noted, so the first change after it is turned
        // on is compared with the mode the system really had.
        if (!enabled) seen = ModeSource.current(this);
        if (handler == null || !enabled) return;
        // Removing the pending run first collapses a burst of changes within 480 ms into one
        // reconcile.
        handler.removeCallbacks(reconcile);
        handler.postDelayed(reconcile, 480L);
    }
}
