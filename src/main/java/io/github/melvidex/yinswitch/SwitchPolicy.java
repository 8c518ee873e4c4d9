/*
 * Pure decision helpers for switching by night mode, using codes 1 for night, 0 for day and -1 for
 * unknown. They map uiMode to a code, pick the first known code, detect a real mode change, decide
 * whether icons or components need applying, and build a state token.
 */
package io.github.melvidex.yinswitch;

import android.content.res.Configuration;

final class SwitchPolicy {
    static int fromUiMode(int uiMode) {
        switch (uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return 1;
            case Configuration.UI_MODE_NIGHT_NO:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Takes the first of setting, framework and application that is 0 or 1; for example (-1, 1, 0)
     * gives 1.
     */
    static int resolveMode(int setting, int framework, int application) {
        if (setting == 0 || setting == 1) return setting;
        if (framework == 0 || framework == 1) return framework;
        return application == 0 || application == 1 ? application : -1;
    }

    /**
     * Compares raw UI_MODE_NIGHT values, not the 0/1 codes; UNDEFINED never counts as new.
     */
    static boolean newMode(int previous, int current) {
        return (current == Configuration.UI_MODE_NIGHT_NO || current == Configuration.UI_MODE_NIGHT_YES)
                && previous != current;
    }

    static boolean apply(boolean manual, boolean enabled, String current, String pending) {
        return manual || (enabled && !pending.equals(current));
    }

    static boolean component(boolean manual, String current, String pending) {
        // A pending "-" is never applied, even on a manual run.
        return !"-".equals(pending) && (manual || !pending.equals(current));
    }

    static boolean canRestore(String current, String original, String owned, String pending) {
        return current.equals(original) || current.equals(owned) || current.equals(pending);
    }

    /**
     * For example (1, "a", "b") gives "1/a/b".
     */
    static String token(int mode, String wallpaper, String icons) {
        return mode + "/" + wallpaper + "/" + icons;
    }
}
