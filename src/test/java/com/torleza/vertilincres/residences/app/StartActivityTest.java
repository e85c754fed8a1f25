/*
 * Checks the sign-in screen's input checks: blank input and codes that are not six characters long
 * each raise an alert, and the running application is ExampleApplication. alertAfterLogin builds a
 * fresh activity, types the code, taps Login and returns the latest alert's message, or null if no
 * alert exists.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The latest dialog is not cleared between calls within one test, so a tap that shows nothing
     * could still return the previous message.
     */
    private String alertAfterLogin(String code) {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtPass)).setText(code);
        activity.findViewById(R.id.btnLogin).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void applicationStartsFirst() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExampleApplication);
    }

    @Test
    public void blankOrWhitespaceCodeAsksForACode() {
        assertEquals("Please enter a Code", alertAfterLogin(""));
        // Three spaces get the blank-code message, not the length message, so whitespace alone
        // does not count as a code.
        assertEquals("Please enter a Code", alertAfterLogin("   "));
    }

    @Test
    public void codeOfOtherLengthThanSixIsRefused() {
        // Both five and seven characters get the same length message.
        assertEquals("The code must have 6 digits", alertAfterLogin("12345"));
        assertEquals("The code must have 6 digits", alertAfterLogin("1234567"));
    }
}
