/*
 * Bound service that receives ModeLink's REQUEST, records the signal in preferences, has Engine
 * apply the mode, then replies with a RECEIPT. The receipt is 0 when the feature is disabled, 3
 * when a newer mode has superseded this one, 1 when the last applied entry matches this mode and
 * was not interrupted, and 2 otherwise.
 */
package io.github.melvidex.yinswitch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

public final class ModeService extends Service {
  private Messenger endpoint;

  @Override
  public IBinder onBind(Intent ignored) {
    // Created on the first bind and reused for later binds; messages are handled on the main
    // looper.
    if (endpoint == null) {
      endpoint = new Messenger(new Handler(
          Looper.getMainLooper(),
          this::receive));
    }
    return endpoint.getBinder();
  }

  boolean receive(Message message) {
    // Only requests sent by the system process are accepted.
    if (message.sendingUid != Process.SYSTEM_UID
        || message.what != ModeLink.REQUEST
        || message.arg2 < 102
        || (message.arg1 != 0 && message.arg1 != 1)
        || message.replyTo == null) {
      // Rejected messages are consumed without a reply, so the caller's timeout ends its wait.
      return true;
    }
    Messenger reply = message.replyTo;
    Context app = getApplicationContext();
    SharedPreferences prefs = Engine.prefs(app);
    long now = System.currentTimeMillis();
    int mode = message.arg1;
    prefs.edit()
        .putInt("runtimeApi", message.arg2)
        .putInt("observer", 5)
        .putLong("heartbeat", now)
        .putBoolean(
            "watching",
            message.getData().getBoolean("watch"))
        .putLong("signalAt", now)
        .putString("transport", "短时连接")
        .putInt("signalMode", mode)
        .apply();
    // The receipt is computed only after reconcile finishes, inside its completion callback.
    Engine.reconcile(app, mode, "自动", () -> {
      int result = 0;
      if (prefs.getBoolean("enabled", false)) {
        if (Engine.latest.get() != mode) {
          result = 3;
        } else {
          // Example: for mode 1 with last "1/…" and interrupted false, the result is 1, which
          // ModeObserver stores as confirmed.
          result = (
              prefs.getString("last", "")
                  .startsWith(mode + "/")
                  && !prefs.getBoolean(
                      "interrupted",
                      false))
              ? 1 : 2;
        }
      }
      prefs.edit()
          .putLong(
              "receiptAt",
              System.currentTimeMillis())
          .putInt("receipt", result)
          .apply();
      try {
        // A RemoteException here means the caller is gone, so the reply is dropped.
        reply.send(Message.obtain(
            null,
            ModeLink.RECEIPT,
            mode,
            result));
      } catch (RemoteException ignored) {
      }
    });
    return true;
  }
}
