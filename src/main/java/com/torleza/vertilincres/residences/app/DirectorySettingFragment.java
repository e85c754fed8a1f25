/*
 * Shows and edits how the user identified by UserID appears in the residents directory: whether
 * their name, residence, email, telephone and cellphone are shared, and whether they accept calls
 * and messages on a chosen phone. onCreateView binds the views and applies the background styling.
 * It then calls CARGARINFO to copy the stored flags (shareName, mycalls, mymsg and others from
 * TorlezaClass) into the switches, and only after that attaches the switch listeners, so loading
 * does not trigger them. The change-number dialog lists the phones held in lmyphone, which
 * getUserPhones fills from the server, and writes the pick into lblidtype, lbltype and
 * lblNumberForCalls. Save either sends every flag with setPhone or clears the entry with
 * DeletePhone, then swaps in DirectoryFragment straight away; both requests store the new settings
 * locally only when the server reports success.
 */
package com.torleza.vertilincres.residences.app;

import static com.torleza.vertilincres.residences.app.TorlezaClass.*;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemPhone;
import com.torleza.vertilincres.residences.app.entities.mainCloseRequest;
import com.torleza.vertilincres.residences.app.entities.mainMyphone;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Directory sharing settings screen. It reads and writes the shared static state from
 * TorlezaClass and sends changes to the server's directory pages.
 */
@SuppressWarnings("ALL")
public class DirectorySettingFragment extends Fragment implements View.OnClickListener {

    Switch switch_parking;
    View view, lytemporary, lypermanent, lyontime, lydenied, lyforparking, LayoutOneTime, LayoutTempory;
    Spinner spforparking;
    Switch SwitchTempory, SwitchPermanent, SwitchOneTime, SwitchReissue, SwitchRevoke, SwitcheName, SwitcheResidence, SwitcheCalls, SwitcheSms, ShareEmail, ShareTelephone, ShareCelphone;
    /**
     * lblidtype holds the id (1 to 4) of the phone picked for calls, and Save sends it as type;
     * lbltype shows that phone's label and lblNumberForCalls its number. All three are written by
     * CARGARINFO, the SwitcheCalls listeners and the change-number dialog.
     */
    TextView lblDirectoryTitle, lblShareName, lblShareResidence, lblOnYourPhone, lblRecieveCalls, lblReceiveMessages, lblDisclaimer, lblOnYourPortal, lblShareTelephone, lblShareCellphone, lblShareEMail, lblNumberForCalls, lblidtype, lbltype;
    LinearLayout lyportal,lylblphone, lysharecalls, lyphones;
    private static final String[] phoneProjection = new String[]{ "data1" };
    private ContactsManager contacts;
    private final int CONTACT_PICKER_RESULT = 898;
    private final int RESULT_PICK_CONTACT = 1;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    private Button btnChangeNumber, btnSave;
    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;
    /**
     * Helper whose miact is pointed at the host activity at the start of onCreateView. Its
     * showalert, setupTexto, setupButton, consultaresource, updateFieldValue and guardarsettings
     * calls are used throughout, including from the network callbacks.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    public static CompoundButton.OnCheckedChangeListener lightListener;

    /**
     * Reuses a fragment already registered under tag, otherwise creates one from the class name,
     * and puts it in R.id.fragment_container. commit only schedules the transaction, so the swap
     * happens after the calling click handler returns.
     */
    private void replaceFragment(String name, String tag) {
        FragmentManager fm =getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), name);
        }
        fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    /**
     * Copies the stored directory flags into the switches and the call-number labels. Every check
     * is a string comparison against "0" or "1", so the flags must be non-null. It runs once in
     * onCreateView before the switch listeners are attached, and again from the SwitcheName
     * listener, where any setChecked call that changes a switch does fire its listener.
     */
    public void CARGARINFO() {

        // Only when the name is shared do the dependent switches become usable here: residence and
        // SMS are enabled, and calls only when at least one phone has a number.
        if (shareName.equals("1")) {
            SwitcheName.setChecked(true);
            SwitcheResidence.setEnabled(true);
            SwitcheCalls.setEnabled(TotalPhones > 0);
            SwitcheSms.setEnabled(true);
            if (mymsg.equals("1")) {
                SwitcheSms.setChecked(true);
            }

            // mycalls is "0" when calls are off; any other value is matched against the phone ids
            // in lmyphone below.
            if (!mycalls.equals("0")) {

                SwitcheCalls.setChecked(true);
                lyphones.setVisibility(View.VISIBLE);
                // An empty myphone skips the lookup and hides the number label, so no stored
                // choice is shown.
                if (!myphone.equals("")) {
                    lylblphone.setVisibility(View.VISIBLE);
                    // First pass: fill the labels from the entry whose id equals mycalls, provided
                    // that entry has a number.
                    for (int i = 0; i < lmyphone.size(); i++) {
                        String id = lmyphone.get(i).get("id");
                        String type = lmyphone.get(i).get("type");
                        String phone1 = lmyphone.get(i).get("phone");

                        if (mycalls.equals(id) && phone1.length() > 0) {
                            lylblphone.setVisibility(View.VISIBLE);
                            lblidtype.setText(id);
                            myTorlezaClass.setupTexto(lbltype, type);
                            myTorlezaClass.setupTexto(lblNumberForCalls, phone1);
                            lblNumberForCalls.setVisibility(View.VISIBLE);
                        }

                    }
                    // Fallback when no entry matched: every entry with a number overwrites the
                    // labels in turn, so the last one wins. With ids 1, 2 and 3 holding "", "555"
                    // and "777" and mycalls "4", the labels end on id 3. The test reads the
                    // label's current text, so text already present there also skips the fallback.
                    if (lblNumberForCalls.getText().toString().length()==0){
                        for (int i = 0; i < lmyphone.size(); i++) {
                            String id = lmyphone.get(i).get("id");
                            String type = lmyphone.get(i).get("type");
                            String phone1 = lmyphone.get(i).get("phone");

                            if (phone1.length() > 0) {
                                lylblphone.setVisibility(View.VISIBLE);
                                lblidtype.setText(id);
                                myTorlezaClass.setupTexto(lbltype, type);
                                myTorlezaClass.setupTexto(lblNumberForCalls, phone1);
                                lblNumberForCalls.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                } else {
                    lblNumberForCalls.setVisibility(View.GONE);
                }


                // With exactly one phone there is nothing to choose, so the change button is
                // hidden and the number shown.
                if (TotalPhones == 1) {
                    btnChangeNumber.setVisibility(View.GONE);
                    lblNumberForCalls.setVisibility(View.VISIBLE);
                } else {
                    btnChangeNumber.setVisibility(View.VISIBLE);
                }

            } else {
                SwitcheCalls.setChecked(false);
                lyphones.setVisibility(View.GONE);
                lblNumberForCalls.setVisibility(View.GONE);
            }
            // Residence is only switched on here, never off; an off value leaves the switch as it
            // was.
            if (myshareResidence.equals("1")) {
                SwitcheResidence.setChecked(true);

            }

        } else {
            // Name not shared: the dependent switches, including the three portal share switches,
            // are disabled. Their checked states are still set further down from the stored flags.
            lylblphone.setVisibility(View.GONE);
            SwitcheCalls.setEnabled(false);
            SwitcheResidence.setEnabled(false);
            SwitcheSms.setEnabled(false);
            ShareTelephone.setEnabled(false);
            ShareCelphone.setEnabled(false);
            ShareEmail.setEnabled(false);
        }
        // This runs after both branches, so it overrides the disable above: with phones present,
        // the calls switch is enabled even when the name is not shared.
        if (TotalPhones > 0) {
            SwitcheCalls.setEnabled(true);
        } else {
            SwitcheCalls.setEnabled(false);
        }
        // This also overrides the shareName branch: SMS ends up checked for any mymsg other than
        // "0", whatever shareName is.
        if (!mymsg.equals("0")) {
            SwitcheSms.setChecked(true);
        } else {
            SwitcheSms.setChecked(false);

        }
        // Each portal share switch is on for any stored value other than "0", including an empty
        // string.
        if (myshareCellPhone.equals("0")) {
            ShareCelphone.setChecked(false);
        } else {
            ShareCelphone.setChecked(true);
        }
        if (myshareTelephone.equals("0")) {
            ShareTelephone.setChecked(false);
        } else {
            ShareTelephone.setChecked(true);
        }
        if (myshareEmail.equals("0")) {
            ShareEmail.setChecked(false);
        } else {
            ShareEmail.setChecked(true);
        }
    }

    /**
     * Removes the user's directory entry on the server. The request is queued and the method
     * returns at once, before any outcome is known; the callback later shows a success or error
     * alert.
     */
    public boolean DeletePhone() {


        String urlString = String.format("%ssystem/deleteResidentsDirectory.aspx?userID=%s", PROJECT_URL, UserID);


        Call<ResponseBody> call = Globals.restAPI.getReservationActivities(urlString);
        // This catch only sees exceptions thrown while queuing; errors from the request reach
        // onFailure or the catch inside onResponse. Retrofit on Android delivers these callbacks
        // on the main thread, so they can show alerts directly.
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                }

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                    {
                        try {

                            // There is no isSuccessful check here. For an error status body() is
                            // null, the exception is caught, and an error alert is shown. onFailure
                            // shows the same alert for a network failure.
                            StringReader mXMLReader = new StringReader(response.body().string());
                            Serializer serializer = new Persister();
                            Globals.globalMainCloseRequest = serializer.read(mainCloseRequest.class, mXMLReader, false);

                            // On success, the local users table gets publicDataForMessaging "0"
                            // and the six stored directory settings are all reset to "0". Any
                            // other success value shows the error alert and changes nothing.
                            if (Globals.globalMainCloseRequest.success == 1) {
                                myTorlezaClass.updateFieldValue("sys_Users", "publicDataForMessaging", "0", "userID", UserID);
                                myTorlezaClass.showalert(PROJECT_NAME, "Saved Preferences");
                                myTorlezaClass.guardarsettings(new String[]{"shareName", "shareResidence", "receiveCalls", "receiveMessages", "phoneNumber", "type"}, new String[]{"0", "0", "0", "0", "0", "0"});

                            } else {
                                myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                        }
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Reloads the user's phone list into lmyphone and recounts TotalPhones. Both are shared
     * statics read by CARGARINFO, the calls listeners and the change-number dialog, so those see
     * the new list only after this callback has run.
     */
    public boolean getUserPhones() {
        String urlreservation_facility = String.format("%ssystem/getUserPhoneNumbers.aspx?userID=%s", PROJECT_URL, UserID);
        System.out.println("urlreservation_facility :" + urlreservation_facility);

        Call<ResponseBody> call = Globals.restAPI.getReservationActivities(urlreservation_facility);
        try {
            // The list is cleared before the request is queued, so readers see no phones until a
            // successful response arrives; on failure it stays empty.
            TorlezaClass.lmyphone.clear();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                }

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                    try {
                        // A non-success HTTP status, or a success value other than 1, leaves
                        // lmyphone empty and does not touch TotalPhones.
                        if (response.isSuccessful()) {
                            StringReader mXMLReader = new StringReader(response.body().string());
                            Serializer serializer = new Persister();
                            // The XML body is read into mainMyphone in non-strict mode (the false
                            // argument), so elements without a matching field are skipped instead
                            // of failing the parse.
                            Globals.globalMainMyphone = serializer.read(mainMyphone.class, mXMLReader, false);
                            if (Globals.globalMainMyphone.success == 1) {
                                // A missing item list adds no entries, and the count below then
                                // comes out as 0.
                                if (Globals.globalMainMyphone.item != null) {
                                    for (itemPhone item : Globals.globalMainMyphone.item) {

                                        HashMap<String, String> datanum = new HashMap<>();
                                        datanum.put("id", String.valueOf(item.id));
                                        String type = "";
                                        // Ids 1 to 4 get a label from consultaresource; any other
                                        // id is stored with an empty type. The dialog shows rows
                                        // only for ids 1 to 4.
                                        if (String.valueOf(item.id).equals("1")) {
                                            type = myTorlezaClass.consultaresource("3708");
                                        } else if (String.valueOf(item.id).equals("2")) {
                                            type = myTorlezaClass.consultaresource("131");
                                        } else if (String.valueOf(item.id).equals("3")) {
                                            type = myTorlezaClass.consultaresource("130");
                                        } else if (String.valueOf(item.id).equals("4")) {
                                            type = myTorlezaClass.consultaresource("2587");
                                        }
                                        datanum.put("type", type);
                                        String number;

                                        // String.valueOf on a null phone gives the text "null", so
                                        // that text marks a missing number. It is stored as "" so
                                        // the length checks elsewhere treat the entry as having no
                                        // phone.
                                        if (!String.valueOf(item.phone).equals("null")) {
                                            number = String.valueOf(item.phone);
                                        } else number = "";
                                        datanum.put("phone", number);
                                        TorlezaClass.lmyphone.add(datanum);

                                    }

                                }
                                // TotalPhones counts only entries whose number is non-empty, not
                                // the list size. It is reset first, so the counts do not add up
                                // over repeated calls.
                                TotalPhones = 0;
                                for (int j = 0; j < lmyphone.size(); j++) {

                                    if (lmyphone.get(j).get("phone").length() > 0) {
                                        TotalPhones = TotalPhones + 1;
                                    }
                                }


                            }


                        }
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Clicks are handled by the listeners set on each button in onCreateView; this interface
     * method does nothing.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Binds the views, sets texts and background, and wires the Save and change-number buttons. It
     * loads the stored state with CARGARINFO and only then attaches the switch listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.directorysetting_fragment,
                container, false);

        // Records this screen as the active module in shared state.
        ModuloActivo = "DirectorySettingFragment";
        myTorlezaClass.miact = getActivity();
        mConstraintLayout = view.findViewById(R.id.container);

        lblDirectoryTitle = view.findViewById(R.id.lblDirectoryTitle);

        lblShareName = view.findViewById(R.id.lblShareName);
        lblShareResidence = view.findViewById(R.id.lblShareResidence);
        lblOnYourPhone = view.findViewById(R.id.lblOnYourPhone);
        lblRecieveCalls = view.findViewById(R.id.lblRecieveCalls);
        lblReceiveMessages = view.findViewById(R.id.lblReceiveMessages);
        lblDisclaimer = view.findViewById(R.id.lblDisclaimer);
        lblOnYourPortal = view.findViewById(R.id.lblOnYourPortal);
        lblShareEMail = view.findViewById(R.id.lblShareEMail);
        lblShareTelephone = view.findViewById(R.id.lblShareTelephone);
        lblShareCellphone = view.findViewById(R.id.lblShareCellphone);

        lblNumberForCalls = view.findViewById(R.id.lblNumberForCalls);

        lylblphone = view.findViewById(R.id.lylblphone);
        lyportal = view.findViewById(R.id.lyportal);
        lysharecalls = view.findViewById(R.id.lysharecalls);
        lyphones = view.findViewById(R.id.lyphones);
        // The number row starts hidden; CARGARINFO or the calls listener shows it when there is a
        // number to display.
        lylblphone.setVisibility(View.GONE);

        // Every caption comes from consultaresource by resource code, applied through setupTexto.
        myTorlezaClass.setupTexto(lblDirectoryTitle, myTorlezaClass.consultaresource("4721"));

        // The portal sharing section appears only when user_URL_PC is non-empty.
        if (user_URL_PC.equals("")) {
            lyportal.setVisibility(View.GONE);
        } else {
            lyportal.setVisibility(View.VISIBLE);

        }

        myTorlezaClass.setupTexto(lblShareName, myTorlezaClass.consultaresource("4405"));
        myTorlezaClass.setupTexto(lblShareResidence, myTorlezaClass.consultaresource("4406"));
        myTorlezaClass.setupTexto(lblOnYourPhone, myTorlezaClass.consultaresource("4772"));
        myTorlezaClass.setupTexto(lblRecieveCalls, myTorlezaClass.consultaresource("4407"));
        myTorlezaClass.setupTexto(lblReceiveMessages, myTorlezaClass.consultaresource("4408"));
        myTorlezaClass.setupTexto(lblDisclaimer, myTorlezaClass.consultaresource("4452"));
        myTorlezaClass.setupTexto(lblOnYourPortal, myTorlezaClass.consultaresource("4771"));
        myTorlezaClass.setupTexto(lblShareEMail, myTorlezaClass.consultaresource("4768"));
        myTorlezaClass.setupTexto(lblShareTelephone, myTorlezaClass.consultaresource("4769"));
        myTorlezaClass.setupTexto(lblShareCellphone, myTorlezaClass.consultaresource("4770"));

        SwitcheName = view.findViewById(R.id.switch_name);
        SwitcheResidence = view.findViewById(R.id.switch_residence);
        SwitcheCalls = view.findViewById(R.id.switch_calls);
        SwitcheSms = view.findViewById(R.id.switch_sms);
        ShareEmail = view.findViewById(R.id.switch_Semail);
        ShareTelephone = view.findViewById(R.id.switch_Stelephone);
        ShareCelphone = view.findViewById(R.id.switch_SCelphone);
        lblidtype =view.findViewById(R.id.lblidtype);
        lbltype =view.findViewById(R.id.lbltype);

        btnSave = view.findViewById(R.id.btnSave);
        btnChangeNumber = view.findViewById(R.id.btnChangeNumber);

        myTorlezaClass.setupButton(btnSave, "Submit");
        myTorlezaClass.setupButton(btnChangeNumber, "Change");

        new ImageView(getContext());

        velo = view.findViewById(R.id.velo);
        // With no dashboard background set, the content background and its veil flag are copied
        // into the dashboard values. This also changes them for any other code that reads these
        // shared fields.
        if (background2Dashboard.equals("")){
            background2Dashboard=background3Content;
            velo2Dashboard=velo3Content;
        }
        // velo is a coloured overlay; velo2Dashboard "0" hides it.
        if (velo2Dashboard.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            // vail_Alpha and vail_HEX_Color are joined into an ARGB string; for example "80" and
            // "336699" give "#80336699". This call sits outside the try below, so the pair must
            // form a value parseColor accepts or it throws.
            velo.setBackgroundColor(Color.parseColor("#" + vail_Alpha + vail_HEX_Color));
        }
        try {
            // The image is fetched with a blocking stream read. Any failure falls back to the
            // plain colour below.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", PROJECT_URL, background3Content));
            InputStream in = url.openConnection().getInputStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            Drawable dr = new BitmapDrawable(getResources(), bitmap);
//getResources() help you return your package's Resources object instance
            mConstraintLayout.setBackgroundDrawable(dr);

        } catch (Exception exception) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + BG_HEX_Color));
            exception.printStackTrace();
        }

        // Opens a dialog listing the phones from lmyphone, one check box each, for choosing which
        // number receives calls. Submit only writes the choice to the fragment's labels; nothing
        // is sent until Save.
        btnChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater adbInflater = LayoutInflater.from(getContext());
                View eulaLayout = adbInflater.inflate(R.layout.dialogsettings, null);
                final AlertDialog.Builder alb = new AlertDialog.Builder(getContext());
                alb.setView(eulaLayout);
                alb.setCancelable(true);
                final Button cancelButon = (Button) eulaLayout.findViewById(R.id.btnCancel);
                final Button submitButon = (Button) eulaLayout.findViewById(R.id.btnSubmit);
                myTorlezaClass.setupButton(cancelButon, "Cancel");
                myTorlezaClass.setupButton(submitButon, "Submit");
                final CheckBox CheckBox1 = (CheckBox) eulaLayout.findViewById(R.id.checkBox1);
                final CheckBox CheckBox2 = (CheckBox) eulaLayout.findViewById(R.id.checkBox2);
                final CheckBox CheckBox3 = (CheckBox) eulaLayout.findViewById(R.id.checkBox3);
                final CheckBox CheckBox4 = (CheckBox) eulaLayout.findViewById(R.id.checkBox4);

                final TextView type1 = (TextView) eulaLayout.findViewById(R.id.type1);
                final TextView type2 = (TextView) eulaLayout.findViewById(R.id.type2);
                final TextView type3 = (TextView) eulaLayout.findViewById(R.id.type3);
                final TextView type4 = (TextView) eulaLayout.findViewById(R.id.type4);
                final TextView phone1 = (TextView) eulaLayout.findViewById(R.id.phone1);
                final TextView phone2 = (TextView) eulaLayout.findViewById(R.id.phone2);
                final TextView phone3 = (TextView) eulaLayout.findViewById(R.id.phone3);
                final TextView phone4 = (TextView) eulaLayout.findViewById(R.id.phone4);
                final LinearLayout ly1 = (LinearLayout) eulaLayout.findViewById(R.id.ly1);
                final LinearLayout ly2 = (LinearLayout) eulaLayout.findViewById(R.id.ly2);
                final LinearLayout ly3 = (LinearLayout) eulaLayout.findViewById(R.id.ly3);
                final LinearLayout ly4 = (LinearLayout) eulaLayout.findViewById(R.id.ly4);
                // All four rows start hidden; the loop shows only ids 1 to 4 that have a number,
                // and rows for ids missing from lmyphone stay hidden.
                ly1.setVisibility(View.GONE);
                ly2.setVisibility(View.GONE);
                ly3.setVisibility(View.GONE);
                ly4.setVisibility(View.GONE);

                for (int j = 0; j < lmyphone.size(); j++) {
                    String id = lmyphone.get(j).get("id");
                    String type = lmyphone.get(j).get("type");
                    String number = lmyphone.get(j).get("phone");
                    if (id.equals("1")) {
                        if (number.length() > 0) {
                            // With a single phone, its box is pre-checked and the phone is written
                            // straight into the fragment's labels before Submit is pressed, here
                            // through setText rather than setupTexto.
                            if (TotalPhones == 1) {
                                CheckBox1.setChecked(true);

                                lblidtype.setText(id);
                                lbltype.setText(type);
                                lblNumberForCalls.setText(number);
                            }
                            // When receiveCalls is "1", this row's box follows whether the stored
                            // type equals its id, which can undo the single-phone check just
                            // above.
                            if (receiveCalls.equals("1")) {
                                if (TorlezaClass.type.equals(id)) {
                                    CheckBox1.setChecked(true);
                                } else {
                                    CheckBox1.setChecked(false);
                                }
                            }
                            // The label keeps its " - " suffix, and Submit copies this text into
                            // lbltype as is, so a type of "Home" arrives there as "Home - ".
                            type1.setText(type+" - ");
                            phone1.setText(number);
                            ly1.setVisibility(View.VISIBLE);
                        } else {
                            ly1.setVisibility(View.GONE);
                        }
                    } else if (id.equals("2")) {
                        if (number.length() > 0) {
                            if (TotalPhones == 1) {
                                CheckBox2.setChecked(true);

                                lblidtype.setText(id);
                                lbltype.setText(type);
                                lblNumberForCalls.setText(number);
                            }
                            if (receiveCalls.equals("1")) {
                                if (TorlezaClass.type.equals(id)) {
                                    CheckBox2.setChecked(true);
                                } else {
                                    CheckBox2.setChecked(false);
                                }
                            }
                            type2.setText(type+" - ");
                            phone2.setText(number);
                            ly2.setVisibility(View.VISIBLE);
                        } else {
                            ly2.setVisibility(View.GONE);
                        }
                    } else if (id.equals("3")) {
                        if (number.length() > 0) {
                            if (TotalPhones == 1) {
                                CheckBox3.setChecked(true);

                                lblidtype.setText(id);
                                lbltype.setText(type);
                                lblNumberForCalls.setText(number);
                            }
                            if (receiveCalls.equals("1")) {
                                if (TorlezaClass.type.equals(id)) {
                                    CheckBox3.setChecked(true);
                                } else {
                                    CheckBox3.setChecked(false);
                                }
                            }
                            type3.setText(type+" - ");
                            phone3.setText(number);
                            ly3.setVisibility(View.VISIBLE);
                        } else {
                            ly3.setVisibility(View.GONE);
                        }
                    } else if (id.equals("4")) {
                        if (number.length() > 0) {
                            if (TotalPhones == 1) {
                                CheckBox4.setChecked(true);
                                lblidtype.setText(id);
                                lbltype.setText(type);
                                lblNumberForCalls.setText(number);

                            }
                            if (receiveCalls.equals("1")) {
                                if (TorlezaClass.type.equals(id)) {
                                    CheckBox4.setChecked(true);
                                } else {
                                    CheckBox4.setChecked(false);

                                }
                            }
                            type4.setText(type+" - ");
                            phone4.setText(number);
                            ly4.setVisibility(View.VISIBLE);
                        } else {
                            ly4.setVisibility(View.GONE);
                        }
                    }
                }
                // The box listeners are attached further down, so none of the setChecked calls up
                // to here clear the other boxes. When mycalls names a phone, the boxes are cleared
                // first so only the one it picks stays checked.
                if (mycalls.matches("[1-4]")) {
                    CheckBox1.setChecked(false);
                    CheckBox2.setChecked(false);
                    CheckBox3.setChecked(false);
                    CheckBox4.setChecked(false);
                }
                if (mycalls.equals("1")) {
                    CheckBox1.setChecked(true);
                } else if (mycalls.equals("2")) {
                    CheckBox2.setChecked(true);
                } else if (mycalls.equals("3")) {
                    CheckBox3.setChecked(true);
                } else if (mycalls.equals("4")) {
                    CheckBox4.setChecked(true);
                }
                // The dialog is built before the button listeners so that both buttons can dismiss
                // it.
                final AlertDialog ad = alb.create();
                cancelButon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ad.dismiss();
                    }
                });

                submitButon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The first checked box in order 1 to 4 wins. With none checked, newidtype,
                        // newnumbr and newtype all become "".
                        if (CheckBox1.isChecked()) {
                            newidtype = "1";
                            newnumbr = phone1.getText().toString();
                            newtype = type1.getText().toString();
                        } else if (CheckBox2.isChecked()) {
                            newidtype = "2";
                            newnumbr = phone2.getText().toString();
                            newtype = type2.getText().toString();
                        } else if (CheckBox3.isChecked()) {
                            newidtype = "3";
                            newnumbr = phone3.getText().toString();
                            newtype = type3.getText().toString();
                        } else if (CheckBox4.isChecked()) {
                            newidtype = "4";
                            newnumbr = phone4.getText().toString();
                            newtype = type4.getText().toString();
                        } else {
                            newidtype = "";
                            newnumbr = "";
                            newtype = "";
                        }
                        // lblidtype receives the chosen id, which Save later sends as type. With
                        // nothing checked, all three labels are emptied, and Save then refuses to
                        // submit while calls are on.
                        myTorlezaClass.setupTexto(lblidtype, newidtype);
                        myTorlezaClass.setupTexto(lbltype, newtype);
                        myTorlezaClass.setupTexto(lblNumberForCalls, newnumbr);
                        lblNumberForCalls.setVisibility(View.VISIBLE);
                        ad.dismiss();

                    }
                });

                // Only one phone can be selected at a time
                CompoundButton.OnCheckedChangeListener lightListener;
                // Checking any box unchecks the other three. Those nested setChecked(false) calls
                // re-enter the other listeners with isChecked false, which do nothing. Unchecking
                // a box changes nothing else, so all four can end up clear.
                lightListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {

                            CheckBox2.setChecked(false);
                            CheckBox3.setChecked(false);
                            CheckBox4.setChecked(false);
                        }
                    }

                };
                CheckBox1.setOnCheckedChangeListener(lightListener);
                CheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            CheckBox1.setChecked(false);
                            CheckBox3.setChecked(false);
                            CheckBox4.setChecked(false);
                        }
                    }

                });
                CheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            CheckBox2.setChecked(false);
                            CheckBox1.setChecked(false);
                            CheckBox4.setChecked(false);
                        }
                    }

                });
                CheckBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            CheckBox2.setChecked(false);
                            CheckBox3.setChecked(false);
                            CheckBox1.setChecked(false);
                        }
                    }

                });



                // These listeners replace the ones onCreateView put on the fragment's SwitcheName,
                // SwitcheResidence, SwitcheCalls and SwitcheSms. Once the dialog has been opened,
                // those switches follow the behaviour below: SwitcheName no longer calls
                // CARGARINFO or touches the share switches, and SwitcheCalls no longer shows the
                // no-phone alert.
                SwitcheName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {

                            if (TotalPhones > 0 ) {
                                SwitcheCalls.setEnabled(true);
                            } else {
                                SwitcheCalls.setEnabled(false);
                            }
                            SwitcheResidence.setEnabled(true);
                            SwitcheSms.setEnabled(true);

                        } else {
                            SwitcheCalls.setChecked(false);
                            SwitcheResidence.setChecked(false);
                            SwitcheSms.setChecked(false);
                            SwitcheCalls.setEnabled(false);
                            SwitcheResidence.setEnabled(false);
                            SwitcheSms.setEnabled(false);
                        }
                    }
                });

                SwitcheResidence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });

                SwitcheCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            lyphones.setVisibility(View.VISIBLE);
                            if (TotalPhones > 0) {
                                // When calls are switched on with phones present, the current
                                // receiveCalls value is stored in selectedPhone.
                                TorlezaClass.selectedPhone = receiveCalls;
                                // One phone hides the change button and the calls-sharing row;
                                // more than one shows the change button next to the number.
                                if (TotalPhones == 1) {
                                    btnChangeNumber.setVisibility(View.GONE);
                                    lblNumberForCalls.setVisibility(View.VISIBLE);
                                    lysharecalls.setVisibility(View.GONE);
                                } else if (TotalPhones > 1) {

                                    lblNumberForCalls.setVisibility(View.VISIBLE);
                                    btnChangeNumber.setVisibility(View.VISIBLE);
                                } else {
                                    lylblphone.setVisibility(View.VISIBLE);
                                    btnChangeNumber.setVisibility(View.GONE);
                                }

                            } else {

                                lyphones.setVisibility(View.GONE);
                                lylblphone.setVisibility(View.GONE);
                                lysharecalls.setVisibility(View.GONE);

                            }
                        } else {
                            lylblphone.setVisibility(View.GONE);
                            lysharecalls.setVisibility(View.GONE);

                        }


                    }
                });
                SwitcheSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });

                ad.show();


            }
        });
        // Save: with the name shared, every flag is sent through setPhone; otherwise the directory
        // entry is removed with DeletePhone.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SwitcheName.isChecked()) {


                    String shareResidence = SwitcheResidence.isChecked() ? "1" : "0";
                    String receiveCalls = SwitcheCalls.isChecked() ? "1" : "0";
                    String receiveMsg = SwitcheSms.isChecked() ? "1" : "0";
                    String shareemail = ShareEmail.isChecked() ? "1" : "0";
                    String sharetelephone = ShareTelephone.isChecked() ? "1" : "0";
                    String sharecelphone = ShareCelphone.isChecked() ? "1" : "0";
                    String phoneNumber = lblNumberForCalls.getText().toString();
                    // type is the phone id held in lblidtype (1 to 4), not the label text. These
                    // locals shadow the shared receiveCalls and type fields.
                    String type = lblidtype.getText().toString();
                    // Turning calls on requires a chosen number; the alert and early return keep
                    // the user on this screen.
                    if (SwitcheCalls.isChecked() && phoneNumber.equals("")) {
                        myTorlezaClass.showalert(PROJECT_NAME, "Select a phone number");
                        return;
                    }
                    setPhone(phoneNumber, shareResidence, receiveCalls, receiveMsg, type, sharecelphone, sharetelephone, shareemail);
                } else {

                    DeletePhone();

                }
                // Navigation happens right after the request is queued, without waiting for the
                // response; the alert and the local settings update come later from the callback.
                replaceFragment(DirectoryFragment.class.getName(), "Directory");
            }
        });


        // Called before the listeners below are attached, so the setChecked calls it makes do not
        // run them on first load.
        CARGARINFO();

        // Checking the name reloads the stored state with CARGARINFO and then enables every
        // dependent switch; unchecking clears them all.
        SwitcheName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    if (TotalPhones > 0 ) {
                        SwitcheCalls.setEnabled(true);
                    } else {
                        SwitcheCalls.setEnabled(false);
                    }
                    SwitcheResidence.setEnabled(true);
                    SwitcheSms.setEnabled(true);
                    // The listeners are attached by now, so if CARGARINFO turns SwitcheCalls on,
                    // the calls listener below runs too. The enables that follow override whatever
                    // CARGARINFO decided, including the calls switch when there are no phones.
                    CARGARINFO();
                    SwitcheCalls.setEnabled(true);
                    SwitcheResidence.setEnabled(true);
                    SwitcheSms.setEnabled(true);
                    ShareEmail.setEnabled(true);
                    ShareTelephone.setEnabled(true);
                    ShareCelphone.setEnabled(true);

                } else {
                    // The three share switches are unchecked but left enabled; only CARGARINFO
                    // disables them.
                    ShareEmail.setChecked(false);
                    ShareTelephone.setChecked(false);
                    ShareCelphone.setChecked(false);

                    SwitcheCalls.setChecked(false);
                    SwitcheResidence.setChecked(false);
                    SwitcheSms.setChecked(false);
                    SwitcheCalls.setEnabled(false);
                    SwitcheResidence.setEnabled(false);
                    SwitcheSms.setEnabled(false);
                }
            }
        });

        SwitcheResidence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // Switching calls on with phones shows the number row and, when myphone is set, fills it
        // from the entry matching mycalls. With no phones, it hides the section and shows an
        // alert.
        SwitcheCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    lyphones.setVisibility(View.VISIBLE);
                    if (TotalPhones > 0) {
                        lylblphone.setVisibility(View.VISIBLE);
                        // Without a stored number, the change button and label are shown so the
                        // user can pick a number from the dialog.
                        if (!myphone.equals("")) {
                            for (int j = 0; j < lmyphone.size(); j++) {
                                String id = lmyphone.get(j).get("id");
                                String type = lmyphone.get(j).get("type");
                                String phone1 = lmyphone.get(j).get("phone");

                                if (mycalls.equals(id) && phone1.length() > 0) {
                                    lylblphone.setVisibility(View.VISIBLE);
                                    myTorlezaClass.setupTexto(lblidtype, id);
                                    myTorlezaClass.setupTexto(lbltype, type);
                                    myTorlezaClass.setupTexto(lblNumberForCalls, phone1);
                                    lblNumberForCalls.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                        else {
                            btnChangeNumber.setVisibility(View.VISIBLE);
                            lblNumberForCalls.setVisibility(View.VISIBLE);
                        }
                        // Returns so the number row stays visible; every other path falls through
                        // to hide it below.
                        return;
                    } else {

                        lyphones.setVisibility(View.GONE);
                        myTorlezaClass.showalert(PROJECT_NAME,"It does not have registered telephone numbers");
                    }
                } else {

                    lyphones.setVisibility(View.GONE);


                }
                lylblphone.setVisibility(View.GONE);
            }
        });
        SwitcheSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        return view;
    }

    /**
     * Sends every directory flag to the server and, on success, stores publicDataForMessaging "1"
     * and the new settings locally. Like DeletePhone, it queues the request and returns at once.
     */
    public boolean setPhone(String phonenumber, String shareResidence, String receivecalls, String receivemsg, String type, String sharecellphone, String sharetelephone, String shareemail) {


        // The phone number is encoded; the other values go into the query string as they are. type
        // is not part of the request; it is stored locally only after a successful response.
        String urlString = String.format("%ssystem/setResidentsDirectory.aspx?userID=%s&shareResidence=%s&receiveCalls=%s&receiveMsg=%s&phoneNumber=%s&ShareEmail=%s&shareTelephone=%s&shareCellphone=%s", PROJECT_URL, UserID, shareResidence, receivecalls, receivemsg, Uri.encode(phonenumber), shareemail, sharetelephone, sharecellphone);
        System.out.println("urlString :" + urlString);
        Call<ResponseBody> call = Globals.restAPI.getReservationActivities(urlString);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                }

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                    {
                        try {

                            StringReader mXMLReader = new StringReader(response.body().string());
                            Serializer serializer = new Persister();
                            Globals.globalMainCloseRequest = serializer.read(mainCloseRequest.class, mXMLReader, false);

                            // A success value other than 1, an unreadable body or a transport
                            // failure all show the same error alert and store nothing.
                            if (Globals.globalMainCloseRequest.success == 1) {
                                myTorlezaClass.updateFieldValue("sys_Users", "publicDataForMessaging", "1", "userID", UserID);
                                myTorlezaClass.showalert(PROJECT_NAME, "Saved Preferences");
                                String sharename = "1";

                                // shareName is stored as "1" because this class calls setPhone
                                // only with the name switch on. The three portal share flags are
                                // sent to the server but are not among the stored keys.
                                myTorlezaClass.guardarsettings(new String[]{"shareName", "shareResidence", "receiveCalls", "receiveMessages", "phoneNumber", "type"}, new String[]{sharename, shareResidence, receivecalls, receivemsg, phonenumber, type});

                            } else {
                                myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            myTorlezaClass.showalert(PROJECT_NAME, "An error occurred, try later");
                        }
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
}
