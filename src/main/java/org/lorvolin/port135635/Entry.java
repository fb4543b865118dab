package org.lorvolin.port135635;

import android.app.Activity;
import android.util.Log;

import io.avm.update.UpdateChecker;

/**
 * Runs the update check for the given activity.
 */
public final class Entry {
    public static void show(Activity activity) {
        try {
            // A RuntimeException from the check is logged and not rethrown, so the caller carries
            // on.
            UpdateChecker.check(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135635", "Update check unavailable", e);
        }
    }
}
