/*
 * Exercises one seeded resident's inbox against the local portal: listing, detail, reply,
 * attachments, the HTML view, the in-app browser and deletion. Tests run in name order and share
 * the portal's data, so each relies on what earlier ones left. The inbox holds three messages
 * until h removes one, and z, sorted last, empties it. Helpers log in, open the inbox from the
 * dashboard, wait for its list and confirm whatever dialog is showing.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.Collections;
import java.util.Map;

/** Messages of the seed's resident 482913, read, answered and deleted in this order, and the web viewer. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    private static String text(ExampleActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The inbox, once its list is filled. */
    private static ListView inbox(ExampleActivity app) {
        // Called first to flush pending fragment transactions, so the inbox's list view exists
        // before it is looked up.
        Portal.shown(app);
        ListView list = app.findViewById(R.id.lv_messages);
        // The list counts as ready once an adapter is set and no dialog is showing, which also
        // waits out a loading dialog.
        Portal.idleUntil(() -> list.getAdapter() != null && Portal.shownDialog() == null);
        return list;
    }

    /** Logs in, opens the inbox from the dashboard and the message of that row. */
    private static ExampleActivity open(int row) {
        // Each call logs in again and builds a new activity, so no screen state carries over
        // between tests.
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton31).performClick();
        inbox(app).performItemClick(null, row, 0);
        assertTrue(Portal.shown(app) instanceof MessageDetailFragment);
        // The detail counts as loaded once the sender field has text.
        Portal.idleUntil(() -> text(app, R.id.txt_from).length() > 0);
        return app;
    }

    /**
     * Presses the positive button of the dialog now showing; with none showing this throws a
     * NullPointerException.
     */
    private static void yes() {
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void a_theListShowsEachMessage() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton31).performClick();
        ListView list = inbox(app);
        // The seed holds three messages, and column 3 of the first cursor row carries the subject
        // that test b sees on the detail screen.
        assertEquals(3, list.getCount());
        assertEquals("Water shut-off on June 12", TorlezaClass.myrsmessage.moveToFirst() ? TorlezaClass.myrsmessage.getString(3) : "");
        assertEquals(View.GONE, app.findViewById(R.id.lynotification).getVisibility());
    }

    @Test
    public void b_aMessageShowsItsSenderDateSubjectAndBody() {
        ExampleActivity app = open(0);
        assertEquals("Management Office", text(app, R.id.txt_from));
        assertEquals("06/10/2024", text(app, R.id.txt_date));
        assertEquals("Water shut-off on June 12", text(app, R.id.txt_subject));
        assertTrue(text(app, R.id.txt_body).startsWith("Water will be off from 9 am to 1 pm"));
    }

    @Test
    public void c_aReplyReachesTheSendersInbox() throws Exception {
        ExampleActivity app = open(0);
        app.findViewById(R.id.btn_reply).performClick();
        ((EditText) Portal.shownDialog().findViewById(R.id.txtmessage)).setText("Thanks & see you");
        ((AlertDialog) Portal.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when the app sets this static flag to "1" or after ten seconds.
        Portal.idleUntil(() -> "1".equals(TorlezaClass.successSendMessage));
        assertEquals("1", TorlezaClass.successSendMessage);
        // The reply is checked on the portal side, in user 1's inbox, which must name this
        // resident as sender and show the subject prefixed with "RE: ".
        String office = get(TorlezaClass.PROJECT_URL + "modules/infocenter/messaging/getMessages.aspx?userID=1");
        assertTrue(office, office.contains("from=\"Ana Torres\" fromID=\"7\"") && office.contains("RE: Water shut-off on June 12"));
    }

    @Test
    public void d_oneAttachmentOpensAndOneOfSeveralIsPicked() {
        // Message 1 has a single attachment, so the button opens the browser at once with Target
        // set to its address.
        ExampleActivity app = open(1);
        app.findViewById(R.id.btn_attachments).performClick();
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        assertEquals(TorlezaClass.PROJECT_URL + "modules/infocenter/messaging/attachments/2/invitation.pdf", TorlezaClass.Target);

        app = open(0);
        app.findViewById(R.id.btn_attachments).performClick();
        // Message 0 has two attachments, so a picker dialog lists them instead.
        ListView files = Portal.shownDialog().findViewById(R.id.list_);
        assertEquals(2, files.getCount());
        // The list has not been laid out, so populateItems creates the row views that
        // getChildAt(1) needs.
        shadowOf(files).populateItems();
        files.getChildAt(1).findViewById(R.id.lymessage).performClick();
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        assertEquals(TorlezaClass.PROJECT_URL + "modules/infocenter/messaging/attachments/1/schedule.pdf", TorlezaClass.Target);
    }

    @Test
    public void e_theHtmlVersionShowsTheBodyWithItsTags() {
        ExampleActivity app = open(1);
        // Message 1's HTML button leaves the detail screen in place, while message 0's opens the
        // browser with its body loaded as data, tags intact.
        app.findViewById(R.id.btn_browser).performClick();
        assertTrue(Portal.shown(app) instanceof MessageDetailFragment);

        app = open(0);
        app.findViewById(R.id.btn_browser).performClick();
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        String page = shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<b>9 am to 1 pm</b>"));
    }

    @Test
    public void f_theBrowserShowsPdfsInTheViewerHandsOnPhoneAndMailAndGoesBack() throws Exception {
        ExampleActivity app = open(1);
        app.findViewById(R.id.btn_attachments).performClick();
        Portal.shown(app);
        WebView web = app.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // PDFs are not loaded directly: the address is the viewer URL from the string resource
        // followed by Target.
        assertEquals(app.getString(R.string.pdf_viewer_url) + TorlezaClass.Target, url);
        assertTrue(get(url).contains("Saturday, 4 pm"));
        assertEquals(View.VISIBLE, app.findViewById(R.id.floatingActionButton).getVisibility());

        // The client takes over tel: and mailto: links by starting dial and send-to activities,
        // and returns false for a portal page so the WebView loads it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:3055550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("mailto:office@mail.example")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(TorlezaClass.PROJECT_URL + "dining.aspx")));

        ((TextView) app.findViewById(R.id.errorTextWeb2)).setText("back");
        assertTrue(Portal.shown(app) instanceof DashboardFragment);
    }

    @Test
    public void g_theLongPressMenuAsksThenLeavesTheMessage() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton31).performClick();
        ListView list = inbox(app);
        // Menu item 1 is the delete entry; confirming it still leaves all three messages, as the
        // count below asserts.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) Portal.shownDialog()).getListView().performItemClick(null, 1, 0);
        assertEquals("Are you sure you want to delete?", Portal.message(Portal.shownDialog()));
        yes();
        assertEquals(3, inbox(app).getCount());
        TorlezaClass.myVisitorID = TorlezaClass.myUserID = "0";   // no visitor chosen, as in a fresh app
        // Menu item 0, confirmed with no visitor chosen, is expected to open the add-visitor
        // screen.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) Portal.shownDialog()).getListView().performItemClick(null, 0, 0);
        yes();
        assertTrue(Portal.shown(app) instanceof AddVisitorFragment);
    }

    @Test
    public void h_deletingOneAfterConfirmingLeavesTheOthers() {
        // After deleting the third row the app returns to the inbox, and the last remaining
        // message is the pool party one.
        ExampleActivity app = open(2);
        app.findViewById(R.id.btn_delete).performClick();
        yes();
        Portal.idleUntil(() -> Portal.shown(app) instanceof MessageFragment);
        assertTrue(Portal.shown(app) instanceof MessageFragment);
        assertEquals(2, inbox(app).getCount());
        assertTrue(TorlezaClass.myrsmessage.moveToLast());
        assertEquals("Pool party on Saturday", TorlezaClass.myrsmessage.getString(3));
    }

    @Test
    public void z_deletingAllAfterConfirmingLeavesTheEmptyText() {
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton31).performClick();
        ListView list = inbox(app);
        app.findViewById(R.id.btn_delete).performClick();
        assertEquals("Are you sure you want to delete all message?", Portal.message(Portal.shownDialog()));
        yes();
        Portal.idleUntil(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, app.findViewById(R.id.lynotification).getVisibility());
        assertEquals("You have no new messages", text(app, R.id.textView22));
    }

    /**
     * A fixed GET main-frame request with a user gesture; only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
