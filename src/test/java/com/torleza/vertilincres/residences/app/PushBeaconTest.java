/*
 * Drives the Firebase messaging service, the campaign dialog activity, beacon ranging and the
 * notification service under Robolectric, against a local portal started once for the class. Each
 * test opens a session through Portal and feeds in one input: a new token, a data-only push, a
 * ranged beacon or a started service. It then pumps the main looper with Portal.idleUntil until
 * the expected effect appears. push turns key/value pairs into a RemoteMessage, hands it to a
 * newly created service and returns the activity intent that service started, which the test then
 * launches itself. Static fields on TorlezaClass carry the token and device state from the service
 * to the assertions.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Push tokens and messages, the campaign dialog, beacon actions and the polled notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushBeaconTest {

    /**
     * Runs once before any test, because every test here needs the portal to answer the HTTP calls
     * made by the app and by read.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * Each call builds and creates a new service instance, so no state is kept on the service
     * object between messages. Lasting effects show up only in TorlezaClass statics or in started
     * activities.
     */
    private static MyFirebaseMessagingService firebase() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Takes alternating keys and values, so pairs must have an even length; an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1]. For example, push("title", "Visitor",
     * "module", "Visitors") adds two data entries. Returns the next activity intent the
     * application started, or null if the service started none.
     */
    private static Intent push(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("portal@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) message.addData(pairs[i], pairs[i + 1]);
        firebase().onMessageReceived(message.build());
        // getNextStartedActivity takes the intent off the shadow's queue, so each push must be
        // read before the next one is sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewTokenRegistersTheDeviceWithThePortal() {
        Portal.open("482913", true);
        // Setting deviceID to "0" gives the wait below a sentinel: registration counts as done
        // once the field holds any other value.
        TorlezaClass.deviceID = "0";
        firebase().onNewToken("token-1");
        // Registration runs asynchronously, so the looper is pumped until the device ID changes
        // instead of asserting at once.
        Portal.idleUntil(() -> !"0".equals(TorlezaClass.deviceID));
        assertEquals("token-1", TorlezaClass.token);
        assertNotEquals("0", TorlezaClass.deviceID);
        // Checks on the portal side, using the ID the app stored, that the token reached the
        // device record.
        String device = read("system/getMobileDevice.aspx?userID=7&deviceID=" + TorlezaClass.deviceID);
        assertTrue(device, device.contains("deviceToken=\"token-1\""));
        // Pulls out the word-character value quoted after deviceUUID=. If that attribute is
        // missing, replaceAll leaves the whole response unchanged and the next lookup fails.
        String uuid = device.replaceAll(".*deviceUUID=\"(\\w+)\".*", "$1");
        assertTrue(read("prod/getfirebasetoken?userName=" + uuid).contains("\"newToken\": \"token-1\""));
    }

    /**
     * Fetches PROJECT_URL plus the call as UTF-8 text. Any I/O failure returns an empty string, so
     * a failed request surfaces as a failed contains assertion, not as an exception.
     */
    private static String read(String call) {
        try (InputStream in = new URL(TorlezaClass.PROJECT_URL + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void aMessageWithModuleVisitorsOpensTheVisitorList() {
        Portal.open("482913", true);
        // click_action names the activity the service starts, and module picks the screen inside
        // it.
        Intent next = push("title", "Visitor", "body", "Your guest is here", "module", "Visitors", "click_action", "ExampleActivity");
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, next).setup().get();
        // The fragment is attached only after the activity settles, so the test waits until the
        // container holds one.
        Portal.idleUntil(() -> app.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        Fragment shown = app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof VisitorsFragment);
    }

    @Test
    public void aCampaignShowsItsDialogAndGoOpensTheApp() {
        Portal.open("482913", true);
        // With no module, click_action alone routes this push to the campaign dialog activity.
        Intent next = push("title", "Pool party", "body", "Saturday at noon", "click_action", "StartCompaignDialogActivity");
        StartCompaignDialogActivity campaign = Robolectric.buildActivity(StartCompaignDialogActivity.class, next).setup().get();
        // This is the AppCompat AlertDialog, so its title view is found by the AppCompat
        // alertTitle id.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) Portal.shownDialog();
        assertEquals("Pool party", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.findViewById(R.id.btnGo).performClick();
        assertEquals(ExampleActivity.class.getName(), shadowOf(campaign).getNextStartedActivity().getComponent().getClassName());
        // A second instance built from the same intent tests Discard on a fresh dialog.
        StartCompaignDialogActivity discarded = Robolectric.buildActivity(StartCompaignDialogActivity.class, next).setup().get();
        Portal.shownDialog().findViewById(R.id.btnDiscard).performClick();
        // Finishing can be posted, so the looper is pumped until the activity reports that it is
        // finishing.
        Portal.idleUntil(discarded::isFinishing);
        assertTrue(discarded.isFinishing());
    }

    @Test
    public void aRangedBeaconWhoseActionIsATextShowsIt() {
        AppHost.device();
        ExampleActivity app = Portal.open("264810", true);
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Portal.idleUntil(() -> true);
        // each answer (location, then Bluetooth) takes effect at once
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT}) {
            // Each pass checks that the most recent request names the permission the loop expects
            // at this point in the order.
            ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            // The permission is granted in the shadow application before the result is delivered,
            // so any check the activity makes on receiving it sees the grant.
            shadowOf(app.getApplication()).grantPermissions(permission);
            app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // another beacon ranged first leaves the lobby's own approach to be seen
        AppHost.rangeBeacon("1001", "8", -80);
        // Both beacons share major 1001 and a signal of -80. The second one, minor 7, is the lobby
        // beacon whose action the test expects to see.
        AppHost.rangeBeacon("1001", "7", -80);
        // Waits until the beacon's action appears as a framework AlertDialog.
        Portal.idleUntil(() -> Portal.shownDialog() instanceof AlertDialog);
        assertEquals("Welcome to the lobby", Portal.message(Portal.shownDialog()));
        // an interrupted request answers with no results
        app.onRequestPermissionsResult(2, new String[0], new int[0]);
    }

    @Test
    public void theDashboardStartsTheServiceThatShowsTheHostsNotification() {
        Portal.open("482913", true);
        // Opening the dashboard should have started the notification service; its intent is taken
        // from the application's queue of started services.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceNotification.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test creates the
        // service itself and starts it with flags 0 and start ID 1.
        ServiceController<ServiceNotification> service = Robolectric.buildService(ServiceNotification.class, started).create().startCommand(0, 1);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The looper is pumped until the notification manager holds at least one notification.
        Portal.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The service's lifecycle is ended before the assertion. The Notification object already
        // read is not affected.
        service.destroy();
        assertEquals("Water will be shut off on Tuesday from 9 to 11", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
