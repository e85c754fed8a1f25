/*
 * Walks maintenance and concierge requests end to end against the local portal: the empty list, a
 * new request with a gallery photo and a signed waiver, a message on a request, and a
 * cancellation. Tests run in name order (NAME_ASCENDING) and depend on each other, because the
 * portal keeps what earlier tests created. Test b adds the maintenance request that c opens, and e
 * adds the concierge request that f cancels. Each step clicks through the UI and then pumps the
 * looper with Portal.idleUntil until a list adapter, fragment or dialog appears. submit is the
 * shared path that fills in and sends the new-request form.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Maintenance and concierge requests: the lists, a new request with its photo and waiver, its messages, cancelling. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RequestsTest {

    /**
     * Started once for the whole class, so portal data carries over between the ordered tests.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /**
     * Returns the list only once its adapter is set; without this wait, getCount would be read
     * from a list that has no adapter.
     */
    private static ListView list(ExampleActivity app, int id) {
        ListView list = app.findViewById(id);
        Portal.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static void drawer(ExampleActivity app, String caption) {
        Portal.choose(app, caption);
    }

    /** New Request, the first service, a description and a gallery photo, Submit; what the screen then shows. */
    private static void submit(ExampleActivity app, String description) throws Exception {
        // The form needs the services list, so the helper waits until TorlezaClass.servicios has
        // rows before it fills anything in.
        app.findViewById(R.id.btn_newRequest).performClick();
        Portal.shown(app);
        Portal.idleUntil(() -> TorlezaClass.servicios.getCount() > 0);
        // Granting CAMERA first lets the camera button start its capture activity without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // a photo not taken and a picture with no file add nothing to send
        app.findViewById(R.id.btnUpload).performClick();
        Portal.shownDialog().findViewById(R.id.btnCamera).performClick();
        // Answers the camera with RESULT_CANCELED and no data, which covers the path where no
        // photo is taken.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.findViewById(R.id.btnUpload).performClick();
        Portal.shownDialog().findViewById(R.id.btnGallery).performClick();
        // This content URI is the picture with no file behind it.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        app.findViewById(R.id.btnUpload).performClick();
        Portal.shownDialog().findViewById(R.id.btnGallery).performClick();
        // Writes the Base64-decoded bytes (flag 0 is Base64.DEFAULT) to a temporary .png, so the
        // next gallery result points at a file that exists.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC", 0));
        }
        // The gallery request is read only now, after the file is written, and the result is
        // paired with the intent from the third Gallery tap.
        ShadowActivity.IntentForResult gallery = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) app.findViewById(R.id.edt_email)).setText(description);
        // Submit is clicked last. The caller checks what follows, such as the acknowledgement and
        // waiver dialogs.
        app.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void a_aUnitWithoutRequestsSeesTheEmptyText() {
        // Runs first in name order, so the portal has no requests for this unit yet.
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton4).performClick();
        assertTrue(Portal.shown(app) instanceof MaintenanceFragment);
        assertEquals(0, list(app, R.id.lv_maintenance).getCount());
        // With zero rows the empty-state layout is visible. Test b checks that it becomes GONE
        // once a request exists.
        assertEquals(View.VISIBLE, app.findViewById(R.id.lynotification).getVisibility());
        assertEquals("You have no requests.", ((TextView) app.findViewById(R.id.textView22)).getText().toString());
    }

    @Test
    public void b_aMaintenanceRequestNeedsItsWaiverSignedAndShowsItsPhoto() throws Exception {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton4).performClick();
        Portal.shown(app);
        submit(app, "The sink leaks");
        // Submitting shows an acknowledgement dialog before the waiver dialog.
        Dialog acknowledgement = Portal.shownDialog();
        assertEquals("A technician enters with building staff.",
                ((TextView) acknowledgement.findViewById(R.id.txt_acknowledgement)).getText().toString());
        acknowledgement.findViewById(R.id.btnAccept).performClick();
        Dialog waiver = Portal.shownDialog();
        // Accepting with no signature is refused with a message, and the waiver stays open.
        waiver.findViewById(R.id.btnAccept).performClick();
        assertEquals("Please sign the waiver.", Portal.message(Portal.shownDialog()));
        // Dismissing the message returns to the waiver, which must still be showing for the signed
        // retry.
        Portal.shownDialog().dismiss();
        assertTrue(waiver.isShowing());
        ((EditText) waiver.findViewById(R.id.txt_signature)).setText("Ana Torres");
        waiver.findViewById(R.id.btnAccept).performClick();
        // After a signed waiver the app moves to the photo screen. It lists one photo: only the
        // file-backed gallery pick counted.
        Portal.idleUntil(() -> Portal.shown(app) instanceof MaintenancePhotoFragment);
        assertEquals(1, list(app, R.id.lv_photos).getCount());
        app.findViewById(R.id.btn_back).performClick();
        assertTrue(Portal.shown(app) instanceof MaintenanceFragment);
        ListView requests = list(app, R.id.lv_maintenance);
        assertEquals(1, requests.getCount());
        // One request now exists, so the empty-state layout is hidden.
        assertEquals(View.GONE, app.findViewById(R.id.lynotification).getVisibility());
    }

    @Test
    public void c_aMessageOnARequestJoinsItsThread() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton4).performClick();
        Portal.shown(app);
        // Relies on test b having created the request at position 0.
        ListView requests = list(app, R.id.lv_maintenance);
        // Passes a null view but the row's ID from the adapter, the same ID a real tap would
        // report.
        requests.performItemClick(null, 0, requests.getItemIdAtPosition(0));
        assertTrue(Portal.shown(app) instanceof RequestEditFragment);
        assertEquals("Appliance repair", ((TextView) app.findViewById(R.id.txtService)).getText().toString());
        ((EditText) app.findViewById(R.id.edt_message)).setText("Please come after 5 pm");
        app.findViewById(R.id.btnSubmit).performClick();
        ListView thread = app.findViewById(R.id.lvmes);
        // Waits for the thread list to be rebuilt with exactly one message before reading the
        // confirmation dialog.
        Portal.idleUntil(() -> thread.getAdapter() != null && thread.getAdapter().getCount() == 1);
        assertEquals("Your message was sent.", Portal.message(Portal.shownDialog()));
        assertEquals(1, thread.getAdapter().getCount());
    }

    @Test
    public void e_aConciergeRequestJoinsTheConciergeList() throws Exception {
        ExampleActivity app = Portal.open("482913", true);
        drawer(app, "Concierge");
        submit(app, "Two shirts");
        // Waits for both conditions together: the screen is back on the concierge list, and that
        // list has reloaded with the new request.
        Portal.idleUntil(() -> Portal.shown(app) instanceof ConciergeFragment && list(app, R.id.lv_maintenance).getCount() == 1);
        assertTrue(Portal.shown(app) instanceof ConciergeFragment);
        // Reads column 2 of the first row in the shared cursor. An empty cursor yields "", so the
        // assertion fails as a mismatch, not as an exception.
        assertEquals("Dry cleaning pickup", TorlezaClass.myrsmaintenance.moveToFirst() ? TorlezaClass.myrsmaintenance.getString(2) : "");
    }

    @Test
    public void f_aCancelledRequestLeavesItsList() {
        ExampleActivity app = Portal.open("482913", true);
        drawer(app, "Concierge");
        // Relies on test e's concierge request being the only one in the list.
        ListView requests = list(app, R.id.lv_maintenance);
        assertEquals(1, requests.getCount());
        requests.performItemClick(null, 0, requests.getItemIdAtPosition(0));
        Portal.shown(app);
        app.findViewById(R.id.btnCancel).performClick();
        // Cancelling lands on a MaintenanceFragment, so the drawer is used again to return to the
        // concierge list.
        Portal.idleUntil(() -> Portal.shown(app) instanceof MaintenanceFragment);
        drawer(app, "Concierge");
        assertEquals(0, list(app, R.id.lv_maintenance).getCount());
    }
}
