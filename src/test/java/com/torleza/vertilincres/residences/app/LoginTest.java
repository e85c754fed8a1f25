/*
 * Logs in through the real login screen against the local portal and checks each outcome. A known
 * code opens the main screen and fills the static session fields, and surrounding spaces are
 * ignored. An unknown code shows the portal's refusal, and an unreachable address shows a
 * connection error while the screen stays.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    @Test
    public void aResidentsCodeOpensTheAppWithTheirSession() {
        Intent next = Portal.logIn("482913");
        assertEquals(ExampleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", TorlezaClass.UserID);
        assertEquals("Ana Torres", TorlezaClass.NameUserID);
        assertEquals("Lakeview Towers", TorlezaClass.PROJECT_NAME);
        assertEquals("Door Lock Battery", new TorlezaClass().consultaresource("4553"));
        // A resource code with no match yields the empty string, not null.
        assertEquals("", new TorlezaClass().consultaresource("999999"));
    }

    @Test
    public void spacesAroundTheCodeAreNotSentToThePortal() {
        assertEquals(ExampleActivity.class.getName(), Portal.logIn(" 482913 ").getComponent().getClassName());
    }

    @Test
    public void aCodeThePortalDoesNotKnowShowsItsRefusal() {
        assertNull(Portal.logIn("111111"));
        assertEquals("The code you entered is not valid.", Portal.message(Portal.shownDialog()));
    }

    @Test
    public void anUnreachablePortalIsReportedAndTheScreenStays() {
        // Points the app at port 9 on the loopback, so the request itself fails rather than
        // getting a refusal.
        TorlezaClass.PROJECT_URL = "http://127.0.0.1:9/";
        assertNull(Portal.logIn("482913"));
        assertEquals("The server could not be reached. Please try again.", Portal.message(Portal.shownDialog()));
    }
}
