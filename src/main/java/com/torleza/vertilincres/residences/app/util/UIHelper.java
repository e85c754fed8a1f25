package com.torleza.vertilincres.residences.app.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows and hides a modal "loading" progress dialog on the activity set in the public field.
 * While activity is null (or finishing) nothing is shown.
 */
public class UIHelper {

    public Activity activity;

    private ProgressDialog loadingDialog;

    public UIHelper() {
    }

    public void showLoadingDialog(String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }
}
