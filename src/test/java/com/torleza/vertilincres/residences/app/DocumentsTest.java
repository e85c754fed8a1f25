/*
 * Checks the documents screen: choosing a category, subcategories, opening a document, search and
 * leaving search, plus the download path for the 561834 login. The documents helper logs in, opens
 * the tile and picks a category from the dialog that appears. After that, rows and tap work on the
 * laid-out children of lv_documents by their shown name. Opened documents are checked through the
 * static TorlezaClass.Target and fileDownload fields and by fetching the file from the local test
 * server.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Documents: categories and subcategories, opening a document, searching and leaving the search. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    /** Opens Documents from its tile and picks that category in the list that opens by itself. */
    private static ExampleActivity documents(String category) {
        // Every caller of this helper logs in as 482913.
        ExampleActivity app = Portal.open("482913", true);
        app.findViewById(R.id.imageButton3).performClick();
        assertTrue(Portal.shown(app) instanceof DocumentsFragment);
        // The category dialog is an androidx AlertDialog, not the platform one, and the test waits
        // until its list holds all three categories.
        Portal.idleUntil(() -> Portal.shownDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((androidx.appcompat.app.AlertDialog) Portal.shownDialog()).getListView().getCount() == 3);
        ListView categories = ((androidx.appcompat.app.AlertDialog) Portal.shownDialog()).getListView();
        for (int i = 0; i < categories.getCount(); i++) {
            // Clicks each entry whose text equals category; a category that is not listed clicks
            // nothing.
            if (categories.getItemAtPosition(i).toString().equals(category)) categories.performItemClick(null, i, i);
        }
        return app;
    }

    private static List<String> rows(ExampleActivity app) {
        // Called with a condition that already holds, only so the call runs before the children
        // are read.
        Portal.idleUntil(() -> true);
        ListView list = app.findViewById(R.id.lv_documents);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    private static void tap(ExampleActivity app, String name) {
        ListView list = app.findViewById(R.id.lv_documents);
        // The index among laid-out children is also used as the adapter position, which matches
        // while the list shows from its first row.
        int row = rows(app).indexOf(name);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    private static void search(ExampleActivity app, String text) {
        // The text is typed between two taps of imb_search, and the tests read results only after
        // the second tap.
        app.findViewById(R.id.imb_search).performClick();
        ((EditText) app.findViewById(R.id.edtxtbusqueda)).setText(text);
        app.findViewById(R.id.imb_search).performClick();
    }

    @Test
    public void aCategoryListsItsDocumentsAndSubcategoriesWhichOpenInTurn() {
        ExampleActivity app = documents("Rules and Regulations");
        assertEquals(List.of("House Rules", "Pool"), rows(app));
        // A subcategory appears as a row and, when tapped, lists its own documents.
        tap(app, "Pool");
        assertEquals(List.of("Pool Rules"), rows(app));
    }

    @Test
    public void aDocumentOpensInTheViewerFromTheCommunitysFiles() throws Exception {
        ExampleActivity app = documents("Rules and Regulations");
        tap(app, "House Rules");
        assertTrue(Portal.shown(app) instanceof BrowserFragment);
        String file = "http://127.0.0.1:8765/graphics/1001/101.pdf";
        // The tapped document's address is left in the static TorlezaClass.Target.
        assertEquals(file, TorlezaClass.Target);
        Portal.idleUntil(() -> shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        // The WebView loads a viewer page that takes the file address as its url parameter, so
        // only the ending of the loaded URL is checked.
        assertTrue(shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("url=" + file));
        try (InputStream in = new URL(file).openStream()) {
            // ISO_8859_1 maps each byte to one char, so the binary file decodes without errors and
            // its "%PDF" header can be checked.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
        ExampleActivity forms = documents("Forms");
        tap(forms, "Guest Parking Pass");
        // This form's address has no file extension.
        assertEquals("http://127.0.0.1:8765/graphics/1001/106", TorlezaClass.Target);
    }

    @Test
    public void aSearchFindsDocumentsByAWordOfTheirNameOrSaysThereAreNone() {
        ExampleActivity app = documents("Meeting Minutes");
        search(app, "form");
        assertEquals(View.GONE, app.findViewById(R.id.sp_categorias).getVisibility());
        // The word may appear anywhere in a name and matches regardless of case, so "form" finds
        // "Pet Registration Form". Searching also hides the category spinner.
        assertEquals(List.of("Pet Registration Form", "Move-in Form"), rows(app));
        search(app, "elevator");
        // A search with no match shows this message and empties the list.
        assertEquals("There are no documents matching this search criteria", Portal.message(Portal.shownDialog()));
        assertEquals(List.of(), rows(app));
    }

    @Test
    public void leavingTheSearchBringsBackTheCategoryAndItsList() {
        ExampleActivity app = documents("Meeting Minutes");
        search(app, "rules");
        app.findViewById(R.id.imb_cancel).performClick();
        // Cancel clears and hides the field, shows the spinner again and lists the category chosen
        // before the search.
        assertEquals("", ((EditText) app.findViewById(R.id.edtxtbusqueda)).getText().toString());
        assertEquals(View.VISIBLE, app.findViewById(R.id.sp_categorias).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.edtxtbusqueda).getVisibility());
        assertEquals(List.of("Annual Meeting 2023"), rows(app));
    }

    @Test
    public void inConnectModeADocumentIsDownloadedAndHandedToAPdfApp() throws Exception {
        ExampleActivity app = Portal.open("561834", true);
        app.findViewById(R.id.imageButton3).performClick();
        assertTrue(Portal.shown(app) instanceof DocumentsFragment);
        // No category is picked here; the test waits until the Pool row is shown.
        Portal.idleUntil(() -> rows(app).contains("Pool"));
        tap(app, "Pool");
        // House Rules is tapped inside the Pool subcategory.
        tap(app, "House Rules");
        // A one-element array holds the intent because a lambda cannot assign to a captured local
        // variable, but it can write into a captured array.
        Intent[] view = {null};
        Portal.idleUntil(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        assertEquals("content", view[0].getData().getScheme());
        // The content URI ends with the downloaded file's name, and that file on disk must start
        // with the PDF header.
        assertEquals(TorlezaClass.fileDownload.getName(), view[0].getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(TorlezaClass.fileDownload.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(Portal.shown(app) instanceof DocumentsFragment);
    }
}
