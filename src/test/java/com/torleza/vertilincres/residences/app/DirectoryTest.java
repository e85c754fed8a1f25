/*
 * Checks the residents directory as two logged-in residents see it: the lists, search, dialling,
 * messaging, favourites and the sharing settings. The helpers read only the rows a ListView has
 * laid out as children. For that reason, directory waits for children to exist and names passes
 * through Portal.idleUntil first. Several tests then log in as the other resident to see the first
 * one's choices from the other side, so they rely on what was saved earlier in the same test.
 * Dialog texts are read and dismissed through alert, and some checks read static TorlezaClass
 * fields the app fills.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The residents directory: the lists, search, calls, messages, favourites and my sharing choices. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /** Logs in and opens the directory from its dashboard tile, once its lists are loaded. */
    private static ExampleActivity directory(String code) {
        ExampleActivity app = Portal.open(code, true);
        app.findViewById(R.id.imageButton2).performClick();
        assertTrue(Portal.shown(app) instanceof DirectoryFragment);
        ListView list = app.findViewById(R.id.lv_directory);
        // All three conditions are needed: the adapter and its items arrive first, and row and
        // names find nothing until the list has laid out child views.
        Portal.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return app;
    }

    private static List<String> names(ExampleActivity app, int list) {
        // Called with a condition that already holds, only so the call runs before the children
        // are read.
        Portal.idleUntil(() -> true);
        ListView lv = app.findViewById(list);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, so rows that are not laid out are missing from the
        // result.
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.txt_fullname)).getText().toString());
        }
        return names;
    }

    private static View row(ExampleActivity app, int list, String name) {
        ListView lv = app.findViewById(list);
        // Matches the full name exactly; a name that is not laid out fails the test with a message
        // naming it.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (((TextView) lv.getChildAt(i).findViewById(R.id.txt_fullname)).getText().toString().equals(name)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    private static String alert() {
        // Waits past the "Please wait..." text and a message equal to "null", so the returned text
        // is the final answer. The dialog is then dismissed so a later call does not read it
        // again.
        Portal.idleUntil(() -> !List.of("null", "Please wait...").contains(Portal.message(Portal.shownDialog())));
        Dialog dialog = Portal.shownDialog();
        String text = Portal.message(dialog);
        dialog.dismiss();
        return text;
    }

    @Test
    public void theDirectoryListsFavouritesApartAndLeavesMeOut() {
        ExampleActivity app = directory("264810");
        Portal.idleUntil(() -> ((ListView) app.findViewById(R.id.lv_fav)).getChildCount() > 0);
        assertEquals(View.VISIBLE, app.findViewById(R.id.lyfav).getVisibility());
        // For this resident the favourite is shown only in the favourites list, not in the main
        // one.
        assertEquals(List.of("Ana Torres"), names(app, R.id.lv_fav));
        // The logged-in resident is not listed.
        assertEquals(List.of("Peter Brown", "Sofia Chen"), names(app, R.id.lv_directory));
        // This row hides the residence field.
        assertEquals(View.GONE, row(app, R.id.lv_directory, "Peter Brown").findViewById(R.id.txt_residence).getVisibility());
    }

    @Test
    public void searchFiltersAsITypeAndAnEmptyFieldBringsAllBack() {
        ExampleActivity app = directory("482913");
        EditText field = app.findViewById(R.id.edtxtbusqueda);
        field.setText("el");
        // Typing "el" leaves only the name starting "Elena", so the match ignores case. Clearing
        // the field brings all three names back.
        assertEquals(List.of("Elena Park"), names(app, R.id.lv_directory));
        field.setText("");
        assertEquals(List.of("Elena Park", "Peter Brown", "Sofia Chen"), names(app, R.id.lv_directory));
    }

    @Test
    public void aNeighbourWhoTakesCallsIsDialled() {
        ExampleActivity app = directory("482913");
        // A neighbour whose call icon is hidden cannot be dialled from the list.
        assertEquals(View.GONE, row(app, R.id.lv_directory, "Peter Brown").findViewById(R.id.img_call).getVisibility());
        row(app, R.id.lv_directory, "Sofia Chen").findViewById(R.id.img_call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping the icon starts an ACTION_DIAL intent with the neighbour's number; trim drops
        // spaces around it.
        assertEquals("3055550145", dial.getData().getSchemeSpecificPart().trim());
    }

    @Test
    public void aMessageToANeighbourReachesTheirInbox() {
        ExampleActivity app = directory("482913");
        assertEquals(View.GONE, row(app, R.id.lv_directory, "Peter Brown").findViewById(R.id.img_email).getVisibility());
        row(app, R.id.lv_directory, "Elena Park").findViewById(R.id.img_email).performClick();
        Dialog dialog = Portal.shownDialog();
        // The message dialog takes the recipient from the tapped row.
        assertEquals("Elena Park", ((TextView) dialog.findViewById(R.id.txtto)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtmessage)).setText("Hello neighbour");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Your message was sent.", alert());
        // Besides the alert, a sent message sets the static TorlezaClass.successSendMessage to
        // "1".
        assertEquals("1", TorlezaClass.successSendMessage);

        // The recipient logs in with 264810 and opens the inbox tile.
        ExampleActivity neighbour = Portal.open("264810", true);
        neighbour.findViewById(R.id.imageButton31).performClick();
        Portal.shown(neighbour);
        ListView inbox = neighbour.findViewById(R.id.lv_messages);
        Portal.idleUntil(() -> inbox.getAdapter() != null && inbox.getCount() > 0);
        // The inbox is held in the static cursor TorlezaClass.myrsmessage. Column 1 holds the
        // sender's name, and column 3 holds a text built from it.
        assertTrue(TorlezaClass.myrsmessage.moveToFirst());
        assertEquals("Ana Torres", TorlezaClass.myrsmessage.getString(1));
        assertEquals("Message from Ana Torres", TorlezaClass.myrsmessage.getString(3));
    }

    @Test
    public void aStarAddsAFavouriteAndTheFilledStarRemovesIt() {
        ExampleActivity app = directory("482913");
        // Tapping the star moves that neighbour from the directory into the favourites list.
        row(app, R.id.lv_directory, "Elena Park").findViewById(R.id.img_start).performClick();
        Portal.idleUntil(() -> ((ListView) app.findViewById(R.id.lv_fav)).getChildCount() > 0);
        assertEquals(List.of("Elena Park"), names(app, R.id.lv_fav));
        assertEquals(List.of("Peter Brown", "Sofia Chen"), names(app, R.id.lv_directory));
        // The filled star in favourites removes the neighbour, and with no favourites left the
        // favourites block is hidden.
        row(app, R.id.lv_fav, "Elena Park").findViewById(R.id.img_start).performClick();
        Portal.idleUntil(() -> app.findViewById(R.id.lyfav).getVisibility() == View.GONE);
        assertEquals(List.of("Elena Park", "Peter Brown", "Sofia Chen"), names(app, R.id.lv_directory));
    }

    @Test
    public void mySharingChoicesAreSavedShownAgainAndSeenByNeighbours() {
        ExampleActivity app = directory("482913");
        app.findViewById(R.id.settings).performClick();
        assertTrue(Portal.shown(app) instanceof DirectorySettingFragment);
        // Name and residence sharing start switched on for this resident.
        assertTrue(((Switch) app.findViewById(R.id.switch_name)).isChecked());
        assertTrue(((Switch) app.findViewById(R.id.switch_residence)).isChecked());
        app.findViewById(R.id.switch_calls).performClick();
        app.findViewById(R.id.switch_residence).performClick();
        app.findViewById(R.id.btnSave).performClick();
        // Turning calls on without a chosen number makes the first save fail with this alert.
        assertEquals("Select a phone number", alert());
        app.findViewById(R.id.btnChangeNumber).performClick();
        Dialog numbers = Portal.shownDialog();
        // Ticks the first number in the dialog and submits it as the number for calls.
        numbers.findViewById(R.id.checkBox1).performClick();
        numbers.findViewById(R.id.btnSubmit).performClick();
        app.findViewById(R.id.btnSave).performClick();
        // The second save succeeds and returns to the directory.
        assertEquals("Saved Preferences", alert());
        assertTrue(Portal.shown(app) instanceof DirectoryFragment);
        // The calls choice reaches the static TorlezaClass.mycalls only after the save, so the
        // test waits for "1" before reopening the settings.
        Portal.idleUntil(() -> "1".equals(TorlezaClass.mycalls));
        app.findViewById(R.id.settings).performClick();
        Portal.shown(app);
        assertTrue(((Switch) app.findViewById(R.id.switch_calls)).isChecked());
        // Reopened settings show the saved choice and number again.
        assertEquals("3055550124", ((TextView) app.findViewById(R.id.lblNumberForCalls)).getText().toString());

        ExampleActivity neighbour = directory("264810");
        Portal.idleUntil(() -> ((ListView) neighbour.findViewById(R.id.lv_fav)).getChildCount() > 0);
        View ana = row(neighbour, R.id.lv_fav, "Ana Torres");
        // The neighbour now sees the call icon and no residence on this favourite's row.
        assertEquals(View.VISIBLE, ana.findViewById(R.id.img_call).getVisibility());
        assertEquals(View.GONE, ana.findViewById(R.id.txt_residence).getVisibility());
    }

    @Test
    public void callsCannotBeTurnedOnWithoutARegisteredNumber() {
        TorlezaClass.TotalPhones = 0;   // the count of a fresh app: it only ever grows
        ExampleActivity app = directory("264810");
        app.findViewById(R.id.settings).performClick();
        Portal.shown(app);
        // The name switch is toggled twice, so it ends as it began.
        app.findViewById(R.id.switch_name).performClick();
        app.findViewById(R.id.switch_name).performClick();
        // Turning calls on with no registered number is refused at once with this alert.
        app.findViewById(R.id.switch_calls).performClick();
        assertEquals("It does not have registered telephone numbers", alert());
    }

    @Test
    public void theLongPressMenuAsksBeforeEditingAndDeleteDoesNothing() {
        ExampleActivity app = directory("482913");
        DirectoryFragment directory = (DirectoryFragment) Portal.shown(app);
        // Calls the context-menu handler directly with a RoboMenuItem carrying the delete id;
        // confirming delete leaves the directory on screen.
        directory.onContextItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Portal.shown(app) instanceof DirectoryFragment);
        directory.onContextItemSelected(new RoboMenuItem(R.id.edit));
        // Edit asks for confirmation first, and the negative button keeps the directory shown.
        assertEquals("Are you sure you want to modify?", Portal.message(Portal.shownDialog()));
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Portal.shown(app) instanceof DirectoryFragment);
    }
}
