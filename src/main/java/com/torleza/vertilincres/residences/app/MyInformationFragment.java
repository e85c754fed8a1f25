/*
 * Shows and edits the signed-in resident's contact details, language choice and notification
 * channels for four categories: packages, visitors, classifieds and management, each over voice,
 * SMS or email. onCreateView binds the views, fills the contact fields from TorlezaClass, and then
 * calls loadsettingsnotifications. That method fetches the user's settings asynchronously, keeps
 * each record in lnotifications and writes a 0, 1 or 2 code into a hidden TextView for every
 * category and channel. A channel button opens message, whose switches rewrite that hidden code
 * and whose Save copies it into the button label; saveMyNotifications later sends the codes to the
 * server one category at a time through setXMLDocInServer. The hidden code TextViews and the tag_*
 * notification IDs are the state all these paths share, so they must be bound before any of these
 * paths runs.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torleza.vertilincres.residences.app.data.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment whose hidden TextViews act as its model: the loader writes channel codes into them, the
 * dialog switches change them, and the save path reads them back to build request URLs.
 */
public class MyInformationFragment extends Fragment {

    //region campos

    View view;
    View myview;
    View myviewcq;

    /**
     * txtPackagesVoice through txtManagementSMS are not edited as text; each holds the current
     * code for one category and channel, where 0 means none, 1 means mobile for voice and SMS or
     * email for email, and 2 means phone and is only ever written for voice. Management has no
     * email code, so saveMyNotifications sends a fixed 0 in its place.
     */
    TextView txt_myproperties, txtPackagesVoice, txtPackagesSMS, txtPackagesEMail, txtVisitorsVoice, txtVisitorsSMS, txtVisitorsEMail;
    TextView txtClassifiedsVoice, txtClassifiedsSMS, txtClassifiedsEMail, txtManagementVoice, txtManagementSMS;
    /**
     * tag_p, tag_v, tag_c and tag_m keep the server notificationID of each category;
     * loadsettingsnotifications writes them, and both the channel button handlers and
     * saveMyNotifications read them.
     */
    TextView txt_myinformation, txt_mynotifications, txt_mobile, txt_email, txt_email2, tag_p, tag_v, tag_c, tag_m;
    TextView txt_phone, txt_voice, txt_sms, txt_packages, txt_visitors, txt_classifieds, txt_management, txtmail, lblMensaje, lblMailing;

    /**
     * Channel buttons are named btn_<category>_<channel> and show the label matching the hidden
     * code, for example LIT_PHONE for a voice code of 2. The code here only ever enables them, and
     * does so when the contact field that channel needs has text.
     */
    Button btn_p_voice, btn_p_sms, btn_p_email, btn_c_voice, btn_c_sms, btn_c_email, btn_m_voice, btn_m_sms;
    Button btnCancel_Not, btnSave_Not, btnCancel_Inf, btnSave_Inf, btnRefresh, btn_packages;
    Button btn_v_voice, btn_v_email, btn_v_sms, btnChangePassword, btnContact;
    /**
     * Overlay view tinted over the background, shown or hidden in onCreateView according to
     * velo3Content.
     */
    private ConstraintLayout velo;

    /**
     * Section layouts whose visibility onCreateView sets from project flags and from usesConnect.
     */
    LinearLayout lynone, lymanagement, lyvisitors, lypackages, lyclassifieds, lyvissms, lybtnpv, lybtnvv, lybtncv;
    LinearLayout lyProperties, lyfav, lynote, lybotones;
    ListView lv, lv_fav;

    /**
     * switchEng and switchEsp are kept as an exclusive pair by their listeners in onCreateView,
     * and btnSave_Inf stores a language value from whichever one is checked.
     */
    Switch switchEng, switchEsp;
    TextView txtEnglish, txtEspanol, lblIdiomaPreferido; 

    /**
     * Contact fields; their text decides which channel buttons are enabled, which dialog rows
     * appear in message, and what btnSave_Inf and btnSave_Not hand to the helper.
     */
    EditText edt_email, edt_mobile, edt_phone, edt_mailaddress;
    ImageView search, settings;
    public String categoryID;
    /**
     * Root container whose background is either the downloaded project image or a solid project
     * color.
     */
    private CoordinatorLayout mConstraintLayout;
   
    private Handler handler;
    /**
     * Helper instance through which this fragment reads project settings, user data and localized
     * resources and starts server processes. It must be declared before the LIT_ fields, because
     * Java runs field initializers in textual order and those initializers call it.
     */
    private TorlezaClass myTorlezaClass= new TorlezaClass();
    private ProgressDialog dialog;

    String type = "0";
    /**
     * Receives the success attribute of the most recent setXMLDocInServer call; it is reset to an
     * empty string at the start of each call so any failure reads as false.
     */
    String Resultado= "";

    /**
     * Localized labels are looked up once, when the fragment instance is constructed, so a
     * language saved later does not relabel this instance. LIT_SMS and LIT_EMAIL are fixed strings
     * rather than resources.
     */
    public String LIT_PACKAGES = myTorlezaClass.consultaresource("4569");
    public String LIT_VISITORS = myTorlezaClass.consultaresource("21207");
    public String LIT_CLASSIFIEDS = myTorlezaClass.consultaresource("22003");
    public String LIT_MANAGEMENT = myTorlezaClass.consultaresource("22600");
    public String LIT_MOBILE = myTorlezaClass.consultaresource("131");
    public String LIT_PHONE = myTorlezaClass.consultaresource("129");
    public String LIT_SMS = "SMS";
    public String LIT_EMAIL = "eMail";
    public String LIT_NONE = myTorlezaClass.consultaresource("584");
    public String LIT_VOICE = myTorlezaClass.consultaresource("4090");
    public String LIT_NA = myTorlezaClass.consultaresource("2394");
    public String LIT_DO_NOT_SEND = myTorlezaClass.consultaresource("2864");
    public String LIT_SEND_TO_MOBILE = myTorlezaClass.consultaresource("2865");
    public String LIT_SEND_TO_PHONE = myTorlezaClass.consultaresource("2866");
    public String LIT_SEND_TO_EMAIL = myTorlezaClass.consultaresource("2867");
    /**
     * LIT_TITLE_SELECTION carries the <TYPE> and <ORIGIN> placeholders that message fills with the
     * channel and category labels; LIT_ERROR_MESSAGE carries a <TYPE> placeholder that
     * saveMyNotifications fills with the category whose request failed.
     */
    public String LIT_TITLE_SELECTION = myTorlezaClass.consultaresource("4576");
    public String LIT_ERROR_MESSAGE = myTorlezaClass.consultaresource("1013");

    //endregion

    public interface OnItemTouchListener {

        /**
         * Touch callback contract with one event for a card tap and one for each of two buttons,
         * every call carrying the touched view and its position.
         */
        void onCardViewTap(View view, int position);

        void onButton1Click(View view, int position);

        void onButton2Click(View view, int position);

    }
    //region Preferencias

    private void changepassword(){

        myview= LayoutInflater.from(this.getContext()).inflate(R.layout.dialogchangepassword,null);

        final EditText oldPassword = myview.findViewById(R.id.txtOldPass);
        final EditText newPassword = myview.findViewById(R.id.txtNewPass);
        final EditText txtNewPassAgain = myview.findViewById(R.id.txtNewPassAgain);

        Button btnSave= myview.findViewById(R.id.btnSave);
        Button btnCancel= myview.findViewById(R.id.btnCancel);

        //Builder
        AlertDialog.Builder builder= new AlertDialog.Builder(getContext());
        builder.setView(myview);
        builder.setCancelable(true);
        final AlertDialog ad = builder.create();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                myTorlezaClass.oldPass=oldPassword.getText().toString();
                myTorlezaClass.newPass=newPassword.getText().toString();
                String newPassAgain=txtNewPassAgain.getText().toString();

                if(myTorlezaClass.newPass.equals(newPassAgain)) {
                    myTorlezaClass.iniciarproceso(6);
                    ad.dismiss();
                }
                else
                    Toast.makeText(getContext(),"The new password confirmation is invalid, Verify", Toast.LENGTH_SHORT).show();

            }
        });

        //create er show
        ad.show();

    }

    //endregion

    //region mensajePregunta

    private void message(String notificationID, String origen, String notificationType) {

        // Builds the three-option dialog for one category and channel: switch0 means do not send,
        // switch1 means send to the mobile or to the email, and switch2 means send to the phone,
        // which only voice offers. origen selects the channel (voice, sms or email),
        // notificationType selects the category, and notificationID picks the stored record in
        // lnotifications that decides which switch starts checked.
        myviewcq = LayoutInflater.from(this.getContext()).inflate(R.layout.dialogmyinformation, null);

        TextView txt_dialog1 = myviewcq.findViewById(R.id.txt_dialog1);
        TextView txt_dialog2 =  myviewcq.findViewById(R.id.txt_dialog2);
        TextView txt_dialog3 =  myviewcq.findViewById(R.id.txt_dialog3);
        TextView title =  myviewcq.findViewById(R.id.title);
        LinearLayout L1 =  myviewcq.findViewById(R.id.L1);
        LinearLayout L2 =  myviewcq.findViewById(R.id.L2);
        LinearLayout L3 =  myviewcq.findViewById(R.id.L3);
        Switch switch0 =  myviewcq.findViewById(R.id.switch0);
        Switch switch1 =  myviewcq.findViewById(R.id.switch1);
        Switch switch2 =  myviewcq.findViewById(R.id.switch2);

        Button btnCancel =  myviewcq.findViewById(R.id.btnCancel);
        Button btnSave =  myviewcq.findViewById(R.id.btnSave);

        // Rows 2 and 3 start hidden and are shown only when the contact field they send to has
        // text, so no destination is offered without a number or address; row 1, do not send, is
        // always offered.
        L2.setVisibility(View.GONE);
        L3.setVisibility(View.GONE);

        txt_dialog1.setText(LIT_DO_NOT_SEND);


        // With stored records, the switch is preselected from the record whose notificationID
        // matches. If the list has records but none matches, for instance because the tag is
        // empty, no switch is preselected and the title keeps its layout text.
        int contar = myTorlezaClass.lnotifications.size();
        if (contar > 0) {

            for (int i = 0; i < myTorlezaClass.lnotifications.size(); i++)
            {  if (myTorlezaClass.lnotifications.get(i).get("notificationID").equals(notificationID))
            {
                String voice = myTorlezaClass.lnotifications.get(i).get("voice");
                String voiceAddress1 = myTorlezaClass.lnotifications.get(i).get("voiceAddress1");
                String voiceAddress2 = myTorlezaClass.lnotifications.get(i).get("voiceAddress2");
                String sms = myTorlezaClass.lnotifications.get(i).get("sms");
                String sms_address = myTorlezaClass.lnotifications.get(i).get("smsAddress");
                String email = myTorlezaClass.lnotifications.get(i).get("email");
                String email_address = myTorlezaClass.lnotifications.get(i).get("emailAddress");
                
                String titulo = "";
                // The title category is chosen by the literal codes 1 to 4; any other
                // notificationType leaves titulo empty, so <ORIGIN> is replaced by nothing.
                if (notificationType.equals("1"))
                {
                    // Packages
                       titulo = LIT_PACKAGES;
                }
                else if (notificationType.equals("2"))
                {
                    // Visitors
                    titulo = LIT_VISITORS;
                }
                else if (notificationType.equals("3"))
                {
                    // Classifieds
                    titulo = LIT_CLASSIFIEDS;
                }
                else if (notificationType.equals("4"))
                {
                    // Management
                       titulo = LIT_MANAGEMENT;
                }
                
                // Voice preselection maps a stored 1 to switch1, 2 to switch2 and 0 to switch0;
                // any other value checks none. Row 3, the phone, is shown whenever the phone field
                // has text, whether or not the mobile field does.
                if (origen.equals("voice"))
                { 
                    if (voice.equals("1"))   switch1.setChecked(true);
                    else if (voice.equals("2"))  switch2.setChecked(true);
                    else if (voice.equals("0"))  switch0.setChecked(true);
            
                    title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_VOICE).replace("<ORIGIN>",titulo));
                       // In this branch the raw text length decides, so a field holding only a
                       // space still shows its row; the branch for an empty list strips spaces and
                       // newlines first.
                       if ( edt_mobile.getText().toString().length() > 0)
                       {
                           L2.setVisibility(View.VISIBLE);
                           txt_dialog2.setText(LIT_SEND_TO_MOBILE);  // Cell Phone
                           if (edt_phone.getText().toString().length() > 0 )
                           {
                                   L3.setVisibility(View.VISIBLE);
                               txt_dialog3.setText(LIT_SEND_TO_PHONE);   //OH Phone
                           }
                           else L3.setVisibility(View.GONE);
                        }
                       else
                       {
                            L2.setVisibility(View.GONE);
                           if (edt_phone.getText().toString().length() > 0)
                           {
                               L3.setVisibility(View.VISIBLE);
                               txt_dialog3.setText(LIT_SEND_TO_PHONE);
                           }
                       } 
                    }
                else if (origen.equals("sms"))
                {

                    // SMS preselects switch1 only when the record has both sms 1 and a non-empty
                    // smsAddress; sms 1 with an empty address leaves every switch unchecked, and
                    // sms 0 checks switch0.
                    if (sms.equals("1")) { 
                        if (sms_address.length() > 0) { 
                            switch1.setChecked(true); 
                        } 
                    } 
                    else { if (sms.equals("0")) { switch0.setChecked(true); } } 
     
                        // SMS never shows row 3, because a text message only goes to the mobile.
                        title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_SMS).replace("<ORIGIN>",titulo));                                     
                       if (edt_mobile.getText().toString().length() > 0)
                   {
                           L2.setVisibility(View.VISIBLE);
                           txt_dialog2.setText(LIT_SEND_TO_MOBILE);
                   } 
   
               } 
               else {if (origen.equals("email")) 
                   {
         
                           // Email follows the same rule as SMS: switch1 needs email 1 together
                           // with a non-empty emailAddress, and email 0 selects switch0.
                           if (email.equals("1"))
                           {
                               if (email_address.length() > 0) 
                               {
                                   switch1.setChecked(true); // email address exists and system is on  
                               } 
                           } 
                           else { 
                               if (email.equals("0")) switch0.setChecked(true); // email address does not exist or the system is off 
                           }  
                       title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_EMAIL).replace("<ORIGIN>",titulo));

                       // Only row 2 is offered for email, and only when the email field has text.
                       if (edt_email.getText().toString().length() > 0)
                       {
                           L2.setVisibility(View.VISIBLE);
                           txt_dialog2.setText(LIT_SEND_TO_EMAIL);
                       } 
                   }
                   }

               }
           }
        }
        else
        {
                   // With no stored records at all, every channel defaults to switch0, and the row
                   // checks strip spaces and newlines before testing length, so a field holding
                   // only whitespace hides its row.
                   String titulo = "";
               if (notificationType.equals("1"))
               {
                       // Packages
                   titulo = LIT_PACKAGES;

                   }
               else if (notificationType.equals("2"))
               {
                       // Visitors
                   titulo = LIT_VISITORS;
                   }
               else if (notificationType.equals("3"))
               {
                       // Classifieds
                   titulo = LIT_CLASSIFIEDS;
                   }
               else if (notificationType.equals("4"))
               {
                       // Management
                   titulo = LIT_MANAGEMENT;
               }


               // Same row logic as the voice branch above, but on the stripped text.
               if (origen.equals("voice"))
               {
                switch0.setChecked(true);  // The default is none 

               title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_VOICE).replace("<ORIGIN>",titulo));
                   if ( edt_mobile.getText().toString().replace(" ", "").replace("\n", "").length() > 0)
                   {
                       L2.setVisibility(View.VISIBLE);
                       txt_dialog2.setText(LIT_SEND_TO_MOBILE);  // Cell Phone
                       if (edt_phone.getText().toString().replace(" ", "").replace("\n", "").length() > 0 )
                       {
                               L3.setVisibility(View.VISIBLE);
                           txt_dialog3.setText(LIT_SEND_TO_PHONE);   //OH Phone
                       }
                       else L3.setVisibility(View.GONE);
                    }
                   else
                   {
                        L2.setVisibility(View.GONE);
                       if (edt_phone.getText().toString().replace(" ", "").replace("\n", "").length() > 0)
                       {
                           L3.setVisibility(View.VISIBLE);
                           txt_dialog3.setText(LIT_SEND_TO_PHONE);
                       }
                   } 
            }
            else if (origen.equals("sms"))
            {

                    switch0.setChecked(true); // The default is none
         
                   title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_SMS).replace("<ORIGIN>",titulo));                                     
                   if (edt_mobile.getText().toString().replace(" ", "").replace("\n", "").length() > 0)
               {
                       L2.setVisibility(View.VISIBLE);
                       txt_dialog2.setText(LIT_SEND_TO_MOBILE);
               } 

           } 
           else {if (origen.equals("email")) 
               {
     
                       switch0.setChecked(true);  // The default is none
                       title.setText(LIT_TITLE_SELECTION.replace("<TYPE>",LIT_EMAIL).replace("<ORIGIN>",titulo));

                       if (edt_email.getText().toString().replace(" ", "").replace("\n", "").length() > 0)
                       {
                           L2.setVisibility(View.VISIBLE);
                           txt_dialog2.setText(LIT_SEND_TO_EMAIL);
                       } 
               }
                   }

        }

        // All preselection above happens before any listener is attached, so those setChecked
        // calls do not write to the hidden code TextViews; only later changes do. switchfinal,
        // switch0final and switch0final1 are further names for switch2 and switch0 that the
        // anonymous listeners use.
        Switch switchfinal = switch2;
        Switch switch0final = switch0;
        // Checking switch0 clears the other two and writes 0 into the hidden code for this
        // category and channel. CompoundButton.setChecked notifies only when the state really
        // changes, so clearing the others fires their listeners once, and their else branches see
        // switch0 already on and re-check nothing. Unchecking switch0 while both others are off
        // turns switch1 on, so one option always stays selected.
        switch0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked){
                    switch1.setChecked(false);
                    switchfinal.setChecked(false);
                    
                    if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) 
                    {
                        if (origen.equals("voice"))   txtPackagesVoice.setText("0");
                        else if (origen.equals("sms"))   txtPackagesSMS.setText("0");
                        else if (origen.equals("email"))   txtPackagesEMail.setText("0");
                    }
                    else       
                        if (notificationType.equals(myTorlezaClass.TYPE_VISITORS)) 
                        {
                            if (origen.equals("voice"))  txtVisitorsVoice.setText("0");
                            else if (origen.equals("sms"))  txtVisitorsSMS.setText("0");
                            else if (origen.equals("email"))  txtVisitorsEMail.setText("0");
                        }
                        else if (notificationType.equals(myTorlezaClass.TYPE_CLASSIFIEDS)) 
                                {
                                    if (origen.equals("voice"))  txtClassifiedsVoice.setText("0");
                                    else if (origen.equals("sms"))  txtClassifiedsSMS.setText("0");
                                    else if (origen.equals("email"))   txtClassifiedsEMail.setText("0");
                                }
                                else if (notificationType.equals(myTorlezaClass.TYPE_MANAGEMENT)) 
                                {
                                    if (origen.equals("voice"))  txtManagementVoice.setText("0");
                                    else if (origen.equals("sms"))  txtManagementSMS.setText("0");
                                }  

                    }
                else{
                        if (!switch1.isChecked() && !switchfinal.isChecked()){
                            switch1.setChecked(true);
                        }
                }
            }
        });


        Switch switch0final1 = switch0;
        // Checking switch1 clears switch0 and switch2 and writes 1. Its else branch turns switch1
        // back on when the user switches it off while the other two are off. Example: voice is set
        // to mobile and the user taps switch1; it goes off, switch0 and switch2 are off, so it is
        // checked again, and that change writes 1 once more.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked){
                    switch0final1.setChecked(false);
                    switchfinal.setChecked(false);
                    if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) 
                    {
                        if (origen.equals("voice"))   txtPackagesVoice.setText("1");
                        else if (origen.equals("sms"))   txtPackagesSMS.setText("1");
                        else if (origen.equals("email"))   txtPackagesEMail.setText("1");
                    }
                    else       
                        if (notificationType.equals(myTorlezaClass.TYPE_VISITORS)) 
                        {
                            if (origen.equals("voice"))  txtVisitorsVoice.setText("1");
                            else if (origen.equals("sms"))  txtVisitorsSMS.setText("1");
                            else if (origen.equals("email"))  txtVisitorsEMail.setText("1");
                        }
                        else if (notificationType.equals(myTorlezaClass.TYPE_CLASSIFIEDS)) 
                                {
                                    if (origen.equals("voice"))  txtClassifiedsVoice.setText("1");
                                    else if (origen.equals("sms"))  txtClassifiedsSMS.setText("1");
                                    else if (origen.equals("email"))   txtClassifiedsEMail.setText("1");
                                }
                                else if (notificationType.equals(myTorlezaClass.TYPE_MANAGEMENT)) 
                                {
                                    if (origen.equals("voice"))  txtManagementVoice.setText("1");
                                    else if (origen.equals("sms"))  txtManagementSMS.setText("1");
                                }  
                    }
                else{
                        if (!switch0final1.isChecked() && !switchfinal.isChecked()){
                            switch1.setChecked(true);
                    }
                }
            }
        });

        // Checking switch2 writes 2, and only for voice, because the phone is a voice-only
        // destination; for sms or email the code keeps its value. Turning switch2 off while
        // switch0 is also off selects switch1, so clearing the phone option directly falls back to
        // mobile.
        switchfinal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked){
                    switch1.setChecked(false);
                    switch0final.setChecked(false);


                    if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) 
                    {
                        if (origen.equals("voice"))   txtPackagesVoice.setText("2");
                     }
                    else       
                        if (notificationType.equals(myTorlezaClass.TYPE_VISITORS)) 
                        {
                            if (origen.equals("voice"))  txtVisitorsVoice.setText("2");
                        }
                        else if (notificationType.equals(myTorlezaClass.TYPE_CLASSIFIEDS)) 
                                {
                                    if (origen.equals("voice"))  txtClassifiedsVoice.setText("2");
                                }
                                else if (notificationType.equals(myTorlezaClass.TYPE_MANAGEMENT)) 
                                { 
                                    if (origen.equals("voice"))  txtManagementVoice.setText("2");
                                     }  

                    
                }
                else{
                        if (!switch0final.isChecked() ){
                            switch1.setChecked(true) ;
                        }
                }
            }
        });

        // Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setView(myviewcq);
        builder.setCancelable(true);
        final AlertDialog ad = builder.create();
        // Cancel only closes the dialog. Codes the switch listeners wrote while it was open remain
        // in the hidden TextViews and are sent by the next saveMyNotifications, while the button
        // label keeps its old text.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

        // Save copies the hidden code for the edited category and channel into the matching button
        // label: 0 becomes LIT_NONE, 1 becomes LIT_MOBILE for voice and SMS or LIT_EMAIL for
        // email, and 2 becomes LIT_PHONE for voice. Nothing is sent to the server here; that
        // happens in saveMyNotifications.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) {
                    if (origen.equals("voice"))   
                        { if (txtPackagesVoice.getText().toString().equals("0"))  btn_p_voice.setText(LIT_NONE);
                        else if (txtPackagesVoice.getText().toString().equals("1"))  btn_p_voice.setText(LIT_MOBILE);
                        else if (txtPackagesVoice.getText().toString().equals("2"))   btn_p_voice.setText(LIT_PHONE);
                        }
                    else if (origen.equals("sms"))   
                    {
                        if (txtPackagesSMS.getText().toString().equals("0"))  btn_p_sms.setText(LIT_NONE);
                        else if (txtPackagesSMS.getText().toString().equals("1"))  btn_p_sms.setText(LIT_MOBILE);
                            
                    }
                    else if (origen.equals("email"))   
                    {
                    
                        if (txtPackagesEMail.getText().toString().equals("0"))  btn_p_email.setText(LIT_NONE);
                        else if (txtPackagesEMail.getText().toString().equals("1"))  btn_p_email.setText(LIT_EMAIL);
                     }

                }
                else       
                    if (notificationType.equals(myTorlezaClass.TYPE_VISITORS)) 
                    {
                        if (origen.equals("voice"))   
                        {if (txtVisitorsVoice.getText().toString().equals("0"))  btn_v_voice.setText(LIT_NONE);
                            else if (txtVisitorsVoice.getText().toString().equals("1"))  btn_v_voice.setText(LIT_MOBILE);
                            else if (txtVisitorsVoice.getText().toString().equals("2"))   btn_v_voice.setText(LIT_PHONE);
                            }
                        else if (origen.equals("sms"))   
                        {if (txtVisitorsSMS.getText().toString().equals("0"))  btn_v_sms.setText(LIT_NONE);
                            else if (txtVisitorsSMS.getText().toString().equals("1"))  btn_v_sms.setText(LIT_MOBILE);
                            
                         }
                        else if (origen.equals("email"))   
                        {
                            
                            if (txtVisitorsEMail.getText().toString().equals("0"))  btn_v_email.setText(LIT_NONE);
                            else if (txtVisitorsEMail.getText().toString().equals("1"))  btn_v_email.setText(LIT_EMAIL);
                            }
                    }
                    else if (notificationType.equals(myTorlezaClass.TYPE_CLASSIFIEDS)) 
                            {
                                if (origen.equals("voice"))  
                                {if (txtClassifiedsVoice.getText().toString().equals("0"))  btn_c_voice.setText(LIT_NONE);
                                    else if (txtClassifiedsVoice.getText().toString().equals("1"))  btn_c_voice.setText(LIT_MOBILE);
                                    else if (txtClassifiedsVoice.getText().toString().equals("2"))   btn_c_voice.setText(LIT_PHONE);
                                    }
                                else if (origen.equals("sms"))  
                                {if (txtClassifiedsSMS.getText().toString().equals("0"))  btn_c_sms.setText(LIT_NONE);
                                    else if (txtClassifiedsSMS.getText().toString().equals("1"))  btn_c_sms.setText(LIT_MOBILE);
                                     }
                                else if (origen.equals("email"))   
                                {
                                    if (txtClassifiedsEMail.getText().toString().equals("0"))  btn_c_email.setText(LIT_NONE);
                                    else if (txtClassifiedsEMail.getText().toString().equals("1"))  btn_c_email.setText(LIT_EMAIL);
                                    }
                            }
                            else if (notificationType.equals(myTorlezaClass.TYPE_MANAGEMENT)) 
                            {
                                if (origen.equals("voice"))  
                                {
                                    if (txtManagementVoice.getText().toString().equals("0"))  btn_m_voice.setText(LIT_NONE);
                                    else if (txtManagementVoice.getText().toString().equals("1"))  btn_m_voice.setText(LIT_MOBILE);
                                    else if (txtManagementVoice.getText().toString().equals("2"))   btn_m_voice.setText(LIT_PHONE);
                                }
                                else if (origen.equals("sms"))  
                                {
                                    if (txtManagementSMS.getText().toString().equals("0"))  btn_m_sms.setText(LIT_NONE);
                                    else if (txtManagementSMS.getText().toString().equals("1"))  btn_m_sms.setText(LIT_MOBILE);
                                 }
                            }  
                        // The dialog closes after every Save, including when origen or
                        // notificationType matched none of the branches and no label changed.
                        ad.dismiss();
                        }
                    });

                    // create er show
                    ad.show();

                }

                //  endregion

                //region LoadMainContent

                private void replaceFragment(String classToLoad, String tag) {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                androidx.fragment.app.Fragment fragment = fragmentManager.findFragmentByTag(tag);

                if (null == fragment) {
                    fragment = androidx.fragment.app.Fragment.instantiate(getActivity(), classToLoad);
                }

                fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit();
                }

                //endregion

                //region savePreference


                private void saveMyNotifications()
                {

                // Builds one setUserNotification request per category from its tag_*
                // notificationID, the user ID, the category type and its three hidden channel
                // codes. Example: packages with voice 2, sms 0 and email 1 puts voice=2, sms=0 and
                // email=1 into url1. Management sends email as 0 because it has no email code.
                String url1 = String.format("%ssystem/setUserNotification.aspx?notificationID=%s&userID=%s&notificationType=%s&voice=%s&sms=%s&email=%s",
                myTorlezaClass.PROJECT_URL, tag_p.getText().toString(),myTorlezaClass.UserID, myTorlezaClass.TYPE_PACKAGES, txtPackagesVoice.getText().toString(), txtPackagesSMS.getText().toString(), txtPackagesEMail.getText().toString());
                    String url2 = String.format("%ssystem/setUserNotification.aspx?notificationID=%s&userID=%s&notificationType=%s&voice=%s&sms=%s&email=%s",
                        myTorlezaClass.PROJECT_URL, tag_v.getText().toString(),myTorlezaClass.UserID, myTorlezaClass.TYPE_VISITORS, txtVisitorsVoice.getText().toString(), txtVisitorsSMS.getText().toString(), txtVisitorsEMail.getText().toString());
                    String url3 = String.format("%ssystem/setUserNotification.aspx?notificationID=%s&userID=%s&notificationType=%s&voice=%s&sms=%s&email=%s",
                    myTorlezaClass.PROJECT_URL , tag_c.getText().toString(),myTorlezaClass.UserID, myTorlezaClass.TYPE_CLASSIFIEDS, txtClassifiedsVoice.getText().toString(), txtClassifiedsSMS.getText().toString(), txtClassifiedsEMail.getText().toString());
                    String url4 = String.format("%ssystem/setUserNotification.aspx?notificationID=%s&userID=%s&notificationType=%s&voice=%s&sms=%s&email=%s",
                    myTorlezaClass.PROJECT_URL, tag_m.getText().toString(), myTorlezaClass.UserID, myTorlezaClass.TYPE_MANAGEMENT, txtManagementVoice.getText().toString(), txtManagementSMS.getText().toString(), "0" );

                    // The four requests run one after another, and each runs only if the one
                    // before it returned success 1. The first failure stops the rest and shows
                    // LIT_ERROR_MESSAGE naming that category, so when visitors fail, packages are
                    // already saved and classifieds and management are not sent.
                    if (setXMLDocInServer(url1)){
                        if (setXMLDocInServer(url2)){
                        if (setXMLDocInServer(url3)){
                        if (setXMLDocInServer(url4)){
                            // Only when all four succeed is the confirmation shown; administration
                            // is also mailed when usesConnect holds, and the settings are
                            // reloaded.
                            myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4577"));
                            if (myTorlezaClass.usesConnect())
                            {
                                SendEmail();
                            }
                            // Reloading rebuilds lnotifications, the tags and the labels from what
                            // the server now holds, so the next dialog starts from the saved
                            // values.
                            loadsettingsnotifications();
                            }
                        else {
                            myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, LIT_ERROR_MESSAGE.replace("<TYPE>",LIT_MANAGEMENT));
                            }}
                        else {
                            myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, LIT_ERROR_MESSAGE.replace("<TYPE>",LIT_CLASSIFIEDS));
                            }}
                        else {
                                myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, LIT_ERROR_MESSAGE.replace("<TYPE>",LIT_VISITORS));
                            }}
                    else {
                            myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, LIT_ERROR_MESSAGE.replace("<TYPE>",LIT_PACKAGES));
                            }

                   // Enabling here uses the stored myMobile and my_Phone values rather than the
                   // edit fields: voice needs either number and SMS needs the mobile. Email
                   // buttons are not touched on this path.
                   if (myTorlezaClass.myMobile.length() != 0 || myTorlezaClass.my_Phone.length() != 0) 
                   {  
                       btn_p_voice.setEnabled(true );
                       btn_m_voice.setEnabled(true );
                       btn_v_voice.setEnabled(true );
                       btn_c_voice.setEnabled(true );
                    }
                   if (myTorlezaClass.myMobile.length() != 0) 
                   {  
                       btn_p_sms.setEnabled(true );
                       btn_m_sms.setEnabled(true );
                       btn_v_sms.setEnabled(true );
                       btn_c_sms.setEnabled(true );
                   }

                   }

                /**
                 * Composes a summary of the packages, visitors and classifieds choices and mails
                 * it to the administration address through the project server. Each category
                 * section is appended only when that category's project flag is 1; management is
                 * never included.
                 */
                public   void SendEmail() 
                {
                // si is written for a channel whose code is exactly 1 and no for anything else, so
                // a voice code of 2, the phone, is reported with no.
                String si =     myTorlezaClass.consultaresource("188");
                String no =   myTorlezaClass.consultaresource("189");
                String Subject =  myTorlezaClass.consultaresource("4836");

                  String Mensaje= myTorlezaClass.consultaresource("4837");
                  // The resource text gets a trailing ^^ and its <USERFULLNAME> and <UNIT>
                  // placeholders filled from TorlezaClass static fields; later sections are
                  // appended with more ^^ sequences, which this code passes to
                  // sendEMailThruProjectServer unchanged.
                  Mensaje = String.format("%s^^",Mensaje).replace("<USERFULLNAME>", TorlezaClass.NameUserID).replace("<UNIT>", TorlezaClass.unit);

                // Integer.valueOf parses the hidden code text, so each code must hold a number
                // here; after loadsettingsnotifications has handled a category, its codes are 0, 1
                // or 2.
                if (TorlezaClass.hasPackages.equals("1"))
                      Mensaje=  String.format("%s^^    %s:^^          %s: %s^^          SMS: %s^^          eMail: %s^^\"",Mensaje, LIT_PACKAGES,
                              LIT_VOICE,
                          (Integer.valueOf(txtPackagesVoice.getText().toString()) == 1 ) ? si : no,
                      (Integer.valueOf(txtPackagesSMS.getText().toString()) == 1) ? si : no,
                   (Integer.valueOf(txtPackagesEMail.getText().toString()) == 1) ? si : no);

                if (TorlezaClass.allowVisitorAccess.equals("1"))
                      Mensaje=  String.format("%s^^    %s:^^          %s: %s^^          SMS: %s^^          eMail: %s^^\"",Mensaje, LIT_VISITORS,
                              LIT_VOICE,
                            (Integer.valueOf(txtVisitorsVoice.getText().toString()) == 1 ) ? si : no,
                      (Integer.valueOf(txtVisitorsSMS.getText().toString()) == 1) ? si : no,
                            (Integer.valueOf(txtVisitorsEMail.getText().toString()) == 1) ? si : no);

                if (TorlezaClass.useClassifieds.equals("1"))
                      Mensaje=  String.format("%s^^    %s:^^          %s: %s^^          SMS: %s^^          eMail: %s^^\"",Mensaje,LIT_CLASSIFIEDS,
                              LIT_VOICE,
                           (Integer.valueOf(txtClassifiedsVoice.getText().toString()) == 1 ) ? si : no,
                      (Integer.valueOf(txtClassifiedsSMS.getText().toString()) == 1) ? si : no,
                            (Integer.valueOf(txtClassifiedsEMail.getText().toString()) == 1) ? si : no);

                    // The closing resource text is appended after all category sections, whichever
                    // of them were included.
                    Mensaje = String.format("%s^^%s",Mensaje,  myTorlezaClass.consultaresource("4838"));

                // The mail goes out only when emailAdministration is non-empty; onCreateView turns
                // the literal text null into an empty string beforehand.
                if (!TorlezaClass.emailAdministration.equals(""))
                        myTorlezaClass.sendEMailThruProjectServer(TorlezaClass.emailAdministration, Subject, Mensaje);           

                  }




            //endregion
            public boolean loadsettingsnotifications() {

                        // Fetches the user's notification settings and applies them
                        // asynchronously. It clears lnotifications, queues the request and returns
                        // false at once, before any data arrives; the callback later rebuilds
                        // lnotifications and rewrites the tags, hidden codes and button labels.
                        // Callers that need the new values must rely on the callback, not on the
                        // return value.
                        String url1 = String.format("%ssystem/getUserNotification.aspx?userID=%s",
                        myTorlezaClass.PROJECT_URL, myTorlezaClass.UserID);
                        // Clearing before the request means that if message opens while the
                        // response is pending, it sees an empty list and falls back to the switch0
                        // defaults.
                        myTorlezaClass.lnotifications.clear();

                        Call<ResponseBody> info1 = Globals.restAPI.getActivities(url1) ;
                        try {
                          info1.enqueue(new Callback<ResponseBody>() {

                              @Override
                              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)    {

                             try {

                               // The whole body is read into a string and parsed as a DOM
                               // document. Retrofit gives a null body for unsuccessful responses,
                               // and the resulting exception goes to the outer catch, leaving the
                               // views as they were.
                               StringReader sr = new StringReader(response.body().string());

                               Persister pe = new Persister();
                               InputSource is = new InputSource();
                               is.setCharacterStream(sr);
                               try {
                               DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                               DocumentBuilder db = dbf.newDocumentBuilder();
                               Document doc = db.parse(is);

                               // Each notification element under the root is one category record,
                               // and its ten attributes are read by name. A missing attribute
                               // makes getNamedItem return null; the exception that follows leaves
                               // the inner catch and ends the loop in the outer one, so the
                               // records after it are skipped.
                               NodeList nodenews = doc.getDocumentElement().getElementsByTagName("notification");
                               for (int iter = 0; iter < nodenews.getLength(); iter++) {

                               Node nNode = nodenews.item(iter);

                               String notificationID = (nNode.getAttributes().getNamedItem("notificationID").getNodeValue());
                               String status = (nNode.getAttributes().getNamedItem("status").getNodeValue());
                               String notificationType = (nNode.getAttributes().getNamedItem("notificationType").getNodeValue());
                               String voice = (nNode.getAttributes().getNamedItem("voice").getNodeValue());
                               String voiceAddress1 = (nNode.getAttributes().getNamedItem("voiceAddress1").getNodeValue());
                               String voiceAddress2 = (nNode.getAttributes().getNamedItem("voiceAddress2").getNodeValue());
                               String sms = (nNode.getAttributes().getNamedItem("sms").getNodeValue());
                               String smsAddress = (nNode.getAttributes().getNamedItem("smsAddress").getNodeValue());
                               String email = (nNode.getAttributes().getNamedItem("email").getNodeValue());
                               String emailAddress = (nNode.getAttributes().getNamedItem("emailAddress").getNodeValue());

                                // Each record updates only its own category: the tag gets its
                                // notificationID, and each recognized code sets the hidden
                                // TextView and the button label together so they stay in step. A
                                // code outside the listed values leaves both unchanged.
                                if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) {
                                 tag_p.setText(notificationID);

                                if  (voice.equals("1")) { btn_p_voice.setText(LIT_MOBILE);  txtPackagesVoice.setText("1"); }
                                else if  (voice.equals("2")) { btn_p_voice.setText(LIT_PHONE); txtPackagesVoice.setText("2"); }
                                else if (voice.equals("0")) { btn_p_voice.setText(LIT_NONE); txtPackagesVoice.setText("0"); }

                                if (email.equals("1")){ btn_p_email.setText(LIT_EMAIL);  txtPackagesEMail.setText("1"); }
                                else if (email.equals("0")){ btn_p_email.setText(LIT_NONE);  txtPackagesEMail.setText("0"); }}

                                // Packages SMS is handled in a second block with the same category
                                // test, which has the same effect as handling it inside the block
                                // above.
                                if (notificationType.equals(myTorlezaClass.TYPE_PACKAGES)) {
                                if  (sms.equals("1")) {
                                btn_p_sms.setText(LIT_MOBILE);  txtPackagesSMS.setText("1"); 
                                }
                                else if (sms.equals("0")){
                                btn_p_sms.setText(LIT_NONE);  txtPackagesSMS.setText("0");
                                }
                                }
                                // Visitors and classifieds map voice, email and sms exactly as
                                // packages do.
                                if (notificationType.equals(myTorlezaClass.TYPE_VISITORS)) {
                                                        tag_v.setText(notificationID);

                                if  (voice.equals("1")) { txtVisitorsVoice.setText("1"); btn_v_voice.setText(LIT_MOBILE);  }
                                else if  (voice.equals("2")) { txtVisitorsVoice.setText("2"); btn_v_voice.setText(LIT_PHONE); }
                                else if (voice.equals("0")) { txtVisitorsVoice.setText("0"); btn_v_voice.setText(LIT_NONE); };

                                if (email.equals("1")) {  txtVisitorsEMail.setText("1");  btn_v_email.setText(LIT_EMAIL); }
                                else if (email.equals("0")) { txtVisitorsEMail.setText("0");  btn_v_email.setText(LIT_NONE); }

                                if (sms.equals("1")) {txtVisitorsSMS.setText("1");  btn_v_sms.setText(LIT_MOBILE); }
                                else if (sms.equals("0")) {txtVisitorsSMS.setText("0");  btn_v_sms.setText(LIT_NONE); }

                                }
                                 if (notificationType.equals(myTorlezaClass.TYPE_CLASSIFIEDS)) {

                                 tag_c.setText(notificationID);
                                if  (voice.equals("1")) { txtClassifiedsVoice.setText("1");  btn_c_voice.setText(LIT_MOBILE); }
                                else if  (voice.equals("2")) { txtClassifiedsVoice.setText("2");  btn_c_voice.setText(LIT_PHONE); }
                                else if (voice.equals("0")) { txtClassifiedsVoice.setText("0");  btn_c_voice.setText(LIT_NONE);  }

                                if (email.equals("1")) { txtClassifiedsEMail.setText("1");  btn_c_email.setText(LIT_EMAIL); }
                                else if (email.equals("0")) { txtClassifiedsEMail.setText("0");  btn_c_email.setText(LIT_NONE); }

                                if (sms.equals("1")) {txtClassifiedsSMS.setText("1");   btn_c_sms.setText(LIT_MOBILE);}
                                else if (sms.equals("0")) {txtClassifiedsSMS.setText("0");  btn_c_sms.setText(LIT_NONE);}

                                }
                                // Management reads only voice and sms; an email attribute on a
                                // management record is kept in lnotifications but not shown.
                                if (notificationType.equals(myTorlezaClass.TYPE_MANAGEMENT)) {

                                 tag_m.setText(notificationID);

                                if  (voice.equals("1")) { txtManagementVoice.setText("1"); btn_m_voice.setText(LIT_MOBILE); }
                                else if  (voice.equals("2")) {  txtManagementVoice.setText("2"); btn_m_voice.setText(LIT_PHONE);}
                                else if (voice.equals("0")) {txtManagementVoice.setText("0"); btn_m_voice.setText(LIT_NONE); }

                                 if (sms.equals("1")) {txtManagementSMS.setText("1");  btn_m_sms.setText(LIT_MOBILE); }
                                else if (sms.equals("0")) { txtManagementSMS.setText("0");  btn_m_sms.setText(LIT_NONE);  }
                                }

                         //region items
                         HashMap<String, String> map = new HashMap<>();
                                // Each record is also kept whole in lnotifications, keyed by
                                // attribute name, because message reads the current choice and the
                                // addresses from there rather than from the views.
                                map.put("notificationID", notificationID);
                                map.put("status", status);
                                map.put("notificationType", notificationType);
                                map.put("voice", voice);
                                map.put("voiceAddress1", voiceAddress1);
                                map.put("voiceAddress2", voiceAddress2);
                                map.put("sms", sms);
                                map.put("smsAddress", smsAddress);
                                map.put("email", email);
                                map.put("emailAddress", emailAddress);
                                myTorlezaClass.lnotifications.add(map);
                                //endregion

                                 }// end of for loop

                                 // With no records in the response, every hidden code becomes 0
                                 // and every label LIT_NONE, so the screen shows nothing selected
                                 // instead of old values; the tags keep whatever they held.
                                 if (myTorlezaClass.lnotifications.size() <= 0) {
                                 txtPackagesVoice.setText("0");
                                 btn_p_voice.setText(LIT_NONE);
                                 txtPackagesEMail.setText("0");
                                 btn_p_email.setText(LIT_NONE);
                                 txtPackagesSMS.setText("0");
                                 btn_p_sms.setText(LIT_NONE);
                                 txtVisitorsVoice.setText("0");
                                 btn_v_voice.setText(LIT_NONE);
                                 txtVisitorsEMail.setText("0");
                                 btn_v_email.setText(LIT_NONE);
                                 txtVisitorsSMS.setText("0");
                                 btn_v_sms.setText(LIT_NONE);
                                 txtClassifiedsVoice.setText("0");
                                 btn_c_voice.setText(LIT_NONE);
                                 txtClassifiedsEMail.setText("0");
                                 btn_c_email.setText(LIT_NONE);
                                 txtClassifiedsSMS.setText("0");
                                 btn_c_sms.setText(LIT_NONE);
                                 txtManagementVoice.setText("0");
                                 btn_m_voice.setText(LIT_NONE);
                                 txtManagementSMS.setText("0");
                                 btn_m_sms.setText(LIT_NONE);
                                 }

                                 // Buttons are enabled from the current field text: voice needs
                                 // the phone or the mobile, SMS needs the mobile, and email needs
                                 // the email field.
                                 if (edt_phone.getText().toString().length() != 0 || edt_mobile.getText().toString().length() != 0 ) {   
                         btn_p_voice.setEnabled(true );
                         btn_m_voice.setEnabled(true );
                         btn_v_voice.setEnabled(true );
                                 btn_c_voice.setEnabled(true );
                         }
                                 if (edt_mobile.getText().toString().length() != 0 ) {   
                         btn_p_sms.setEnabled(true );
                         btn_m_sms.setEnabled(true );
                         btn_v_sms.setEnabled(true );
                         btn_c_sms.setEnabled(true );
                         }
                                 if (edt_email.getText().toString().length() != 0 ) {   
                         btn_p_email.setEnabled(true );
                         btn_v_email.setEnabled(true );
                         btn_c_email.setEnabled(true );
                         }
                          
                           } catch (IOException  | SAXException e) { 
                                //Do nothing
                            }
                                } catch (Exception e) {
                                 e.printStackTrace();
                          }
                   }

                              @Override
                              public void onFailure(Call<ResponseBody> call, Throwable t) {

                              // On a transport failure the views keep what they showed before, and
                              // lnotifications stays empty because it was cleared before the
                              // request.
                              return;

                             }

                        });} 
                    catch (Exception e) {
                    e.printStackTrace();
                    } 
                    return false;
                    }           

    //region onCreate

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Runs the base implementation, then fills the context menu from R.menu.context_menu with
        // the host activity's inflater.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        inflater.inflate(R.menu.context_menu, menu);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The helper is pointed at the current host activity before anything else, so the helper
        // calls made during setup and from the handlers below run against this activity.
        myTorlezaClass.miact = getActivity();

        view = inflater.inflate(R.layout.myinformation_fragment, container, false);

        lv = view.findViewById(R.id.lv_directory);
        lv_fav = view.findViewById(R.id.lv_fav);
        search = view.findViewById(R.id.search);
        settings = view.findViewById(R.id.settings);
        lynone = view.findViewById(R.id.lynone);
        edt_mailaddress =  view.findViewById(R.id.edt_mailaddress);
        edt_mobile = view.findViewById(R.id.edt_mobile);
        edt_phone = view.findViewById(R.id.edt_phone);
        edt_email = view.findViewById(R.id.edt_email);
     
        txt_mobile = view.findViewById(R.id.txt_mobile);
        txt_phone = view.findViewById(R.id.txt_phone);
        txt_email = view.findViewById(R.id.txt_email);
        txtEnglish = view.findViewById(R.id.txtEnglish);
        txtEspanol = view.findViewById(R.id.txtEspanol);
        lblIdiomaPreferido = view.findViewById(R.id.lblIdiomaPreferido);
        switchEng = view.findViewById(R.id.switchEng);
        switchEsp = view.findViewById(R.id.switchEsp);
       
        tag_p = view.findViewById(R.id.tag_p);
        tag_v = view.findViewById(R.id.tag_v);
        tag_c = view.findViewById(R.id.tag_c);
        tag_m = view.findViewById(R.id.tag_m);
        txtmail = view.findViewById(R.id.txtmail);
        lblMensaje = view.findViewById(R.id.lblMensaje);
        txt_myproperties = view.findViewById(R.id.txt_myproperties);


        // Colors come from project hex strings with # prepended, so TEXT_Color must be six or
        // eight hex digits for Color.parseColor to accept it.
        txtmail.setTextColor(Color.parseColor("#" + myTorlezaClass.TEXT_Color));
        lblMensaje.setTextColor(Color.parseColor("#" + myTorlezaClass.TEXT_Color));
        lblMailing  = view.findViewById(R.id.lblMailing);
        myTorlezaClass.setupTexto(lblMailing, myTorlezaClass.consultaresource("1206"));
        myTorlezaClass.setupTexto(txtEnglish, myTorlezaClass.consultaresource("169"));
        myTorlezaClass.setupTexto(txtEspanol, myTorlezaClass.consultaresource("170"));
        myTorlezaClass.setupTexto(lblIdiomaPreferido, myTorlezaClass.consultaresource("2756") );
        // The empty-state layout is kept invisible while still taking its space.
        lynone.setVisibility(View.INVISIBLE);
        txt_myinformation = view.findViewById(R.id.txt_myinformation);
        myTorlezaClass.setupTitulo(txt_myinformation, myTorlezaClass.consultaresource("4574"));
        txt_myproperties.setTextColor(Color.parseColor("#" + myTorlezaClass.TEXT_Color));

        txt_mynotifications = view.findViewById(R.id.txt_mynotifications);
        lypackages = view.findViewById(R.id.lypackages);
        lymanagement = view.findViewById(R.id.lymanagement);
        lyvisitors = view.findViewById(R.id.lyvisitors);
        lyvissms = view.findViewById(R.id.lyvissms);
        lyProperties = view.findViewById(R.id.lyProperties);
        lyclassifieds = view.findViewById(R.id.lyclassifieds);
        lybtnpv = view.findViewById(R.id.lybtnpv);
        lybtnvv = view.findViewById(R.id.lybtnvv);
        lybtncv = view.findViewById(R.id.lybtncv);
        lynote = view.findViewById(R.id.lynote);
        lybotones = view.findViewById(R.id.lybotones);
        btnContact =  view.findViewById(R.id.btnContact);

        // The background joins BUTTON_BG_Alpha and BUTTON_BG_HEX_Color into one string, so
        // together they must form six or eight hex digits. The same three-step styling is repeated
        // for the other buttons below.
        btnContact.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
        btnContact.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
        btnContact.setText(myTorlezaClass.Capi("Contact Management", myTorlezaClass.BUTTON_capitalization));

        // Each category section is shown only when its project flag equals 1; management has no
        // flag here, and its visibility is set later from usesConnect.
        if (myTorlezaClass.useClassifieds.equals("1")) 
            lyclassifieds.setVisibility(View.VISIBLE);
        else lyclassifieds.setVisibility(View.GONE);

        // Visitors also hide their SMS row when CONNECT_USES_VISITORS is 1.
        if (myTorlezaClass.allowVisitorAccess.equals("1")) 
        {
               if (myTorlezaClass.CONNECT_USES_VISITORS.equals("1")) 
                      lyvissms.setVisibility(View.GONE);
               else
                      lyvissms.setVisibility(View.VISIBLE);

              lyvisitors.setVisibility(View.VISIBLE);  }
        else lyvisitors.setVisibility(View.GONE);

        if (myTorlezaClass.hasPackages.equals("1"))
            lypackages.setVisibility(View.VISIBLE);
        else lypackages.setVisibility(View.GONE);

        // Stored email and numbers are shown with every space and newline removed, and the mailing
        // address has each ^ turned into a newline; txtmail shows that same address through Capi
        // with the text capitalization setting.
        edt_email.setText(myTorlezaClass.myEmail.replace(" ", "").replace("\n", ""));
        edt_mobile.setText(myTorlezaClass.myMobile.replace(" ", "").replace("\n", ""));
        edt_phone.setText(myTorlezaClass.my_Phone.replace(" ", "").replace("\n", ""));
        edt_mailaddress.setText(myTorlezaClass.mailingAddress.replace("^","\n"));            
        txtmail.setText(myTorlezaClass.Capi(myTorlezaClass.mailingAddress.replace("^", "\n"), myTorlezaClass. text_capitalization));

        edt_mobile.addTextChangedListener(
                    new TextWatcher() {
                    private int length_before = 0; 
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
             
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                length_before = s.length();
            }
            @Override
            public void afterTextChanged(Editable s) {
               
                    s.length(); 
                }
                    });

        // The language switches are set before their listeners are attached, so this initial state
        // causes no cross-updates. A value of 0 or 1033 checks switchEng, 8202 checks switchEsp,
        // and any other value leaves both as laid out.
        if ( myTorlezaClass.PREF_USER_IDIOMA.equals("0") || 
            myTorlezaClass.PREF_USER_IDIOMA.equals("1033")) {
            switchEsp.setChecked(false);
            switchEng.setChecked(true);
        } else if ( myTorlezaClass.PREF_USER_IDIOMA.equals("8202")) {
            switchEsp.setChecked(true);
            switchEng.setChecked(false);
        }

            // The two switches act as a pair, each listener setting the other to the opposite
            // state. Example: checking switchEsp unchecks switchEng, whose listener sets switchEsp
            // to checked; it already is, and setChecked does not notify on an unchanged state, so
            // the exchange stops there.
            switchEsp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {

                    switchEng.setChecked(!isChecked);
                }

            });

            switchEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchEsp.setChecked(!isChecked);
                }

            });

            edt_phone.addTextChangedListener(
                    new TextWatcher() { 
                        private int length_before = 0; 

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                          
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                            length_before = s.length();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            s.length();
                        }  
                    });

            // The hidden code TextViews and channel buttons must be bound before
            // loadsettingsnotifications runs below, because its callback writes to them.
            txtPackagesVoice = view.findViewById(R.id.txtPackagesVoice);
            txtPackagesSMS = view.findViewById(R.id.txtPackagesSMS);
            txtPackagesEMail = view.findViewById(R.id.txtPackagesEMail);
            txtVisitorsVoice = view.findViewById(R.id.txtVisitorsVoice);
            txtVisitorsSMS = view.findViewById(R.id.txtVisitorsSMS);
            txtVisitorsEMail = view.findViewById(R.id.txtVisitorsEMail);

            txtClassifiedsVoice = view.findViewById(R.id.txtClassifiedsVoice);
            txtClassifiedsSMS = view.findViewById(R.id.txtClassifiedsSMS);
            txtClassifiedsEMail = view.findViewById(R.id.txtClassifiedsEMail);
            txtManagementVoice = view.findViewById(R.id.txtManagementVoice);
            txtManagementSMS = view.findViewById(R.id.txtManagementSMS);

            txt_voice = view.findViewById(R.id.txt_voice);
            txt_sms = view.findViewById(R.id.txt_sms);
            txt_email2 = view.findViewById(R.id.txt_email2);
            txt_packages = view.findViewById(R.id.txt_packages);
            txt_visitors = view.findViewById(R.id.txt_visitors);
            txt_classifieds = view.findViewById(R.id.txt_classifieds);
            txt_management = view.findViewById(R.id.txt_management);



            btnRefresh = view.findViewById(R.id.btnRefresh);
            btn_p_voice = view.findViewById(R.id.btn_p_voice);
            btn_p_sms = view.findViewById(R.id.btn_p_sms);
            btn_p_email = view.findViewById(R.id.btn_p_email);
            btn_v_voice = view.findViewById(R.id.btn_v_voice);
            btn_v_sms = view.findViewById(R.id.btn_v_sms);
            btn_v_email = view.findViewById(R.id.btn_v_email);

            btn_c_voice = view.findViewById(R.id.btn_c_voice);
            btn_c_sms = view.findViewById(R.id.btn_c_sms);
            btn_c_email = view.findViewById(R.id.btn_c_email);

            btn_m_voice = view.findViewById(R.id.btn_m_voice);
            btn_m_sms = view.findViewById(R.id.btn_m_sms);

            btnSave_Inf = view.findViewById(R.id.btnSave_Inf);
            btnSave_Not = view.findViewById(R.id.btnSave_Not);
            btnCancel_Inf = view.findViewById(R.id.btnCancel_Inf);
            btnCancel_Not = view.findViewById(R.id.btnCancel_Not);

            btnRefresh.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
            btnRefresh.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
            // The label is a localized resource passed through Capi with the button capitalization
            // setting.
            btnRefresh.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("4248"), myTorlezaClass.BUTTON_capitalization));

            btnCancel_Inf.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
            btnCancel_Inf.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
            btnCancel_Inf.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("187"), myTorlezaClass.BUTTON_capitalization));

            btnCancel_Not.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
            btnCancel_Not.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
            btnCancel_Not.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("187"), myTorlezaClass.BUTTON_capitalization));

            btnSave_Inf.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
            btnSave_Inf.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
            btnSave_Inf.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("215"), myTorlezaClass.BUTTON_capitalization));

            btnSave_Not.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.BUTTON_BG_Alpha + myTorlezaClass.BUTTON_BG_HEX_Color));
            btnSave_Not.setTextColor(Color.parseColor("#" + myTorlezaClass.BUTTON_TEXT_Color));
            btnSave_Not.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("215"), myTorlezaClass.BUTTON_capitalization));

            ImageView image = new ImageView(getContext());
            lyfav = view.findViewById(R.id.lyfav);
            mConstraintLayout = view.findViewById(R.id.container);

     // Loads the background image over a blocking URL connection from the project's backgrounds
     // folder; any IOException or RuntimeException falls back to the solid BG_HEX_Color.
     try {
     URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", myTorlezaClass.PROJECT_URL,
                    myTorlezaClass.background3Content));
                InputStream is = url
                        .openConnection().getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                mConstraintLayout.setBackgroundDrawable( bitmapDrawable );
            } catch (IOException | RuntimeException e) {
                mConstraintLayout.setBackgroundColor(Color.parseColor(  "#" +  myTorlezaClass.BG_HEX_Color));
                e.printStackTrace();
            }

     // ModuloActivo records this screen as the active module in the helper.
     myTorlezaClass.ModuloActivo = "MyInformation";
     velo = view.findViewById(R.id.velo);

      // The overlay is hidden when velo3Content is 0; otherwise it is tinted with vail_Alpha
      // followed by vail_HEX_Color.
      if  (myTorlezaClass.velo3Content.equals("0"))
            velo.setVisibility(View.GONE); 
    else 
    { 
        velo.setVisibility(View.VISIBLE);
    velo.setBackgroundColor(Color.parseColor("#" + myTorlezaClass.vail_Alpha + myTorlezaClass.vail_HEX_Color));
    }

     myTorlezaClass.setupTitulo(txt_myproperties,myTorlezaClass.consultaresource("2909"));
     myTorlezaClass.setupTitulo(txt_mynotifications, myTorlezaClass.consultaresource("4575"));

        myTorlezaClass.setupTexto(txt_mobile,  LIT_MOBILE);
        myTorlezaClass.setupTexto(txt_email,  LIT_EMAIL);
        myTorlezaClass.setupTexto(txt_email2,  LIT_EMAIL);
        myTorlezaClass.setupTexto(txt_phone,  LIT_PHONE);
        myTorlezaClass.setupTexto(txt_voice,  LIT_VOICE);
        myTorlezaClass.setupTexto(txt_sms,  LIT_SMS);
        myTorlezaClass.setupTexto(txt_packages,  LIT_PACKAGES);
        myTorlezaClass.setupTexto(txt_visitors,  LIT_VISITORS);
        myTorlezaClass.setupTexto(txt_classifieds,  LIT_CLASSIFIEDS);
        myTorlezaClass.setupTexto(txt_management,  LIT_MANAGEMENT);

        // Initial enabling uses the fields just filled from TorlezaClass for voice and SMS, while
        // email is tested against myEmail itself.
        if (edt_phone.getText().toString().length() != 0 || edt_mobile.getText().toString().length() != 0) {   
                   btn_p_voice.setEnabled(true);
                   btn_m_voice.setEnabled(true);
                   btn_v_voice.setEnabled(true);
                   btn_c_voice.setEnabled(true);
             }
         if (edt_mobile.getText().toString().length() != 0) {   
                        btn_p_sms.setEnabled(true );
                        btn_m_sms.setEnabled(true );
                        btn_v_sms.setEnabled(true );
                        btn_c_sms.setEnabled(true );
         }
         if (myTorlezaClass.myEmail.length() != 0) {   
                     btn_p_email.setEnabled(true);
                     btn_v_email.setEnabled(true);
                     btn_c_email.setEnabled(true);
              } 

         // Starts the asynchronous load now that every view it touches is bound; setup continues
         // below before the response arrives.
         loadsettingsnotifications();

   // Saves contact details, mailing address and language. Each number must be empty or at least 10
   // characters long: a 9-character phone is rejected, while 0 or 10 characters pass.
   // EditText.length() counts characters, not digits, so spaces count too.
   btnSave_Inf.setOnClickListener(new View.OnClickListener() {
                      
    @Override
         public void onClick(View view) {
             if ((edt_phone.length() >= 10 || edt_phone.length() == 0)) {
                 if ((edt_mobile.length() >=10 || edt_mobile.length() == 0)) {

                 // The process is selected by its number alone, so its inputs are handed over in
                 // the helper's tmp fields first, with Alert set to true.
                 myTorlezaClass.tmpMobile = edt_mobile.getText().toString();
                 myTorlezaClass.tmpPhone = edt_phone.getText().toString();
                 myTorlezaClass.tmpeMail = edt_email.getText().toString();
                 myTorlezaClass.tmpmailingAddress = edt_mailaddress.getText().toString();
                 myTorlezaClass.Alert = true;
                 myTorlezaClass.iniciarproceso(47);
                 loadsettingsnotifications();

                 // The language is saved after the contact process starts: switchEsp stores 8202,
                 // otherwise switchEng stores 1033, and with neither checked nothing is stored.
                 if (switchEsp.isChecked())
                            myTorlezaClass.guardaridiomas(new String[]{"IDIOMA"},
                                    new String[]{"8202"});
                 else 
                     if (switchEng.isChecked())
                           myTorlezaClass.guardaridiomas(new String[]{"IDIOMA"},
                                    new String[]{"1033"});

                   }else myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "The mobile must contain at least 11 digits");
                 } else myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "The phone must contain at least 10 digits");
                 }
                    });

            // Saves the notification choices. Without usesConnect, it first validates the numbers
            // and pushes them and the email through process 47 with Alert false; here the mobile
            // needs at least 11 characters unless empty, so a 10-character mobile stops the save.
            // With usesConnect, that step is skipped and only the four notification requests are
            // sent.
            btnSave_Not.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {    

            if (!myTorlezaClass.usesConnect())
            {            
                 if (edt_phone.length() < 10 && edt_phone.length() != 0) {
                     myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "The phone must contain at least 10 digits");
                     return;
                 }
                 if (edt_mobile.length() < 11 && edt_mobile.length() != 0) {
                     myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "The mobile must contain at least 11 digits");
                     return;
                 }

                 myTorlezaClass.tmpMobile = edt_mobile.getText().toString();
                 myTorlezaClass.tmpPhone = edt_phone.getText().toString();
                 myTorlezaClass.tmpeMail = edt_email.getText().toString();

                 myTorlezaClass.Alert = false;
                 myTorlezaClass.iniciarproceso(47);
             }
                saveMyNotifications();
            }
        });

        // Each channel button checks that a destination exists before opening the dialog: voice
        // needs the phone or the mobile, SMS the mobile, and email the email field. It records the
        // channel in the static TorlezaClass.origen and passes the text tag_p holds from the last
        // load as the notificationID.
        btn_p_voice.setOnClickListener(new View.OnClickListener() {
              
            @Override
                public void onClick(View view) {

            if (edt_phone.getText().toString().length() == 0 && edt_mobile.getText().toString().length() == 0){
            myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone or home number to be able to configure notifications");  }
                else {
                String id = tag_p.getText().toString();
                TorlezaClass.origen = "voice";
                message(id, "voice", myTorlezaClass.TYPE_PACKAGES);
                }
            }
        });

        // Packages SMS needs only the mobile field.
        btn_p_sms.setOnClickListener(new View.OnClickListener() {
                      
            @Override
                public void onClick(View view) {

                    if (edt_mobile.getText().toString().length() == 0) {
                     myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone to be able to configure notifications");  }
                    else {
                        String id = tag_p.getText().toString();
                        TorlezaClass.origen = "sms";
                        message(id, "sms", myTorlezaClass.TYPE_PACKAGES);
                
                    }
            }
        });

        // Packages email needs only the email field.
        btn_p_email.setOnClickListener(new View.OnClickListener() {
                      
            @Override
                public void onClick(View view) {

                    if (edt_email.getText().toString().length() == 0) {
                     myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add your email to be able to configure notifications");  }
                    else {
                        String id = tag_p.getText().toString();
                        TorlezaClass.origen = "email";
                                    message(id, "email", myTorlezaClass.TYPE_PACKAGES);
                    }
            }
        });

            // The visitor, classified and management buttons repeat the packages pattern with
            // their own tag and TYPE_ value; management offers only voice and SMS.
            btn_v_voice.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {

        if (edt_phone.getText().toString().length() == 0 && edt_mobile.getText().toString().length() == 0){
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone or home number to be able to configure notifications");  }
            else {
                        {
            String id = tag_v.getText().toString();
            TorlezaClass.origen = "voice";
            message(id, "voice", myTorlezaClass.TYPE_VISITORS);
                        }
                    }
                }
            });

            btn_v_sms.setOnClickListener(new View.OnClickListener() {
              
                @Override
                public void onClick(View view) {

                    if (edt_mobile.getText().toString().length() == 0) {
                     myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone to be able to configure notifications");  }
                    else {

        String id = tag_v.getText().toString();
        TorlezaClass.origen = "sms";
        message(id, "sms", myTorlezaClass.TYPE_VISITORS);
    }
}
});

            btn_v_email.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {

              if (edt_email.getText().toString().length() == 0) {
               myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add your email to be able to configure notifications");  }
              else {
                  String id = tag_v.getText().toString();
                  TorlezaClass.origen = "email";
                          message(id, "email", myTorlezaClass.TYPE_VISITORS);
              }
            }
        });

         btn_c_voice.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {
        if (edt_phone.getText().toString().length() == 0 && edt_mobile.getText().toString().length() == 0){
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone or home number to be able to configure notifications");  }
            else {
        String id = tag_c.getText().toString();
        TorlezaClass.origen = "voice";
        message(id, "voice", myTorlezaClass.TYPE_CLASSIFIEDS);
    }
            }
        });

         btn_c_sms.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {
        if (edt_mobile.getText().toString().length() == 0 ){
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone to be able to configure notifications");  }
            else {
        String id = tag_c.getText().toString();
        TorlezaClass.origen = "sms";
        message(id, "sms", myTorlezaClass.TYPE_CLASSIFIEDS); }
    }
        });

         btn_c_email.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {
        if (edt_email.getText().toString().length() == 0){
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add your email to be able to configure notifications");  }
            else {
        String id = tag_c.getText().toString();
        TorlezaClass.origen = "email";
        message(id, "email", myTorlezaClass.TYPE_CLASSIFIEDS); }
    }
        });

         btn_m_voice.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {
        if (edt_phone.getText().toString().length() == 0 && edt_mobile.getText().toString().length() == 0) {
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone or home number to be able to configure notifications");  }
            else {
        String id = tag_m.getText().toString();
        TorlezaClass.origen = "voice";
        message(id, "voice", myTorlezaClass.TYPE_MANAGEMENT);
    }
        }
        });

         btn_m_sms.setOnClickListener(new View.OnClickListener() {
              
          @Override
                public void onClick(View view) {
        if (edt_mobile.getText().toString().length() == 0 ){
        myTorlezaClass.showalert(myTorlezaClass.PROJECT_NAME, "You must add at least your cell phone to be able to configure notifications");  }
            else {
        String id = tag_m.getText().toString();
        TorlezaClass.origen = "sms";
                    message(id, "sms", myTorlezaClass.TYPE_MANAGEMENT);
                }
        }
        });

             // The note section is always hidden on this screen.
             lynote = view.findViewById(R.id.lynote);
             lynote.setVisibility(View.GONE);
             lybotones = view.findViewById(R.id.lybotones);

              // With usesConnect, the mailing address becomes editable, and the management
              // section, the voice header and the lybtnpv, lybtnvv and lybtncv rows are hidden.
              // Otherwise the address is shown read-only in txtmail and those rows are visible.
              if (myTorlezaClass.usesConnect())
            {
                txtmail.setVisibility(View.GONE);
                edt_mailaddress.setVisibility(View.VISIBLE);
                lymanagement.setVisibility(View.GONE);
                txt_voice.setVisibility(View.GONE);
                lybtnpv.setVisibility(View.GONE);
                lybtnvv.setVisibility(View.GONE);
                lybtncv.setVisibility(View.GONE);

            }
        else
            {
                 txtmail.setVisibility(View.VISIBLE);
                edt_mailaddress.setVisibility(View.GONE);
                lymanagement.setVisibility(View.VISIBLE);
                txt_voice.setVisibility(View.VISIBLE);
                lybtnpv.setVisibility(View.VISIBLE);
                lybtnvv.setVisibility(View.VISIBLE);
                lybtncv.setVisibility(View.VISIBLE);
            }
        // The administration address may arrive as the text null; it is normalized to empty so
        // that both the contact button and SendEmail treat it as absent. The button appears only
        // for a non-empty value containing @.
        if (myTorlezaClass.emailAdministration.equals("null")) myTorlezaClass.emailAdministration = "";
            if (myTorlezaClass.emailAdministration.length() > 0  && (myTorlezaClass.emailAdministration.contains("@")))
              {
                  btnContact.setVisibility(View.VISIBLE);
              } 
            else {
                  btnContact.setVisibility(View.GONE);
               };


         btnContact.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v)
               { 
                  // Opens a mail app through ACTION_SENDTO with a mailto URI addressed to
                  // administration; startActivity throws ActivityNotFoundException if no app can
                  // handle it.
                  Intent emailintent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+myTorlezaClass.emailAdministration));
                  startActivity(emailintent);
               }
            });

          // The properties section shows only for multi-project users whose project does not use
          // invitation codes, and in that case its title is replaced with a different resource
          // than the one set earlier.
          if (myTorlezaClass.Multiproyecto && !myTorlezaClass.THIS_PROJECT_USES_INVITATION_CODE)
          {
              lyProperties.setVisibility(View.VISIBLE);
              myTorlezaClass.setupTitulo(txt_myproperties,myTorlezaClass.consultaresource("4697"));
          }
          else lyProperties.setVisibility(View.GONE); 

           return view;
          }

// endregion

    public Boolean setXMLDocInServer(String stringXMLUrl) {
        // Sends one request by letting the DOM parser fetch the given URL, then reads the success
        // attribute of the first setUserNotification element. It returns true only when that
        // attribute is 1. A network error, a parse error, a missing element or a missing attribute
        // leaves Resultado empty, because item(0) or getNamedItem return null and the exception is
        // caught, so the result is false.
        DocumentBuilder builder = null;
        Document doc = null;
        Resultado = "";

        try {
            builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            // DocumentBuilder.parse with a String treats it as a URI and opens it itself, so the
            // request URL is also the document source, and the call blocks until the reply is
            // read.
            doc = builder.parse(stringXMLUrl);

            Element root = (Element) doc.getElementsByTagName(
                    "setUserNotification").item(0);

            Resultado = root.getAttributes().getNamedItem("success").getNodeValue();

        }

        catch (SAXException | ParserConfigurationException | MalformedURLException e) {
            e.printStackTrace();
        } 
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }


        // Any value other than exactly 1, including an empty string after a failure, counts as
        // failure.
        if ( Resultado.equals("1")) return true;
        else return false;

    }
    

}
