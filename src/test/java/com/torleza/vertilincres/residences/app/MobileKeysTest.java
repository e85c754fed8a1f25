/*
 * Covers mobile-key set-up against the local portal for several login codes. A direct request
 * lists two keys, and a reader tap is then recorded in the portal's key log. A refused request
 * leaves a Retry action. A transfer from another phone is confirmed with the code the portal
 * mailed. Cancelling leaves set-up for the dashboard. Waits poll the fragment container or portal
 * reads and never fail by themselves, so assertions follow them.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.torleza.vertilincres.residences.app.keys.KeysFragment;
import com.torleza.vertilincres.residences.app.license.LicenseActivity;
import com.torleza.vertilincres.residences.app.registration.EndpointSetupFragment;
import com.torleza.vertilincres.residences.app.views.EndpointInfoDialogFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mobile keys of the AAH-UTG residents: set-up with an issued invitation code, key list, a reader opening, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * Reads the container without flushing transactions, which keeps it cheap inside polling
     * conditions where the looper is already being idled.
     */
    private static Fragment shown(ExampleActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void setUpWithTheIssuedCodeListsTheKeysAndAnOpeningReachesTheKeyLog() throws Exception {
        ExampleActivity app = Portal.open("618204", true);
        // Set-up must be resumed, not just added, before its button is pressed.
        Portal.idleUntil(() -> shown(app) instanceof EndpointSetupFragment && shown(app).isResumed());
        app.findViewById(R.id.btnRequestKey).performClick();
        Portal.idleUntil(() -> shown(app) instanceof KeysFragment && ((ListView) app.findViewById(R.id.keysList)).getCount() == 2);
        assertEquals("Main entrance", ((ListView) app.findViewById(R.id.keysList)).getItemAtPosition(0));
        assertTrue(TorlezaClass.HaveKey);

        // After the tap at reader 302, the portal's log for that door is polled until the success
        // text appears.
        ReaderConnectionCallback.tapAtReader(302);
        // The one-element array lets the lambda keep the last log read, which then serves as the
        // assertion message.
        String[] log = {""};
        Portal.idleUntil(() -> (log[0] = keyLog(302)).contains("Opened successfuly"));
        assertTrue(log[0], log[0].contains("userID=\"21\" keyDescription=\"Garage\""));

        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_endpoint_details, 0);
        // The dialog fragment is added through a transaction, so the looper must idle before the
        // tag lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("endpointInfoDialog") instanceof EndpointInfoDialogFragment);
        menu.performIdentifierAction(R.id.action_licenses, 0);
        assertEquals(LicenseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After a second login the static endpoint ID must match the one the app's mobile-keys
        // object reports.
        Portal.logIn("618204");
        assertEquals(app.getMobileKeys().getEndpointInfo().getEndpointId(), TorlezaClass.VLLSEOSEndpointID);
    }

    @Test
    public void aCodeTheStandInRefusesShowsRetry() {
        ExampleActivity app = Portal.open("618205", true);
        Portal.idleUntil(() -> shown(app) instanceof EndpointSetupFragment && shown(app).isResumed());
        app.findViewById(R.id.btnRequestKey).performClick();
        View[] retry = {null};
        // The Retry action exists only once the snackbar is shown, so the lookup itself is the
        // wait condition.
        Portal.idleUntil(() -> (retry[0] = app.findViewById(com.google.android.material.R.id.snackbar_action)) != null);
        assertEquals("Retry", ((TextView) retry[0]).getText().toString());
        assertTrue(shown(app) instanceof EndpointSetupFragment);
    }

    @Test
    public void aKeyOnAnotherPhoneMovesHereWithTheTransferCodeThePortalMailed() {
        ExampleActivity app = Portal.open("618206", true);
        Portal.idleUntil(() -> shown(app) instanceof EndpointSetupFragment && shown(app).isResumed());
        assertEquals(View.VISIBLE, app.findViewById(R.id.btnTransferKey).getVisibility());
        app.findViewById(R.id.btnTransferKey).performClick();
        Portal.idleUntil(() -> app.findViewById(R.id.btnValidationCode).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, app.findViewById(R.id.txtCode).getVisibility());
        // The greedy leading .* keeps the last six digits directly before a closing mail tag:
        // "...code 123456</mail>" gives "123456". With no match the whole response is returned
        // unchanged.
        String code = read("system/getMails.aspx?to=tomas.vidal%40mail.example").replaceAll("(?s).*(\\d{6})</mail>.*", "$1");

        ((EditText) app.findViewById(R.id.txtCode)).setText("x" + code);
        app.findViewById(R.id.btnValidationCode).performClick();
        assertEquals("Code Invalid Type it again", Portal.message(Portal.shownDialog()));
        Portal.shownDialog().dismiss();
        ((EditText) app.findViewById(R.id.txtCode)).setText(code);
        app.findViewById(R.id.btnValidationCode).performClick();
        Portal.idleUntil(() -> shown(app) instanceof KeysFragment && ((ListView) app.findViewById(R.id.keysList)).getCount() == 2);
        assertTrue(TorlezaClass.TransKey);
    }

    @Test
    public void cancelLeavesSetUpForTheDashboard() {
        ExampleActivity app = Portal.open("618206", true);
        Portal.idleUntil(() -> shown(app) instanceof EndpointSetupFragment && shown(app).isResumed());
        app.findViewById(R.id.btnCancel).performClick();
        Portal.idleUntil(() -> shown(app) instanceof DashboardFragment);
        assertTrue(shown(app) instanceof DashboardFragment);
    }

    private static String keyLog(int door) {
        return read("modules/assaabloy/getKeyLog.aspx?door=" + door);
    }

    private static String read(String call) {
        // Uses port 8765, the port Portal starts the server on.
        try (InputStream in = new URL("http://127.0.0.1:8765/" + call).openStream()) {
            // The \A delimiter makes next() return the whole stream. An empty body throws there
            // and, like any failed request, yields "", so a polling caller simply tries again.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }
}
