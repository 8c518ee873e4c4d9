/*
 * Asks the app's ModeService to apply one mode and reports a single outcome through Completion.
 * begin binds to the service and arms a 2.5 s timer, onServiceConnected sends one REQUEST with a
 * reply Messenger and widens the timer to 12 s, and a matching RECEIPT ends the link. Every path,
 * whether timeout, bind failure, disconnect, receipt or cancel, funnels into close. Callbacks run
 * on the supplied handler.
 */
package io.github.melvidex.yinswitch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

final class ModeLink implements ServiceConnection {
  static final int REQUEST = 22857;
  static final int RECEIPT = 22858;
  private final Context app;
  private final Handler handler;
  private final int mode;
  private final int api;
  private final boolean watching;
  private final Completion callback;
  private boolean attempted;
  private boolean sent;
  private boolean closed;
  /**
   * Fires close with -1 if connecting or answering takes too long; the same Runnable is re-armed
   * with a longer delay once the request is out.
   */
  private final Runnable timeout = () -> close(-1);

  ModeLink(
      Context app,
      Handler handler,
      int mode,
      int api,
      boolean watching,
      Completion callback) {
    this.app = app;
    this.handler = handler;
    this.mode = mode;
    this.api = api;
    this.watching = watching;
    this.callback = callback;
  }

  void begin() {
    try {
      Intent intent = new Intent()
          .setClassName(ModeObserver.ID, ModeObserver.ID + ".ModeService");
      attempted = true;
      // Armed before bindService, so a bind that is accepted but never connects still ends after
      // 2.5 s.
      handler.postDelayed(timeout, 2500);
      boolean accepted = app.bindService(
          intent,
          Context.BIND_AUTO_CREATE
          | Context.BIND_NOT_FOREGROUND,
          handler::post,
          this);
      // A refused bind is reported as -1 at once; attempted is already true, so close still calls
      // unbindService.
      if (!accepted) close(-1);
    } catch (Throwable ignored) {
      close(-1);
    }
  }

  void cancel() {
    close(-2);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    if (closed || sent) return;
    try {
      sent = true;
      Message message = Message.obtain(null, REQUEST, mode, api);
      message.getData().putBoolean("watch", watching);
      // The reply handler shares the link's looper. Only a RECEIPT for this mode with a result of
      // 0 to 3 ends the link; any other message is consumed and leaves the timer running.
      message.replyTo = new Messenger(new Handler(handler.getLooper(), reply -> {
        if (reply.what == RECEIPT
            && reply.arg1 == mode
            && reply.arg2 >= 0
            && reply.arg2 <= 3) {
          close(reply.arg2);
        }
        return true;
      }));
      handler.removeCallbacks(timeout);
      // Replaces the 2.5 s connect timer with 12 s for the service to reply.
      handler.postDelayed(timeout, 12000);
      new Messenger(service).send(message);
    } catch (Throwable ignored) {
      close(-1);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    close(-1);
  }

  @Override
  public void onBindingDied(ComponentName name) {
    close(-1);
  }

  @Override
  public void onNullBinding(ComponentName name) {
    close(-1);
  }

  /**
   * Runs its body at most once, so later events such as a timeout after a receipt do nothing. It
   * unbinds only if a bind was attempted and reports every result except -2.
   */
  private void close(int result) {
    if (closed) return;
    closed = true;
    handler.removeCallbacks(timeout);
    if (attempted) {
      try {
        app.unbindService(this);
      } catch (Throwable ignored) {
      }
    }
    // -2 marks a cancellation, which is not reported.
    if (result != -2) {
      try {
        callback.done(this, result);
      } catch (Throwable ignored) {
      }
    }
  }

  interface Completion {
    void done(ModeLink link, int result);
  }
}
