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
     * Takes the first of base, fallback and framework that is 0 or 1; for example (-1, 1, 0) gives
     * 1.
     */
    static int resolveMode(int base, int applicationFallback, int framework) {
        if (base == 0 || base == 1) return base;
        if (applicationFallback == 0 || applicationFallback == 1) return applicationFallback;
        return framework == 0 || framework == 1 ? framework : -1;
    }

    /**
     * Compares raw UI_MODE_NIGHT values, not the 0/1 codes; UNDEFINED never counts as new.
     */
    static boolean newMode(int previous, int current) {
        return (current == Configuration.UI_MODE_NIGHT_NO || current == Configuration.UI_MODE_NIGHT_YES)
                && previous != current;
    }

    static boolean apply(boolean startup, boolean enabled, String current, String pending) {
        return startup || (enabled && !pending.equals(current));
    }

    static boolean component(boolean startup, String current, String pending) {
        // A pending "-" is never applied, even at startup.
        return !"-".equals(pending) && (startup || !pending.equals(current));
    }

    static boolean canRestore(String current, String first, String second, String third) {
        return current.equals(first) || current.equals(second) || current.equals(third);
    }

    /**
     * For example (1, "a", "b") gives "1/a/b".
     */
    static String token(int mode, String icons, String wallpaper) {
        return mode + "/" + icons + "/" + wallpaper;
    }
}
