/*
 * Checks the resident who logs in with 561834 across three screens: maintenance requests,
 * notification settings and visitors. Two tests read back from the test server at
 * TorlezaClass.PROJECT_URL over HTTP, so what the app sent is checked where it landed rather than
 * on screen. Portal.start runs once for the class, and each test opens its own activity.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** A Connect-mode resident: maintenance requests are the Connect host's work orders (process 49); a guest is a visitor at the portal too. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * Builds a fresh row at the position and returns the text of the TextView with the id. It is
     * used with the two-line row ids android.R.id.text1 and text2.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aConnectResidentSeesAndSubmitsWorkOrders() {
        ExampleActivity app = Portal.open("561834", true);
        app.findViewById(R.id.imageButton4).performClick();
        assertTrue(Portal.shown(app) instanceof MaintenanceFragment);
        ListView list = app.findViewById(R.id.lv_maintenance);
        Portal.idleUntil(() -> list.getAdapter() != null);
        assertEquals("Plumbing", row(list, 0, android.R.id.text1));
        // The second line joins the date and the status with two spaces.
        assertEquals("01/12/2026  In Process", row(list, 0, android.R.id.text2));
        // Counted before submitting, so the new request can be found at index before once the list
        // has grown by one.
        int before = list.getAdapter().getCount();
        app.findViewById(R.id.btn_newRequest).performClick();
        Portal.shown(app);
        // The form is not submitted until TorlezaClass.servicios holds at least one entry.
        Portal.idleUntil(() -> TorlezaClass.servicios.getCount() > 0);
        ((EditText) app.findViewById(R.id.edt_email)).setText("The hall light flickers.");
        app.findViewById(R.id.btnSubmit).performClick();
        // After submitting, the fragment and list are replaced, so the list is looked up again on
        // every check until it has exactly one more row.
        Portal.idleUntil(() -> Portal.shown(app) instanceof MaintenanceFragment
                && ((ListView) app.findViewById(R.id.lv_maintenance)).getAdapter() != null
                && ((ListView) app.findViewById(R.id.lv_maintenance)).getAdapter().getCount() == before + 1);
        ListView after = app.findViewById(R.id.lv_maintenance);
        assertEquals(before + 1, after.getAdapter().getCount());
        // The new request is the last row; if before is 3, it sits at index 3 of 4. It must show
        // Appliance repair and a status ending in Open.
        assertEquals("Appliance repair", row(after, before, android.R.id.text1));
        assertTrue(row(after, before, android.R.id.text2).endsWith("Open"));
    }

    @Test
    public void savedNotificationChoicesAreMailedToManagement() throws Exception {
        ExampleActivity app = Portal.open("561834", true);
        Portal.choose(app, "My Information");
        app.findViewById(R.id.btnSave_Not).performClick();
        // Reads the mails the server holds for the management address, which is percent-encoded in
        // the query. If the sentence is missing, the whole body becomes the assertion message.
        try (InputStream in = new URL(TorlezaClass.PROJECT_URL + "system/getMails.aspx?to=management%40lakeview.example").openStream()) {
            String mails = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(mails, mails.contains("Omar Haddad of unit 7A changed the notification preferences:"));
        }
    }

    @Test
    public void aConnectGuestIsAlsoAVisitorOfTheUnitAtThePortal() throws Exception {
        ExampleActivity app = Portal.open("561834", true);
        app.findViewById(R.id.imageButton1).performClick();
        Portal.shown(app);
        app.findViewById(R.id.btn_addVisitor).performClick();
        assertTrue(Portal.shown(app) instanceof AddVisitorConnectFragment);
        assertEquals("Category", ((TextView) app.findViewById(R.id.lblCategory)).getText().toString());
        ((EditText) app.findViewById(R.id.edt_name)).setText("Lena");
        ((EditText) app.findViewById(R.id.edt_lastname)).setText("Ortiz");
        app.findViewById(R.id.btnSave).performClick();
        // The unit's visitor list on the server must carry the guest's first and last name as NAME
        // and LASTNAME attributes.
        try (InputStream in = new URL(TorlezaClass.PROJECT_URL + "modules/visitors/getVisitors.aspx?unitID=15").openStream()) {
            String visitors = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(visitors, visitors.contains("NAME=\"Lena\" ") && visitors.contains("LASTNAME=\"Ortiz\""));
        }
    }
}
