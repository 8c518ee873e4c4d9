/*
 * Reads the dark-mode state and watches the system setting that holds it. current merges the raw
 * setting with the system and app configurations through SwitchPolicy. watch notifies on changes
 * to that one key.
 */
package io.github.melvidex.yinswitch;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

final class ModeSource {
  static final String KEY = "dark_mode_enable";

  static int system(Context app) {
    try {
      int value = Settings.System.getInt(
          app.getContentResolver(),
          KEY,
          -1);
      // Values other than 0 or 1, a missing key and a read failure all become -1.
      return (value == 0 || value == 1) ? value : -1;
    } catch (RuntimeException ignored) {
      return -1;
    }
  }

  static int current(Context app) {
    return SwitchPolicy.resolveMode(
        system(app),
        SwitchPolicy.fromUiMode(
            Resources.getSystem()
                .getConfiguration()
                .uiMode),
        SwitchPolicy.fromUiMode(
            app.getResources()
                .getConfiguration()
                .uiMode));
  }

  static ContentObserver watch(
      Context app,
      Handler handler,
      Runnable event) {
    ContentObserver observer =
        new ContentObserver(handler) {
          @Override
          public void onChange(boolean self) {
            try {
              // Exceptions from the event are swallowed here, so they do not propagate out of
              // onChange.
              event.run();
            } catch (Throwable ignored) {
            }
          }
        };
    try {
      app.getContentResolver()
          .registerContentObserver(
              Settings.System.getUriFor(KEY),
              false,
              observer);
      return observer;
    } catch (RuntimeException ignored) {
      // Null tells ModeObserver that no watcher exists, so it reports watching as false.
      return null;
    }
  }
}
