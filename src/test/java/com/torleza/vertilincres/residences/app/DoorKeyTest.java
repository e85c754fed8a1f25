/*
 * Drives the door-key flow against the local portal. The first test is refused a key until a
 * permission is granted, then checks the issued key ID on the open-door screen. The second sets up
 * Bluetooth in the shadow framework, fails an opening while no lock advertises, then opens once
 * one does. Both log in with the same code and share the portal's state, so the second accepts
 * either a fresh request screen or a key already issued.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;


import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import lock.DoorLock;

/** A resident of the SALTO community requests a key (process 5) and opens the door with it. */
@RunWith(RobolectricTestRunner.class)
public class DoorKeyTest {

    /**
     * Portal.start returns at once when a server already answers on its port, so every test class
     * shares one portal.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /** Lets simulated time pass, half a second a step, up to twenty seconds. */
    private static void runUntil(BooleanSupplier done) {
        // Each pass moves the main looper's clock forward 500 ms, so delayed posts fire; 40 passes
        // cap it at 20 000 ms of simulated time. It returns early once done is true and never
        // fails by itself, so callers assert afterwards.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void theRequestAsksForThePermissionThenThePortalIssuesAKey() {
        ExampleActivity app = Portal.open("615204", true);
        assertTrue(Portal.shown(app) instanceof RequestKey);
        app.findViewById(R.id.btnRequestKey).performClick();
        // Without the permission, the first press ends in this refusal dialog.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must activate location permissions to operate the door",
                shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        app.findViewById(R.id.btnRequestKey).performClick();
        Portal.idleUntil(() -> Portal.shown(app) instanceof OpenDoor);
        assertTrue(Portal.shown(app) instanceof OpenDoor);
        // Checking only the prefix keeps the test independent of the rest of the ID the portal
        // issues.
        assertTrue(TorlezaClass.mysmobileKeyID.startsWith("S32-"));
        assertEquals("SALTO key " + TorlezaClass.mysmobileKeyID, ((TextView) app.findViewById(R.id.txtDoorKey)).getText().toString());
    }

    @Test
    public void theDoorOpensWhenInReachAndTheCodeReportsALockOutOfReach() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Binding the BLE service's component hands back the binder of a service Robolectric
        // built, so the app's bindService call connects inside the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, JustinBleService.class), Robolectric.setupService(JustinBleService.class).onBind(null));
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        ExampleActivity app = Portal.open("615204", true);
        // Which screen appears depends on whether the other test already ran; both branches end on
        // the open-door screen.
        if (Portal.shown(app) instanceof RequestKey) {
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
            app.findViewById(R.id.btnRequestKey).performClick();
        } else {
            app.findViewById(R.id.imageButton9).performClick(); // Door Keys: the portal kept the key issued before
        }
        Portal.idleUntil(() -> Portal.shown(app) instanceof OpenDoor);
        TextView status = app.findViewById(R.id.txtDoorStatus);

        app.findViewById(R.id.btnOpenDoor).performClick();
        // Nothing advertises yet, so this first attempt must end in the error dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error 410: no lock in reach", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // From here the lock advertises on the enabled shadow adapter, so the same button now
        // reaches it.
        DoorLock.advertise(bluetooth);
        app.findViewById(R.id.btnOpenDoor).performClick();
        runUntil(() -> status.getText().toString().equals("Door opened"));
        assertEquals("Door opened", status.getText().toString());
        // The lock's newest recorded opening must carry this app's key ID.
        assertEquals(TorlezaClass.mysmobileKeyID, DoorLock.openings().get(DoorLock.openings().size() - 1));
    }
}
