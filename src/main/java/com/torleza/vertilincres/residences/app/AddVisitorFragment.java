/*
 * Screen for adding or editing a visitor: it builds the form, keeps the access-type switches
 * exclusive of one another, and fills the fields either from a picked phone contact or, in edit
 * mode, from a row of the local VISITORS table. Saving runs in a fixed order: LimpiarVariables
 * clears the shared Add_ fields, Validaciones checks the form, LeerDatos and the save handler copy
 * the form into static TorlezaClass fields, and myTorlezaClass.iniciarproceso(9) takes it from
 * there. The resend button uses LeerDatosQR and ResendQR instead, and delete uses
 * iniciarproceso(11). Other code reads this screen's results only through TorlezaClass statics
 * such as the Add_ fields, parkingDuration, parkingDate, ISparking and revokeKey, so each step
 * overwrites what the previous visitor left. The form holds dates as MM/dd/yyyy text, and the
 * nested DatePickerFragment writes them in that form; they are rebuilt as yyyyMMddHHmm strings for
 * saving.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener only so the four date fields can share one onClick; every other
 * widget gets its own anonymous listener inside onCreateView.
 */
public class AddVisitorFragment extends Fragment implements View.OnClickListener {

    /*
    		Ojo los parametros a declara que se esta usando para AddVisitor son :
    		TorlezaClass.Add_isOneTimeVisitor
    		TorlezaClass.Add_visitorName
    		TorlezaClass.Add_visitorLastname
    		TorlezaClass.Add_visitorEMail
    		TorlezaClass.Add_visitorMobile
    		TorlezaClass.Add_preAuthorizedBy
    		TorlezaClass.parkingDuration
    		TorlezaClass.parkingDate
    		TorlezaClass.Add_fromDay
    		TorlezaClass.Add_toDay
    		TorlezaClass.Add_fromMonth
    		TorlezaClass.Add_toMonth
    		TorlezaClass.Add_fromYear
    		TorlezaClass.Add_toYear
    		TorlezaClass.Add_fromHour
    		TorlezaClass.Add_fromMinutes
    		TorlezaClass.Add_toHour
    		TorlezaClass.Add_toMinutes
    		TorlezaClass.Add_visitorType
    		TorlezaClass.Add_Vehicle
    		TorlezaClass.Add_License
    		TorlezaClass.Add_fromDate
    		TorlezaClass.Add_toDate
    		TorlezaClass.Add_eKey
    		TorlezaClass.Add_invitedMe
    		TorlezaClass.Add_visitorID
    		TorlezaClass.Add_unitID
    		TorlezaClass.Add_userID
    		TorlezaClass.passID
    		TorlezaClass.Add_allowEntrace
    		TorlezaClass.Add_receivePackages
    		*/
    List<String> listaco;
    public static CompoundButton.OnCheckedChangeListener lightListener;

    private static final String[] phoneProjection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
    /**
     * Request code checked in onRequestPermissionsResult; a grant under this code opens the
     * contact picker straight away.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private final int CONTACT_PICKER_RESULT = 898;
    /**
     * Contact details from the latest pick. selectionButton resets all five to empty strings
     * before each pick, and contactPicked fills IdUser, NameUser, PhoneUser and EmailUser.
     */
    String IdUser, NameUser, LastUser, PhoneUser, EmailUser;
    /**
     * Request code passed to startActivityForResult by selectSingleContact; onActivityResult acts
     * only on this code.
     */
    private final int RESULT_PICK_CONTACT = 1;
    /**
     * Root view of the inflated layout; its background becomes the downloaded image or, if the
     * download throws, the plain BG_HEX_Color.
     */
    private CoordinatorLayout mConstraintLayout;
    /**
     * Colour overlay over the background, shown or hidden in onCreateView from velo3Content.
     */
    private ConstraintLayout velo;
    View view;
    TextView txt_addvisitor;
    TextView lblName;
    TextView txtOn;
    TextView txtParkingfor;
    TextView lblLastName;
    TextView lblWhat;
    TextView lblfrom;
    TextView lbluntil;
    TextView lblPermanent;
    TextView lblOne;
    TextView lblAccess;
    TextView lblEmail;
    TextView lblVehicle;
    TextView lblLicense;
    TextView lblPhone;
    TextView lblparking;
    TextView lblTemporary;
    TextView textView11;
    TextView NAllow;
    TextView Allow;
    TextView txtissue;
    TextView txtreissue;
    TextView txtrevoke;
    TextView txtRevoke;
    /**
     * Date sections for the one-time and temporary types and the open-unit choice; the switch
     * listeners show and hide them.
     */
    View LayoutOneTime;
    View LayoutTempory;
    View LayoutAllow;
    /**
     * The four date fields hold MM/dd/yyyy text, which later code cuts with fixed substring
     * offsets, so anything written here must keep that layout.
     */
    private EditText edt_OneTime;
    private EditText edt_dateparking;
    private EditText edt_from;
    private EditText edt_until;
    private EditText edt_name;
    private EditText edt_lastname;
    private EditText edt_email;
    private EditText edt_license;
    private EditText edt_vehicle;
    private EditText edt_phone;
    LinearLayout lyekey;
    LinearLayout lyissue;
    LinearLayout lyekeyedit;
    View lyparking;
    View lyforparking;
    View lydenied;
    View lytemporary;
    View lypermanent;
    View lyontime;
    View lyvehicule;
    /**
     * The access-type switches: the listeners in onCreateView keep one of Permanent, OneTime,
     * Tempory and AccessDenied checked.
     */
    Switch SwitchAccessDenied;
    Switch SwitchTempory;
    Switch SwitchPermanent;
    Switch SwitchOneTime;
    Switch SwitchReissue;
    Switch SwitchRevoke;
    Switch SwitcheKey;
    Switch SwitcheAllow;
    Switch SwitcheNAllow;
    /**
     * The parking switch; its listener sets TorlezaClass.ISparking, which decides whether
     * Validaciones runs the parking checks.
     */
    Switch switch_parking;
    Spinner spforparking;
    private ContactsManager contacts;
    private Button btnSave;
    private Button btnSave2;
    private Button btnDelete;
    /**
     * Shared helper instance used for alerts, resource text, dates and the save process;
     * onCreateView sets its miact before any of those calls.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Keeps TorlezaClass.parkingDuration in step with the spinner, so save code has the current
     * choice even if it never reads the spinner.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // Spinner positions start at 0, so every real selection passes this test.
            if (position > -1) {

                // The spinner's adapter is TorlezaClass.durations, filled by getDurations, so each
                // item can be cast to clsduration.
                TorlezaClass.clsduration myduration = ((TorlezaClass.clsduration) spforparking.getSelectedItem());

                TorlezaClass.parkingDuration = myduration.getValue();

                System.out.println("parkingDuration :" + TorlezaClass.parkingDuration);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Reads the phone row returned by the picker and fills the name, last name, email and phone
     * fields; onActivityResult calls it only for RESULT_PICK_CONTACT with RESULT_OK.
     */
    private void contactPicked(Intent data) {

        // The picker was opened on Phone.CONTENT_URI, so this URI names a single phone-number row
        // that has the _ID, CONTACT_ID, DISPLAY_NAME and NUMBER columns read below.
        Uri uri = data.getData();
        ContentResolver cr = getActivity().getContentResolver();

        Cursor cursor = null;
        try {
            // This query over all contacts only decides, through its row count, whether the picked
            // row is read at all; with no contacts on the device nothing is filled.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (String s : cursor.getColumnNames()) {
                }
            }
            // With a contact present, the picked phone row is read with a second query on the URI
            // from the picker.
            if (cursor.getCount() > 0) {
                Cursor cursor2 = getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor2 != null && cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    for (String s : cursor2.getColumnNames()) {
                    }
                }
                cursor2.moveToFirst();

                // IdUser holds the phone row's own id, while contactId below links to the owning
                // contact so its emails can be found.
                IdUser = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String contactId = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                NameUser = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                PhoneUser = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                cursor2.close();

                // Email addresses live in their own data rows, so they are looked up by the
                // contact id taken from the phone row.
                Cursor cursorEmail = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);


                // EmailUser takes the DATA value of the first email row; the loop reads that same
                // row once per column. With no email rows EmailUser keeps its earlier value, which
                // selectionButton set to an empty string.
                if (cursorEmail != null && cursorEmail.getCount() > 0) {
                    cursorEmail.moveToFirst();
                    for (String s : cursorEmail.getColumnNames()) {
                        EmailUser = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                }
                if (cursorEmail != null) {
                    cursorEmail.close();
                }
                // Only the first two space-separated words are used: "alpha beta gamma" puts
                // "alpha" in the name field and "beta" in the last name field, and "gamma" is
                // dropped. A name with no space goes entirely into the name field.
                if (NameUser.contains(" ")) {

                    String firstname;
                    String lastname;
                    String splitArr[] = NameUser.split(" ");

                    firstname = splitArr[0];
                    lastname = splitArr[1];
                    edt_name.setText(firstname);
                    edt_lastname.setText(lastname);

                } else {
                    edt_name.setText(NameUser);
                    edt_lastname.setText("");
                }
                // Email and phone are set after the name, so an exception thrown by the split
                // skips these two fields.
                edt_email.setText(EmailUser);
                edt_phone.setText(PhoneUser);
            }
        } catch (IndexOutOfBoundsException e) {

            // The exception is only logged. For a display name such as "Alex " the split drops the
            // trailing empty entry, leaving one element, so splitArr[1] throws and lands here.
            e.printStackTrace();
        } finally {
            // Only the first cursor is closed here; cursor2 and cursorEmail are closed where they
            // are read.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME of the first row at contactData, or null when the query has no
     * rows.
     */
    private String getName(Uri contactData) {
        Cursor cursor = getActivity().getContentResolver().query(contactData, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    /**
     * Takes the contact _ID from contactData, then returns the first mobile-type number stored for
     * that contact, or null if it has none.
     */
    private String getPhone(Uri contactData) {
        Cursor cursor = getActivity().getContentResolver().query(contactData, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        String id = null;
        if (cursor.moveToFirst()) {
            id = cursor.getString(0);
        }
        cursor.close();

        // Filters phone rows to this contact and to TYPE_MOBILE, so home or work numbers are never
        // returned.
        Cursor phoneCursor =
                getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                                ContactsContract.CommonDataKinds.Phone.TYPE +
                                "= " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{id}, null);

        String phone = null;
        if (phoneCursor.moveToFirst()) {
            phone = phoneCursor.getString(0);
        }
        phoneCursor.close();

        return phone;
    }

    /**
     * Fills the name and phone fields from a contact URI through getName and getPhone, and leaves
     * the last name and email as they are.
     */
    private void renderContact(Uri contactData) {

        edt_name.setText(getName(contactData));

        edt_phone.setText(getPhone(contactData));
    }

    /**
     * Swaps this screen for another fragment in R.id.fragment_container, reusing an existing
     * fragment with the same tag before creating a new one from its class name.
     */
    private void replaceFragment(String fragmentClassName, String FGTAG) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FGTAG);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), fragmentClassName);
        }
        // The transaction is committed without adding it to the back stack.
        fm.beginTransaction().replace(R.id.fragment_container, fragment, FGTAG).commit();
    }

    /**
     * Start an activity to allow users select a single contact.
     */
    private void selectSingleContact() {
        // Phone.CONTENT_URI makes the picker return one phone row rather than a whole contact,
        // which is what contactPicked expects.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, RESULT_PICK_CONTACT);
    }

    /**
     * Checks required fields and shows an alert for each failed group; returns false if any check
     * failed. Name, last name and contact checks stop at the first failure, but the date checks
     * run either way, so two alerts can appear.
     */
    public boolean EvaluarCamposVacios() {

        Boolean valido = true;

        // The name is checked before the last name, so an empty name hides the last-name message.
        if (edt_name.length() == 0) {
            valido = false;
            myTorlezaClass.showalert("Visitors", "You must enter the visitor's name");
        } else if (edt_lastname.length() == 0) {
            valido = false;
            myTorlezaClass.showalert("Visitors", "You must enter the visitor's lastname");
        } else if (SwitcheKey.isChecked()) {
            // Email or phone is required only when the electronic key is on and reissue is
            // checked; with reissue off, both may stay empty.
            if (edt_email.length() == 0 && edt_phone.length() == 0 && SwitchReissue.isChecked() == true) {
                myTorlezaClass.showalert("Visitors", "You must enter the visitor's email or phone");
                valido = false;
            }

        }


        // One-time and temporary dates are checked separately from the fields above; the temporary
        // check runs only when one-time is off.
        if (SwitchOneTime.isChecked()) {
            if (edt_OneTime.length() == 0) {
                valido = false;
                myTorlezaClass.showalert("Visitors", "You must enter the date of One Time visitor");
            }
        } else {
            if (SwitchTempory.isChecked()) {
                if (edt_from.getText().length() == 0) {
                    myTorlezaClass.showalert("Visitors", "You must enter the from date of Tempory visitor");
                    valido = false;
                } else if (edt_until.getText().length() == 0) {
                    valido = false;
                    myTorlezaClass.showalert("Visitors", "You must enter the until date of Tempory visitor");
                }
            }
        }
        // False when any check above failed; true also for Permanent and AccessDenied, which have
        // no date fields.
        return valido;
    }

    /**
     * Checks the chosen access type's dates against today and against each other, showing an alert
     * and returning false on the first failure. Permanent and AccessDenied leave accessType
     * without a matching case and always pass.
     */
    public boolean EvaluarFechas() {

        String currentDate = "";

        Boolean valido = true;
        String todayIdateString = "", IdateString = "", accessType = "", fDate = "", uDate = "", pDate = "";

        // Today is formatted and then parsed again with this format, so currentFecha is midnight
        // today and a date entered for today is not "before" it.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Date today = new Date();
        // pDate is read but the parking checks use their own copy in EvaluarParquing.
        todayIdateString = df.format(today);
        pDate = edt_dateparking.getText().toString();

        // The first checked switch decides the type; the switch listeners keep at most one
        // checked, so the order rarely matters.
        if (SwitchOneTime.isChecked()) {
            IdateString = edt_OneTime.getText().toString();
            accessType = "OneTime";
        } else if (SwitchTempory.isChecked()) {
            fDate = edt_from.getText().toString();
            uDate = edt_until.getText().toString();
            accessType = "Tempory";
        } else if (SwitchPermanent.isChecked()) {
            accessType = "Permanent";
        }

        try {
            // An empty accessType (AccessDenied, or nothing checked) matches no case and leaves
            // valido true.
            switch (accessType) {
                case "Tempory":
                    // from date
                    Date currentFecha = df.parse(todayIdateString);
                    Date compareFecha = df.parse(fDate);
                    Date compareUFecha = df.parse(uDate);
                    // For a temporary range, the from date must not be before today and must not
                    // be after the until date; a from date equal to the until date passes.
                    boolean menor = compareFecha.before(currentFecha);
                    boolean egual = compareFecha.after(compareUFecha);
                    boolean mayor = compareUFecha.before(compareFecha);
                    // The alert text is the fixed "Invalid date range"; the looked-up resource
                    // text stored in currentDate is not shown.
                    if (egual == true) {
                        valido = false;
                        currentDate = myTorlezaClass.consultaresource("4512");
                        myTorlezaClass.showalert("Visitors", "Invalid date range");
                    } else if (mayor == true) {
                        valido = false;
                        currentDate = myTorlezaClass.consultaresource("4513");
                        myTorlezaClass.showalert("Visitors", "Invalid date range");
                    } else if (menor == true) {
                        valido = false;
                        currentDate = myTorlezaClass.consultaresource("4204");
                        myTorlezaClass.showalert("Visitors", "Invalid date range");
                    }
                    break;
                // A one-time date fails only when it is before today; any later date is accepted.
                case "OneTime":
                    Date compareIFecha = df.parse(IdateString);
                    currentFecha = df.parse(todayIdateString);
                    menor = compareIFecha.before(currentFecha);
                    if (menor == true) {
                        valido = false;
                        currentDate = myTorlezaClass.consultaresource("4204");
                        myTorlezaClass.showalert("Visitors", "Invalid date range");
                    }
                    break;
            }
        } catch (ParseException e) {
            // Text that does not parse as MM/dd/yyyy is only logged, and the method returns true
            // for that type.
            e.printStackTrace();
        }
        return valido;
    }

    /**
     * Checks the parking date against today and the chosen access dates; Validaciones calls it
     * only while TorlezaClass.ISparking is true. On the way it refreshes parkingDuration and
     * parkingDate, and its alerts show the resource text.
     */
    public boolean EvaluarParquing() {

        Boolean valido = true;

        String todayIdateString = "", IdateString = "", accessType = "", fDate = "", uDate = "", pDate = "";
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        Date today = new Date();

        todayIdateString = df.format(today);
        pDate = edt_dateparking.getText().toString();

        if (SwitchOneTime.isChecked()) {
            IdateString = edt_OneTime.getText().toString();
            accessType = "OneTime";
        } else if (SwitchTempory.isChecked()) {
            fDate = edt_from.getText().toString();
            uDate = edt_until.getText().toString();
            accessType = "Tempory";
        } else if (SwitchPermanent.isChecked()) {
            accessType = "Permanent";
        }

        try {
            // The parking date is parsed first, so unparseable parking text jumps to the catch: no
            // check runs, parkingDuration is not refreshed, and the method returns true.
            Date compareParkingDate = df.parse(pDate);

            // Only with the parking switch on are the duration and date copied into TorlezaClass
            // and checked.
            if (switch_parking.isChecked()) {

                // Reads the spinner again rather than relying on myOnItemSelectedListener, so
                // parkingDuration matches what is shown even if no selection event fired.
                TorlezaClass.clsduration myduration = ((TorlezaClass.clsduration) spforparking.getSelectedItem());

                TorlezaClass.parkingDuration = myduration.getValue();

                // parkingDate stores the date in the form returned by formatDateToXMLFormat, not
                // the MM/dd/yyyy text of the field.
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());

                switch (accessType) {
                    // For a temporary pass the parking date must fall inside the from–until range,
                    // ends included, and not before today; after the until date is tested first.
                    case "Tempory":
                        // from date
                        Date currentFecha = df.parse(todayIdateString);
                        Date compareFecha = df.parse(fDate);
                        Date compareUFecha = df.parse(uDate);
                        // All three tests compare the parking date, not the from date, against
                        // today, the until date and the from date.
                        boolean menor = compareParkingDate.before(currentFecha);
                        boolean egual = compareParkingDate.after(compareUFecha);
                        boolean mayor = compareParkingDate.before(compareFecha);

                        if (egual == true) {
                            valido = false;
                            String currentDate = myTorlezaClass.consultaresource("4512");
                            myTorlezaClass.showalert("Visitors", currentDate);
                        } else if (mayor == true) {
                            valido = false;
                            String currentDate = myTorlezaClass.consultaresource("4513");
                            myTorlezaClass.showalert("Visitors", currentDate);
                        } else if (menor == true) {
                            valido = false;
                            String currentDate = myTorlezaClass.consultaresource("4204");
                            myTorlezaClass.showalert("Visitors", currentDate);
                        }
                        break;

                    // For a one-time pass the parking date must equal the one-time date: later
                    // sets egual2 and earlier sets mayor, and both fail with the same alert.
                    case "OneTime":
                        Date compareIFecha = df.parse(IdateString);
                        Date currentIFecha = df.parse(todayIdateString);
                        boolean menor2 = compareParkingDate.before(currentIFecha);
                        // compareIFecha is the one-time date; with parking and one-time dates the
                        // same, neither after nor before holds and the pass is accepted.
                        boolean egual2 = compareParkingDate.after(compareIFecha);
                        mayor = compareParkingDate.before(compareIFecha);
                        // Before-today is tested first, so a parking date in the past shows the
                        // before-today message even if it also differs from the one-time date.
                        if (menor2 == true) {
                            valido = false;
                            String currentDate = myTorlezaClass.consultaresource("4204");
                            myTorlezaClass.showalert("Visitors", currentDate);
                        } else if (egual2 == true || mayor == true) {
                            valido = false;
                            String currentDate = myTorlezaClass.consultaresource("4512");
                            myTorlezaClass.showalert("Visitors", currentDate);
                        }
                        break;
                }
            }
        } catch (ParseException e) {
            // Only logged; valido keeps whatever the checks set before the exception.
            e.printStackTrace();
        }
        return valido;
    }

    /**
     * Copies the form into the TorlezaClass Add_ fields for saving; the save handler calls it only
     * after Validaciones passed, so the date text has its MM/dd/yyyy layout. Access dates are
     * stored as yyyyMMddHHmm strings, with the day, month and year also kept apart for the
     * permanent, one-time and temporary types.
     */
    public void LeerDatos() {

        // Reset here and set to "1" again only in the one-time branch, so an earlier one-time save
        // does not carry over.
        TorlezaClass.Add_isOneTimeVisitor = "0";
        TorlezaClass.Add_visitorName = edt_name.getText().toString();
        TorlezaClass.Add_visitorLastname = edt_lastname.getText().toString();
        TorlezaClass.Add_visitorEMail = edt_email.getText().toString();
        TorlezaClass.Add_visitorMobile = edt_phone.getText().toString();
        // The visitor is always marked as pre-authorized by the current unit.
        TorlezaClass.Add_preAuthorizedBy = TorlezaClass.unitID;

        // Parking values are written only when the building offers visitor parking passes and the
        // switch is on; otherwise parkingDuration and parkingDate keep their earlier values.
        if (TorlezaClass.visitorParkingPass.equals("1")) {
            if (switch_parking.isChecked()) {
                TorlezaClass.clsduration myduration = ((TorlezaClass.clsduration) spforparking.getSelectedItem());
                TorlezaClass.parkingDuration = myduration.getValue();
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
            }
        }
        TorlezaClass.Add_Vehicle = edt_vehicle.getText().toString();
        TorlezaClass.Add_License = edt_license.getText().toString();

        // Switch order decides the type: Permanent, then OneTime, then Tempory, then AccessDenied.
        // With none checked, the type and date fields stay as LimpiarVariables set them.
        if (SwitchPermanent.isChecked()) {
            // Starts today at 00:00, built from the helper's year, month and day text followed by
            // "0000" to match the yyyyMMddHHmm layout of the other branches.
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            // Permanent access ends at year 5000, month 01, day 01, 00:00, the same values written
            // into the separate to-fields below.
            TorlezaClass.Add_toDate = "500001010000";
            TorlezaClass.Add_fromDay = myTorlezaClass.getDay();
            TorlezaClass.Add_toDay = "01";
            TorlezaClass.Add_fromMonth = myTorlezaClass.getMonth();
            TorlezaClass.Add_toMonth = "01";
            TorlezaClass.Add_fromYear = myTorlezaClass.getYear();
            TorlezaClass.Add_toYear = "5000";
            TorlezaClass.Add_visitorType = "3";
        } else if (SwitchOneTime.isChecked()) {

            TorlezaClass.Add_isOneTimeVisitor = "1";
            TorlezaClass.Add_visitorType = "1";

            if (switch_parking.isChecked()) {
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
            }

            // Rearranges MM/dd/yyyy into yyyyMMdd: characters 6–9 are the year, 0–1 the month and
            // 3–4 the day; "0000" adds the 00:00 time. Text shorter than 10 characters throws
            // StringIndexOutOfBoundsException.
            TorlezaClass.Add_fromDate = edt_OneTime.getText().toString().substring(6, 10) + edt_OneTime.getText().toString().substring(0, 2) + edt_OneTime.getText().toString().substring(3, 5) + "0000";
            // A one-time visit starts and ends at the same value; the date-equality test in
            // viewDatos uses this to tell one-time rows from temporary ones.
            TorlezaClass.Add_toDate = TorlezaClass.Add_fromDate;
            TorlezaClass.Add_fromDay = edt_OneTime.getText().toString().substring(3, 5);
            TorlezaClass.Add_toDay = TorlezaClass.Add_fromDay;
            TorlezaClass.Add_fromMonth = edt_OneTime.getText().toString().substring(0, 2);

            TorlezaClass.Add_toMonth = TorlezaClass.Add_fromMonth;
            TorlezaClass.Add_fromYear = edt_OneTime.getText().toString().substring(6, 10);
            TorlezaClass.Add_toYear = TorlezaClass.Add_fromYear;
            if (switch_parking.isChecked()) {
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
            }
        } else if (SwitchTempory.isChecked()) {
            // Temporary visitors use type "1", the same as one-time; only Add_isOneTimeVisitor and
            // the date range tell them apart.
            TorlezaClass.Add_visitorType = "1";
            TorlezaClass.Add_fromDate = edt_from.getText().toString().substring(6, 10) + edt_from.getText().toString().substring(0, 2) + edt_from.getText().toString().substring(3, 5) + "0000";
            // The until date gets "2359" rather than "0000", so access lasts through the whole
            // last day.
            TorlezaClass.Add_toDate = edt_until.getText().toString().substring(6, 10) + edt_until.getText().toString().substring(0, 2) + edt_until.getText().toString().substring(3, 5) + "2359";
            TorlezaClass.Add_fromDay = edt_from.getText().toString().substring(3, 5);
            TorlezaClass.Add_toDay = edt_until.getText().toString().substring(3, 5);
            TorlezaClass.Add_fromMonth = edt_from.getText().toString().substring(0, 2);
            TorlezaClass.Add_toMonth = edt_until.getText().toString().substring(0, 2);
            TorlezaClass.Add_fromYear = edt_from.getText().toString().substring(6, 10);
            TorlezaClass.Add_toYear = edt_until.getText().toString().substring(6, 10);
            TorlezaClass.Add_fromDate = edt_from.getText().toString().substring(6, 10) + edt_from.getText().toString().substring(0, 2) + edt_from.getText().toString().substring(3, 5) + "0000";
            TorlezaClass.Add_toDate = edt_until.getText().toString().substring(6, 10) + edt_until.getText().toString().substring(0, 2) + edt_until.getText().toString().substring(3, 5) + "2359";
        } else if (SwitchAccessDenied.isChecked()) {
            // Denied visitors get type "2" with the same open-ended range as permanent, but the
            // separate day, month and year fields are not set.
            TorlezaClass.Add_visitorType = "2";
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            TorlezaClass.Add_toDate = "500001010000";
        }
    }

    /**
     * Smaller version of LeerDatos for the resend button: it fills only the visitor's name,
     * contacts, type and from/to dates, with no parking values and no separate day, month and year
     * fields.
     */
    public void LeerDatosQR() {

        TorlezaClass.Add_isOneTimeVisitor = "0";
        TorlezaClass.Add_visitorName = edt_name.getText().toString();
        TorlezaClass.Add_visitorLastname = edt_lastname.getText().toString();
        TorlezaClass.Add_visitorEMail = edt_email.getText().toString();
        TorlezaClass.Add_visitorMobile = edt_phone.getText().toString();
        TorlezaClass.Add_preAuthorizedBy = TorlezaClass.unitID;

        if (SwitchPermanent.isChecked()) {
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            TorlezaClass.Add_toDate = "500001010000";
            TorlezaClass.Add_visitorType = "3";
        } else if (SwitchOneTime.isChecked()) {
            TorlezaClass.Add_visitorType = "1";
            TorlezaClass.Add_fromDate = edt_OneTime.getText().toString().substring(6, 10) + edt_OneTime.getText().toString().substring(0, 2) + edt_OneTime.getText().toString().substring(3, 5) + "0000";
            TorlezaClass.Add_toDate = TorlezaClass.Add_fromDate;
        } else if (SwitchTempory.isChecked()) {
            TorlezaClass.Add_visitorType = "1";
            TorlezaClass.Add_fromDate = edt_from.getText().toString().substring(6, 10) + edt_from.getText().toString().substring(0, 2) + edt_from.getText().toString().substring(3, 5) + "0000";
            TorlezaClass.Add_toDate = edt_until.getText().toString().substring(6, 10) + edt_until.getText().toString().substring(0, 2) + edt_until.getText().toString().substring(3, 5) + "2359";
        } else if (SwitchAccessDenied.isChecked()) {
            TorlezaClass.Add_visitorType = "2";
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            TorlezaClass.Add_toDate = "500001010000";
        }
    }

    /**
     * Resets every Add_ field shared with the save process, so nothing from the last visitor leaks
     * into the next save. The save handler calls it before validating, and a new form calls it
     * once.
     */
    public void LimpiarVariables() {

        TorlezaClass.Add_sendElectronicKey = "";
        TorlezaClass.Add_invitedMe = "";
        TorlezaClass.Add_visitorID = "";
        TorlezaClass.Add_unitID = "";
        TorlezaClass.Add_userID = "";
        TorlezaClass.Add_visitorName = "";
        TorlezaClass.Add_visitorLastname = "";
        TorlezaClass.Add_visitorEMail = "";
        TorlezaClass.Add_visitorMobile = "";
        TorlezaClass.Add_preAuthorizedBy = "";
        TorlezaClass.Add_fromDate = "";
        TorlezaClass.Add_toDate = "";
        TorlezaClass.Add_visitorType = "";
        TorlezaClass.Add_receivePackages = "";
        TorlezaClass.Add_allowEntrace = "";
        // "0" rather than empty, matching the value LeerDatos starts from.
        TorlezaClass.Add_isOneTimeVisitor = "0";
        TorlezaClass.Add_fromDay = "";
        TorlezaClass.Add_toDay = "";
        TorlezaClass.Add_fromMonth = "";
        TorlezaClass.Add_toMonth = "";
        TorlezaClass.Add_fromYear = "";
        TorlezaClass.Add_toYear = "";
        // Default access hours are 00:00 to 23:59, so a range covers whole days.
        TorlezaClass.Add_fromHour = "00";
        TorlezaClass.Add_fromMinutes = "00";
        TorlezaClass.Add_toHour = "23";
        TorlezaClass.Add_toMinutes = "59";
    }

    /**
     * The groups run in order: empty fields, then dates, then parking only when
     * TorlezaClass.ISparking is set. Only the first failing group runs and shows its alerts.
     */
    public boolean Validaciones() {

        // Each check shows its own alerts; a check further down runs only if the earlier ones
        // passed.
        Boolean valido = true;
        if (!EvaluarCamposVacios()) {
            valido = false;
        } else if (!EvaluarFechas()) {
            valido = false;
        } else if (TorlezaClass.ISparking) {
            if (!EvaluarParquing()) {
                valido = false;
            }
        } else {
            valido = true;
        }
        return valido;
    }

    /**
     * Fills TorlezaClass.durations and listaco in the same order, one entry per listed hour
     * value from 2 to maxTimeAllowed. Below 24 only even hours are listed; from 24 up only whole
     * days are listed. For example, maxTimeAllowed "72" gives 2, 4, ... 22 hours (11 entries) plus
     * 1 day, 2 days and 3 days (24, 48, 72), 14 entries in all. A value under 2 leaves both lists
     * empty. Non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public void getDurations() {
        //Ponemos las duraciones
        TorlezaClass.durations.clear();
        // item is the hour count as text, stored as the entry's value; displayitem is its label,
        // and an empty label marks an hour that is skipped.
        String item = "";
        String displayitem = "";
        int numero = 2;
        int numero_text = 2;

        // Parsed on every call, so a changed TorlezaClass.maxTimeAllowed takes effect when the
        // form is next built.
        int maxtime = Integer.valueOf(TorlezaClass.maxTimeAllowed);
        // listaco must already exist; onCreateView creates it before calling this method.
        listaco.clear();
        for (int i = numero; i <= maxtime; i++) {
            item = String.valueOf(i);
            numero_text = i;
            // Under a day, odd hours get an empty label and are skipped.
            if (numero_text < 24) {
                if (i % 2 == 0) {
                    displayitem = String.format("%s hours", numero_text);
                } else {
                    displayitem = "";
                }

            } else {
                // From 24 hours up only multiples of 24 are listed, labelled in days: 48 gives "2
                // days", and 30 gets no entry.
                if (numero_text % 24 == 0) {
                    numero_text = (numero_text / 24);
                    if (numero_text == 1) {
                        displayitem = String.format("%s day", numero_text);
                    } else {
                        displayitem = String.format("%s days", numero_text);
                    }
                } else {
                    displayitem = "";
                }
            }
            // listaco gets the same values in the same order as the adapter, so an index in
            // listaco is a spinner position; viewDatos relies on this to restore a saved duration.
            if (!displayitem.equals("")) {
                TorlezaClass.durations.add(new TorlezaClass.clsduration(item, displayitem));
                listaco.add(item);
            }
        }

    }

    /**
     * Handles the contact picker's result; only RESULT_PICK_CONTACT leads anywhere, and any result
     * other than RESULT_OK is just logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // check whether the result is ok
        if (resultCode == Activity.RESULT_OK) {

            // Check for the request code, we might be usign multiple startActivtyForReslut
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    contactPicked(data);
                    break;
            }

        } else {

            // Also reached when the user backs out of the picker, since that returns a cancelled
            // result.
            Log.e("ContactFragment", "Failed to pick contact");

        }

    }

    @Override
    public void onClick(View v) {
        // All four date fields open the same picker; the clicked field is passed so the chosen
        // date is written back into it.
        switch (v.getId()) {

            case R.id.edt_dateOne:
            case R.id.edt_datefrom:
            case R.id.edt_dateparking:
            case R.id.edt_dateuntil:

                showDatePickerDialog((EditText) v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup supercontainer, Bundle savedInstanceState) {

        // miact gives the helper the host activity before any of its calls below.
        myTorlezaClass.miact = getActivity();

        view = inflater.inflate(R.layout.fragment_add_visitor, supercontainer, false);
        // Marks this screen as the active module in shared state.
        TorlezaClass.ModuloActivo = "AddVisitorFragment";
        myTorlezaClass.miact = getActivity();

        mConstraintLayout = view.findViewById(R.id.container);
        txt_addvisitor = view.findViewById(R.id.txt_addvisitor);
        lblName = view.findViewById(R.id.lblName);
        txtOn = view.findViewById(R.id.txtOn);
        txtParkingfor = view.findViewById(R.id.txtParkingfor);
        lblLastName = view.findViewById(R.id.lblLastName);
        lblWhat = view.findViewById(R.id.lblWhat);
        lblEmail = view.findViewById(R.id.lblEmail);
        lblVehicle = view.findViewById(R.id.lblVehicle);
        lblPhone = view.findViewById(R.id.lblPhone);
        lblLicense = view.findViewById(R.id.lblLicense);
        // fechas de Temporary
        lblfrom = view.findViewById(R.id.lblfrom);
        lbluntil = view.findViewById(R.id.lbluntil);

        txtRevoke = view.findViewById(R.id.txtRevoke);
        lblPermanent = view.findViewById(R.id.lblPermanent);
        lblOne = view.findViewById(R.id.lblOne);
        lblTemporary = view.findViewById(R.id.lblTemporary);
        lblAccess = view.findViewById(R.id.lblAccess);

        // Label texts are looked up by resource key through consultaresource, so the wording is
        // not fixed in this class.
        myTorlezaClass.setupTexto(txt_addvisitor, myTorlezaClass.consultaresource("2026"));
        myTorlezaClass.setupTexto(lblWhat, myTorlezaClass.consultaresource("4303"));
        //fechas de Temporary
        myTorlezaClass.setupTexto(lblfrom, myTorlezaClass.consultaresource("662"));
        myTorlezaClass.setupTexto(lbluntil, myTorlezaClass.consultaresource("1970"));

        myTorlezaClass.setupTexto(lblPermanent, myTorlezaClass.consultaresource("2065"));
        myTorlezaClass.setupTexto(lblOne, myTorlezaClass.consultaresource("1544"));
        myTorlezaClass.setupTexto(lblTemporary, myTorlezaClass.consultaresource("4132"));
        myTorlezaClass.setupTexto(lblAccess, myTorlezaClass.consultaresource("1715"));
        myTorlezaClass.setupTexto(txtOn, "On");
        myTorlezaClass.setupTexto(txtParkingfor, myTorlezaClass.consultaresource("4504"));

        myTorlezaClass.setupTexto(lblName, myTorlezaClass.consultaresource("118"));
        myTorlezaClass.setupTexto(lblLastName, myTorlezaClass.consultaresource("119"));
        myTorlezaClass.setupTexto(lblEmail, myTorlezaClass.consultaresource("175"));
        myTorlezaClass.setupTexto(lblVehicle, myTorlezaClass.consultaresource("1624"));
        myTorlezaClass.setupTexto(lblPhone, myTorlezaClass.consultaresource("129"));
        myTorlezaClass.setupTexto(lblLicense, myTorlezaClass.consultaresource("313"));

        ImageView imgeview2 = new ImageView(getContext());
        velo = view.findViewById(R.id.velo);
        // When no dashboard background is set, the content background and overlay values are
        // copied to it.
        if (TorlezaClass.background2Dashboard.equals("")) {
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        // velo3Content "0" hides the overlay; any other value shows it, coloured from the alpha
        // and hex strings joined after "#".
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        try {

            // When the download fails, the plain BG_HEX_Color is used as the
            // background instead.
            InputStream is = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content)).openConnection().getInputStream();
            // BitmapFactory.decodeStream returns null for data it cannot decode; only a thrown
            // IOException or RuntimeException leads to the colour fallback.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            this.mConstraintLayout.setBackgroundDrawable(d);

        } catch (IOException | RuntimeException e) {

            // Both exception types take this path.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        // Created before getDurations runs, since that method clears and fills this list.
        listaco = new ArrayList<String>();
        lyekey = view.findViewById(R.id.lyekey);
        lyissue = view.findViewById(R.id.lyissue);
        lyekeyedit = view.findViewById(R.id.lyekeyedit);


        lyparking = view.findViewById(R.id.lyparking);
        lyforparking = view.findViewById(R.id.lyforparking);
        lydenied = view.findViewById(R.id.lydenied);
        lytemporary = view.findViewById(R.id.lytemporary);
        btnSave2 = view.findViewById(R.id.btnSave2);

        lyontime = view.findViewById(R.id.lyontime);
        lypermanent = view.findViewById(R.id.lypermanent);
        spforparking = view.findViewById(R.id.spforparking);

        // All three type sections start visible; the flags below may hide some of them.
        lypermanent.setVisibility(View.VISIBLE);
        lytemporary.setVisibility(View.VISIBLE);
        lydenied.setVisibility(View.VISIBLE);

        // HIDE_PERMANENT_VISITORS "1" hides the permanent choice; any other value leaves it shown.
        if (TorlezaClass.HIDE_PERMANENT_VISITORS.equals("1")) {
            lypermanent.setVisibility(View.GONE);
        } else {
            lypermanent.setVisibility(View.VISIBLE);
        }

        LayoutOneTime = view.findViewById(R.id.lyOneTime);
        LayoutTempory = view.findViewById(R.id.lyTemporyVisitor);

        // The parking section appears only when the building offers visitor parking passes ("1").
        if (TorlezaClass.visitorParkingPass.equals("1")) {
            lyparking.setVisibility(View.VISIBLE);
        } else {
            lyparking.setVisibility(View.GONE);
        }

        switch_parking = (Switch) view.findViewById(R.id.switch_parking);
        // A new form's parking switch is off: no parking pass from the last visitor saved.
        TorlezaClass.ISparking = false;
        // Turning parking on fills in dates and shows the duration row; turning it off hides both
        // the duration row and the one-time dates unless a one-time type is still needed.
        switch_parking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    switch_parking.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));

                    // With the electronic key on, today's date is filled in only when the parking
                    // field has at most one character, so a date already entered is kept, and
                    // parkingDate is stored right away.
                    if (SwitcheKey.isChecked()) {
                        SwitcheKey.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));
                        // A length of one or less counts as empty.
                        if (edt_dateparking.getText().toString().length() <= 1) {
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                            edt_dateparking.setText(df.format(new Date()));
                        }
                        TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
                    } else {
                        // With the key off, both the one-time and parking dates are reset to
                        // today, overwriting anything entered. viewDatos saves and restores the
                        // one-time date around this for that reason.
                        SwitcheKey.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                        edt_OneTime.setText(df.format(new Date()));
                        edt_dateparking.setText(df.format(new Date()));
                    }
                    // Validaciones reads this flag to decide whether EvaluarParquing runs.
                    TorlezaClass.ISparking = true;
                    lyforparking.setVisibility(View.VISIBLE);
                } else {
                    // When the switch turns off, ISparking is cleared so the parking checks are
                    // skipped on save.
                    switch_parking.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    TorlezaClass.ISparking = false;
                    lyforparking.setVisibility(View.GONE);
                    LayoutOneTime.setVisibility(View.GONE);
                    // The one-time section ends visible only when none of the other three types is
                    // checked; in that case one-time is also checked.
                    if (SwitchAccessDenied.isChecked() || SwitchTempory.isChecked() || SwitchPermanent.isChecked()) {
                    } else {
                        SwitchOneTime.setChecked(true);
                        LayoutOneTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Listeners attached above refer to SwitcheKey before this assignment; that works because
        // they run only after onCreateView has set every switch.
        SwitcheKey = (Switch) view.findViewById(R.id.switch_ekey);
        SwitcheKey.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitcheKey.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitcheKey.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitcheKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // When the key is turned on, the open-unit choice is hidden whatever allowOpenUnit
                // holds.
                if (isChecked) {
                    SwitcheKey.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));
                    if (TorlezaClass.allowOpenUnit.equals("0")) {
                        LayoutAllow.setVisibility(View.GONE);
                    } else {
                        LayoutAllow.setVisibility(View.GONE);
                    }
                    //hacer la revision de parking
                    if (!switch_parking.isChecked())
                        return;

                    // These sections are shown again only when parking is also on; with parking
                    // off the method returns before this point.
                    lypermanent.setVisibility(View.VISIBLE);
                    lytemporary.setVisibility(View.VISIBLE);
                    lydenied.setVisibility(View.VISIBLE);

                } else {
                    // With the key off, the open-unit choice comes back unless allowOpenUnit is
                    // "0".
                    SwitcheKey.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    if (TorlezaClass.allowOpenUnit.equals("0")) {
                        LayoutAllow.setVisibility(View.GONE);
                    } else {
                        LayoutAllow.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        // The allow and deny labels come from two plain text views and are filled with resource
        // text below.
        Allow = view.findViewById(R.id.textView23);
        NAllow = view.findViewById(R.id.textView24);
        txtissue = view.findViewById(R.id.txt_issue);
        txtissue.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        txtreissue = view.findViewById(R.id.txtReissue);
        lblparking = view.findViewById(R.id.lblparking);
        txtrevoke = view.findViewById(R.id.txtRevoke);
        txtRevoke.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        // Capi applies the configured capitalization to the resource text before it is shown.
        txtRevoke.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("3928"), TorlezaClass.text_capitalization));
        lblparking.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4521"), TorlezaClass.text_capitalization));

        txtreissue.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        txtreissue.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4304"), TorlezaClass.text_capitalization));
        lblparking.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));

        // Assigned after the key listener that uses it, which is fine because the listener runs
        // only after onCreateView returns.
        LayoutAllow = view.findViewById(R.id.lyAllow);
        lyvehicule = view.findViewById(R.id.lyvehicule);

        SwitchRevoke = (Switch) view.findViewById(R.id.switch_revokeekey);
        SwitchRevoke.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchRevoke.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));

        SwitchReissue = (Switch) view.findViewById(R.id.switch_reissue);
        // Reissue and revoke start off; on save, revoke sets TorlezaClass.revokeKey and reissue
        // affects Add_sendElectronicKey.
        SwitchRevoke.setChecked(false);
        SwitchReissue.setChecked(false);

        SwitchReissue.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchReissue.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));

        SwitcheAllow = (Switch) view.findViewById(R.id.switchAllow);
        SwitcheAllow.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitcheAllow.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitcheAllow.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        // Set before the Allow/NAllow listeners are attached, so these initial states do not flip
        // each other.
        SwitcheAllow.setChecked(true);

        SwitcheNAllow = (Switch) view.findViewById(R.id.switchNAllow);
        SwitcheNAllow.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitcheNAllow.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitcheNAllow.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        // With allowOpenUnit "0", both Allow and NAllow start off; the pair stays opposite only
        // once the user toggles one of them.
        SwitcheNAllow.setChecked(false);

        Allow.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        Allow.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4502"), TorlezaClass.text_capitalization));
        txtissue.setText(myTorlezaClass.consultaresource("3910"));
        txtreissue.setText(myTorlezaClass.consultaresource("4304"));
        txtrevoke.setText(myTorlezaClass.consultaresource("3928"));
        NAllow.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        NAllow.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4503"), TorlezaClass.text_capitalization));
        // The adapter lives in a static field so the spinner and other code share one list;
        // getDurations fills it right after it is created.
        TorlezaClass.durations = new ArrayAdapter<TorlezaClass.clsduration>(getContext(), R.layout.textview_spinner);
        // Runs before the adapter is set on the spinner, so the spinner starts with the full list.
        getDurations();
        TorlezaClass.durations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spforparking.setAdapter(TorlezaClass.durations);
        spforparking.setOnItemSelectedListener(myOnItemSelectedListener);

        // Vehicle and license fields show if either flag is "1"; nothing here hides them again.
        if (TorlezaClass.visitorsVehicleAndLicense.equals("1") || TorlezaClass.visitorParkingPass.equals("1"))
            lyvehicule.setVisibility(View.VISIBLE);

        // The open-unit choice and its default follow allowOpenUnit: "0" hides it and leaves Allow
        // off, any other value shows it and turns Allow on.
        if (TorlezaClass.allowOpenUnit.equals("0")) {
            LayoutAllow.setVisibility(View.GONE);
            SwitcheAllow.setChecked(false);
        } else {
            LayoutAllow.setVisibility(View.VISIBLE);
            SwitcheAllow.setChecked(true);
        }

        // Revoke and reissue cannot both be on, but both may be off.
        SwitchRevoke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Drawable drawable = SwitchRevoke.getTrackDrawable();
                if (isChecked) {
                    drawable.setTint(Color.parseColor("#" + "FFFFFF"));
                    // setChecked notifies only on a real change, so this does not loop back into
                    // revoke's own listener.
                    SwitchReissue.setChecked(false);
                } else {
                    drawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                }
            }
        });

        SwitchReissue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Drawable drawable = SwitchReissue.getTrackDrawable();
                if (isChecked) {
                    drawable.setTint(Color.parseColor("#" + "FFFFFF"));
                    SwitchRevoke.setChecked(false);
                } else {
                    drawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                }
            }
        });

        // Allow and NAllow behave as a pair: changing one sets the other to the opposite state.
        SwitcheAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Drawable drawable = SwitcheAllow.getTrackDrawable();
                if (isChecked) {
                    drawable.setTint(Color.parseColor("#" + "FFFFFF"));
                    // Turning NAllow off triggers its listener, which calls
                    // SwitcheAllow.setChecked(true); Allow is already on, so no further callback
                    // fires.
                    SwitcheNAllow.setChecked(false);
                } else {
                    drawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    // Turning Allow off turns NAllow on, so after a user toggle exactly one of the
                    // two is on.
                    SwitcheNAllow.setChecked(true);
                }
            }
        });

        SwitcheNAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Drawable drawable = SwitcheNAllow.getTrackDrawable();
                if (isChecked) {
                    drawable.setTint(Color.parseColor("#" + "FFFFFF"));
                    SwitcheAllow.setChecked(false);
                } else {
                    drawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    SwitcheAllow.setChecked(true);
                }
            }
        });

        // The electronic-key section appears only when the building uses mobile keys ("1").
        if (TorlezaClass.usesMobileKeys.equals("1")) {
            lyekey.setVisibility(View.VISIBLE);
        } else {
            lyekey.setVisibility(View.GONE);

        }
        SwitchPermanent = (Switch) view.findViewById(R.id.switch_permanent);
        SwitchPermanent.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchPermanent.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitchPermanent.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        // Checking permanent hides both date sections and turns the other three types off.
        // Unchecking it when no other type is on checks it again, so the user cannot leave every
        // type off.
        SwitchPermanent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Drawable drawable = SwitchPermanent.getTrackDrawable();
                if (isChecked) {
                    drawable = SwitchPermanent.getTrackDrawable();
                    drawable.setTint(Color.parseColor("#" + "FFFFFF"));
                    LayoutOneTime.setVisibility(View.GONE);
                    LayoutTempory.setVisibility(View.GONE);
                    // isChecked is already true when these calls fire the other listeners, so none
                    // of them re-checks itself.
                    SwitchAccessDenied.setChecked(false);
                    SwitchTempory.setChecked(false);
                    SwitchOneTime.setChecked(false);
                } else {
                    drawable = SwitchPermanent.getTrackDrawable();
                    drawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    // Re-checking here fires this listener again with isChecked true, which turns
                    // the other three off; they are already off, so nothing more happens.
                    if (SwitchAccessDenied.isChecked() || SwitchTempory.isChecked() || SwitchOneTime.isChecked()) {
                    } else {
                        SwitchPermanent.setChecked(true);
                    }
                }
            }
        });

        SwitchOneTime = (Switch) view.findViewById(R.id.switch_onetime);
        SwitchOneTime.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchOneTime.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitchOneTime.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        // One-time mirrors permanent: checking it shows its date section and turns the others off,
        // and it cannot be turned off unless another type is on.
        SwitchOneTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    SwitchOneTime.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));

                    // Set immediately as well as in LeerDatos; LeerDatos resets it before the
                    // save.
                    TorlezaClass.Add_isOneTimeVisitor = "1";
                    LayoutOneTime.setVisibility(View.VISIBLE);
                    LayoutTempory.setVisibility(View.GONE);
                    SwitchAccessDenied.setChecked(false);
                    SwitchPermanent.setChecked(false);
                    SwitchTempory.setChecked(false);
                } else {
                    SwitchOneTime.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));

                    TorlezaClass.Add_isOneTimeVisitor = "0";
                    LayoutOneTime.setVisibility(View.GONE);
                    // With no other type on, one-time stays checked and its section stays visible.
                    if (SwitchAccessDenied.isChecked() || SwitchTempory.isChecked() || SwitchPermanent.isChecked()) {
                    } else {
                        SwitchOneTime.setChecked(true);
                        LayoutOneTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        SwitchTempory = (Switch) view.findViewById(R.id.switch_tempory);
        SwitchTempory.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchTempory.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitchTempory.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        // Temporary follows the same rules: its from–until section shows while it is on, and it
        // cannot be turned off unless another type is on.
        SwitchTempory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    SwitchTempory.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));
                    LayoutTempory.setVisibility(View.VISIBLE);
                    SwitchAccessDenied.setChecked(false);
                    SwitchPermanent.setChecked(false);
                    SwitchOneTime.setChecked(false);
                } else {
                    SwitchTempory.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                    LayoutTempory.setVisibility(View.GONE);
                    // Unchecking temporary when no other type is on checks it again and shows its
                    // section.
                    if (SwitchAccessDenied.isChecked() || SwitchOneTime.isChecked() || SwitchPermanent.isChecked()) {
                    } else {
                        SwitchTempory.setChecked(true);
                        LayoutTempory.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        SwitchAccessDenied = (Switch) view.findViewById(R.id.switch_denied);
        SwitchAccessDenied.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        SwitchAccessDenied.getThumbDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
        SwitchAccessDenied.getTrackDrawable().setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));

        // Denied turns every other type off and also turns parking off, since a denied visitor
        // gets no parking pass.
        SwitchAccessDenied.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SwitchAccessDenied.getTrackDrawable().setTint(Color.parseColor("#" + "FFFFFF"));
                    SwitchPermanent.setChecked(false);
                    SwitchOneTime.setChecked(false);
                    SwitchTempory.setChecked(false);
                    // The parking listener then hides the duration row; the denied switch is
                    // already on, so it does not re-check one-time.
                    switch_parking.setChecked(false);
                } else {
                    // Unchecking denied with nothing else on falls back to permanent rather than
                    // back to denied.
                    if (SwitchTempory.isChecked() || SwitchOneTime.isChecked() || SwitchPermanent.isChecked()) {
                    } else {
                        SwitchPermanent.setChecked(true);
                    }
                }
            }
        });

        // The listener below refers to edt_dateparking, which is assigned just after; text is set
        // on this field only later in this method, once both exist.
        edt_OneTime = (EditText) view.findViewById(R.id.edt_dateOne);
        edt_OneTime.addTextChangedListener(new TextWatcher() {
            double c = 0.0;
            double f = 0.0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                {
                    // Keep the parking date in step with the one-time date
                    edt_dateparking.setText(edt_OneTime.getText());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // The remaining fields are looked up before any code here sets their text or reads them.
        edt_dateparking = view.findViewById(R.id.edt_dateparking);
        edt_from = view.findViewById(R.id.edt_datefrom);
        edt_until = view.findViewById(R.id.edt_dateuntil);

        edt_name = view.findViewById(R.id.edt_name);
        edt_lastname = view.findViewById(R.id.edt_lastname);
        edt_email = view.findViewById(R.id.edt_email);
        edt_phone = view.findViewById(R.id.edt_phone);
        edt_vehicle = view.findViewById(R.id.edt_vehicle);
        edt_license = view.findViewById(R.id.edt_license);

        // Contact fields start empty on both the new and the edit path.
        edt_name.setText("");
        edt_lastname.setText("");
        edt_email.setText("");
        edt_phone.setText("");


        // The fields open a date picker on click instead of relying on typed text; onClick sends
        // each one to showDatePickerDialog.
        edt_OneTime.setOnClickListener(this);
        edt_dateparking.setOnClickListener(this);
        edt_from.setOnClickListener(this);
        edt_until.setOnClickListener(this);

        // Permanent is the default type; its listener hides both date sections and turns the other
        // types off.
        SwitchPermanent.setChecked(true);
        btnDelete = view.findViewById(R.id.btnDelete);

        // Edit mode (TorlezaClass.EditMode) shows delete and loads the stored visitor; a new form
        // clears the shared fields and fills every date with today.
        if (TorlezaClass.EditMode) {
            edt_name.setText("");
            edt_lastname.setText("");
            edt_email.setText("");
            edt_phone.setText("");

            // These calls only fire listeners for switches that actually change.
            SwitcheKey.setChecked(false);
            SwitchTempory.setChecked(false);
            SwitchOneTime.setChecked(false);
            // Permanent's listener finds no other type checked and checks it again, so permanent
            // is still on when viewDatos runs.
            SwitchPermanent.setChecked(false);
            SwitchAccessDenied.setChecked(false);
            btnDelete.setVisibility(View.VISIBLE);
            // Runs after the resets, so the loaded row decides the switches and fields; if nothing
            // loads, the form keeps permanent and empty fields.
            viewDatos();

            // The resend button appears only in edit mode and only when the visitors QR code
            // feature is on.
            if (TorlezaClass.visitorsQRCode) {
                btnSave2.setVisibility(View.VISIBLE);
            } else {
                btnSave2.setVisibility(View.GONE);
            }

        } else {
            btnSave2.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            lyissue.setVisibility(View.VISIBLE);
            lyekeyedit.setVisibility(View.GONE);

            // Clears the Add_ fields left from an earlier visitor before the user starts filling
            // the form.
            LimpiarVariables();

            edt_name.setText("");
            edt_lastname.setText("");
            edt_email.setText("");
            edt_phone.setText("");

            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            // Setting the one-time date also copies it into the parking date through the text
            // watcher, before the parking field gets its own copy of today.
            edt_OneTime.setText(df.format(new Date()));
            edt_dateparking.setText(df.format(new Date()));
            edt_from.setText(df.format(new Date()));
            edt_until.setText(df.format(new Date()));
        }

        // Delete asks for confirmation first; only "Yes" starts the removal.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to remove visitor?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The id comes from myVisitorID, the id viewDatos used to load
                                // this visitor.
                                TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;
                                // iniciarproceso(11) is started, then the screen moves straight on
                                // to the visitors list.
                                myTorlezaClass.iniciarproceso(11);

                                // Goes back to the visitors list, reusing the fragment tagged
                                // "Visitor" if it still exists.
                                replaceFragment(VisitorsFragment.class.getName(), "Visitor");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });
                //Creating dialog box
                AlertDialog alert = builder.create();

                alert.show();
            }
        });


        btnSave = view.findViewById(R.id.btnSave);
        ImageButton selectionButton = view.findViewById(R.id.selectionButton);
        selectionButton.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        // Save order: LimpiarVariables clears the Add_ fields, Validaciones checks the form,
        // LeerDatos copies it, the branches below add the key, id and entrance values, and
        // iniciarproceso(9) runs last.
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Runs before LeerDatos, so every Add_ field the branches below leave alone
                // reaches the save empty, or at its default from LimpiarVariables.
                LimpiarVariables();

                // A failed check has already shown its alert; nothing is saved.
                if (Validaciones()) {

                    // LeerDatos also fills parking values when parking passes are on, so the
                    // key-on branch needs no parking step of its own.
                    LeerDatos();

                    if (SwitcheKey.isChecked()) {

                        //KEY
                        TorlezaClass.Add_eKey = "1";

                        // A new visitor always gets a key sent; an edited one only when reissue is
                        // on.
                        if (SwitchReissue.isChecked() || !TorlezaClass.EditMode) {
                            TorlezaClass.Add_sendElectronicKey = "1";
                        } else {
                            TorlezaClass.Add_sendElectronicKey = "0";
                        }

                        // revokeKey is a plain boolean that follows the revoke switch at save
                        // time.
                        if (SwitchRevoke.isChecked()) {
                            TorlezaClass.revokeKey = true;
                        } else {
                            TorlezaClass.revokeKey = false;
                        }

                        // A new visitor is sent with id "0" and sendElectronicKey "1", which
                        // overrides the line above.
                        if (TorlezaClass.EditMode) {
                            TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;
                        } else {
                            TorlezaClass.Add_visitorID = "0";
                            TorlezaClass.Add_sendElectronicKey = "1";
                        }

                        // The current user is recorded both as the one who invited and as the
                        // owner.
                        TorlezaClass.Add_invitedMe = TorlezaClass.UserID;
                        TorlezaClass.Add_unitID = TorlezaClass.unitID;
                        TorlezaClass.Add_userID = TorlezaClass.UserID;
                        TorlezaClass.Add_visitorName = edt_name.getText().toString();
                        TorlezaClass.Add_visitorLastname = edt_lastname.getText().toString();
                        TorlezaClass.Add_visitorEMail = edt_email.getText().toString();
                        TorlezaClass.Add_visitorMobile = edt_phone.getText().toString();
                        TorlezaClass.Add_preAuthorizedBy = TorlezaClass.unitID;

                        // Entrance permission is set only for new visitors; when editing,
                        // Add_allowEntrace and Add_receivePackages stay as LimpiarVariables left
                        // them, empty.
                        if (!TorlezaClass.EditMode) {
                            TorlezaClass.Add_receivePackages = "";
                            if (SwitcheAllow.isChecked()) {
                                TorlezaClass.Add_allowEntrace = "1";
                            } else {
                                TorlezaClass.Add_allowEntrace = "0";
                            }
                        }

                    } else {

                        //Sin la tecla

                        TorlezaClass.Add_eKey = "0";

                        // Without the key, sendElectronicKey is set only for new visitors; when
                        // editing it stays empty.
                        if (TorlezaClass.EditMode) {
                            TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;
                        } else {
                            TorlezaClass.Add_visitorID = "0";
                            TorlezaClass.Add_sendElectronicKey = "1";
                        }

                        TorlezaClass.Add_invitedMe = TorlezaClass.UserID;
                        TorlezaClass.Add_unitID = TorlezaClass.unitID;
                        TorlezaClass.Add_userID = TorlezaClass.UserID;

                        if (!TorlezaClass.EditMode) {
                            TorlezaClass.Add_receivePackages = "";
                            if (SwitcheAllow.isChecked()) {
                                TorlezaClass.Add_allowEntrace = "1";
                            } else {
                                TorlezaClass.Add_allowEntrace = "0";
                            }
                        }

                        // This repeats the parking copy from LeerDatos with the same values.
                        if (TorlezaClass.visitorParkingPass.equals("1")) {
                            if (switch_parking.isChecked()) {
                                TorlezaClass.clsduration myduration = ((TorlezaClass.clsduration) spforparking.getSelectedItem());
                                TorlezaClass.parkingDuration = myduration.getValue();
                                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
                            }
                        }
                    }

                    // Runs only after validation passed and every Add_ field above is set.
                    myTorlezaClass.iniciarproceso(9);

                }
            }
        });

        btnSave2.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        btnSave2.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        btnSave2.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4644"), TorlezaClass.BUTTON_capitalization));

        btnDelete.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        btnDelete.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));

        btnDelete.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("1427"), TorlezaClass.BUTTON_capitalization));

        btnSave.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        btnSave.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        btnSave.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("215"), TorlezaClass.BUTTON_capitalization));

        // Resend fills the shared fields with LeerDatosQR, then asks ResendQR to send again when
        // an email or phone is present.
        btnSave2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fills the name, contacts, type and dates; the four lines after it read the same
                // fields again.
                LeerDatosQR();
                TorlezaClass.Add_visitorName = edt_name.getText().toString();
                TorlezaClass.Add_visitorLastname = edt_lastname.getText().toString();
                TorlezaClass.Add_visitorEMail = edt_email.getText().toString();
                TorlezaClass.Add_visitorMobile = edt_phone.getText().toString();

                // Needs at least one of email or phone; with both empty an error is shown and
                // nothing is sent.
                if (TorlezaClass.Add_visitorEMail.length() > 0 || TorlezaClass.Add_visitorMobile.length() > 0) {

                    // The alert shows resource text when ResendQR returns true and a retry message
                    // when it returns false.
                    if (myTorlezaClass.ResendQR()) {
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.Capi(myTorlezaClass.consultaresource("4644"), TorlezaClass.text_capitalization));
                    } else {
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.Capi("Please try again later", TorlezaClass.text_capitalization));
                    }
                } else {
                    //Mostrar error que no ingreso la phone ni el email
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.Capi("You must put the email or phone", TorlezaClass.text_capitalization));
                }
            }
        });

        // Opens the contact picker once contact access is granted or the request helper returns
        // true; the earlier details are cleared first so one pick's values do not mix with
        // another's.
        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second helper is called only when the first returns false.
                if (myTorlezaClass.isStoragePermissionContact() || myTorlezaClass.RequestPermissionContact()) {
                    IdUser = "";
                    NameUser = "";
                    LastUser = "";
                    PhoneUser = "";
                    EmailUser = "";
                    selectSingleContact();
                }
            }
        });

        // CONNECT_USES_VISITORS "1" limits the form to a fixed temporary type: every other type,
        // parking and the open-unit choice are hidden, and the temporary switch is checked and
        // hidden.
        if (TorlezaClass.CONNECT_USES_VISITORS.equals("1")) {
            lyparking.setVisibility(View.GONE);
            LayoutAllow.setVisibility(View.GONE);
            lypermanent.setVisibility(View.GONE);
            lyontime.setVisibility(View.GONE);
            lyontime.setVisibility(View.GONE);
            lydenied.setVisibility(View.GONE);
            // Checking temporary through its listener turns permanent off, replacing the default
            // set earlier.
            SwitchTempory.setChecked(true);
            SwitchTempory.setVisibility(View.GONE);
            lblTemporary.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4637"), TorlezaClass.text_capitalization));
        } else {
            lblTemporary.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4132"), TorlezaClass.text_capitalization));
        }

        return view;
    }

    /**
     * Only the read-contacts request is handled; a grant opens the picker at once, so the user
     * does not tap again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults is empty when the request is cancelled, which the length test treats as
            // a refusal.
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    selectSingleContact();
                } else {
                    // A refusal shows a short toast and does not open the picker.
                    myTorlezaClass.showtoastshort("Until you grant the permission, we canot display the names");
                }
            }
        }
    }

    /**
     * Opens the shared date picker for one field; the picker writes its MM/dd/yyyy result back
     * into that field.
     */
    public void showDatePickerDialog(EditText v) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(v);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Loads the visitor chosen for editing from VISITORS and sets the fields and switches from it.
     * It needs the switches, fields, listaco and spinner built by onCreateView, which calls it in
     * edit mode only.
     */
    public void viewDatos() {

        // Cleared first so a visitor that is not found leaves these empty rather than holding
        // another visitor's values.
        TorlezaClass.Add_receivePackages = "";
        TorlezaClass.Add_allowEntrace = "";

        String selection = "";

        // With both ids above zero the query filters by USERID only; myVisitorID is not part of
        // it. Integer.valueOf throws NumberFormatException if either id is not numeric text.
        if (Integer.valueOf(TorlezaClass.myVisitorID) > 0 && Integer.valueOf(TorlezaClass.myUserID) > 0) {
            selection = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, " +
                            "allowEntrance, receivePackages, accessType, fromm, too, photo, " +
                            "accessUntil, passid, duration, parkingDate, " +
                            "requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email " +
                            "from VISITORS\n   WHERE USERID='%s'",
                    TorlezaClass.myUserID);
        } else {
            // With only a visitor id the row is found by VISITORID, unquoted since the id is
            // numeric.
            if (Integer.valueOf(TorlezaClass.myVisitorID) > 0) {
                selection = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, " +
                                "allowEntrance, receivePackages, accessType, fromm, too, photo, " +
                                "accessUntil, passid, duration, parkingDate, " +
                                "requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email " +
                                " from VISITORS  " +
                                " WHERE VISITORID=%s",
                        TorlezaClass.myVisitorID);
            } else {
                // With only a user id the row is found by USERID, quoted in the same way as the
                // first branch.
                if (Integer.valueOf(TorlezaClass.myUserID) > 0) {
                    selection = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, " +
                                    "allowEntrance, receivePackages, accessType, fromm, too, photo, " +
                                    "accessUntil, passid, duration, parkingDate, " +
                                    "requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email " +
                                    "from VISITORS " +
                                    " WHERE USERID='%s'",
                            TorlezaClass.myUserID);
                }
            }
        }

        // Neither id names a visitor (both "0", as when Edit comes from a message or a neighbour):
        // nothing to load, the form stays empty.
        if (selection.equals("")) {
            return;
        }

        // The database is opened before the query uses db2.
        myTorlezaClass.opendb();

        // The cursor lives in a shared static field, so the previous one is closed before it is
        // replaced.
        if (TorlezaClass.myrsdetailvisitors != null) TorlezaClass.myrsdetailvisitors.close();
        // Column positions follow the select list: 5 NAME, 6 LASTNAME, 7 PHONE, 8 allowEntrance, 9
        // receivePackages, 10 accessType, 11 fromm, 12 too, 15 passid, 16 duration, 17
        // parkingDate, 19 Vehicle, 20 License, 24 userLogin, 25 email.
        TorlezaClass.myrsdetailvisitors = myTorlezaClass.db2.rawQuery(selection, null);
        // Only the first matching row is read; with no rows the form stays as onCreateView left
        // it.
        if (TorlezaClass.myrsdetailvisitors.getCount() > 0) {
            TorlezaClass.myrsdetailvisitors.moveToFirst();
            TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;

            // These values are set into TorlezaClass here; LimpiarVariables in the save handler
            // clears Add_allowEntrace and Add_receivePackages again.
            TorlezaClass.Add_receivePackages = TorlezaClass.myrsdetailvisitors.getString(9);
            TorlezaClass.Add_allowEntrace = TorlezaClass.myrsdetailvisitors.getString(8);
            TorlezaClass.Add_userLogin = TorlezaClass.myrsdetailvisitors.getString(24);

            // Names and vehicle data are shown in upper case whatever case they were stored in.
            String tempmissing = TorlezaClass.myrsdetailvisitors.getString(5);

            edt_name.setText(tempmissing.toUpperCase());
            edt_lastname.setText(TorlezaClass.myrsdetailvisitors.getString(6).toUpperCase());
            // A null email column becomes an empty field.
            if (TorlezaClass.myrsdetailvisitors.getString(25) == null) {
                edt_email.setText("");
            } else {
                edt_email.setText(TorlezaClass.myrsdetailvisitors.getString(25).toUpperCase());
            }
            edt_phone.setText(TorlezaClass.myrsdetailvisitors.getString(7));

            edt_vehicle.setText(TorlezaClass.myrsdetailvisitors.getString(19).toUpperCase());
            edt_license.setText(TorlezaClass.myrsdetailvisitors.getString(20).toUpperCase());

            // keyholder and typeS both come from column 10, accessType; typeS may be replaced
            // below for key holders.
            String keyholder = TorlezaClass.myrsdetailvisitors.getString(10);
            String typeS = TorlezaClass.myrsdetailvisitors.getString(10);

            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

            // Column 12 holds the end date in the same MM/dd/yyyy layout the form uses.
            String todate = TorlezaClass.myrsdetailvisitors.getString(12);

            // For accessType "4" the real type is derived from the dates: an end year of 2100 or
            // later means permanent, equal from and to dates mean one-time, and anything else
            // means temporary.
            if (keyholder.equals("4")) {
                SwitcheKey.setChecked(true);

                int year = 0;
                // Characters 6–9 are the year; an end date shorter than 10 characters throws
                // StringIndexOutOfBoundsException.
                year = Integer.valueOf(todate.substring(6, 10));

                if (year >= 2100) {
                    typeS = TorlezaClass.ACCESS_TYPE_PERMANENT;
                } else {
                    String daodatefrom = TorlezaClass.myrsdetailvisitors.getString(11);
                    String daodateto = TorlezaClass.myrsdetailvisitors.getString(12);

                    // equals compares the two date strings character by character, so the same
                    // date stored twice counts as one-time.
                    if (daodatefrom.equals(daodateto)) {
                        typeS = TorlezaClass.ACCESS_TYPE_ONETIME;
                    } else if (daodateto != daodatefrom) {
                        typeS = TorlezaClass.ACCESS_TYPE_TEMPORARY;
                    } else {
                        typeS = TorlezaClass.ACCESS_TYPE_DENIED;
                    }
                }
            }
            // typeS picks the switches: "3" permanent, "1" temporary with its stored range, "0"
            // today's dates only, "-1" one-time with its stored date, "4" key edit layout. A
            // derived ACCESS_TYPE_ value goes through this same chain.
            if (typeS.equals("3")) {
                SwitcheKey.setChecked(false);
                SwitchPermanent.setChecked(true);
                SwitchAccessDenied.setChecked(false);
                SwitchTempory.setChecked(false);
                SwitchOneTime.setChecked(false);
            } else if (typeS.equals("1")) {
                SwitcheKey.setChecked(false);
                SwitchTempory.setChecked(true);
                SwitchAccessDenied.setChecked(false);
                SwitchPermanent.setChecked(false);
                SwitchOneTime.setChecked(false);
                edt_from.setText(TorlezaClass.myrsdetailvisitors.getString(11));
                edt_until.setText(TorlezaClass.myrsdetailvisitors.getString(12));

            } else if (typeS.equals("0")) {
                // Type "0" changes no access switch, so permanent, as set by onCreateView, stays
                // on; all dates become today.
                SwitcheKey.setChecked(false);
                edt_OneTime.setText(df.format(new Date()));
                edt_dateparking.setText(df.format(new Date()));
                edt_from.setText(df.format(new Date()));
                edt_until.setText(df.format(new Date()));
            } else if (typeS.equals("-1")) {
                // One-time gets the stored date in both the one-time and parking fields, and today
                // in the temporary fields.
                SwitchTempory.setChecked(false);
                SwitchAccessDenied.setChecked(false);
                SwitchPermanent.setChecked(false);
                SwitchOneTime.setChecked(true);
                SwitcheKey.setChecked(false);

                String dateone = TorlezaClass.myrsdetailvisitors.getString(11);
                edt_OneTime.setText(dateone);
                edt_dateparking.setText(dateone);
                edt_from.setText(df.format(new Date()));
                edt_until.setText(df.format(new Date()));

            } else if (typeS.equals("4")) {
                // Key holders get the edit-key section in place of the normal key section.
                SwitcheKey.setChecked(true);
                lyekey.setVisibility(View.GONE);
                lyekeyedit.setVisibility(View.VISIBLE);
            }


            // Runs after the type chain, so the key switch ends on for accessType "4" and off for
            // every other value, whatever the chain set.
            if (keyholder.equals("4")) {
                SwitcheKey.setChecked(true);
                lyissue.setVisibility(View.GONE);

            } else {
                lyekeyedit.setVisibility(View.GONE);
                SwitcheKey.setChecked(false);
            }

            // The parking pass id is stored in shared state before the duration and date are read.
            TorlezaClass.passID = TorlezaClass.myrsdetailvisitors.getString(15);

            String duration = TorlezaClass.myrsdetailvisitors.getString(16);
            String myp = TorlezaClass.myrsdetailvisitors.getString(15);
            String parkingdate = TorlezaClass.myrsdetailvisitors.getString(17);


            // A pass id above zero means the visitor has parking; Integer.valueOf throws on a
            // non-numeric column.
            if (Integer.valueOf(myp) > 0) {
                // Turning parking on can reset the one-time date to today, so the loaded date is
                // saved here and put back after.
                String storedOneTime = edt_OneTime.getText().toString();
                TorlezaClass.passID = myp;
                // The parking listener runs here, shows the duration row and sets ISparking, so
                // the parking checks apply on save.
                switch_parking.setChecked(true);
                // Putting back the one-time text also copies it into the parking date through the
                // text watcher, which is why the stored parking date is set right after.
                edt_OneTime.setText(storedOneTime);
                // Overwrites the copy made by the watcher with the parking date stored for this
                // visitor.
                edt_dateparking.setText(parkingdate);
                // listaco was filled in the same order as the spinner's adapter, so the index of
                // the stored duration value is its spinner position.
                spforparking.setSelection(listaco.indexOf(duration), true);

            }
        }
    }

    /**
     * Date picker dialog that writes the chosen date into one EditText as MM/dd/yyyy text; it
     * starts on the field's current date when that text parses, and on today otherwise.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

        private EditText editText;

        /**
         * Keeps a direct reference to the field and also stores its view id, so a recreated dialog
         * can find the field again.
         */
        public static DatePickerFragment newInstance(EditText et) {
            DatePickerFragment dpf = new DatePickerFragment();
            dpf.setEditText(et);
            Bundle args = new Bundle();
            // The id survives recreation in the arguments Bundle, unlike the editText field.
            args.putInt("editTextId", et.getId());
            dpf.setArguments(args);
            return dpf;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation editText is null, so the field is looked up by id in the host
            // activity.
            if (editText == null && getArguments() != null) {
                editText = getActivity().findViewById(getArguments().getInt("editTextId"));
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DateFormat df = null;

            // Empty text keeps today's date as the default.
            if (editText.getText().toString().length() > 0) {
                df = new SimpleDateFormat("MM/dd/yyyy");


                try {
                    // Only a successful parse moves the picker off today; text that cannot be
                    // parsed is logged and today stays.
                    c.setTime(df.parse(editText.getText().toString()));
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (android.net.ParseException e) {
                    e.printStackTrace();
                }

            }
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dd = new DatePickerDialog(getActivity(), this, year, month, day);
            // The picker's month is zero-based, as Calendar's is, so the values pass through
            // unchanged.
            return dd;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date selected by the user
            String temp = String.format("%02d", month + 1) + "/" + String.format("%02d", day) + "/" + String.format("%04d", year);

            // temp puts month + 1 first because the picker's month is zero-based: month 2, day 7
            // give "03/07/" followed by the four-digit year, the layout LeerDatos cuts with
            // substring.
            editText.setText(temp);
        }

        /**
         * Used by newInstance; a value set here is what onDateSet writes into, until recreation
         * looks the field up again.
         */
        public void setEditText(EditText editText) {
            this.editText = editText;
        }
    }
}
