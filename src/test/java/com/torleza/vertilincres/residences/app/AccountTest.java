/*
 * Exercises the account screens against the portal started once for the class. Each test opens the
 * app with an access code, picks menu entries and fills fields. It then reads the alert, toast or
 * started intent that follows. The portal is shared, so tests that change the phone, language or
 * password set them back before they end.
 */
package com.torleza.vertilincres.residences.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;



import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My account, my information with its notification choices, and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs once for all tests, so a value one test writes on the portal is seen by the tests after
     * it.
     */
    @BeforeClass
    public static void portal() throws Exception {
        Portal.start();
    }

    private static String text(ExampleActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static void type(ExampleActivity app, int id, String text) {
        ((EditText) app.findViewById(id)).setText(text);
    }

    /** The message of the next alert shown, once the progress dialog has gone. */
    private static String alert() {
        // Waits past the "Please wait..." progress dialog so the alert after it is returned;
        // dismissing it lets the next call find the following dialog.
        Portal.idleUntil(() -> Portal.shownDialog() != null && !"Please wait...".equals(Portal.message(Portal.shownDialog())));
        Dialog shown = Portal.shownDialog();
        shown.dismiss();
        return Portal.message(shown);
    }

    private static ExampleActivity account(String code) {
        ExampleActivity app = Portal.open(code, true);
        // The menu label is English for code 482913 and Spanish for the other account, so the code
        // decides which label is looked up.
        assertTrue(Portal.choose(app, code.equals("482913") ? "My Account" : "Mi cuenta") instanceof AccountFragment);
        ListView payments = app.findViewById(R.id.lv_payments);
        // The payments list is filled asynchronously; waiting for its adapter keeps the checks
        // from reading an empty screen.
        Portal.idleUntil(() -> payments.getAdapter() != null);
        return app;
    }

    @Test
    public void aResidentSeesTheirUnitsBalancesOwnerAddressAndPayments() {
        ExampleActivity app = account("482913");
        assertEquals("425.50", text(app, R.id.CurrentBalance));
        assertEquals("425.50", text(app, R.id.Balance120));
        // For this account ly30 is hidden and the 120 balance equals the current balance.
        assertEquals(View.GONE, app.findViewById(R.id.ly30).getVisibility());
        assertEquals("Ana Torres", text(app, R.id.Owner));
        assertEquals("100 Lake Dr Miami, FL 33101", text(app, R.id.BillingAddress));
        ListView payments = app.findViewById(R.id.lv_payments);
        assertEquals(4, payments.getAdapter().getCount());
        // Row 1 is the second payment, whose amount is shown with a minus sign.
        View second = payments.getAdapter().getView(1, null, payments);
        assertEquals("01/10/2024", ((TextView) second.findViewById(R.id.txt_date)).getText().toString());
        assertEquals("-350.00", ((TextView) second.findViewById(R.id.txt_amount)).getText().toString());
    }

    @Test
    public void payOpensThePaymentPageOrSaysPaymentsAreNotAllowed() {
        ExampleActivity app = account("482913");
        app.findViewById(R.id.btn_Pay).performClick();
        WebView page = Portal.shown(app).getView().findViewById(R.id.webview);
        // The payment page is loaded with the unit's id in the query string.
        assertEquals("http://127.0.0.1:8765/assoc/payment.aspx?unitID=12", shadowOf(page).getLastLoadedUrl());
        ExampleActivity guest = account("735102");
        guest.findViewById(R.id.btn_Pay).performClick();
        // The other account gets the refusal in Spanish, its chosen language.
        assertEquals("Esta unidad no admite pagos en línea.", alert());
    }

    @Test
    public void myDetailsAndLanguageAreKeptAndTheScreensFollow() {
        ExampleActivity app = Portal.open("482913", true);
        Portal.choose(app, "My Information");
        type(app, R.id.edt_phone, "12345");
        app.findViewById(R.id.btnSave_Inf).performClick();
        // A 5-digit phone is refused; ten digits are the minimum.
        assertEquals("The phone must contain at least 10 digits", alert());
        type(app, R.id.edt_phone, "3055550124");
        type(app, R.id.edt_email, "ana@new.example");
        ((Switch) app.findViewById(R.id.switchEsp)).setChecked(true);
        app.findViewById(R.id.btnSave_Inf).performClick();
        assertEquals("Your information was saved.", alert());
        Portal.choose(app, "My Account");
        assertEquals("Mi cuenta", text(app, R.id.lblMyAccount));
        // A fresh open checks that the saved email and language survive a new start.
        app = Portal.open("482913", true);
        assertEquals("ana@new.example", TorlezaClass.myEmail);
        Portal.choose(app, "Mi información");
        assertEquals("Mi información", text(app, R.id.txt_myinformation));
        type(app, R.id.edt_email, "ana.torres@mail.example");
        ((Switch) app.findViewById(R.id.switchEng)).setChecked(true);
        app.findViewById(R.id.btnSave_Inf).performClick();
        alert();
    }

    @Test
    public void theMainScreenLoadsTheResidentsOwnInformationFromThePortal() throws Exception {
        Portal.open("482913", true);
        // Changes the phone directly on the portal, so the new activity must show the value it
        // loaded; the phone is set back at the end.
        new URL(TorlezaClass.PROJECT_URL + "system/setUserInformation.aspx?userID=7&phone=3055550188").openStream().close();
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Portal.choose(app, "My Information");
        assertEquals("3055550188", text(app, R.id.edt_phone));
        new URL(TorlezaClass.PROJECT_URL + "system/setUserInformation.aspx?userID=7&phone=3055550124").openStream().close();
    }

    @Test
    public void aNotificationChoiceStaysAndNeedsTheAddressItUses() {
        ExampleActivity app = Portal.open("482913", true);
        Portal.choose(app, "My Information");
        // Waits until the loaded preferences show the SMS button as Mobile.
        Portal.idleUntil(() -> text(app, R.id.btn_p_sms).equals("Mobile"));
        app.findViewById(R.id.btn_p_email).performClick();
        Dialog choice = Portal.shownDialog();
        ((Switch) choice.findViewById(R.id.switch1)).setChecked(true);
        choice.findViewById(R.id.btnSave).performClick();
        assertEquals("eMail", text(app, R.id.btn_p_email));
        // the phone chosen after the mobile is the only one switched on
        app.findViewById(R.id.btn_p_voice).performClick();
        choice = Portal.shownDialog();
        ((Switch) choice.findViewById(R.id.switch1)).setChecked(true);
        ((Switch) choice.findViewById(R.id.switch2)).setChecked(true);
        // The voice dialog allows one phone, so switching on switch2 turns switch1 off.
        assertFalse(((Switch) choice.findViewById(R.id.switch1)).isChecked());
        choice.findViewById(R.id.btnSave).performClick();
        type(app, R.id.edt_mobile, "3055550123");
        app.findViewById(R.id.btnSave_Not).performClick();
        // Ten digits are refused for the mobile, which needs 11.
        assertEquals("The mobile must contain at least 11 digits", alert());
        type(app, R.id.edt_mobile, "13055550123");
        app.findViewById(R.id.btnSave_Not).performClick();
        assertEquals("Your notification preferences were saved.", alert());
        // Leaving My Information and coming back reloads the choices from the portal, which must
        // still show the email choice.
        app.findViewById(R.id.img_toolbar).performClick();
        Portal.shown(app);
        Portal.choose(app, "My Information");
        Portal.idleUntil(() -> text(app, R.id.btn_p_email).equals("eMail"));
        assertEquals("eMail", text(app, R.id.btn_p_email));
        type(app, R.id.edt_email, "");
        app.findViewById(R.id.btn_p_email).performClick();
        // With the email cleared the email choice will not open; the SMS choice likewise needs a
        // mobile.
        assertEquals("You must add your email to be able to configure notifications", alert());
        type(app, R.id.edt_mobile, "");
        app.findViewById(R.id.btn_p_sms).performClick();
        assertEquals("You must add at least your cell phone to be able to configure notifications", alert());
        MyInformationFragment screen = (MyInformationFragment) Portal.shown(app);
        // Returns true for the notification address and false for the other one.
        assertTrue(screen.setXMLDocInServer(TorlezaClass.PROJECT_URL + "system/setUserNotification.aspx?userID=7&notificationType=1&sms=1&email=1"));
        assertFalse(screen.setXMLDocInServer(TorlezaClass.PROJECT_URL + "system/setUserNotifications.aspx?userID=7"));
    }

    @Test
    public void contactManagementWritesToTheManagement() {
        ExampleActivity app = Portal.open("482913", true);
        Portal.choose(app, "My Information");
        app.findViewById(R.id.btnContact).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Contact opens an ACTION_SENDTO intent with a mailto address for the management.
        assertEquals("mailto:management@lakeview.example", mail.getDataString());
    }

    private static String change(View screen, String old, String now, String again) {
        ((EditText) screen.findViewById(R.id.txtOldPass)).setText(old);
        ((EditText) screen.findViewById(R.id.txtNewPass)).setText(now);
        ((EditText) screen.findViewById(R.id.txtNewPassAgain)).setText(again);
        screen.findViewById(R.id.button_change).performClick();
        // A mismatched confirmation is reported as a toast; a matching one ends in an alert with
        // the portal's answer.
        return again.equals(now) ? alert() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void thePasswordChangesOnceConfirmedAndThePortalKeepsTheNewOne() {
        ExampleActivity app = Portal.open("482913", true);
        View screen = Portal.choose(app, "Change Password").getView();
        // The confirmation differs only in case, and it is still refused.
        assertEquals("The new password confirmation is invalid, Verify", change(screen, "lake2024", "n3w", "N3W"));
        assertEquals("Your password was changed.", change(screen, "lake2024", "n3w", "n3w"));
        // After the change the old password is refused; the last change puts it back so later
        // sign-ins with it still work.
        assertEquals("The current password is not correct.", change(screen, "lake2024", "again", "again"));
        assertEquals("Your password was changed.", change(screen, "n3w", "lake2024", "lake2024"));
    }

    @Test
    public void theChangePasswordActivityChangesItToo() {
        Portal.open("735102", true);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View content = screen.getWindow().getDecorView();
        // The same rules hold in the activity for the other account, whose password is put back at
        // the end.
        assertEquals("The new password confirmation is invalid, Verify", change(content, "gomez9", "a", "b"));
        assertEquals("Your password was changed.", change(content, "gomez9", "g2", "g2"));
        assertEquals("Your password was changed.", change(content, "g2", "gomez9", "gomez9"));
        ((Button) screen.findViewById(R.id.button_cancel)).performClick();
        // Cancel starts the main activity.
        assertEquals(ExampleActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
