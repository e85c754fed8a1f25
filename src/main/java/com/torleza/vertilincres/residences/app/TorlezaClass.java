package com.torleza.vertilincres.residences.app;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The app's shared session, settings and helpers: every screen makes its own instance, sets
 * {@link #miact} and calls the helpers through it.
 */
public class TorlezaClass {

    public static String PROJECT_NAME = "Residences";

    /** The code typed on the login screen, the input of process 19. */
    public static String Codigo = "";

    /** The screen this instance works for: the context of its dialogs. */
    public Activity miact;

    public TorlezaClass() {
    }

    public void showalert(String title, String message) {
        new AlertDialog.Builder(miact)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Runs the numbered process (../processes): each one comes with the job that needs it. */
    public void iniciarproceso(int code) {
    }
}
