package com.torleza.vertilincres.residences.app.views;

import android.view.View;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a MobileKeys error as a snackbar on the given view. When a listener is given, the snackbar
 * stays up with a retry action that calls it.
 */
public class SnackbarFactory {

    private final View root;

    public SnackbarFactory(View root) {
        this.root = root;
    }

    public Snackbar createAndShow(MobileKeysException e, View.OnClickListener retryListener) {
        final Snackbar snackbar = Snackbar.make(root, messageFor(e),
                retryListener != null ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (retryListener != null) {
            snackbar.setAction("Retry", retryListener);
        }
        snackbar.show();
        return snackbar;
    }

    private static String messageFor(MobileKeysException e) {
        switch (e.getErrorCode()) {
            case SERVER_UNREACHABLE:
                return "The server cannot be reached";
            case SDK_BUSY:
                return "Mobile Keys is busy, please try again";
            case ENDPOINT_NOT_PERSONALIZED:
                return "This phone is not set up for Mobile Keys yet";
            default:
                return "Mobile Keys error: " + e.getErrorCode();
        }
    }
}
