/*
 * Robolectric tests of the packages screen, the visitors list and form, and a Connect community's
 * guests. Each test opens the app for one of two resident codes. "482913" gets the regular visitor
 * screens and a pending package. "561834" gets the Connect screens (AddVisitorConnectFragment) and
 * no pending packages. Local helpers settle the screen (shown), read row texts through a list's
 * adapter (rows), find a showing alert's message (alert) and tap rows by their shown name (tap),
 * so the assertions are on data and dialogs. One test swaps TorlezaClass.connectURL and restores
 * it.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Packages and visitors: the lists, the visitor form and its saves, and a Connect community's guests. */
@RunWith(RobolectricTestRunner.class)
public class VisitorsTest {

    @BeforeClass
    public static void portal() throws Exception {
        // Static because @BeforeClass runs it once, before any test of the class.
        Portal.start();
    }

    /**
     * Idles until executePendingTransactions returns false (no transaction was left to run) and no
     * ProgressDialog is showing, then returns whatever fragment sits in fragment_container. Every
     * helper below calls it, so their reads wait for loads behind a progress dialog.
     */
    private static Fragment shown(ExampleActivity app) {
        Portal.idleUntil(() -> !app.getSupportFragmentManager().executePendingTransactions()
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The texts of the list's rows, by view id. */
    private static List<String> rows(ExampleActivity app, int list, int id) {
        shown(app);
        ListView lv = app.findViewById(list);
        List<String> texts = new ArrayList<>();
        // A list without an adapter yet gives an empty result rather than a NullPointerException,
        // so a name looked up in it gives index -1.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Does not wait and does not dismiss. It gives the message of the first showing AlertDialog
     * that has one, in the order Robolectric recorded them, or null when there is none. Tests
     * dismiss the dialog themselves before the next alert.
     */
    private static String alert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null) {
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return null;
    }

    /** Taps the list row showing that name. */
    private static void tap(ExampleActivity app, String name) {
        ListView lv = app.findViewById(R.id.lv_visitors);
        // The name must match the row's txt_name exactly, as first name and last name joined by a
        // space, for example "Julia Park".
        int row = rows(app, R.id.lv_visitors, R.id.txt_name).indexOf(name);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
        shown(app);
    }

    /**
     * Presses the positive button of the dialog Portal finds showing; the tests use it to confirm
     * delete prompts.
     */
    private static void yes() {
        ((AlertDialog) Portal.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ExampleActivity visitors(String code) {
        ExampleActivity app = Portal.open(code, true);
        // imageButton1 opens the visitors list.
        app.findViewById(R.id.imageButton1).performClick();
        shown(app);
        return app;
    }

    private static void type(ExampleActivity app, int id, String text) {
        ((EditText) app.findViewById(id)).setText(text);
    }

    /** Fills the visitor form with a name and an access type, saves, and comes back to the list. */
    private static void save(ExampleActivity app, String name, String last, int accessType) {
        type(app, R.id.edt_name, name);
        type(app, R.id.edt_lastname, last);
        app.findViewById(accessType).performClick();
        app.findViewById(R.id.btnSave).performClick();
        // The save must come back to the list; a refused save leaves the form up and fails here.
        assertTrue(shown(app) instanceof VisitorsFragment);
    }

    private static ExampleActivity packages(String code) {
        ExampleActivity app = Portal.open(code, true);
        // The drawer item is handed straight to onNavigationItemSelected, found by its caption,
        // instead of clicking the drawer.
        app.onNavigationItemSelected(findItem(app, "Packages"));
        shown(app);
        return app;
    }

    /**
     * Looks only at the menu's top-level items and fails with the caption as message when none has
     * that title.
     */
    private static android.view.MenuItem findItem(ExampleActivity app, String caption) {
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (caption.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        throw new AssertionError(caption);
    }

    @Test
    public void pendingAndDeliveredPackagesShowWithTheirCourier() {
        ExampleActivity app = packages("482913");
        assertEquals(List.of("Book Nook"), rows(app, R.id.lv_packages, R.id.txt_from));
        ListView lv = app.findViewById(R.id.lv_packages);
        // A non-null background on imgVisitor shows the pending package's row carries the
        // courier's image.
        assertTrue(lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgVisitor).getBackground() != null);
        // lybutton3 switches the list to delivered packages, whose rows are read by txt_location.
        app.findViewById(R.id.lybutton3).performClick();
        assertEquals(List.of("Front desk"), rows(app, R.id.lv_packages, R.id.txt_location));
        ExampleActivity none = packages("561834");
        // With no pending packages the lynotification layout is shown with its message.
        assertEquals(View.VISIBLE, none.findViewById(R.id.lynotification).getVisibility());
        assertEquals("You have no pending packages.", ((TextView) none.findViewById(R.id.textView22)).getText().toString());
    }

    @Test
    public void thePackagesScreenCallsTheFrontDesk() {
        ExampleActivity app = packages("482913");
        app.findViewById(R.id.lybutton2).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // trim() so that spaces around the number in the tel: data do not fail the match.
        assertEquals("3055550100", dial.getData().getSchemeSpecificPart().trim());
    }

    @Test
    public void theListShowsCurrentVisitorsAndTogglesToPastOnes() {
        ExampleActivity app = visitors("482913");
        List<String> current = rows(app, R.id.lv_visitors, R.id.txt_name);
        // current.toString() is the failure message, so a failure shows the whole list.
        assertTrue(current.toString(), current.contains("Carlos Mendez"));
        assertFalse(current.contains("Pedro Alvarez"));
        app.findViewById(R.id.btnPast).performClick();
        assertEquals(List.of("Pedro Alvarez"), rows(app, R.id.lv_visitors, R.id.txt_name));
        // After the toggle, btnPast's caption offers the way back to current visitors.
        assertEquals("View Current visitors", ((TextView) app.findViewById(R.id.btnPast)).getText().toString());
    }

    @Test
    public void aVisitorOfEachAccessTypeIsAddedAndANamelessOneRefused() {
        ExampleActivity app = visitors("482913");
        app.findViewById(R.id.btn_addVisitor).performClick();
        shown(app);
        app.findViewById(R.id.btnSave).performClick();
        // Saving with no name is refused before anything else on the form matters.
        assertEquals("You must enter the visitor's name", alert());
        Portal.shownDialog().dismiss();
        // Parallel arrays: types[i] is the switch clicked and kinds[i] the type text expected. For
        // i = 2, switch_tempory is clicked, the visitor is "Kind2 Vega", and its row must read
        // "Temporary Visitor".
        int[] types = {R.id.switch_permanent, R.id.switch_onetime, R.id.switch_tempory, R.id.switch_denied};
        String[] kinds = {"Permanent Visitor", "One Time Visitor", "Temporary Visitor", "Access Denied"};
        for (int i = 0; i < types.length; i++) {
            // The first pass reuses the form left open by the refused save.
            if (i > 0) {
                app.findViewById(R.id.btn_addVisitor).performClick();
                shown(app);
            }
            // Parking is turned on only for the one-time visitor, Kind1.
            if (i == 1) app.findViewById(R.id.switch_parking).performClick();
            save(app, "Kind" + i, "Vega", types[i]);
            // The type is read at the index where the name was found, so both calls to rows must
            // list visitors in the same order.
            int row = rows(app, R.id.lv_visitors, R.id.txt_name).indexOf("Kind" + i + " Vega");
            assertEquals(kinds[i], rows(app, R.id.lv_visitors, R.id.txt_type).get(row));
        }
        tap(app, "Kind3 Vega");
        // The Access Denied visitor reopens with parking off.
        assertFalse(((android.widget.Switch) app.findViewById(R.id.switch_parking)).isChecked());
    }

    @Test
    public void aOneTimeVisitorOfALaterDayKeepsItsDatesWhenOpenedAgain() {
        ExampleActivity app = visitors("482913");
        app.findViewById(R.id.btn_addVisitor).performClick();
        shown(app);
        app.findViewById(R.id.switch_onetime).performClick();
        app.findViewById(R.id.switch_parking).performClick();
        // A date five days ahead, in the MM/dd/yyyy form the date fields show.
        String later = inDays(5);
        type(app, R.id.edt_dateOne, later);
        save(app, "Later", "Day", R.id.switch_onetime);
        tap(app, "Later Day");
        assertEquals(later, ((EditText) app.findViewById(R.id.edt_dateOne)).getText().toString());
        // The parking date must come back equal to the one-time date typed, although only
        // edt_dateOne was typed.
        assertEquals(later, ((EditText) app.findViewById(R.id.edt_dateparking)).getText().toString());
    }

    /**
     * Calendar.add moves past month and year ends, and the date is taken in the default time zone
     * and locale.
     */
    private static String inDays(int days) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, days);
        return new java.text.SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
    }

    @Test
    public void anEditedVisitorShowsItsNewNameInTheList() {
        ExampleActivity app = visitors("482913");
        tap(app, "Julia Park");
        // The form shows this visitor's first name upper-cased, and the row must later read "JULIA
        // Parker".
        assertEquals("JULIA", ((EditText) app.findViewById(R.id.edt_name)).getText().toString());
        type(app, R.id.edt_lastname, "Parker");
        app.findViewById(R.id.btnSave).performClick();
        assertTrue(shown(app) instanceof VisitorsFragment);
        assertTrue(rows(app, R.id.lv_visitors, R.id.txt_name).contains("JULIA Parker"));
    }

    @Test
    public void visitorsAreDeletedFromTheirRowAndFromTheForm() {
        ExampleActivity app = visitors("482913");
        // Two permanent visitors: one is deleted from its list row, the other from its form.
        for (String name : new String[]{"Row", "Form"}) {
            app.findViewById(R.id.btn_addVisitor).performClick();
            shown(app);
            save(app, name, "Gone", R.id.switch_permanent);
        }
        ListView lv = app.findViewById(R.id.lv_visitors);
        int row = rows(app, R.id.lv_visitors, R.id.txt_name).indexOf("Row Gone");
        // the row's view recycled from another visitor's row still deletes its own visitor
        View recycled = lv.getAdapter().getView(rows(app, R.id.lv_visitors, R.id.txt_name).indexOf("Form Gone"), null, lv);
        // Asking the adapter for "Row Gone"'s row while handing it "Form Gone"'s view makes the
        // delete act on the row's position, not on data left in the reused view.
        lv.getAdapter().getView(row, recycled, lv).findViewById(R.id.txt_delete).performClick();
        yes();

        assertFalse(rows(app, R.id.lv_visitors, R.id.txt_name).contains("Row Gone"));
        tap(app, "Form Gone");
        app.findViewById(R.id.btnDelete).performClick();
        yes();
        assertTrue(shown(app) instanceof VisitorsFragment);
        List<String> left = rows(app, R.id.lv_visitors, R.id.txt_name);
        assertFalse(left.contains("Form Gone"));
        // Carlos Mendez is still listed, so the deletes removed only the two visitors meant.
        assertTrue(left.contains("Carlos Mendez"));
    }

    @Test
    public void theQrCodeIsSentAgainOnlyWithAnEmailOrPhone() {
        ExampleActivity app = visitors("482913");
        tap(app, "Carlos Mendez");
        app.findViewById(R.id.btnSave2).performClick();
        // With the stored email or phone, btnSave2 only asks to confirm the resend.
        assertEquals("Resend QR code", alert());
        Portal.shownDialog().dismiss();
        type(app, R.id.edt_email, "");
        type(app, R.id.edt_phone, "");
        app.findViewById(R.id.btnSave2).performClick();
        assertEquals("You must put the email or phone", alert());
    }

    @Test
    public void theContactPickerOpensOnceContactsMayBeRead() {
        ExampleActivity app = visitors("482913");
        app.findViewById(R.id.btn_addVisitor).performClick();
        shown(app);
        app.findViewById(R.id.selectionButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The grant is simulated by answering the recorded request with its own request code and
        // permissions.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_PICK.equals(pick.getAction())) pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
    }

    @Test
    public void aConnectResidentAddsAGuestThatTheConnectHostLists() {
        ExampleActivity app = visitors("561834");
        assertTrue(rows(app, R.id.lv_visitors, R.id.txt_name).contains("Nora Quinn"));
        app.findViewById(R.id.btn_addVisitor).performClick();
        assertTrue(shown(app) instanceof AddVisitorConnectFragment);
        type(app, R.id.edt_name, "Omar");
        type(app, R.id.edt_lastname, "Diaz");
        app.findViewById(R.id.btnSave).performClick();
        assertTrue(rows(app, R.id.lv_visitors, R.id.txt_name).contains("Omar Diaz"));
    }

    @Test
    public void aConnectOneTimeGuestOfALaterDayIsSavedAndARefusedSaveIsReported() {
        ExampleActivity app = visitors("561834");
        app.findViewById(R.id.btn_addVisitor).performClick();
        shown(app);
        android.widget.Spinner category = app.findViewById(R.id.sp_Category);
        // The loop has no break, so the last category valued "OneTime" is the one selected.
        for (int i = 0; i < category.getAdapter().getCount(); i++) {
            if (((TorlezaClass.clsCategory) category.getAdapter().getItem(i)).getValue().equals("OneTime")) category.setSelection(i);
        }
        // Settles the form after the selection, before the one-time fields are typed.
        shown(app);
        type(app, R.id.edt_name, "Uma");
        type(app, R.id.edt_lastname, "Later");
        type(app, R.id.edt_datefrom, inDays(3));
        app.findViewById(R.id.btnSave).performClick();
        assertTrue(rows(app, R.id.lv_visitors, R.id.txt_name).contains("Uma Later"));
        // A one-time guest is saved with the same start and end date, read from TorlezaClass's
        // static fields.
        assertEquals(TorlezaClass.C_StartDate, TorlezaClass.C_EndDate);
        assertEquals("Your information was saved.", alert());
        // Every shown dialog is dismissed so the later alert() cannot return this save's message.
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);

        app.findViewById(R.id.btn_addVisitor).performClick();
        shown(app);
        type(app, R.id.edt_name, "Ned");
        type(app, R.id.edt_lastname, "Refused");
        String connect = TorlezaClass.connectURL;
        // A path under PROJECT_URL that the test server does not serve, so this save must fail.
        TorlezaClass.connectURL = TorlezaClass.PROJECT_URL + "nowhere/";
        app.findViewById(R.id.btnSave).performClick();
        shown(app);
        // Restored before the assertion, so a failed assertion does not leave the address changed
        // for later tests.
        TorlezaClass.connectURL = connect;
        assertEquals("An error occurred, try again or check with the Administrator", alert());
    }

    @Test
    public void aConnectGuestIsChangedByCallingManagement() {
        ExampleActivity app = visitors("561834");
        tap(app, "Nora Quinn");
        // A Connect guest opens a dialog instead of a form; its btnSubmit dials management.
        Portal.shownDialog().findViewById(R.id.btnSubmit).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("3055550101", dial.getData().getSchemeSpecificPart().trim());
    }
}
