/*
 * Handles the fallback MODE broadcast and the HELLO reply from ModeObserver. It ignores senders
 * reporting an api below 102, records heartbeat and transport details in Engine's preferences,
 * and, when the feature is enabled and a mode is known, runs Engine.reconcile asynchronously.
 */
package io.github.melvidex.yinswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ModeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    boolean signal = (
        ModeObserver.ID + ".MODE").equals(
            intent.getAction());
    if (!signal && !(
        ModeObserver.ID + ".HELLO")
        .equals(intent.getAction())) {
      return;
    }
    Context app = context.getApplicationContext();
    int api = intent.getIntExtra("api", 0);
    if (api < 102) return;
    int mode = intent.getIntExtra("mode", -1);
    // Any mode other than 0 or 1, such as -1, is replaced by the mode read in this process.
    if (mode != 0 && mode != 1) {
      mode = ModeSource.current(app);
    }
    SharedPreferences prefs = Engine.prefs(app);
    SharedPreferences.Editor info =
        prefs.edit()
        .putInt("runtimeApi", api)
        .putLong(
            "heartbeat",
            System.currentTimeMillis())
        .putInt(
            "observer",
            intent.getIntExtra("observer", 2))
        .putBoolean(
            "watching",
            intent.getBooleanExtra("watching", false));
    if (signal) {
      info.putLong(
              "signalAt",
              System.currentTimeMillis())
          .putInt("signalMode", mode)
          .putString("transport", "兼容广播");
    } else if (intent.getIntExtra("observer", 2)
        >= 4) {
      info.putInt(
          "delivery",
          intent.getIntExtra("delivery", -1));
    }
    info.apply();
    if (!prefs.getBoolean("enabled", false) || mode < 0) return;
    // goAsync keeps the broadcast alive until reconcile calls finish.
    PendingResult pending = goAsync();
    Engine.reconcile(
        app,
        mode,
        signal ? "系统界面" : "返回核对",
        pending == null ? null : pending::finish);
  }
}
