/*
 * Exercises the valet screen against the local portal: a resident requests their own car and
 * cancels the request, a guest's car is requested by ticket, and the front desk is dialled. valet
 * opens the drawer entry and waits for a non-empty car list. alert waits past the "Please wait..."
 * dialog, dismisses the dialog now shown and returns its message. status renders one row through
 * the adapter and reads its status text.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The valet: my parked cars, requesting and cancelling, a guest's car by ticket and the front desk. */
@RunWith(RobolectricTestRunner.class)
public class ValetTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    private static ListView valet(ExampleActivity app) {
        Portal.choose(app, "Valet");
        ListView cars = app.findViewById(R.id.lv_valet);
        // Waits for at least one row, because the list has no adapter until the portal answers.
        Portal.idleUntil(() -> cars.getAdapter() != null && cars.getAdapter().getCount() > 0);
        return cars;
    }

    private static String alert() {
        // A dialog reading "Please wait..." comes first, so the wait continues until a different
        // message is shown.
        Portal.idleUntil(() -> Portal.shownDialog() != null && !"Please wait...".equals(Portal.message(Portal.shownDialog())));
        Dialog shown = Portal.shownDialog();
        // Dismissed before returning, so the next action starts with no dialog over the screen.
        shown.dismiss();
        return Portal.message(shown);
    }

    private static String status(ListView cars, int row) {
        return ((TextView) cars.getAdapter().getView(row, null, cars).findViewById(R.id.txt_type)).getText().toString();
    }

    @Test
    public void aResidentRequestsTheirCarThenCancelsTheRequest() {
        ListView cars = valet(Portal.open("482913", true));
        assertEquals(2, cars.getAdapter().getCount());
        assertEquals("Parked", status(cars, 0));
        // Tapping a parked car requests it.
        cars.performItemClick(null, 0, 0);
        assertEquals("Your car LKV-482 was requested; it will be at the front desk shortly.", alert());
        Portal.idleUntil(() -> status(cars, 0).equals("Requested"));
        assertEquals("Requested", status(cars, 0));
        // Tapping a requested car shows a message first and then the cancel dialog.
        cars.performItemClick(null, 0, 0);
        alert();
        // The cancel dialog is the showing dialog with a Submit button; get() throws
        // NoSuchElementException if there is none.
        Dialog cancel = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.btnSubmit) != null).findFirst().get();
        cancel.findViewById(R.id.btnSubmit).performClick();
        Portal.idleUntil(() -> status(cars, 0).equals("Parked"));
        assertEquals("Parked", status(cars, 0));
    }

    @Test
    public void aGuestsCarIsRequestedByItsTicket() {
        ExampleActivity app = Portal.open("482913", true);
        valet(app);
        app.findViewById(R.id.btn_addTicket).performClick();
        // An empty ticket field gets a prompt instead of a request.
        assertEquals("You must enter the ticket", alert());
        ((EditText) app.findViewById(R.id.edt_ticket)).setText("9999");
        app.findViewById(R.id.btn_addTicket).performClick();
        assertEquals("There is no parked car with that ticket.", alert());
        ((EditText) app.findViewById(R.id.edt_ticket)).setText("7350");
        app.findViewById(R.id.btn_addTicket).performClick();
        assertEquals("Your car GST-735 was requested; it will be at the front desk shortly.", alert());
    }

    @Test
    public void theFrontDeskIsCalled() {
        ExampleActivity app = Portal.open("482913", true);
        valet(app);
        app.findViewById(R.id.txtfont3).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // trim allows for spaces stored around the number.
        assertEquals("3055550100", dial.getData().getSchemeSpecificPart().trim());
    }
}
