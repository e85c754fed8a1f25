package com.torleza.vertilincres.residences.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Runs the portal replacement (stubs/portal/server.py) at the address of res/values/settings.xml for the
 * tests, and logs in through the app's own login screen.
 */
final class Portal {
    private static final int PORT = 8765;

    private Portal() {
    }

    static synchronized void start() throws IOException {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return;
        } catch (IOException notRunning) {
            // start it below
        }
        Process server = new ProcessBuilder("/usr/bin/python3", "stubs/portal/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("portal ready")) {
            throw new IOException("the portal did not start: " + line);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the server's request log
                }
            } catch (IOException ignored) {
                // the server stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Lets the main thread run, and the app's background work, until done or ten seconds have passed. */
    static void idleUntil(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < until);
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Types the code on the login screen and presses Login; the intent of the screen it opens, or null. */
    static Intent logIn(String code) {
        StartActivity login = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPass)).setText(code);
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || shownDialog() != null && !"Please wait...".equals(message(shownDialog())));
        return next[0];
    }

    static String message(Dialog dialog) {
        return dialog instanceof android.app.AlertDialog
                ? String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()) : "Please wait...";
    }

    /** Logs in and opens the app's main screen; past the first-run tour when asked. */
    static ExampleActivity open(String code, boolean pastTour) {
        Intent main = logIn(code);
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, main).setup().get();
        if (pastTour) {
            app = Robolectric.buildActivity(ExampleActivity.class, main).setup().get();
        }
        ExampleActivity shown = app;
        idleUntil(() -> shown.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return app;
    }

    /** The screen in the app's fragment container, once its pending fragment changes are done. */
    static Fragment shown(ExampleActivity app) {
        idleUntil(() -> !app.getSupportFragmentManager().executePendingTransactions());
        return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the drawer entry with that caption; the screen it opens. */
    static Fragment choose(ExampleActivity app, String caption) {
        Menu menu = ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (caption.equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return shown(app);
            }
        }
        throw new AssertionError("no drawer entry " + caption);
    }
}
