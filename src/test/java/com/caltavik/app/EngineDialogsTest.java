/*
 * Robolectric tests for TextInput's dialog, whose result is read from the "engine" log, and for
 * the update check that Entry.show runs. The update check is aimed at a local HTTP server through
 * the update.url system property.
 */
package com.caltavik.app;

import static com.caltavik.app.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.port135635.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The engine's text dialog and the update check at start. */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {
    private App app;

    @After public void stop() {
        // Null when a test failed before start, so only a started app is torn down.
        if (app != null) app.stop();
    }

    private static AlertDialog textDialog(App app, String initial) {
        // 8 is the limit the first test relies on: "Abcdefghij" reaches the engine as "Abcdefgh".
        TextInput.show(app.activity, "Name", initial, 8);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void textInputHandsTheTextToTheEngine() throws Exception {
        app = start();
        AlertDialog d = textDialog(app, "Player");
        EditText edit = (EditText) find(d, "Player");
        edit.setText("Abcdefghij");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each check reads only the engine's last log line, which belongs to the dialog just
        // closed.
        assertEquals("text input: \"Abcdefgh\" ok", engine().get(engine().size() - 1));

        d = textDialog(app, "Player");
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("text input: \"\" cancelled", engine().get(engine().size() - 1));

        d = textDialog(app, "Done");
        ((EditText) find(d, "Done")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertFalse(d.isShowing());
        assertEquals("text input: \"Done\" ok", engine().get(engine().size() - 1));
    }

    @Test public void updateCheckLogsWithoutServerAndTellsOfANewerVersion() throws Exception {
        app = start();
        assertTrue(logged("AV-PORT-135635", "Update check unavailable"));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, so the handler serves whatever version the test sets between the two checks.
        String[] newest = {"1"};
        server.createContext("/version", x -> {
            byte[] b = newest[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        try {
            Entry.show(app.activity);
            waitFor(() -> logged("UpdateChecker", "newest 1"));
            // With the newest version at 1, no dialog may appear; 7 must bring one.
            assertNull(ShadowDialog.getLatestDialog());
            newest[0] = "7";
            Entry.show(app.activity);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .contains("Version 7"));
        } finally {
            // Cleared and stopped in finally, so a failed wait leaves no property or server behind
            // for later tests.
            System.clearProperty("update.url");
            server.stop(0);
        }
    }
}
