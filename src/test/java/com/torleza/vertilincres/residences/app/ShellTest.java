/*
 * Checks the app shell: the first-run tour, drawer contents for a resident and for a guest, what
 * drawer and toolbar entries open, and the log-off confirmation. drawer reads every top-level
 * caption in the navigation menu, in order. choose fires the entry whose caption matches exactly.
 * page reads the URL last loaded by the web view of the fragment now shown. Expected page
 * addresses are built on PORTAL.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.torleza.vertilincres.residences.app.views.Login;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The first-run tour, the drawer and what its entries open, going home and logging off. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String PORTAL = "http://127.0.0.1:8765/";

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    private static List<String> drawer(ExampleActivity app) {
        Menu menu = ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        List<String> captions = new ArrayList<>();
        // Menu.getItem walks top-level items only; captions inside submenus are not collected.
        for (int i = 0; i < menu.size(); i++) {
            captions.add(menu.getItem(i).getTitle().toString());
        }
        return captions;
    }

    private static void choose(ExampleActivity app, String caption) {
        Menu menu = ((NavigationView) app.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (caption.equals(item.getTitle().toString())) {
                // performIdentifierAction runs the item's action the way a tap would.
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        // A missing caption fails the test and names the caption, instead of silently doing
        // nothing.
        throw new AssertionError("no drawer entry " + caption);
    }

    private static String page(ExampleActivity app) {
        // Throws if the shown fragment has no view or no webview in it.
        return shadowOf((WebView) Portal.shown(app).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void theFirstStartTakesTheTourAndItsPagesThenReturnsToTheApp() {
        // Passing false as the second argument leads this start to the tour instead of the
        // dashboard.
        ExampleActivity app = Portal.open("482913", false);
        Fragment tour = Portal.shown(app);
        assertTrue(tour instanceof Wizard);
        ViewPager pages = tour.getView().findViewById(R.id.container);
        // Three Next taps move from page 0 to page 3, the last of four.
        tour.getView().findViewById(R.id.intro_btn_next).performClick();
        tour.getView().findViewById(R.id.intro_btn_next).performClick();
        tour.getView().findViewById(R.id.intro_btn_next).performClick();
        Portal.idleUntil(() -> false);
        assertEquals(3, pages.getCurrentItem());
        assertTrue(pages.getAdapter().getCount() == 4);
        // the pages belong to the tour, not to the activity that outlives it
        assertTrue(app.getSupportFragmentManager().getFragments().stream().noneMatch(page -> page instanceof Wizard.PlaceholderFragment));
        tour.getView().findViewById(R.id.intro_btn_finish).performClick();
        // Finish starts the main activity again.
        assertEquals(ExampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerListsTheMenuThePortalGivesAndHidesMemberEntriesFromGuests() {
        List<String> resident = drawer(Portal.open("482913", true));
        // The first three entries appear in the order the portal gives them.
        assertEquals(List.of("Messages", "Packages", "Visitors"), resident.subList(0, 3));
        assertTrue(resident.containsAll(List.of("Community Rules", "Newsletter", "City Website", "Log Off")));
        List<String> guest = drawer(Portal.open("735102", true));
        assertFalse(guest.contains("Visitors"));
        // The guest session gets a different menu, here with Spanish captions and no Visitors
        // entry.
        assertEquals(List.of("Mensajes", "Paquetes", "Reservaciones"), guest.subList(0, 3));
    }

    @Test
    public void drawerEntriesOpenTheirPagesAndHomeReturnsToTheDashboard() {
        ExampleActivity app = Portal.open("482913", true);
        // The privacy link opens a web page fragment inside the app.
        app.findViewById(R.id.txtprivacy).performClick();
        assertEquals(PORTAL + "mobile/aspx/privacystatement.aspx", page(app));
        // The toolbar image returns to the dashboard.
        app.findViewById(R.id.img_toolbar).performClick();
        assertTrue(Portal.shown(app) instanceof DashboardFragment);
        choose(app, "Newsletter");
        assertEquals(PORTAL + "mobile/aspx/newsletter.aspx", page(app));
        choose(app, "Community Rules");
        // Only the prefix is checked, since the query carries project, user and unit IDs and may
        // go on past them.
        assertTrue(page(app).startsWith(PORTAL + "HTML5_2/index.aspx?projectIndex=1&userID=7&unitID=12"));
        choose(app, "City Website");
        // City Website leaves the app with an ACTION_VIEW intent.
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://city.example/", outside.getDataString());
    }

    @Test
    public void logOffAsksThenShowsTheSignInScreen() {
        ExampleActivity app = Portal.open("482913", true);
        choose(app, "Log Off");
        AlertDialog confirm = (AlertDialog) Portal.shownDialog();
        assertEquals("Are you sure you want to leave?", String.valueOf(shadowOf(confirm).getMessage()));
        // Confirming clears UserID to "0" and starts the sign-in screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Portal.idleUntil(() -> false);
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", TorlezaClass.UserID);
    }
}
