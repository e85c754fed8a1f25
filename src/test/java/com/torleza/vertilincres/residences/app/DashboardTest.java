/*
 * Checks the dashboard shown right after login: tile labels, badge counts, the call row, the
 * thermostat widget and what a member without tiles sees. Each test opens a fresh activity with
 * Portal.open and reads views by id through the text helper. Tile taps are followed by a toolbar
 * tap back to the dashboard. Some checks read static TorlezaClass fields the app sets, and one
 * test sets such a field itself.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard: tiles with their badges, the widgets the settings turn on, and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * A missing id or a view that is not a TextView fails with an exception instead of an
     * assertion.
     */
    private static String text(ExampleActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @Test
    public void aResidentSeesTheirTilesWithBadgesAndTheWidgets() {
        ExampleActivity app = Portal.open("482913", true);
        assertTrue(Portal.shown(app) instanceof DashboardFragment);
        assertEquals("Visitors", text(app, R.id.textView1));
        assertEquals("Door Keys", text(app, R.id.textView9));
        // Tile L10 is hidden for this resident.
        assertEquals(View.GONE, app.findViewById(R.id.L10).getVisibility());
        // Badge counts are compared as strings, so "1" and "2" are checked as text.
        assertEquals("1", text(app, R.id.txtCount1));
        assertEquals("2", text(app, R.id.txtCount4));
        assertEquals("2", text(app, R.id.txtCount));
        assertEquals("Call Front desk", text(app, R.id.txtCall));
        // Login leaves the static visitorsQRCode flag on for this resident.
        assertTrue(TorlezaClass.visitorsQRCode);
    }

    @Test
    public void tilesInboxAndCallRowLeadToTheirScreens() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton1).performClick();
        assertTrue(Portal.shown(app) instanceof VisitorsFragment);
        // The toolbar image leads back to the dashboard before the next tile is tapped; the result
        // of Portal.shown is not used.
        app.findViewById(R.id.img_toolbar).performClick();
        Portal.shown(app);
        app.findViewById(R.id.imageButton31).performClick();
        assertTrue(Portal.shown(app) instanceof MessageFragment);
        app.findViewById(R.id.img_toolbar).performClick();
        Portal.shown(app);
        app.findViewById(R.id.txtfont2).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // trim drops spaces around the number in the dial URI's scheme-specific part.
        assertEquals("3055550100", dial.getData().getSchemeSpecificPart().trim());
    }

    @Test
    public void theThermostatMovesOneDegreeAtATimeWithinItsLimits() {
        ExampleActivity app = Portal.open("482913", true);
        // The reading arrives after login, so the test waits until the label holds any text.
        Portal.idleUntil(() -> text(app, R.id.lblTemperature).length() > 0);
        int start = Integer.parseInt(text(app, R.id.lblTemperature));
        app.findViewById(R.id.btnTempUp).performClick();
        assertEquals(String.valueOf(start + 1), text(app, R.id.lblTemperature));
        app.findViewById(R.id.btnTempDown).performClick();
        assertEquals(String.valueOf(start), text(app, R.id.lblTemperature));
        // Taps up once for each degree below 80; from 72 that is 8 taps, ending at 80.
        for (int degree = start; degree < 80; degree++) {
            app.findViewById(R.id.btnTempUp).performClick();
        }
        assertEquals("80", text(app, R.id.lblTemperature));
        // One more tap past 80 leaves the reading unchanged and raises an alert instead.
        app.findViewById(R.id.btnTempUp).performClick();
        assertEquals("80", text(app, R.id.lblTemperature));
        assertEquals("80 F is the maximum temperature", String.valueOf(shadowOf((AlertDialog) Portal.shownDialog()).getMessage()));
        // Taps down until the reading is back where the test found it.
        for (int degree = 80; degree > start; degree--) {
            app.findViewById(R.id.btnTempDown).performClick();
        }
    }

    @Test
    public void aMemberWithoutTilesIsWelcomedWithTheMessageBoard() {
        ExampleActivity app = Portal.open("735102", true);
        assertEquals("Welcome Luis Gomez!", text(app, R.id.txtHome));
        ListView board = app.findViewById(R.id.lvmessageBoarding);
        // The message board fills later, so the test waits for both of its rows.
        Portal.idleUntil(() -> board.getAdapter() != null && board.getAdapter().getCount() == 2);
        assertEquals(2, board.getAdapter().getCount());
        // The static dashboard field is set to "2" before leaving, and the return through the
        // toolbar must still show the welcome text.
        TorlezaClass.dashboard = "2";
        Portal.choose(app, "Mensajes");
        app.findViewById(R.id.img_toolbar).performClick();
        assertTrue(Portal.shown(app) instanceof DashboardFragment);
        assertEquals("Welcome Luis Gomez!", text(app, R.id.txtHome));
    }
}
