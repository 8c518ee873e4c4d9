/*
 * Watches for dark-mode changes and forwards each new mode to ModeService through ModeLink, on one
 * background looper. Setting changes, configuration changes, user-unlock and configuration
 * broadcasts, and component callbacks all funnel into a debounced update. The update reads the
 * current mode and starts delivery only when it differs from the mode already requested. A failed
 * delivery is retried once after 650 ms. A second failure falls back to an explicit MODE broadcast
 * to ModeReceiver, and PING and PILL broadcasts answer health checks and show a hint.
 */
package io.github.melvidex.yinswitch;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

final class ModeObserver {
  static final String ID = "io.github.melvidex.yinswitch";

  /**
   * Runs start on its own background thread; if start throws, the error is logged and the thread's
   * looper quits.
   */
  static void startBackground(Application app, int api) {
    new HandlerThread(
        "YinModeEvents",
        Process.THREAD_PRIORITY_BACKGROUND) {
      @Override
      protected void onLooperPrepared() {
        try {
          ModeObserver.start(app, api);
        } catch (Throwable error) {
          Log.w("YinSwitch", "Observer unavailable", error);
          quitSafely();
        }
      }
    }.start();
  }

  /**
   * The Observer takes its Handler from the calling thread's looper, so when called from
   * startBackground every callback and timer runs on that one thread.
   */
  static Observer start(Application app, int api) {
    Observer observer = new Observer(app, api);
    app.registerComponentCallbacks(observer);
    observer.subscription = ModeSource.watch(
        app,
        observer.handler,
        () -> observer.schedule(90));

    IntentFilter checks =
        new IntentFilter(ID + ".PING");
    checks.addAction(ID + ".PILL");
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // PING and PILL are exported but only delivered from senders holding the QUERY permission.
        app.registerReceiver(
            observer,
            checks,
            Manifest.permission.QUERY,
            observer.handler,
            Context.RECEIVER_EXPORTED);
      } else {
        app.registerReceiver(
            observer,
            checks,
            Manifest.permission.QUERY,
            observer.handler);
      }
    } catch (Throwable error) {
      Log.w("YinSwitch", "Connection check unavailable", error);
    }

    IntentFilter startup =
        new IntentFilter(Intent.ACTION_USER_UNLOCKED);
    startup.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        app.registerReceiver(
            observer,
            startup,
            null,
            observer.handler,
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        app.registerReceiver(
            observer,
            startup,
            null,
            observer.handler);
      }
    } catch (Throwable error) {
      // If this registration fails, configuration changes still arrive through the component
      // callbacks registered above.
      Log.w(
          "YinSwitch",
          "Using configuration callbacks",
          error);
    }

    // First check runs one second after start.
    observer.schedule(1000);
    return observer;
  }

  static final class Observer
      extends BroadcastReceiver
      implements ComponentCallbacks {
    final Application app;
    final int api;
    final Handler handler;
    ContentObserver subscription;
    ModeLink active;
    /**
     * requested is the mode being delivered, or -1. confirmed holds the last mode with receipt 1.
     * lastResult is sent as the delivery extra. attempts counts dispatches for the current mode.
     */
    volatile int requested = -1;
    int confirmed = -1;
    int lastResult = -1;
    int attempts;
    final Runnable update = () -> signal(false);
    final Runnable retry = () -> {
      try {
        if (requested >= 0) dispatch(requested);
      } catch (Throwable ignored) {
      }
    };

    Observer(Application app, int api) {
      this.app = app;
      this.api = api;
      handler = new Handler(
          Looper.myLooper() != null
              ? Looper.myLooper()
              : Looper.getMainLooper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      try {
        if ((ID + ".PILL")
            .equals(intent.getAction())) {
          long age = SystemClock.elapsedRealtime()
              - intent.getLongExtra("when", -10000);
          // Accepts only a "when" stamp from the last 2.5 s. If the extra is missing, the -10000
          // default puts age above 10 s, so no hint is shown; a future stamp gives a negative age
          // and is also ignored.
          if (age >= 0 && age < 2500) {
            IslandHint.show(
                app,
                intent.getIntExtra("mode", -1));
          }
          return;
        }
        if ((ID + ".PING").equals(intent.getAction())) {
          signal(true);
        } else {
          schedule(120);
        }
      } catch (Throwable ignored) {
      }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
      try {
        if (SwitchPolicy.fromUiMode(
                configuration.uiMode) != requested) {
          // Only a configuration whose mode differs from the requested one triggers an update.
          schedule(120);
        }
      } catch (Throwable ignored) {
      }
    }

    @Override
    public void onLowMemory() {
    }

    void schedule(long delay) {
      try {
        // Removing first collapses bursts, so the update runs once, delay after the last event.
        handler.removeCallbacks(update);
        handler.postDelayed(update, delay);
      } catch (Throwable ignored) {
      }
    }

    void signal(boolean query) {
      try {
        UserManager users = app.getSystemService(
            UserManager.class);
        // Proceeds only when the user is unlocked and this process runs as the user that owns uid
        // 0.
        if (users == null
            || !users.isUserUnlocked()
            || !Process.myUserHandle().equals(
                UserHandle.getUserHandleForUid(
                    Process.ROOT_UID))) {
          return;
        }
        int mode = ModeSource.current(app);
        if (query) {
          // A PING reports the current mode back even if nothing changed.
          broadcast(true, mode);
          return;
        }
        // An unknown mode, or one already requested, does not restart delivery.
        if (mode < 0 || mode == requested) return;
        handler.removeCallbacks(retry);
        // The previous link is cancelled with -2, so its callback never runs and state is reset
        // for the new mode.
        if (active != null) active.cancel();
        requested = mode;
        attempts = 0;
        lastResult = -1;
        dispatch(mode);
      } catch (Throwable error) {
        Log.w("YinSwitch", "Mode dispatch failed", error);
      }
    }

    void dispatch(int mode) {
      attempts++;
      ModeLink link = new ModeLink(
          app,
          handler,
          mode,
          api,
          subscription != null,
          (done, result) -> {
            // Ignores callbacks from a link that was replaced or a mode that was superseded.
            if (active != done || mode != requested) return;
            active = null;
            lastResult = result;
            if (result >= 0) {
              if (result == 1) confirmed = mode;
              return;
            }
            // Example: the first dispatch fails (attempts 1), a retry follows 650 ms later
            // (attempts 2), and if that also fails, a MODE broadcast is sent instead.
            if (attempts < 2) {
              handler.postDelayed(retry, 650);
            } else {
              Log.w(
                  "YinSwitch",
                  "No service receipt, trying compatibility broadcast");
              broadcast(false, mode);
            }
          });
      // Assigned before begin, because begin can call close synchronously, and the callback checks
      // that active equals the finished link.
      active = link;
      link.begin();
    }

    void broadcast(boolean query, int mode) {
      try {
        Intent intent = new Intent(
            ID + (query ? ".HELLO" : ".MODE"))
            .putExtra("api", api)
            .putExtra("mode", mode)
            .putExtra("observer", 5)
            .putExtra("watching",
                subscription != null)
            .putExtra("delivery", lastResult)
            .setClassName(
                ID,
                ID + ".ModeReceiver");
        app.sendBroadcast(intent);
      } catch (Throwable ignored) {
      }
    }
  }
}
