/*
 * Builds the form that adds a guest or contractor visitor through a remote guests API, and can
 * also load a stored visitor into the same form. onCreateView binds the views, fills the category
 * list locally and the schedule list from a GET request, fetches background and icon images over
 * HTTP, and wires switches and spinners that show or hide sections and prefill dates as
 * MM/dd/yyyy. The Save button copies the form into the static C_ fields of TorlezaClass, validates
 * names and dates, and sends the fields as JSON in a PUT, then opens the Visitors screen. The
 * spinner listeners write the static CategoryConnect and ScheduleConnect, and validation and Save
 * read them back. Dates move as MM/dd/yyyy text between the picker dialog, the fields, validation
 * and the packing helpers.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of the date fields, so a tap on them reaches onClick and
 * opens DatePickerFragment on that field.
 */
public class AddVisitorConnectFragment extends Fragment implements View.OnClickListener {

    View view, LayoutAllow, LayoutTempory, LayoutOneTime, lydenied, lypermanent, lytemporary, lyontime, lyparking, lyforparking, lyvehicule;
    Switch switch_Guest, switch_contractor, SwitcheAllow, SwitchRevoke, SwitchReissue, SwitchAccessDenied, SwitchOneTime, SwitchTempory, SwitchPermanent, SwitcheKey, SwitcheNAllow, switch_parking;
    EditText edt_Mobile, edt_WorkPhone, edt_OtherPhone, edt_Company, edt_Notes;
    LinearLayout lylicense, lyuntil, lyekey, lyekeyedit, lyissue;
    private EditText edt_OneTime;
    private EditText edt_from;
    private EditText edt_until;
    private EditText edt_dateparking;
    private EditText edt_phone;
    private EditText edt_name;
    private EditText edt_lastname;
    private EditText edt_email;
    private EditText edt_vehicle;
    private EditText edt_license;
    private Button btnSave, btnSave2;
    private Button btnDelete;
    private ConstraintLayout velo;
    Spinner sp_Category, sp_Schedule, spforparking;
    public  static CompoundButton.OnCheckedChangeListener lightListener;
    TextView txtOn, txtParkingfor, lblfrom, lbluntil, lblOne, lblparking, lblPermanent, lblTemporary, txtGuest, textView11, lblSchedule, lblCategory, lblMobile, lblPhone, lblWorkPhone, lblOtherPhone, lblCompany, lblNotes, lblAccess, lblWhat, txtRevoke, txtrevoke, txtissue, txt_addvisitor, txtreissue, lblEmail, lblLastName, lblName, txtContractor, lblLicense, lblVehicle, Allow, NAllow;
    private CoordinatorLayout mConstraintLayout;
    /**
     * Plain label lists kept in step with the category and schedule adapters: getDurations and
     * getGuestScheduleTypes clear and refill each list together with its adapter.
     */
    List<String> listacategorias, listaSchedule;

    /**
     * Request code passed by selectSingleContact; onActivityResult matches it through its literal
     * case 1, so the two values must stay equal.
     */
    private final int RESULT_PICK_CONTACT = 1;
    /**
     * Helper instance for this fragment that supplies resource texts, styling, date conversion,
     * alerts and the local database; its miact is set to the host activity in onCreateView.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ContactsManager contacts;
    /**
     * Contact values filled by contactPicked; EmailUser keeps its earlier value when the picked
     * contact has no email row.
     */
    String IdUser, NameUser, LastUser, EmailUser, PhoneUser;
    private final int CONTACT_PICKER_RESULT = 898;
    /**
     * Request code checked in onRequestPermissionsResult, where a grant starts the contact picker.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private static final String[] phoneProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    public AddVisitorConnectFragment() {
    }

    /**
     * Builds the form in a fixed order: bind views, fill the category and schedule lists, style
     * labels and backgrounds, wire the switches, set initial field texts, then wire Save. The
     * image and schedule requests run inside this method, so the view is returned only after they
     * finish or fail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands the host activity to the helper before the helper calls below.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.fragment_add_visitor_connect, container, false);
        // Records in a static field which screen is active, where other code can read it.
        TorlezaClass.ModuloActivo = "AddVisitorFragment";
        myTorlezaClass.miact = getActivity();
        // The root view with id container has to be a CoordinatorLayout, or this cast throws
        // ClassCastException; it later receives the background image or the fallback color.
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

        txt_addvisitor = view.findViewById(R.id.txt_addvisitor);
        lylicense = view.findViewById(R.id.lylicense);
        lyvehicule = view.findViewById(R.id.lyvehicule);
        LayoutTempory = view.findViewById(R.id.lyTemporyVisitor);
        lblName = view.findViewById(R.id.lblName);
        lblMobile = view.findViewById(R.id.lblMobile);
        lyuntil = view.findViewById(R.id.lyuntil);

        switch_contractor = view.findViewById(R.id.switch_contractor);
        switch_Guest = view.findViewById(R.id.switch_Guest);
        lblWorkPhone = view.findViewById(R.id.lblWorkPhone);
        lblOtherPhone = view.findViewById(R.id.lblOtherPhone);
        txtGuest = view.findViewById(R.id.txtGuest);
        txtContractor = view.findViewById(R.id.txtContractor);
        lblCategory = view.findViewById(R.id.lblCategory);
        lblCompany = view.findViewById(R.id.lblCompany);
        lblSchedule = view.findViewById(R.id.lblSchedule);
        lblNotes = view.findViewById(R.id.lblNotes);

        // New lists for each view creation; getDurations clears them again before it fills them.
        listacategorias = new ArrayList<>();
        listaSchedule = new ArrayList<>();

        edt_Mobile = view.findViewById(R.id.edt_Mobile);
        edt_WorkPhone = view.findViewById(R.id.edt_WorkPhone);
        edt_OtherPhone = view.findViewById(R.id.edt_OtherPhone);
        edt_Notes = view.findViewById(R.id.edt_Notes);
        edt_Company = view.findViewById(R.id.edt_Company);
        // The company entry starts hidden because the form opens in guest mode, which shows the
        // category spinner in its place.
        edt_Company.setVisibility(View.GONE);
        sp_Category = view.findViewById(R.id.sp_Category);
        // A new static adapter is created on each onCreateView and replaces any adapter from an
        // earlier instance; getDurations fills it, and the category spinner receives it further
        // down.
        TorlezaClass.categories = new ArrayAdapter<TorlezaClass.clsCategory>(getContext(), R.layout.textview_spinner);
        sp_Schedule = view.findViewById(R.id.sp_Schedule);
        TorlezaClass.Schedule = new ArrayAdapter<TorlezaClass.clsSchedule>(getContext(), R.layout.textview_spinner);

        Allow = view.findViewById(R.id.textView23);
        // getDurations also fills and attaches the schedule spinner. It must therefore run after
        // sp_Schedule, TorlezaClass.Schedule and lylicense are set above.
        getDurations();
        // The label text is two resource strings joined by one space.
        myTorlezaClass.setupTexto(Allow, myTorlezaClass.consultaresource("1715") + " " + myTorlezaClass.consultaresource("1456"));

        SwitcheAllow = view.findViewById(R.id.switchAllow);
        // Set before the listener is attached, so no callback runs and the vehicle and temporary
        // sections keep their layout visibility.
        SwitcheAllow.setChecked(false);
        SwitcheAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked hides the vehicle and temporary sections and unchecked shows them again;
                // on Save, a checked switch in guest mode forces category Permanent.
                lyvehicule.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                LayoutTempory.setVisibility(isChecked ? View.GONE : View.VISIBLE);

            }
        });
        // The adapter is attached only after getDurations has filled it. Android reports the
        // spinner's initial selection to myOnItemSelectedListener after layout, which sets
        // CategoryConnect to the first category's value.
        TorlezaClass.categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Category.setAdapter(TorlezaClass.categories);
        sp_Category.setOnItemSelectedListener(myOnItemSelectedListener);
        txtOn = view.findViewById(R.id.txtOn);
        txtParkingfor = view.findViewById(R.id.txtParkingfor);

        lblLastName = view.findViewById(R.id.lblLastName);
        lblWhat = view.findViewById(R.id.lblWhat);
        lblEmail = view.findViewById(R.id.lblEmail);
        lblVehicle = view.findViewById(R.id.lblVehicle);
        lblPhone = view.findViewById(R.id.lblPhone);
        lblLicense = view.findViewById(R.id.lblLicense);

        lblfrom = view.findViewById(R.id.lblfrom);
        lbluntil = view.findViewById(R.id.lbluntil);
        txtRevoke = view.findViewById(R.id.txtRevoke);

        lblPermanent = view.findViewById(R.id.lblPermanent);
        lblOne = view.findViewById(R.id.lblOne);
        lblTemporary = view.findViewById(R.id.lblTemporary);

        lblAccess = view.findViewById(R.id.lblAccess);
        // Each title and label is styled by the helper with the text consultaresource returns for
        // the given key.
        myTorlezaClass.setupTitulo(txt_addvisitor, myTorlezaClass.consultaresource("2026"));
        myTorlezaClass.setupTexto(lblfrom, myTorlezaClass.consultaresource("209"));
        myTorlezaClass.setupTexto(lbluntil, myTorlezaClass.consultaresource("1970"));
        myTorlezaClass.setupTexto(lblName, myTorlezaClass.consultaresource("118"));
        myTorlezaClass.setupTexto(lblLastName, myTorlezaClass.consultaresource("119"));
        myTorlezaClass.setupTexto(lblEmail, myTorlezaClass.consultaresource("175"));
        myTorlezaClass.setupTexto(lblMobile, myTorlezaClass.consultaresource("131"));
        myTorlezaClass.setupTexto(lblWorkPhone, myTorlezaClass.consultaresource("4716"));
        myTorlezaClass.setupTexto(lblOtherPhone, myTorlezaClass.consultaresource("4717"));
        myTorlezaClass.setupTexto(txtGuest, myTorlezaClass.consultaresource("3017"));
        myTorlezaClass.setupTexto(txtContractor, myTorlezaClass.consultaresource("858"));
        myTorlezaClass.setupTexto(lblCategory, myTorlezaClass.consultaresource("248"));
        myTorlezaClass.setupTexto(lblCompany, myTorlezaClass.consultaresource("1636"));
        myTorlezaClass.setupTexto(lblSchedule, myTorlezaClass.consultaresource("2084"));
        myTorlezaClass.setupTexto(lblNotes, myTorlezaClass.consultaresource("125"));

        // Hidden to match the guest default, like edt_Company above.
        lblCompany.setVisibility(View.GONE);

        ImageView selectionButton;
        selectionButton = new ImageView(getContext());

        velo = view.findViewById(R.id.velo);
        // An empty background2Dashboard takes the content background, and velo2Dashboard takes the
        // content overlay value in the same step.
        if (TorlezaClass.background2Dashboard.equals("")) {
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        // A velo3Content of "0" hides the overlay. Any other value shows it, tinted by vail_Alpha
        // followed by vail_HEX_Color, which parseColor reads as #AARRGGBB; alpha 80 with color
        // 000000 gives black at about half opacity.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        try {
            // The background image is fetched before the view is returned. Any failure falls
            // back to the plain BG_HEX_Color.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            Bitmap bmp;
            InputStream in = url.openConnection().getInputStream();
            try {
                // The finally block closes the stream even when decoding throws.
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
            mConstraintLayout.setBackgroundDrawable(d);
        } catch (IOException | RuntimeException e) {
            // Reached for a failed connection, a bad URL or a runtime error while decoding; the
            // stack trace is printed and the screen stays usable with a plain color.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        // Guest is checked before its listener is attached, so no callback runs; the visibility
        // set earlier already matches guest mode.
        switch_Guest.setChecked(true);
        // The two switches act as one exclusive choice: each listener sets the other to the
        // opposite state and swaps the company and category rows. setChecked only notifies when
        // the state changes, so unchecking Guest checks Contractor, whose listener sets Guest to
        // false again without a further callback.
        switch_Guest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switch_contractor.setChecked(false);
                    lblCompany.setVisibility(View.GONE);
                    lblCategory.setVisibility(View.VISIBLE);
                    sp_Category.setVisibility(View.VISIBLE);
                    edt_Company.setVisibility(View.GONE);
                } else {
                    switch_contractor.setChecked(true);
                    lblCompany.setVisibility(View.VISIBLE);
                    lblCategory.setVisibility(View.GONE);
                    sp_Category.setVisibility(View.GONE);
                    edt_Company.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only the contractor switch is tinted with TEXT_Color here.
        switch_contractor.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
        switch_contractor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switch_Guest.setChecked(false);
                    lblCompany.setVisibility(View.VISIBLE);
                    lblCategory.setVisibility(View.GONE);
                    sp_Category.setVisibility(View.GONE);
                    edt_Company.setVisibility(View.VISIBLE);
                } else {
                    switch_Guest.setChecked(true);
                    lblCompany.setVisibility(View.GONE);
                    lblCategory.setVisibility(View.VISIBLE);
                    sp_Category.setVisibility(View.VISIBLE);
                    edt_Company.setVisibility(View.GONE);
                }
            }
        });


        edt_from = view.findViewById(R.id.edt_datefrom);
        edt_until = view.findViewById(R.id.edt_dateuntil);

        edt_name = view.findViewById(R.id.edt_name);
        edt_lastname = view.findViewById(R.id.edt_lastname);
        edt_email = view.findViewById(R.id.edt_email);

        edt_name.setText("");
        edt_lastname.setText("");
        edt_email.setText("");
        edt_Mobile.setText("");
        edt_WorkPhone.setText("");
        edt_OtherPhone.setText("");
        // Taps on both date fields go to onClick, which opens a picker bound to the tapped field.
        edt_from.setOnClickListener(this);
        edt_until.setOnClickListener(this);
        // In edit mode viewDatos reads the stored visitor into the form; otherwise the C_ fields
        // are cleared and both dates start at today. The spinner selection callbacks can later
        // overwrite these dates.
        if (TorlezaClass.EditMode) {
            edt_name.setText("");
            edt_lastname.setText("");
            edt_email.setText("");
            edt_phone.setText("");
            viewDatos();
        } else {
            LimpiarVariables();
            edt_name.setText("");
            edt_lastname.setText("");
            edt_email.setText("");

            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            edt_from.setText(dateFormat.format(new Date()));
            edt_until.setText(dateFormat.format(new Date()));
        }

        btnSave = view.findViewById(R.id.btnSave);
        selectionButton = (ImageView) view.findViewById(R.id.selectionButton);

        String[] resources;
        // Dashboard "3" picks the dark contacts icon and any other value the light one. The
        // two-element array is passed as format's varargs, so it fills both %s: PROJECT_URL first,
        // then the file name with its query text. A failure only prints a stack trace and leaves
        // the icon without a background.
        if (TorlezaClass.dashboard.equals("3")) {
            resources = new String[]{TorlezaClass.PROJECT_URL, "contacts_Dark.png?flag=now()"};
            try {
                URL url = new URL(String.format("%smobile/graphics/buttons_30x40/%s", resources));
                InputStream in = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
                selectionButton.setBackgroundDrawable(d);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            resources = new String[]{TorlezaClass.PROJECT_URL, "contacts.png?flag=now()"};
            try {
                URL url = new URL(String.format("%smobile/graphics/buttons_30x40/%s", resources));
                InputStream in = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
                selectionButton.setBackgroundDrawable(d);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Save builds the request data in the static C_ fields, starting from a cleared set so
        // nothing from an earlier attempt remains.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LimpiarVariables();
                TorlezaClass.C_FirstName = edt_name.getText().toString();
                TorlezaClass.C_LastName = edt_lastname.getText().toString();
                // Start and end dates pass through datetojson; for the OneTime category the start
                // field supplies both, since the until row is hidden then.
                TorlezaClass.C_StartDate = myTorlezaClass.datetojson(edt_from.getText().toString());
                TorlezaClass.C_EndDate = TorlezaClass.CategoryConnect.equals("OneTime") ? myTorlezaClass.datetojson(edt_from.getText().toString()) : myTorlezaClass.datetojson(edt_until.getText().toString());
                // The selected item is cast to clsSchedule when the spinner holds one. With no
                // schedule loaded, the schedule type is left empty.
                TorlezaClass.C_ScheduleType = sp_Schedule.getSelectedItem() == null ? "" : ((TorlezaClass.clsSchedule) sp_Schedule.getSelectedItem()).getValue();
                if (switch_Guest.isChecked()) {
                    TorlezaClass.C_Type = "Guest";
                    // The category sent is the selected clsCategory's value, not its label.
                    TorlezaClass.C_Category = ((TorlezaClass.clsCategory) sp_Category.getSelectedItem()).getValue();
                    TorlezaClass.C_CompanyName = "";
                    // A checked Allow switch replaces the chosen category with Permanent and sends
                    // no schedule type.
                    if (SwitcheAllow.isChecked()) {
                        TorlezaClass.C_Category = "Permanent";
                        TorlezaClass.C_ScheduleType = "";
                    }
                } else {
                    // Contractors send no category, only the company name typed into edt_Company.
                    TorlezaClass.C_Type = "Contractor";
                    TorlezaClass.C_Category = "";
                    TorlezaClass.C_CompanyName = edt_Company.getText().toString();
                }
                TorlezaClass.C_CellPhone = edt_Mobile.getText().toString();
                TorlezaClass.C_WorkPhone = edt_WorkPhone.getText().toString();
                TorlezaClass.C_OtherPhone = edt_OtherPhone.getText().toString();
                TorlezaClass.C_Email = edt_email.getText().toString();
                TorlezaClass.C_Notes = edt_Notes.getText().toString();

                // A validation failure shows its own alert and leaves the form as it is.
                // saveNewGuest returns an empty string for a failed call or a non-success status,
                // so a non-empty body counts as saved: the visitor list is updated, the Visitors
                // screen replaces this one and a confirmation is shown. On failure the Visitors
                // screen also opens, with an error alert.
                if (Validaciones()) {
                    if (saveNewGuest().length() > 0) {
                        myTorlezaClass.setVisitorInVLL();
                        replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4306"));
                    } else {
                        replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "An error occurred, try again or check with the Administrator");
                    }
                }
            }


        });
        // Button colors join alpha and hex text into #AARRGGBB; Capi applies BUTTON_capitalization
        // to the resource label.
        btnSave.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        btnSave.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        btnSave.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("215"), TorlezaClass.BUTTON_capitalization));

        return view;
    }

    /**
     * Category listener: it stores the chosen category's value in the static CategoryConnect,
     * which EvaluarFechas and the Save handler read, then adjusts the start label, the date fields
     * and the visible rows for that category.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > -1) {
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                TorlezaClass.CategoryConnect = ((TorlezaClass.clsCategory) sp_Category.getSelectedItem()).getValue();

                // "Permanent" with schedule "aa" gets an until date from
                // sumarRestarAnoFecha(today, 20) and hides the temporary layout. Both spinner
                // listeners run this check because either spinner can change last. Each listener
                // reads the other spinner's value from TorlezaClass.
                if (TorlezaClass.CategoryConnect.equals("Permanent") && TorlezaClass.ScheduleConnect.equals("aa")) {
                    edt_from.setText(dateFormat.format(new Date()));
                    edt_until.setText(dateFormat.format(myTorlezaClass.sumarRestarAnoFecha(new Date(), 20)));
                    lyuntil.setVisibility(View.VISIBLE);

                    LayoutTempory.setVisibility(View.GONE);
                    myTorlezaClass.setupTexto(lblfrom, myTorlezaClass.consultaresource("209"));

                } else if (TorlezaClass.CategoryConnect.equals("OneTime")) {
                    // OneTime relabels the start field and hides the until row. The dates stay as
                    // they are, and Save and EvaluarFechas use the start date as the end.
                    myTorlezaClass.setupTexto(lblfrom, myTorlezaClass.consultaresource("1927"));
                    lyuntil.setVisibility(View.GONE);
                } else {
                    // Any other category, including Permanent with a schedule other than "aa",
                    // resets both dates to today and shows the until row and the temporary
                    // section.
                    myTorlezaClass.setupTexto(lblfrom, myTorlezaClass.consultaresource("209"));
                    // Seteas las fechas
                    edt_from.setText(dateFormat.format(new Date()));
                    edt_until.setText(dateFormat.format(new Date()));
                    lyuntil.setVisibility(View.VISIBLE);

                    LayoutTempory.setVisibility(View.VISIBLE);
                }

                // Logs the chosen value to standard output.
                System.out.println("CategoryConnect :" + TorlezaClass.CategoryConnect);
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Schedule listener: stores the selected value in ScheduleConnect. Unlike the category
     * listener it never changes lblfrom or lyuntil, so with OneTime chosen the until row stays
     * hidden while both dates still reset to today.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListenerSchedule = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > -1) {
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                TorlezaClass.ScheduleConnect = ((TorlezaClass.clsSchedule) sp_Schedule.getSelectedItem()).getValue();
                if (TorlezaClass.CategoryConnect.equals("Permanent") && TorlezaClass.ScheduleConnect.equals("aa")) {
                    edt_from.setText(dateFormat.format(new Date()));
                    edt_until.setText(dateFormat.format(myTorlezaClass.sumarRestarAnoFecha(new Date(), 20)));
                    LayoutTempory.setVisibility(View.GONE);

                } else {
                    // Seteas las fechas
                    edt_from.setText(dateFormat.format(new Date()));
                    // Any combination other than Permanent with "aa" sets both dates to today and
                    // shows the temporary section.
                    edt_until.setText(dateFormat.format(new Date()));
                    LayoutTempory.setVisibility(View.VISIBLE);
                }

                System.out.println("Schedule :" + TorlezaClass.ScheduleConnect);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Only request code 1, used by selectSingleContact, is handled on success, and other codes
     * with RESULT_OK are ignored. Any other result code, such as a cancelled pick, only logs an
     * error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    contactPicked(data);
                    break;
            }
        } else {
            Log.e("ContactFragment", "Failed to pick contact");
        }

    }

    /**
     * A grant starts the contact picker. An empty grantResults array, which Android delivers for
     * an interrupted request, is treated like a denial and shows a short toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectSingleContact();
            } else {
                myTorlezaClass.showtoastshort("Until you grant the permission, we canot display the names");
            }
        }
    }

    /**
     * Reads the picked contact into the form. It checks that the contacts table has rows, reads
     * the ids, display name and number from the first row of the returned Uri, then looks up that
     * contact's email by CONTACT_ID. Only IndexOutOfBoundsException is caught, and the outer
     * cursor is closed in finally.
     */
    private void contactPicked(Intent data) {
        Uri x;
        x = data.getData();
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = null;
        try {
            // This cursor serves only as the row-count check that follows.
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                for (String columName : cur.getColumnNames()) {
                }
            }
            if (cur.getCount() > 0) {
                Cursor c1 = getActivity().getContentResolver().query(x, null, null, null, null);
                if (c1 != null && c1.getCount() > 0) {
                    c1.moveToFirst();
                    for (String columName : c1.getColumnNames()) {
                    }
                }

                // Columns are found with getColumnIndex, so the picked row must carry _ID,
                // CONTACT_ID, DISPLAY_NAME and NUMBER for these reads to return values.
                c1.moveToFirst();
                IdUser = c1.getString(c1.getColumnIndex(ContactsContract.Contacts._ID));
                String contactId = c1.getString(c1.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));


                NameUser = c1.getString(c1.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                PhoneUser = c1.getString(c1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); //DATA1
                c1.close();

                // Ahora se ahce el query pero para el email
                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // The loop reads the same first row once per column, so EmailUser ends up with
                // that row's address; with no email row the earlier EmailUser is left in place.
                if (emails != null && emails.getCount() > 0) {
                    emails.moveToFirst();
                    for (String columName : emails.getColumnNames()) {
                        EmailUser = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    }
                }
                if (emails != null) {
                    emails.close();
                }

                // The name is split on single spaces: the first token becomes the first name and
                // the second the last name, so "A B C" gives "A" and "B" and drops "C". A name
                // without a space fills only the first name.
                if (NameUser.contains(" ")) {
                    String[] separated = NameUser.split(" ");
                    String fn = separated[0];
                    String ln = separated[1];
                    edt_name.setText(fn);
                    edt_lastname.setText(ln);

                } else {
                    edt_name.setText(NameUser);
                    edt_lastname.setText("");
                }

                edt_email.setText(EmailUser);
                edt_phone.setText(PhoneUser);

            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }


    /**
     * Returns the display name from the first row at uri, or null when there is no row.
     */
    private String getName(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    /**
     * Uses two queries: the contact _ID from uri, then the first mobile-type number for that
     * contact in the phone table. It returns null when that row is missing. The id is bound
     * through the ? placeholder, and the type constant is written into the selection text.
     */
    private String getPhone(Uri uri) {
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        String contactId = null;
        if (cursor.moveToFirst()) {
            contactId = cursor.getString(0);
        }
        cursor.close();

        cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.
                Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.
                        Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? " +
                "AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "= " + ContactsContract.CommonDataKinds
                .Phone.TYPE_MOBILE, new String[]{contactId}, null);


        String phoneNumber = null;
        if (cursor.moveToFirst()) {
            phoneNumber = cursor.getString(0);
        }
        cursor.close();
        return phoneNumber;
    }

    /**
     * Fills the name and phone fields from the two lookups above.
     */
    private void renderContact(Uri uri) {
        edt_name.setText(getName(uri));
        edt_phone.setText(getPhone(uri));
    }

    /**
     * Reuses the fragment already registered under tag, or instantiates ClassPath by name, then
     * swaps it into fragment_container under the same tag so a later call finds it. commit
     * schedules the change rather than running it at once.
     */
    private void replaceFragment(String ClassPath, String tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), ClassPath);
        }
        fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }


    /**
     * Opens the system picker on phone rows; the result comes back to onActivityResult with
     * request code 1 and reaches contactPicked.
     */
    private void selectSingleContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, RESULT_PICK_CONTACT);
    }

    /**
     * Checks the first name, then the last name, and alerts only for the first empty one. length
     * counts characters, so a name made of spaces passes.
     */
    public boolean EvaluarCamposVacios() {
        Boolean Val = true;


        if (edt_name.length() == 0) {
            Val = false;
            myTorlezaClass.showalert("Visitors", "You must enter the visitor's name");
        } else if (edt_lastname.length() == 0) {
            Val = false;
            myTorlezaClass.showalert("Visitors", "You must enter the visitor's lastname");
        }

        return Val;
    }

    /**
     * Validates the date range from the two text fields. Today is formatted and parsed back so it
     * becomes midnight, which lets a start of today pass the not-before-today test. For OneTime
     * the until text is ignored and Until equals From. If parsing throws, the exception is printed
     * and the method returns true.
     */
    public boolean EvaluarFechas() {
        Boolean Val = true;
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String ss = dateFormat.format(new Date());
        Date Hoy, From, Until;
        String Fromst = edt_from.getText().toString();
        String Untilst = edt_until.getText().toString();

        try {
            Hoy = dateFormat.parse(ss);
            From = dateFormat.parse(Fromst);
            Until = TorlezaClass.CategoryConnect.equals("OneTime") ? From : dateFormat.parse(Untilst);

            // A start of yesterday makes startantes true. A start of tomorrow with an until of
            // today makes From after Until. The first check that matches shows the alert and sets
            // Val to false.
            Boolean startantes = From.before(Hoy);
            Boolean startAfterFinish = From.after(Until);
            Boolean finishBeforeStart = Until.before(From);

            if (startAfterFinish) {
                Val = false;
                ss = myTorlezaClass.consultaresource("4512");
                myTorlezaClass.showalert("Visitors", "Invalid date range");
            } else if (finishBeforeStart) {
                Val = false;
                ss = myTorlezaClass.consultaresource("4513");
                myTorlezaClass.showalert("Visitors", "Invalid date range");
            } else if (startantes) {
                Val = false;
                ss = myTorlezaClass.consultaresource("4204");
                myTorlezaClass.showalert("Visitors", "Invalid date range");
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Val;
    }

    /**
     * Checks the parking date against the visit dates, only when switch_parking is checked. Motivo
     * comes from the first checked of the one-time, temporary and permanent switches; Permanent
     * and an empty Motivo match no case and pass. Before any check it stores parkingDuration and
     * parkingDate in TorlezaClass, so these change even when the check fails.
     */
    public boolean EvaluarParquing() {
        Boolean Val = true;
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String Hoy = dateFormat.format(new Date());
        String Parquing = edt_dateparking.getText().toString();
        String OneTime = "";
        String from = "";
        String until = "";

        String Motivo = "";


        if (SwitchOneTime.isChecked()) {
            OneTime = edt_OneTime.getText().toString();
            Motivo = "OneTime";
        } else if (SwitchTempory.isChecked()) {
            from = edt_from.getText().toString();
            until = edt_until.getText().toString();
            Motivo = "Tempory";
        } else if (SwitchPermanent.isChecked()) {
            Motivo = "Permanent";
        }


        try {
            Date HoyDate, ParqD, OneD, FromD, UntilD;
            String ss;

            // The parking text is parsed before the switch check, so unparseable text reaches the
            // catch and the method returns true, even with parking off.
            ParqD = dateFormat.parse(Parquing);
            //Caso 1: valido la vigencia del estacionamiento
            if (switch_parking.isChecked()) {
                TorlezaClass.parkingDuration = ((TorlezaClass.clsduration) spforparking.getSelectedItem()).getValue();
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
                switch (Motivo) {
                    // One-time: the parking date must equal the one-time date and not be before
                    // today; a parking date one day earlier or later fails with the range message.
                    case "OneTime":
                        OneD = dateFormat.parse(OneTime);
                        HoyDate = dateFormat.parse(Hoy);
                        Boolean esantesHoy = ParqD.before(HoyDate);
                        Boolean Posterior = ParqD.after(OneD);
                        Boolean anter = ParqD.before(OneD);
                        if (esantesHoy) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4204");
                            myTorlezaClass.showalert("Visitors", ss);
                        } else if (Posterior) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4512");
                            myTorlezaClass.showalert("Visitors", ss);
                        } else if (anter) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4512");
                            myTorlezaClass.showalert("Visitors", ss);
                        }
                        break;
                    // Temporary: the parking date must lie within from and until, both ends
                    // included, and not before today; a parking date one day after until fails.
                    case "Tempory":
                        HoyDate = dateFormat.parse(Hoy);
                        FromD = dateFormat.parse(from);
                        UntilD = dateFormat.parse(until);
                        Boolean AntesdeHoy = ParqD.before(HoyDate);
                        Boolean startAfterFinish = ParqD.after(UntilD);
                        Boolean finishBeforeStart = ParqD.before(FromD);
                        if (startAfterFinish) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4512");
                            myTorlezaClass.showalert("Visitors", ss);
                        } else if (finishBeforeStart) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4513");
                            myTorlezaClass.showalert("Visitors", ss);
                        } else if (AntesdeHoy) {
                            Val = false;
                            ss = myTorlezaClass.consultaresource("4204");
                            myTorlezaClass.showalert("Visitors", ss);
                        }
                        break;


                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Val;
    }

    /**
     * Copies the form into the static Add_ fields. Dates in MM/dd/yyyy are cut by position:
     * substring(6,10) is the year, (0,2) the month and (3,5) the day, so text mm/dd/yyyy becomes
     * yyyymmdd followed by a time. Date text shorter than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    public void LeerDatos() {

        TorlezaClass.Add_isOneTimeVisitor = "0";
        TorlezaClass.Add_visitorName = edt_name.getText().toString();
        TorlezaClass.Add_visitorLastname = edt_lastname.getText().toString();
        TorlezaClass.Add_visitorEMail = edt_email.getText().toString();
        TorlezaClass.Add_visitorMobile = edt_phone.getText().toString();
        TorlezaClass.Add_preAuthorizedBy = TorlezaClass.unitID;

        // Parking values are read only when visitorParkingPass is "1" and the parking switch is
        // on.
        if (TorlezaClass.visitorParkingPass.equals("1")) {
            if (switch_parking.isChecked()) {
                TorlezaClass.parkingDuration = ((TorlezaClass.clsduration) spforparking.getSelectedItem()).getValue();
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
            }
        }

        TorlezaClass.Add_Vehicle = edt_vehicle.getText().toString();
        TorlezaClass.Add_License = edt_license.getText().toString();
        // The switches are tested in the order Permanent, OneTime, Temporary, AccessDenied, and
        // the first checked one decides. Permanent runs from today at 0000 to the fixed value
        // 500001010000, with visitor type "3".
        if (SwitchPermanent.isChecked()) {
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            TorlezaClass.Add_toDate = "500001010000";
            TorlezaClass.Add_fromDay = myTorlezaClass.getDay();
            TorlezaClass.Add_toDay = "01";
            TorlezaClass.Add_fromMonth = myTorlezaClass.getMonth();
            TorlezaClass.Add_toMonth = "01";
            TorlezaClass.Add_fromYear = myTorlezaClass.getYear();
            TorlezaClass.Add_toYear = "5000";
            TorlezaClass.Add_visitorType = "3";
        } else if (SwitchOneTime.isChecked()) {
            // One-time uses the same day as start and end, both at 0000, and sets
            // Add_isOneTimeVisitor to "1".
            TorlezaClass.Add_isOneTimeVisitor = "1";
            TorlezaClass.Add_visitorType = "1";
            if (switch_parking.isChecked()) {
                TorlezaClass.parkingDate = myTorlezaClass.formatDateToXMLFormat(edt_dateparking.getText().toString());
            }
            TorlezaClass.Add_fromDate = edt_OneTime.getText().toString().substring(6, 10) + edt_OneTime.getText().toString().substring(0, 2) + edt_OneTime.getText().toString().substring(3, 5) + "0000";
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
            // Temporary starts at 0000 on the from day and ends at 2359 on the until day, so the
            // whole last day is included.
            TorlezaClass.Add_visitorType = "1";
            TorlezaClass.Add_fromDate = edt_from.getText().toString().substring(6, 10) + edt_from.getText().toString().substring(0, 2) + edt_from.getText().toString().substring(3, 5) + "0000";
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
            // Access denied uses type "2" and the same range as Permanent, from today to
            // 500001010000, without the day, month and year parts.
            TorlezaClass.Add_visitorType = "2";
            TorlezaClass.Add_fromDate = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
            TorlezaClass.Add_toDate = "500001010000";
        }

    }

    /**
     * Same mapping as LeerDatos but limited to the name, contact fields, type and the two packed
     * dates; it sets no day, month or year parts, and no parking or vehicle data. With no switch
     * checked, only the shared fields change.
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
     * Resets every C_ field that saveNewGuest sends to an empty string.
     */
    public void LimpiarVariables() {
        TorlezaClass.C_FirstName = "";
        TorlezaClass.C_LastName = "";
        TorlezaClass.C_StartDate = "";
        TorlezaClass.C_EndDate = "";
        TorlezaClass.C_Type = "";
        TorlezaClass.C_ScheduleType = "";
        TorlezaClass.C_Category = "";
        TorlezaClass.C_CompanyName = "";
        TorlezaClass.C_CellPhone = "";
        TorlezaClass.C_WorkPhone = "";
        TorlezaClass.C_OtherPhone = "";
        TorlezaClass.C_Email = "";
        TorlezaClass.C_Notes = "";
    }

    /**
     * Runs the name check, and runs the date check only when the names are present, so at most one
     * alert shows.
     */
    public boolean Validaciones() {
        Boolean Val = true;
        // Validación 1: los campos vacios
        if (!EvaluarCamposVacios()) {
            Val = false;
        } else if (!EvaluarFechas()) {
            Val = false;
        }


        return Val;
    }

    /**
     * Returns the current moment including the time of day; viewDatos compares a stored midnight
     * date against it.
     */
    public Date getDate() {

        DateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");

        return new Date();
    }

    /**
     * Fills the category adapter with value and label pairs: Permanent unless
     * HIDE_PERMANENT_VISITORS is "1", then Temporary, Overnight, OneTime and LongTerm, which makes
     * four or five entries. The listeners and Save compare these values, so renaming one needs
     * matching changes there. A JSONException from the schedule load, for example from an empty or
     * non-array body, is printed, and the schedule spinner is left without an adapter.
     */
    public void getDurations() {
        TorlezaClass.categories.clear();
        listacategorias.clear();
        if (!TorlezaClass.HIDE_PERMANENT_VISITORS.equals("1")) {
            TorlezaClass.categories.add(new TorlezaClass.clsCategory("Permanent", myTorlezaClass.consultaresource("4526")));
            listacategorias.add(myTorlezaClass.consultaresource("4526"));
        }

        TorlezaClass.categories.add(new TorlezaClass.clsCategory("Temporary", myTorlezaClass.consultaresource("4132")));
        listacategorias.add(myTorlezaClass.consultaresource("4132"));

        TorlezaClass.categories.add(new TorlezaClass.clsCategory("Overnight", "Overnight"));
        listacategorias.add("Overnight");

        TorlezaClass.categories.add(new TorlezaClass.clsCategory("OneTime", myTorlezaClass.consultaresource("1544")));
        listacategorias.add(myTorlezaClass.consultaresource("1544"));

        TorlezaClass.categories.add(new TorlezaClass.clsCategory("LongTerm", myTorlezaClass.consultaresource("4718")));
        listacategorias.add(myTorlezaClass.consultaresource("4718"));

        try {
            getGuestScheduleTypes();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the schedule types with a bearer token and fills the schedule adapter. Each array
     * element must hold string keys _key and _value, used as value and label; a missing key throws
     * JSONException before the spinner is set up.
     */
    public boolean getGuestScheduleTypes() throws JSONException {
        //URL API End Point
        String myURL = String.format("%sapi/guests/scheduletypes", TorlezaClass.connectURL, TorlezaClass.ConnectUnitID);
        //Authorization
        String authorizationKey = String.format("Bearer %s", TorlezaClass.connectUserToken);
        // An empty xAuthorization header is sent along with the bearer token.
        String xAuthorizationKey = "";

        String resStr = getJSONDataFromConnect(myURL, authorizationKey, xAuthorizationKey);

        // Converting String to Json Array
        JSONArray mJsonobj = new JSONArray(resStr);

        // The adapter and the label list are cleared together and then filled in the same order.
        TorlezaClass.Schedule.clear();
        listaSchedule.clear();
        for (int i = 0; i < mJsonobj.length(); i++) {
            JSONObject obj2 = mJsonobj.getJSONObject(i);

            String scheduleType_number = obj2.getString("_key");
            String scheduleType_name = obj2.getString("_value");

            TorlezaClass.Schedule.add(new TorlezaClass.clsSchedule(scheduleType_number, scheduleType_name));
            listaSchedule.add(scheduleType_name);

        }

        for (int i = 0; i < mJsonobj.length(); i++) {
        }


        // The listener is attached before setSelection, so choosing index 3, the fourth entry, is
        // reported to it and sets ScheduleConnect.
        TorlezaClass.Schedule.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Schedule.setAdapter(TorlezaClass.Schedule);
        sp_Schedule.setOnItemSelectedListener(myOnItemSelectedListenerSchedule);
        sp_Schedule.setSelection(3, true);
        lylicense.setVisibility(View.GONE);

        // Returns true whenever no exception was thrown.
        return true;
    }

    /**
     * The request runs synchronously on the calling thread. The body text is returned whatever the
     * status code, and a failed request gives "".
     */
    public String getJSONDataFromConnect(String myURL, String authorizationKey, String xAuthorizationKey) {

        // A new OkHttpClient is built for each call.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .header("Authorization", authorizationKey)
                .header("xAuthorization", xAuthorizationKey)
                .url(myURL) //url
                .build();

        String resStr = "";

        try {
            Response response = client.newCall(request).execute();
            // string() reads the whole body into memory and closes it.
            resStr = response.body().string();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        return resStr;
    }

    /**
     * Sends JSONtoPOST as a PUT with a JSON content type. Returns the body for a successful
     * status, or "" when the call fails or the status is an error.
     */
    public String getJSONDataFromPUTToConnect(String myURL, String authorizationKey, String xAuthorizationKey, String JSONtoPOST) {
        // A new client for each call, as in getJSONDataFromConnect.
        OkHttpClient client = new OkHttpClient();
        String resStr = "";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONtoPOST);
        Request request = new Request.Builder()
                .header("Authorization", authorizationKey)
                .header("xAuthorization", xAuthorizationKey)
                .url(myURL) //url
                .put(body)

                .build();

        try {
            Response response = client.newCall(request).execute();
            // The body is read and logged before the status check, so error bodies still reach
            // standard output even though the method returns an empty string for them.
            resStr = response.body().string();

            System.out.println("resStr: " + resStr);
            if (!response.isSuccessful()) {
                resStr = "";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        if (resStr.length() == 0) {

            return "";
        }


        return resStr;
    }

    // Escapes a value for use inside a quoted JSON string; null stays null
    private static String jsonEscape(String value) {
        // Null input is returned unchanged; String.format then writes it as the text null between
        // the template's quotes.
        if (value == null) {
            return null;
        }
        // quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters; the substring strips the outer quotes, so a"b becomes a\"b, ready for the
        // template's own quotes.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the guest JSON by string formatting and sends it with PUT to api/Guests under
     * connectURL. Returns the response body, or an empty string when getJSONDataFromPUTToConnect
     * reports failure.
     */
    public String saveNewGuest() {
        //URL API End Point
        String myURL = String.format("%sapi/Guests", TorlezaClass.connectURL);
        //Authorization
        String authorizationKey = String.format("Bearer %s", TorlezaClass.connectUserToken);
        String xAuthorizationKey = "";

        // UnitId and VisitorOfResidentId are written without quotes, so their values must be valid
        // JSON numbers. Names, company, phones, email and notes pass through jsonEscape; the
        // dates, type, schedule type and category are inserted as they are. HasAccess is fixed to
        // true.
        String JSONtoPOST = String.format("{\"PropertyId\": \"%s\", \"UnitId\": %s, \"VisitorOfResidentId\": %s, \"FirstName\": \"%s\", \"LastName\": \"%s\", \"StartDate\": \"%s\", \"EndDate\": \"%s\", \"Type\": \"%s\", \"ScheduleType\": \"%s\", \"Category\": \"%s\", \"CompanyName\": \"%s\", \"CellPhone\": \"%s\", \"WorkPhone\": \"%s\", \"OtherPhone\": \"%s\", \"Email\": \"%s\", \"Notes\": \"%s\", \"HasAccess\": true}",
                TorlezaClass.connectPropertyID,
                TorlezaClass.ConnectUnitID,
                TorlezaClass.ConnectresidentID,
                jsonEscape(TorlezaClass.C_FirstName),
                jsonEscape(TorlezaClass.C_LastName),
                TorlezaClass.C_StartDate,
                TorlezaClass.C_EndDate,
                TorlezaClass.C_Type,
                TorlezaClass.C_ScheduleType,
                TorlezaClass.C_Category,
                jsonEscape(TorlezaClass.C_CompanyName),
                jsonEscape(TorlezaClass.C_CellPhone),
                jsonEscape(TorlezaClass.C_WorkPhone),
                jsonEscape(TorlezaClass.C_OtherPhone),
                jsonEscape(TorlezaClass.C_Email),
                jsonEscape(TorlezaClass.C_Notes));

        String resStr = getJSONDataFromPUTToConnect(myURL, authorizationKey, xAuthorizationKey, JSONtoPOST);

        return resStr;
    }


    /**
     * Creates a picker bound to editText and shows it through the activity's fragment manager
     * under the tag datePicker.
     */
    public void showDatePickerDialog(EditText editText) {

        DatePickerFragment newFragment = DatePickerFragment.newInstance(editText);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * The four date ids open a picker on the clicked field, and other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edt_datefrom:
                showDatePickerDialog((EditText) v);
                break;
            case R.id.edt_dateuntil:
                showDatePickerDialog((EditText) v);
                break;
            case R.id.edt_dateOne:
                showDatePickerDialog((EditText) v);
                break;
            case R.id.edt_dateparking:
                showDatePickerDialog((EditText) v);
                break;
        }
    }

    /**
     * Date dialog that writes the chosen day back to the EditText it was created with. The field
     * is held as a plain reference set through newInstance, not in the fragment's arguments.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private EditText editText;

        /**
         * Factory that creates the fragment and stores the target field; the empty constructor
         * sets no target.
         */
        public static DatePickerFragment newInstance(EditText editText) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setEditText(editText);
            return fragment;
        }

        public DatePickerFragment() {
        }

        public void setEditText(EditText editText) {
            this.editText = editText;
        }

        /**
         * Opens on today, or on the date already in the field when its text parses as MM/dd/yyyy;
         * a parse failure keeps today. Calendar months are zero-based, as DatePickerDialog
         * expects.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year, day, month;
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            //Supongo la fecha u hora ya está guardada en el edittext, no es un string vacio
            if (editText.getText().toString().length() > 0) {
                //Se inicializa la variable tipo date para obtener la fecha
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                //Se inicializa la variable donde se guarda la conversión
                Date date = null;
                //Se realiza la convesión
                try {
                    date = format.parse(editText.getText().toString());
                    c.setTime(date);
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch (android.net.ParseException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // This fragment is passed as the listener, so onDateSet receives the choice.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months are zero-based, hence month + 1; month 0 with day 5 gives 01/05
            // followed by the four-digit year, matching the MM/dd/yyyy text parsed elsewhere.
            String sMonth = String.format("%02d", month + 1);
            String sDay = String.format("%02d", day);
            String sYear = String.format("%04d", year);

            String Full_Date = sMonth + "/" + sDay + "/" + sYear;


            editText.setText(Full_Date);

        }
    }

    /**
     * Loads one stored visitor from the local VISITORS table into the form. The query filters by
     * USERID whenever myUserID is positive, otherwise by VISITORID when myVisitorID is positive.
     * Both ids go through Integer.valueOf, so non-numeric text throws NumberFormatException.
     * Results are read by column position in the select list.
     */
    public void viewDatos() {
        TorlezaClass.Add_receivePackages = "";
        TorlezaClass.Add_allowEntrace = "";

        String consulta = "";
        if (Integer.valueOf(TorlezaClass.myVisitorID) > 0 && Integer.valueOf(TorlezaClass.myUserID) > 0) {
            consulta = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email from VISITORS\n   WHERE USERID='%s'", TorlezaClass.myUserID);
        } else if (Integer.valueOf(TorlezaClass.myVisitorID) > 0) {
            consulta = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email  from VISITORS   WHERE VISITORID=%s", TorlezaClass.myVisitorID);
        } else if (Integer.valueOf(TorlezaClass.myUserID) > 0) {
            consulta = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, userLogin, email from VISITORS  WHERE USERID='%s'", TorlezaClass.myUserID);
        }
        myTorlezaClass.opendb();
        // The previous static cursor is closed before it is replaced.
        if (TorlezaClass.myrsdetailvisitors != null) TorlezaClass.myrsdetailvisitors.close();
        TorlezaClass.myrsdetailvisitors = myTorlezaClass.db2.rawQuery(consulta, null);
        // Only the first row is used. Positions follow the select list: 5 NAME, 6 LASTNAME, 7
        // PHONE, 8 allowEntrance, 9 receivePackages, 10 accessType, 11 fromm, 12 too, 15 passid,
        // 16 duration, 17 parkingDate, 19 Vehicle, 20 License, 24 userLogin, 25 email.
        if (TorlezaClass.myrsdetailvisitors.getCount() > 0) {
            TorlezaClass.myrsdetailvisitors.moveToFirst();
            TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;
            TorlezaClass.Add_receivePackages = TorlezaClass.myrsdetailvisitors.getString(9);
            TorlezaClass.Add_allowEntrace = TorlezaClass.myrsdetailvisitors.getString(8);
            TorlezaClass.Add_userLogin = TorlezaClass.myrsdetailvisitors.getString(24);
            String u, aa;
            // Names, email, vehicle and license are shown in upper case; the email is checked for
            // null first, and the phone is shown as stored.
            u = TorlezaClass.myrsdetailvisitors.getString(5);
            u = u.toUpperCase();
            edt_name.setText(u);
            u = TorlezaClass.myrsdetailvisitors.getString(6);
            u = u.toUpperCase();
            edt_lastname.setText(u);
            aa = TorlezaClass.myrsdetailvisitors.getString(25);
            if (aa == null) {
                edt_email.setText("");
            } else {
                u = TorlezaClass.myrsdetailvisitors.getString(25);
                u = u.toUpperCase();
                edt_email.setText(u);
            }
            u = TorlezaClass.myrsdetailvisitors.getString(7);
            edt_phone.setText(u);
            u = TorlezaClass.myrsdetailvisitors.getString(19).toUpperCase();
            edt_vehicle.setText(u);
            u = TorlezaClass.myrsdetailvisitors.getString(20).toUpperCase();
            edt_license.setText(u);
            String vType = "";
            vType = TorlezaClass.myrsdetailvisitors.getString(10);
            aa = TorlezaClass.myrsdetailvisitors.getString(10);
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            String aaa = TorlezaClass.myrsdetailvisitors.getString(12);
            // An accessType of "4" is mapped to another access type from its dates: a too year of
            // 2100 or later gives ACCESS_TYPE_PERMANENT, equal fromm and too give
            // ACCESS_TYPE_ONETIME, and other dates give ACCESS_TYPE_TEMPORARY. The mapped value
            // then goes through the checks below, while vType keeps the raw "4".
            if (aa.equals("4")) {
                SwitcheKey.setChecked(true);
                if (Integer.valueOf(aaa.substring(6, 10)).intValue() >= 2100) {
                    aa = TorlezaClass.ACCESS_TYPE_PERMANENT;

                } else {
                    //ONeTime
                    if (TorlezaClass.myrsdetailvisitors.getString(11).equals(TorlezaClass.myrsdetailvisitors.getString(12))) {
                        aa = TorlezaClass.ACCESS_TYPE_ONETIME;
                    } else if (TorlezaClass.myrsdetailvisitors.getString(12) != TorlezaClass.myrsdetailvisitors.getString(11)) {
                        //Tempory
                        aa = TorlezaClass.ACCESS_TYPE_TEMPORARY;
                    } else {
                        aa = TorlezaClass.ACCESS_TYPE_DENIED;
                    }
                }
            }

            // "3" selects only the permanent switch; "1" selects temporary and fills the dates;
            // "0" resets every date field to today; "-1" selects one-time and uses fromm for the
            // one-time and parking dates; "4" shows the eKey edit section.
            if (aa.equals("3")) {
                SwitcheKey.setChecked(false);
                SwitchPermanent.setChecked(true);
                SwitchAccessDenied.setChecked(false);
                SwitchTempory.setChecked(false);
                SwitchOneTime.setChecked(false);
            } else {
                if (aa.equals("1")) {
                    SwitcheKey.setChecked(false);
                    SwitchTempory.setChecked(true);
                    SwitchAccessDenied.setChecked(false);
                    SwitchPermanent.setChecked(false);
                    SwitchOneTime.setChecked(false);

                    // From comes straight from the stored fromm text; until is chosen below.
                    edt_from.setText(TorlezaClass.myrsdetailvisitors.getString(11));
                    Date aaaa = null;
                    final Calendar c = Calendar.getInstance();
                    int Anno = c.get(Calendar.YEAR);
                    int Mes = c.get(Calendar.MONTH);
                    int Dia = c.get(Calendar.DAY_OF_MONTH);

                    if (aaa.length() > 0) {
                        //Se declara el SimpleDateFormat
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                        //Se realiza un the try/catch para hacer el cast. el formato es requerido

                        try {
                            aaaa = format.parse(aaa);
                            c.setTime(aaaa);
                            Anno = c.get(Calendar.YEAR);
                            Mes = c.get(Calendar.MONTH);
                            Dia = c.get(Calendar.DAY_OF_MONTH);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The stored until is replaced by today when its year is 5000 or it lies
                    // before now. getDate includes the time of day, so a stored until of today,
                    // parsed as midnight, is also replaced, which gives the same text.
                    if (Anno == 5000 || aaaa.before(getDate())) {
                        edt_until.setText(dateFormat.format(new Date()));
                    } else {
                        edt_until.setText(TorlezaClass.myrsdetailvisitors.getString(12));
                    }
                } else if (aa.equals("0")) {
                    SwitcheKey.setChecked(false);
                    // Access type "0" fills the one-time, parking, from and until fields with
                    // today.
                    edt_OneTime.setText(dateFormat.format(new Date()));
                    edt_dateparking.setText(dateFormat.format(new Date()));


                    edt_from.setText(dateFormat.format(new Date()));
                    edt_until.setText(dateFormat.format(new Date()));
                } else if (aa.equals("-1")) {
                    SwitchTempory.setChecked(false);
                    SwitchAccessDenied.setChecked(false);
                    SwitchPermanent.setChecked(false);
                    SwitchOneTime.setChecked(true);
                    SwitcheKey.setChecked(false);
                    //setear todos
                    String x = TorlezaClass.myrsdetailvisitors.getString(11);
                    // The stored start date is used for both the one-time and parking fields,
                    // while from and until reset to today.
                    edt_OneTime.setText(x);
                    edt_dateparking.setText(x);

                    edt_from.setText(dateFormat.format(new Date()));
                    edt_until.setText(dateFormat.format(new Date()));


                } else if (aa.equals("4")) {
                    SwitcheKey.setChecked(true);
                    // The eKey section is hidden and the eKey edit section is shown in its place.
                    lyekey.setVisibility(View.GONE);
                    lyekeyedit.setVisibility(View.VISIBLE);

                }
            }


            // vType is the unmapped accessType: "4" keeps the eKey switch on and hides the issue
            // section, and other types hide the eKey edit section and turn the switch off.
            if (vType.equals("4")) {
                SwitcheKey.setChecked(true);
                lyissue.setVisibility(View.GONE);

            } else {
                lyekeyedit.setVisibility(View.GONE);
                SwitcheKey.setChecked(false);
            }
            TorlezaClass.passID = TorlezaClass.myrsdetailvisitors.getString(15);
            String durationt = TorlezaClass.myrsdetailvisitors.getString(16);
            String parkingIDt = TorlezaClass.myrsdetailvisitors.getString(15);
            String parkingdatet = TorlezaClass.myrsdetailvisitors.getString(17);
            // A positive passid marks a parking pass: its date goes into the parking field, passID
            // is stored and the parking switch is turned on. The passid text goes through
            // Integer.valueOf.
            if (Integer.valueOf(parkingIDt) > 0) {
                edt_dateparking.setText(parkingdatet);
                TorlezaClass.passID = parkingIDt;
                switch_parking.setChecked(true);
            }
        }
    }
}
