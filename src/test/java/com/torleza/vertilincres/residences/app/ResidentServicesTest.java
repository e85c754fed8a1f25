/*
 * Checks the resident ID, contact page, security cameras and marketplace screens against the local
 * portal, using native graphics so that bitmaps hold real pixels. open starts a session, picks a
 * drawer entry and settles pending fragment transactions. tap clicks a view and reports the
 * started intent as its action followed by its data. The QR test decodes the shown bitmap with
 * ZXing and compares the text. market waits for the business grid and the tag row, then clicks the
 * matching tag; name renders one grid cell to read its caption. One test edits the COMPANIES table
 * through TorlezaClass to blank a telephone, then reopens the business.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The resident ID with its QR code, the contact page, the security cameras and the marketplace. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResidentServicesTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
        AppHost.imagesAsStreams();
    }

    /** Logs Ana in and opens the drawer entry with that caption. */
    private static ExampleActivity open(String caption) {
        ExampleActivity app = Portal.open("482913", true);
        Portal.choose(app, caption);
        settle(app);
        return app;
    }

    private static void settle(ExampleActivity app) {
        // executePendingTransactions returns true when it ran something, so the looper is pumped
        // until a call finds nothing left to run.
        Portal.idleUntil(() -> !app.getSupportFragmentManager().executePendingTransactions());
    }

    private static String text(ExampleActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /**
     * Returns the started intent as its action, a space and its data. The replace drops a space
     * after "tel:" so a number stored with a leading space still compares equal. Throws
     * NullPointerException if the click started nothing or the intent has no data.
     */
    private static String tap(ExampleActivity app, int id) {
        app.findViewById(id).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getAction() + " " + next.getData().toString().replace("tel: ", "tel:");
    }

    @Test
    public void theResidentIdShowsWhoTheyAreAndACodeThatReadsBackAsThem() throws Exception {
        ExampleActivity app = open("My ID");
        assertEquals("Ana Torres 4B Resident", text(app, R.id.txt_name) + " " + text(app, R.id.txt_unidad)
                + " " + text(app, R.id.txt_userType));
        // Reads the QR image back from the ImageView's drawable; under NATIVE graphics mode its
        // bitmap holds the real pixels.
        Bitmap qr = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.imgQR2)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Copies the ARGB pixels into the array RGBLuminanceSource expects, then binarizes them
        // with HybridBinarizer. QRCodeReader.decode throws if it finds no code.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("1001-12-7", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void theContactPageCallsWritesAndOpensTheWebsite() {
        ExampleActivity app = open("Front Desk");
        assertEquals("Lakeview Towers front desk\nOpen every day from 7 am to 11 pm", text(app, R.id.textView2));
        assertEquals("android.intent.action.DIAL tel:3055550100", tap(app, R.id.txtfont5));
        assertEquals("android.intent.action.SENDTO mailto:frontdesk@lakeview.example", tap(app, R.id.txtfont4));
        // The website entry stays inside the app: it opens the browser fragment and stores the
        // address in TorlezaClass.Target.
        app.findViewById(R.id.txtfont3).performClick();
        settle(app);
        assertEquals(BrowserFragment.class, app.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        assertEquals("https://lakeview.example/", TorlezaClass.Target);
    }

    @Test
    public void theCamerasAreListedWithTheirPictures() {
        GridView cameras = open("Security Cameras").findViewById(R.id.gridCameras);
        assertEquals(3, cameras.getAdapter().getCount());
        // The adapter's getView renders the cell directly, with no grid layout pass needed.
        View garage = cameras.getAdapter().getView(1, null, cameras);
        assertEquals("Garage", ((TextView) garage.findViewById(R.id.listitemTextView1)).getText().toString());
        assertNotNull(((ImageView) garage.findViewById(R.id.listitemImageView)).getDrawable());
    }

    @Test
    public void aCameraIsWatchedAndBackLeadsToTheList() {
        ExampleActivity app = open("Security Cameras");
        ((GridView) app.findViewById(R.id.gridCameras)).performItemClick(null, 1, 0);
        settle(app);
        assertEquals("Garage", text(app, R.id.txtTitulo));
        // The web view is expected to load the camera's page from the local portal.
        assertEquals("http://127.0.0.1:8765/mobile/cameras/garage.htm",
                shadowOf((WebView) app.findViewById(R.id.webview)).getLastLoadedUrl());
        app.findViewById(R.id.btnback).performClick();
        settle(app);
        // Back brings the camera grid into view again.
        assertNotNull(app.findViewById(R.id.gridCameras));
    }

    /** Opens the marketplace and taps the tag with that name; the businesses then shown. */
    private static GridView market(ExampleActivity app, String tag) {
        // Waits for the grid's adapter first, then for the tag row to lay out children, because
        // tags are found by scanning child views.
        GridView businesses = app.findViewById(R.id.gridMarket);
        Portal.idleUntil(() -> businesses.getAdapter() != null);
        RecyclerView tags = app.findViewById(R.id.recicler_market);
        Portal.idleUntil(() -> tags.getChildCount() > 0);
        // Only laid-out RecyclerView children are scanned. A tag that is absent or off screen is
        // silently not clicked, and the grid keeps its previous filter.
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView button = tags.getChildAt(i).findViewById(R.id.btn);
            if (tag.equals(button.getText().toString())) {
                button.performClick();
                break;
            }
        }
        return businesses;
    }

    private static String name(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.listitemTextView1)).getText().toString();
    }

    @Test
    public void theMarketplaceIsFilteredByATag() {
        ExampleActivity app = open("Marketplace");
        // Just In lists all three businesses, while Health narrows the grid to one.
        GridView all = market(app, "Just In");
        assertEquals(3, all.getAdapter().getCount());
        GridView health = market(app, "Health");
        assertEquals(1, health.getAdapter().getCount());
        assertEquals("Lake Clinic", name(health, 0));
    }

    @Test
    public void aBusinessShowsItsPromotionAndIsCalledVisitedAndFound() {
        ExampleActivity app = open("Marketplace");
        GridView services = market(app, "Services");
        assertEquals("Happy Paws", name(services, 0));
        services.performItemClick(null, 0, 0);
        settle(app);
        // Title and condition are joined with a space before the comparison.
        assertEquals("First grooming 20% off One per pet.", text(app, R.id.txtTitulo) + " " + text(app, R.id.txtCondition));
        assertEquals("android.intent.action.DIAL tel:3055550333", tap(app, R.id.txtfont5));
        assertEquals("android.intent.action.VIEW https://happypaws.example/grooming", tap(app, R.id.txtfont3));
        assertEquals("android.intent.action.VIEW http://maps.google.co.in/maps?q=7 Bay Rd, Miami FL",
                tap(app, R.id.txtfont4));

        // a business without a phone still shows its promotion's link and its map
        ExampleActivity again = open("Marketplace");
        market(again, "Just In");
        // A new TorlezaClass, with miact set to the open activity, is used to write to the table.
        // It blanks the telephone of company 303.
        TorlezaClass db = new TorlezaClass();
        db.miact = again;
        db.updateFieldValue("COMPANIES", "telephone", "", "companyID", "303");
        // Choosing the Services tag again rebuilds the grid, so the business is read from the
        // table after the change.
        market(again, "Services").performItemClick(null, 0, 0);
        settle(again);
        assertEquals("android.intent.action.VIEW https://happypaws.example/grooming", tap(again, R.id.txtfont3));
        assertEquals("android.intent.action.VIEW http://maps.google.co.in/maps?q=7 Bay Rd, Miami FL",
                tap(again, R.id.txtfont4));
    }
}
