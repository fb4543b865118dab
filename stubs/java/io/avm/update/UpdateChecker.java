/*
 * Stand-in for the update checker library, which is not part of this repository.
 *
 * The update server's address comes from the system property update.url; without it check()
 * throws. With it, the newest version code (the response body, a number) is fetched off the UI
 * thread and compared with the installed one, and a dialog tells of a newer version.
 */
package io.avm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(final Activity activity) {
        final String url = System.getProperty("update.url");
        if (url == null || url.isEmpty())
            throw new IllegalStateException("no update server set (system property update.url)");
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                long newest;
                try (InputStream in = c.getInputStream()) {
                    newest = Long.parseLong(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                } finally {
                    c.disconnect();
                }
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                Log.i("UpdateChecker", "installed " + installed + ", newest " + newest);
                if (newest <= installed) return;
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage("Version " + newest + " is available (installed: " + installed + ").")
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
            } catch (Exception e) {
                Log.w("UpdateChecker", "update check failed", e);
            }
        }, "update-check").start();
    }
}
