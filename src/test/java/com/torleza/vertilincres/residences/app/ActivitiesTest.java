/*
 * Drives the app's activity reservation screens under Robolectric as one resident: each test logs
 * in through Portal, opens an activity from the Reservations grid and checks what its detail,
 * calendar, request and slot screens show. Tests run in name order and share the Portal started
 * once for the class, so state one test leaves is what the next one sees; the booking c_ makes is
 * the one d_ cancels. The helpers wait through Portal.idleUntil for lists and dialogs to fill
 * before reading them.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Activities and their reservations, as resident 482913 makes and removes them, in this order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivitiesTest {

    /**
     * Started once for the whole class, so every test runs against the same portal and sees the
     * reservations the earlier tests made or removed.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * Brings the shown screen up to date, then waits until the list has an adapter holding at
     * least one row; a list that stays empty keeps idleUntil waiting instead of returning an empty
     * adapter.
     */
    private static ListAdapter filled(ExampleActivity app, int list) {
        Portal.shown(app);
        AdapterView<?> view = app.findViewById(list);
        Portal.idleUntil(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        return (ListAdapter) view.getAdapter();
    }

    /** The row's view as the list makes it, with its buttons wired. */
    private static View row(ExampleActivity app, int list, int position) {
        AdapterView<?> view = app.findViewById(list);
        // A null convertView makes the adapter inflate a new row, so its buttons get their
        // listeners just as the list would give them.
        return filled(app, list).getView(position, null, view);
    }

    /** Logs in and opens that activity from the drawer's Reservations. */
    private static ExampleActivity activity(String name) {
        // Clicks every grid item whose name matches, so a duplicate name is clicked more than
        // once; with no match nothing is clicked and the assertion below fails.
        ExampleActivity app = Portal.open("482913", true);
        Portal.choose(app, "Reservations");
        ListAdapter grid = filled(app, R.id.gridActivities);
        for (int i = 0; i < grid.getCount(); i++) {
            // The grid's items are Cursor rows, and column 2 holds the activity name compared
            // here.
            if (name.equals(((android.database.Cursor) grid.getItem(i)).getString(2))) {
                ((AdapterView<?>) app.findViewById(R.id.gridActivities)).performItemClick(null, i, 0);
            }
        }
        // Fails unless the click replaced the grid with the activity's detail screen.
        assertTrue(Portal.shown(app) instanceof ActivitiesDetailFragment);
        return app;
    }

    /**
     * Reads the newest dialog's message and dismisses it, so the next alert() waits for a new
     * dialog instead of reading this one again.
     */
    private static String alert() {
        Portal.idleUntil(() -> Portal.shownDialog() != null);
        String message = Portal.message(Portal.shownDialog());
        Portal.shownDialog().dismiss();
        return message;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Pool shows its background image and no reservation button, while Tennis Court offers time
     * slots; opening it also fills the static TorlezaClass.Activitie list read at the end.
     */
    @Test
    public void a_activitiesLeadToTheirFacilitiesOrImage() {
        ExampleActivity app = activity("Pool");
        assertEquals(View.VISIBLE, app.findViewById(R.id.lyfondo).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.btn_reservation).getVisibility());
        app = activity("Tennis Court");
        assertEquals(View.VISIBLE, app.findViewById(R.id.btn_reservation).getVisibility());
        assertEquals("Reserve a time slot", ((TextView) app.findViewById(R.id.btn_reservation_slot)).getText().toString());
        assertEquals("Court 1", TorlezaClass.Activitie.get(0).get("facility"));
    }

    @Test
    public void b_oneDocumentOpensSeveralArePicked() throws Exception {
        ExampleActivity app = activity("Tennis Court");
        assertEquals(View.VISIBLE, app.findViewById(R.id.btn_documents).getVisibility());
        app.findViewById(R.id.btn_documents).performClick();
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        // Opens the last URL the WebView loaded and reads the page itself, so the check is on the
        // document's text, not only on a browser screen appearing.
        try (InputStream in = new URL(shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>Court rules</p>"));
        }
        app = activity("Party Room");
        app.findViewById(R.id.btn_documents).performClick();
        AdapterView<?> picker = Portal.shownDialog().findViewById(R.id.lvdocuments_act);
        // Party Room has two documents, so the click opens a picker dialog listing them instead of
        // the browser.
        assertEquals(2, picker.getCount());
    }

    @Test
    public void c_theFormBooksTheDayAndTheLimitStopsASecond() {
        ExampleActivity app = activity("Party Room");
        app.findViewById(R.id.btn_reservation).performClick();
        assertTrue(Portal.shown(app) instanceof ActivitiesCalendarFragment);
        // a facility without shifts that day cannot be reserved
        assertEquals(View.GONE, row(app, R.id.lv_facilities, 1).findViewById(R.id.btn_reserve).getVisibility());
        // a row's view recycled from a full facility's row shows its own Reserve button
        View full = row(app, R.id.lv_facilities, 0);
        // Hiding the button makes this view look like a row left from a full facility; getView
        // must set the button again when it reuses the view.
        full.findViewById(R.id.btn_reserve).setVisibility(View.GONE);
        View recycled = filled(app, R.id.lv_facilities).getView(0, full, app.findViewById(R.id.lv_facilities));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.btn_reserve).getVisibility());
        recycled.findViewById(R.id.btn_reserve).performClick();
        assertTrue(Portal.shown(app) instanceof ActivitiesRequestFragment);
        ((EditText) app.findViewById(R.id.edt_from)).setText("23:00");
        ((EditText) app.findViewById(R.id.edt_to)).setText("22:00");
        // 23:00 to 22:00 ends before it starts, so the form refuses it.
        app.findViewById(R.id.btn_save).performClick();
        assertTrue(alert().startsWith("Please enter the start and end times"));
        ((EditText) app.findViewById(R.id.edt_from)).setText("17:00");
        app.findViewById(R.id.btn_save).performClick();
        // 17:00 to 22:00 is 300 minutes, over the 240-minute limit.
        assertEquals("A reservation can last up to 240 minutes", alert());
        ((EditText) app.findViewById(R.id.edt_from)).setText("23:00");
        ((EditText) app.findViewById(R.id.edt_to)).setText("23:59");
        // 23:00 to 23:59 is 59 minutes, within the limit, so it is saved and the calendar returns.
        app.findViewById(R.id.btn_save).performClick();
        Portal.idleUntil(() -> Portal.shown(app) instanceof ActivitiesCalendarFragment);
        View booked = row(app, R.id.lv_reservation, 0);
        // The saved times come back in 12-hour form: 23:00 reads 11:00 PM.
        assertEquals("From 11:00 PM until 11:59 PM", text(booked, R.id.txt_until));
        assertEquals(View.VISIBLE, booked.findViewById(R.id.imageButton).getVisibility());
        // The unit already holds the booking just made, so a second one at the same facility is
        // refused.
        row(app, R.id.lv_facilities, 0).findViewById(R.id.btn_reserve).performClick();
        assertEquals("Your unit has reached its limit of reservations for this facility.", alert());
    }

    @Test
    public void d_cancellingMyReservationEmptiesTheDay() {
        ExampleActivity app = activity("Party Room");
        app.findViewById(R.id.btn_reservation).performClick();
        // Cancels the booking test c made, which is the day's only reservation, and confirms with
        // the dialog's positive button.
        row(app, R.id.lv_reservation, 0).findViewById(R.id.imageButton).performClick();
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AdapterView<?> day = app.findViewById(R.id.lv_reservation);
        // Cancelling completes asynchronously, so this waits for the list to empty before
        // asserting it.
        Portal.idleUntil(() -> day.getAdapter().getCount() == 0);
        assertEquals(0, day.getAdapter().getCount());
    }

    @Test
    public void e_aSlotBookedGoesUnavailableAndThePastIsRefused() {
        ExampleActivity app = activity("Tennis Court");
        app.findViewById(R.id.btn_reservation_slot).performClick();
        assertTrue(Portal.shown(app) instanceof ActivitiesSlotFragment);
        // One step back from today is a past date, which the slot screen refuses.
        app.findViewById(R.id.txtantes).performClick();
        assertEquals("Cannot select past date", alert());
        // Tomorrow, or the day after when the court is closed (Mondays).
        app.findViewById(R.id.txtdespues).performClick();
        // When TorlezaClass.SelectDay reads "2" after the first step, a second step is taken.
        if (TorlezaClass.SelectDay.equals("2")) app.findViewById(R.id.txtdespues).performClick();
        String day = TorlezaClass.selectedDate;
        // The first slot of the chosen day must be free before booking, so it reads AVAILABLE.
        View slot = row(app, R.id.gridActivities, 0);
        assertEquals("08:00 AM \n AVAILABLE", text(slot, R.id.btnSlot));
        slot.findViewById(R.id.btnSlot).performClick();
        row(app, R.id.lv_facilities, 0).findViewById(R.id.btn_reserve).performClick();
        assertTrue(Portal.shown(app) instanceof ActivitiesRequestFragment);
        // Picking the 08:00 AM slot fills the end time one hour later, 09:00.
        assertEquals("09:00", ((EditText) app.findViewById(R.id.edt_to)).getText().toString());
        app.findViewById(R.id.btn_save).performClick();
        Portal.idleUntil(() -> Portal.shown(app) instanceof ActivitiesSlotFragment);
        // Saving may bring the slot screen back on another date, so this steps forward at most
        // twice until it shows the booked day again.
        for (int step = 0; step < 2 && !TorlezaClass.selectedDate.equals(day); step++) {
            app.findViewById(R.id.txtdespues).performClick();
        }
        // The same slot, now booked, reads N/A.
        assertEquals("08:00 AM \n N/A", text(row(app, R.id.gridActivities, 0), R.id.btnSlot));
    }

    @Test
    public void reserveBesideTheTimeSlotsOpensTheCompactCalendar() {
        ExampleActivity app = activity("Tennis Court");
        app.findViewById(R.id.btn_reservation).performClick();
        // For Tennis Court, the Reserve button beside the time-slot button opens the compact
        // calendar; filled then waits until its facilities list has a row.
        assertTrue(Portal.shown(app) instanceof ActivitiesCalendar2Fragment);
        filled(app, R.id.lv_facilities);
    }
}
