/*
 * Drives the community calendar and the classifieds board through the app under Robolectric, after
 * Portal.start has run once for the class. Each test logs in with Portal.open and reaches a screen
 * through the calendar or board helper. It then finds list rows by the text they show and taps
 * views inside them. The row and rowIndex helpers rebuild rows from the list's adapter rather than
 * reading laid-out children, so a check sees the adapter's current data. Dialogs are reached
 * through the dialog helper, which waits until the shown one is an AlertDialog.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community calendar and the classifieds board. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Runs once before any test of the class, so every test shares what Portal.start set up.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /** The row of the list showing text in the view with that id, built afresh as the list would. */
    private static View row(ListView list, int id, String text) {
        // Waits until the adapter exists and some row shows the text. Without this, a search right
        // after a tap could run before the data arrives and return -1.
        Portal.idleUntil(() -> list.getAdapter() != null && rowIndex(list, id, text) >= 0);
        // Passing null as the recycled view makes the adapter build a new row, so the returned
        // view is not the one on screen. Clicking views inside it still runs the listeners the
        // adapter set on them.
        return list.getAdapter().getView(rowIndex(list, id, text), null, list);
    }

    /**
     * Scans rows in adapter order and returns the first whose TextView with the id equals text
     * exactly, or -1 when none does. Each row is built afresh, so the cost grows with the list's
     * length.
     */
    private static int rowIndex(ListView list, int id, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Waits until the shown dialog is an AlertDialog, so an earlier or different dialog is not
        // returned.
        Portal.idleUntil(() -> Portal.shownDialog() instanceof AlertDialog);
        return (AlertDialog) Portal.shownDialog();
    }

    private static ListView calendar(ExampleActivity app) {
        // Picks the menu entry and checks that it opened the calendar fragment before the list is
        // looked up.
        assertTrue(Portal.choose(app, "Community Calendar") instanceof CommunityCalendarFragment);
        return app.findViewById(R.id.lv_facilities);
    }

    @Test
    public void theCalendarListsTodaysEventsAndShowsAnEventsDetails() {
        ListView events = calendar(Portal.open("482913", true));
        View pool = row(events, R.id.txt_evento, "Pool party");
        // Only the prefix is checked, so any date may follow it.
        assertTrue(text(pool, R.id.txtFecha).startsWith("Starts on "));
        // The click goes to lyinfo inside the row, and that is what opens the details dialog.
        pool.findViewById(R.id.lyinfo).performClick();
        AlertDialog info = dialog();
        assertEquals("Music and snacks by the pool.", text(info.getWindow().getDecorView(), R.id.lblDescription));
        assertEquals("Please confirm your attendance", text(info.getWindow().getDecorView(), R.id.lblRSVP));
    }

    @Test
    public void aResidentConfirmsAnEventAndSeesItConfirmed() {
        ListView events = calendar(Portal.open("482913", true));
        row(events, R.id.txt_evento, "Pool party").findViewById(R.id.lyinfo).performClick();
        // The dialog's custom views live in its window's decor view, so their ids are looked up
        // there.
        View info = dialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_confirmed).getVisibility());
        info.findViewById(R.id.btn_confirmed).performClick();
        // Confirming asks again in a second AlertDialog, and its positive button commits the
        // choice.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Portal.idleUntil(() -> "You confirmed your attendance".equals(Portal.message(Portal.shownDialog())));
        assertEquals("You confirmed your attendance", Portal.message(Portal.shownDialog()));
        // The row is rebuilt after the confirmation, so the status shown comes from the adapter's
        // updated data.
        assertEquals("Confirmed", text(row(events, R.id.txt_evento, "Pool party"), R.id.txtEstado));
    }

    private static ListView board(ExampleActivity app) {
        Portal.shown(app);
        app.findViewById(R.id.imageButton5).performClick();
        assertTrue(Portal.shown(app) instanceof ClassifiedFragment);
        return app.findViewById(R.id.ljust);
    }

    @Test
    public void theBoardListsAdsAndGroupsThemByCategory() {
        ExampleActivity app = Portal.open("482913", true);
        ListView ads = board(app);
        assertEquals("$ 150.00", text(row(ads, R.id.txttitle, "Oak dining table"), R.id.txt_price));
        // An ad without a price hides its price field instead of showing it empty.
        assertEquals(View.GONE, row(ads, R.id.txttitle, "Guitar lessons").findViewById(R.id.txt_price).getVisibility());
        // a row recycled from one with a picture does not keep that picture
        View recycled = ads.getAdapter().getView(rowIndex(ads, R.id.txttitle, "Guitar lessons"), row(ads, R.id.txttitle, "Oak dining table"), ads);
        assertEquals(null, recycled.findViewById(R.id.lyfondo).getBackground());
        RecyclerView chips = app.findViewById(R.id.recicler_market);
        // A RecyclerView creates view holders only once it is measured and laid out. The exact
        // 2000 by 200 size is wide enough that position 2 gets a holder; otherwise
        // findViewHolderForAdapterPosition would return null.
        chips.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 2000, 200);
        // Position 2 of the chips must read For sale, and the click below selects that chip.
        assertEquals("For sale", text(chips.findViewHolderForAdapterPosition(2).itemView, R.id.btn));
        chips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn).performClick();
        ExpandableListAdapter groups = ((android.widget.ExpandableListView) app.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        assertEquals("Furniture", groups.getGroup(0));
        // The last child of the first group, found through getChildrenCount(0) - 1, must equal the
        // string "1".
        assertEquals("1", groups.getChild(0, groups.getChildrenCount(0) - 1));
        // a category closed by the user opens again
        android.widget.ExpandableListView categories = app.findViewById(R.id.expandableListView);
        // Collapsing and then expanding checks that a group closed by the user can be reopened.
        categories.collapseGroup(0);
        categories.expandGroup(0);
        assertTrue(categories.isGroupExpanded(0));
    }

    @Test
    public void aPendingAdNamesWhoPostedItAndItsCommentsShowItsPicture() {
        ExampleActivity app = Portal.open("482913", true);
        ListView ads = board(app);
        // The returned row is not used; the call only waits until the board has loaded before the
        // chips are measured.
        row(ads, R.id.txttitle, "Oak dining table");
        RecyclerView chips = app.findViewById(R.id.recicler_market);
        chips.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 2000, 200);
        // Selects the chip at position 1, after which the Old TV row, with the name of whoever
        // posted it, is expected in the list.
        chips.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn).performClick();
        assertEquals("Ana Torres", text(row(ads, R.id.txttitle, "Old TV"), R.id.txt_Posted));
        row(ads, R.id.txttitle, "Old TV").findViewById(R.id.lycontent).performClick();
        // Inside the opened ad, the comments button leads to a screen whose gridphoto adapter
        // holds one picture.
        Portal.shown(app).getView().findViewById(R.id.btn_comments).performClick();
        assertEquals(1, ((android.widget.GridView) Portal.shown(app).getView().findViewById(R.id.gridphoto)).getAdapter().getCount());
    }

    @Test
    public void anotherResidentsAdShowsItsPicturesContactsAndCountsTheView() {
        ExampleActivity app = Portal.open("482913", true);
        View ad = row(board(app), R.id.txttitle, "Oak dining table");
        // Strips every non-digit from the view counter, so "View 12 times" gives 12.
        int views = Integer.parseInt(text(ad, R.id.txt_view).replaceAll("\\D", ""));
        ad.findViewById(R.id.lycontent).performClick();
        ClassifiedDetailFragment detail = (ClassifiedDetailFragment) Portal.shown(app);
        // Opening the detail fills the static TorlezaClass.lphotos list, which the test reads
        // directly.
        assertEquals(2, TorlezaClass.lphotos.size());
        // The landline row is hidden, while the mobile row tapped next starts an intent carrying
        // its number.
        assertEquals(View.GONE, app.findViewById(R.id.lytelphone).getVisibility());
        app.findViewById(R.id.lycelphone).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        // trim drops any spaces around the number taken from the intent's URI.
        assertEquals("3055550177", dial.getData().getSchemeSpecificPart().trim());
        app.findViewById(R.id.img_toolbar).performClick();
        // Going back through the toolbar and rebuilding the board shows the count one higher; for
        // example, 12 becomes "View 13 times".
        assertEquals("View " + (views + 1) + " times", text(row(board(app), R.id.txttitle, "Oak dining table"), R.id.txt_view));
    }

    @Test
    public void aCommentOnAnotherResidentsAdShowsUnderIt() {
        ExampleActivity app = Portal.open("482913", true);
        row(board(app), R.id.txttitle, "Oak dining table").findViewById(R.id.lycontent).performClick();
        assertTrue(Portal.shown(app) instanceof ClassifiedDetailFragment);
        // The add button opens an AlertDialog with the txtmessage field, and its positive button
        // posts the note.
        app.findViewById(R.id.btn_AddComentario).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.txtmessage)).setText("Would you take 120?");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView notes = app.findViewById(R.id.lvcomentarios);
        // The new note's row names the logged-in resident as its author.
        assertEquals("Ana Torres", text(row(notes, R.id.txt_note, "Would you take 120?"), R.id.txt_user));
    }

    @Test
    public void aResidentPostsAnAdThenEditsItAndSeesItsComments() {
        ExampleActivity app = Portal.open("482913", true);
        board(app);
        app.findViewById(R.id.btnPost).performClick();
        assertTrue(Portal.shown(app) instanceof ClassifiedAddFragment);
        // On a new ad the form hides the comments button.
        assertEquals(View.GONE, app.findViewById(R.id.btn_comments).getVisibility());
        ((EditText) app.findViewById(R.id.txt_Title)).setText("Red bike");
        ((EditText) app.findViewById(R.id.txt_Price)).setText("35");
        app.findViewById(R.id.btn_save).performClick();
        // Saving returns to the board only later, so the test waits for ClassifiedFragment before
        // reading rows.
        Portal.idleUntil(() -> Portal.shown(app) instanceof ClassifiedFragment);
        View posted = row(app.findViewById(R.id.ljust), R.id.txttitle, "Red bike");
        // A typed price of "35" is shown with two decimals after "$ ".
        assertEquals("$ 35.00", text(posted, R.id.txt_price));
        posted.findViewById(R.id.lycontent).performClick();
        // Tapping one's own ad opens the same add form, now filled for editing, instead of the
        // detail screen.
        assertTrue(Portal.shown(app) instanceof ClassifiedAddFragment);
        // The form shows the stored price with two decimals, and the body left blank when posting
        // stays empty.
        assertEquals("35.00", text(app.findViewById(R.id.container), R.id.txt_Price));
        assertEquals("", text(app.findViewById(R.id.container), R.id.txt_Body));
        ((EditText) app.findViewById(R.id.txt_Price)).setText("30");
        app.findViewById(R.id.btn_save).performClick();
        Portal.idleUntil(() -> Portal.shown(app) instanceof ClassifiedFragment);
        // The row is looked up again because the board was rebuilt after the second save.
        posted = row(app.findViewById(R.id.ljust), R.id.txttitle, "Red bike");
        assertEquals("$ 30.00", text(posted, R.id.txt_price));
        posted.findViewById(R.id.lycontent).performClick();
        // On the edit form, the comments button now leads to the comments screen.
        Portal.shown(app).getView().findViewById(R.id.btn_comments).performClick();
        assertTrue(Portal.shown(app) instanceof ClassifiedCommentsFragment);
    }
}
