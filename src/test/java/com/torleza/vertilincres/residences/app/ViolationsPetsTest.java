/*
 * Robolectric tests drive the resident's violations and pets screens by tapping views by id in an
 * activity that Portal.open returns, after Portal.start has run once for the class. The violations
 * tests open the list from imageButton6, read row cells through the list's adapter, and follow the
 * letter and reply paths. They check the outcome on the server by fetching pages under
 * TorlezaClass.PROJECT_URL. The pets tests open from imageButton7, save through btn_savePet, and
 * check either the refusal alert or the saved row.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Violations with their letters and replies, and pets. */
@RunWith(RobolectricTestRunner.class)
public class ViolationsPetsTest {

    @BeforeClass
    public static void portal() throws Exception {
        // Static because @BeforeClass runs it once, before any test of the class.
        Portal.start();
    }

    /**
     * Builds a fresh row view with no view to recycle, so the text comes from the adapter's data
     * for that position. An id that is not a TextView ends the test with a ClassCastException.
     */
    private static String cell(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The message of the next alert shown, once the progress dialog has gone. */
    private static String alert() {
        // A progress dialog showing "Please wait..." comes up first, so the wait goes on past it;
        // otherwise its text would be returned in place of the alert's.
        Portal.idleUntil(() -> Portal.shownDialog() != null && !"Please wait...".equals(Portal.message(Portal.shownDialog())));
        Dialog shown = Portal.shownDialog();
        // Dismissed before the message is read, so the next call to alert() cannot find this same
        // dialog still showing.
        shown.dismiss();
        return Portal.message(shown);
    }

    /**
     * Opens the violations list and waits until the adapter has at least one row, because the rows
     * arrive only after the screen is shown.
     */
    private static ListView violations(ExampleActivity app) {
        app.findViewById(R.id.imageButton6).performClick();
        assertTrue(Portal.shown(app) instanceof ViolationsFragment);
        ListView list = app.findViewById(R.id.lv_violations);
        Portal.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void aResidentSwitchesBetweenOpenAndClosedViolations() {
        ExampleActivity app = Portal.open("482913", true);
        ListView list = violations(app);
        assertEquals("Noise complaint", cell(list, 0, R.id.txt_violationCode));
        assertEquals("Open", cell(list, 0, R.id.txt_status));
        // No wait follows the tap, so the closed rows must already be in the same ListView's
        // adapter when the click returns.
        app.findViewById(R.id.btn_view).performClick();
        assertEquals("Parking violation", cell(list, 0, R.id.txt_violationCode));
        assertEquals("Closed", cell(list, 0, R.id.txt_status));
    }

    @Test
    public void theLetterOpensFromTheRowAndFromTheDetail() throws Exception {
        ExampleActivity app = Portal.open("482913", true);
        ListView list = violations(app);
        // The row's txt_pdf opens the letter in the app's browser screen; the WebView's last URL
        // is then fetched directly to check the letter's text.
        list.getAdapter().getView(0, null, list).findViewById(R.id.txt_pdf).performClick();
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        try (InputStream in = new URL(shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>A second notice carries a fine.</p>"));
        }
        // A second activity gives the detail path a fresh list instead of starting from the
        // browser screen left by the row path.
        ExampleActivity other = Portal.open("482913", true);
        ListView again = violations(other);
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        assertTrue(Portal.shown(other) instanceof ViolationDetailFragment);
        assertTrue(((TextView) other.findViewById(R.id.txt_body)).getText().toString().contains("A second notice carries a fine."));
        // The detail's button starts another activity rather than a fragment, so the check is on
        // the started intent's data address.
        other.findViewById(R.id.btn_viewdocument).performClick();
        Intent letter = shadowOf(other).getNextStartedActivity();
        assertEquals(TorlezaClass.PROJECT_URL + "modules/hoa/violations/1001/502.pdf", letter.getDataString());
    }

    @Test
    public void aReplyReachesTheSender() throws Exception {
        ExampleActivity app = Portal.open("482913", true);
        ListView list = violations(app);
        // txt_sms on the row opens the reply dialog holding the txtmessage field.
        list.getAdapter().getView(0, null, list).findViewById(R.id.txt_sms).performClick();
        AlertDialog reply = (AlertDialog) Portal.shownDialog();
        ((EditText) reply.findViewById(R.id.txtmessage)).setText("I will keep it down.");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Your information was saved.", alert());
        // The server's list of replies must now hold the typed text, which shows the reply was
        // stored and not only acknowledged.
        try (InputStream in = new URL(TorlezaClass.PROJECT_URL + "modules/hoa/violations/getViolationReplies.aspx?to=1").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<reply from=\"7\">I will keep it down.</reply>"));
        }
    }

    @Test
    public void anEmptyReplySaysWhy() {
        ExampleActivity app = Portal.open("482913", true);
        ListView list = violations(app);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txt_sms).performClick();
        ((AlertDialog) Portal.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The reply has no text.", alert());
    }

    @Test
    public void aNamelessPetSaysWhy() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton7).performClick();
        // The returned fragment is not checked here; the call sits between the taps as in the test
        // below, where it is checked to be the pets and add-pet screens.
        Portal.shown(app);
        app.findViewById(R.id.btn_addPet).performClick();
        Portal.shown(app);
        app.findViewById(R.id.btn_savePet).performClick();
        assertEquals("The pet has no name.", alert());
    }

    @Test
    public void aResidentAddsAPetThenEditsIt() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton7).performClick();
        assertTrue(Portal.shown(app) instanceof PetsFragment);
        app.findViewById(R.id.btn_addPet).performClick();
        assertTrue(Portal.shown(app) instanceof AddPetFragment);
        ((EditText) app.findViewById(R.id.txtPetName)).setText("Tom");
        app.findViewById(R.id.btn_savePet).performClick();
        // Waits until the pets list is back and has more than one row, so the pet just saved can
        // be listed.
        Portal.idleUntil(() -> Portal.shown(app) instanceof PetsFragment && ((ListView) app.findViewById(R.id.lv_pets)).getAdapter() != null
                && ((ListView) app.findViewById(R.id.lv_pets)).getAdapter().getCount() > 1);
        ListView pets = app.findViewById(R.id.lv_pets);
        // Tom is read from the last position, so this relies on a new pet being listed at the end.
        int tom = pets.getAdapter().getCount() - 1;
        assertEquals("Tom", cell(pets, tom, R.id.txt_name));
        // Tapping the row reopens the add-pet form already filled with that pet, so the same form
        // edits it.
        pets.performItemClick(pets.getAdapter().getView(tom, null, pets), tom, 0);
        assertTrue(Portal.shown(app) instanceof AddPetFragment);
        assertEquals("Tom", ((EditText) app.findViewById(R.id.txtPetName)).getText().toString());
        ((EditText) app.findViewById(R.id.txtPetColor)).setText("White");
        app.findViewById(R.id.btn_savePet).performClick();
        Portal.idleUntil(() -> Portal.shown(app) instanceof PetsFragment && ((ListView) app.findViewById(R.id.lv_pets)).getAdapter() != null);
        // Looked up again because the pets screen was shown anew after the save.
        pets = app.findViewById(R.id.lv_pets);
        // An effectively final copy, since the lambda below cannot capture pets, which is
        // reassigned.
        ListView shownPets = pets;
        // The list may first show the old row, so the test waits until the last row reads White.
        Portal.idleUntil(() -> "White".equals(cell(shownPets, shownPets.getAdapter().getCount() - 1, R.id.txt_color)));
        assertEquals("White", cell(pets, pets.getAdapter().getCount() - 1, R.id.txt_color));
    }
}
