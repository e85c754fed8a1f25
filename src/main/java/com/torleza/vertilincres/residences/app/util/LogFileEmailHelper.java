package com.torleza.vertilincres.residences.app.util;

import android.app.Activity;
import android.content.Intent;

import com.torleza.vertilincres.residences.app.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Mails the app's log to the support address. The app writes no log file of its own; its log is what
 * it wrote to logcat, so the last lines of that are put under the user's text. When the log cannot be
 * read, the mail goes without it.
 */
public final class LogFileEmailHelper
{
    private static final String LOG_LINES = "1000";

    private LogFileEmailHelper()
    {
    }

    public static void sendMailWithLogFiles(Activity activity, String emailText, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{BuildConfig.AAMK_EMAIL_LOGS_MAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailText + "\n\n" + readLog());
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    private static String readLog()
    {
        StringBuilder log = new StringBuilder();
        try {
            // An app may read its own lines from logcat without any permission.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", LOG_LINES});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // No log to add.
        }
        return log.toString();
    }
}
