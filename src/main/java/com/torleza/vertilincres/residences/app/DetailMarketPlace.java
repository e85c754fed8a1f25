/*
 * Builds the detail screen for one promotion. onCreateView finds the views, applies theme colours
 * and a downloaded background from the shared static settings, then calls RequestInfo to read the
 * promotion row and fill the button strings textbtn1, textbtn2 and textbtncall. The number of
 * non-empty strings, counted with Count, decides which of the three button slots show and what
 * label, glyph and info text each gets, partly through ConfigurarBoton. Each info view ends up
 * holding a "label^value" string, which the three click listeners split at "^" to start a dial or
 * view intent. The field Condicion is scratch state that both the setup code and the listeners
 * overwrite.
 */
package com.torleza.vertilincres.residences.app;

import static com.torleza.vertilincres.residences.app.TorlezaClass.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fragment showing one promotion's details with up to three action buttons. Its inputs come from
 * the statically imported TorlezaClass fields, such as promotionID and companyPhone.
 */
public class DetailMarketPlace extends Fragment {
    public DetailMarketPlace() {
        // Required empty public constructor
    }
    /**
     * Root view inflated in onCreateView; every findViewById below searches it.
     */
    View view;
    ImageView ImgPrincipal;
    /**
     * info1, info2 and info3 hold the "label^value" strings that the listeners on txtfont3,
     * txtfont4 and txtfont5 parse, in that pairing.
     */
    TextView txtTitulo, info1,info2,info3;
    TextView txtCondition , txtAsitionalInformation;
    /**
     * Scratch string reused for the current "label^value" or label. Each click listener overwrites
     * it with the label it parsed, so its value means something only right after it is set.
     */
    String Condicion = "";

    /**
     * Filled by RequestInfo with the link column, a "Website^..." or "Maps^..." string, and the
     * company phone. An empty string means that button has no content.
     */
    String textbtn1 = "";
    String textbtn2 = "";
    String textbtncall = "";
    String Celular = "";
    String Texto = "";
    String UrlImagen = "";


    /**
     * txtfont3, txtfont4 and txtfont5 are the tappable glyph views of the left, middle and call
     * slots; text1, text2 and textcall are their captions.
     */
    TextView txtfont3,txtfont4,txtfont5,text1, text2, textcall;
    Button Button1 , Button2 , ButtonCall;
    private LinearLayout lybutton1;
    private LinearLayout lybutton2;
    private LinearLayout lybuttonCall;



    private CoordinatorLayout mConstraintLayout;

    private ConstraintLayout velo;


    /**
     * Helper instance; onCreateView sets its miact to the host activity before any other call on
     * it.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    /**
     * Maps a length to a presence flag: 1 when S is positive, otherwise 0. Summing three calls
     * therefore counts the non-empty strings; lengths 0, 9 and 7 give 2.
     */
    public static Integer Count(int S) {

        Integer Rta = 0;

        if (S> 0)
        {
            Rta=1;
        }
        return Rta;

    }
    /**
     * Returns the text of the element's first child when that child is character data (text or
     * CDATA). With no child, or a child of another node type, it returns "".
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }
    /**
     * Shows Texto in objinfo and the part before the first "^" as the caption. Texto must contain
     * "^", because indexOf gives -1 otherwise and substring(0, -1) throws. The glyph is chosen in
     * this order: Tipo "call", then a caption of exactly "Website" or "Maps", then a caption
     * containing "Email" when Tipo is "url". If none matches, TextIcono keeps its text. For
     * "Maps^Main St" with Tipo "url", the caption is "Maps" and the second glyph is used. Always
     * returns 0.
     */
    public Integer  ConfigurarBoton(String Texto , TextView TextIcono, TextView TextTexto, String Tipo , TextView objinfo){

        objinfo.setText(Texto);
        myTorlezaClass.setupTexto(TextTexto,Texto.substring(0,Texto.indexOf("^")));
        if (Tipo.equals("call")){
            myTorlezaClass.setupTexto(TextIcono,"\uf095");
        }else if ((Texto.substring(0,Texto.indexOf("^")).equals("Website") ) || (Texto.substring(0,Texto.indexOf("^")).equals("Maps")) )  {
            myTorlezaClass.setupTexto(TextIcono,"\uf0ac");
        }else if (( Texto.substring(0,Texto.indexOf("^")).contains("Email") ) && ( Tipo.equals("url")) ){
            myTorlezaClass.setupTexto(TextIcono,"\uf0e0");
        }


        return 0;
    }
    /**
     * Loads the row whose promotionID equals the shared promotionID, passed as a bound query
     * argument. It copies the row into the button strings and into the title, condition and
     * additional-information views, so it must run after those views are found. With no row, every
     * string keeps its earlier value. Always returns true.
     */
    public boolean RequestInfo() {


        String strSQL = "Select promotionID, typeID, fromm, datePlaced, until, promotionName, type,  " +
                "discount, condition, additionalInformation, link from COMPANIES " +
                "where promotionID= ? " +
                " group by promotionID, typeID, fromm, datePlaced, until, promotionName, type,  " +
                "discount, condition, additionalInformation, link " +
                "order by companyName asc";


        // Opens the helper's database; the cursor is stored in the statically imported
        // myrsPromotion.
        myTorlezaClass.opendb();
        myrsPromotion = myTorlezaClass.db2.rawQuery(strSQL, new String[]{String.valueOf(promotionID)});
        if (myrsPromotion.getCount() > 0) {
            myrsPromotion.moveToFirst();
            // Column indexes follow the select list: 10 is link, 5 promotionName, 8 condition, 9
            // additionalInformation.
            textbtn1 = myrsPromotion.getString(10);
            textbtn2 = "Website^"+companyWebsite;
            textbtncall = companyPhone;
            // A non-empty address replaces the website, so address "12 Elm" gives "Maps^12 Elm".
            // Otherwise the string is "Website^" plus the website, which is non-empty even when
            // the website is "". So whenever a row is found, textbtn2 is never empty.
            if (companyAddress.length() >0) {
                textbtn2 = "Maps^"+companyAddress;
            }

            txtTitulo.setText(myrsPromotion.getString(5));
            txtCondition.setText(myrsPromotion.getString(8));
            txtAsitionalInformation.setText(myrsPromotion.getString(9));
            UrlImagen = CompanyLogo;


        }




        return true;
    }
    @Override
    public View onCreateView(  LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Set first so that later helper calls have the host activity.
        myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.detailmarket_fragment, container, false);
        txtfont3= view.findViewById(R.id.txtfont3);
        txtfont4= view.findViewById(R.id.txtfont4);
        txtfont5= view.findViewById(R.id.txtfont5);

        lybutton1= view.findViewById(R.id.lybutton1);
        lybutton2= view.findViewById(R.id.lybutton2);
        lybuttonCall= view.findViewById(R.id.lybuttonCall);

        text1= view.findViewById(R.id.txtCall1);

        info1 =view.findViewById(R.id.info1);
        info2 =view.findViewById(R.id.info2);
        info3 =view.findViewById(R.id.info3);


        text2= view.findViewById(R.id.txtCall2);
        textcall= view.findViewById(R.id.txtCall);
        // Records this screen in the shared ModuloActivo field.
        ModuloActivo="DetailMarket";
        txtTitulo = view.findViewById(R.id.txtTitulo);

        txtCondition = view.findViewById(R.id.txtCondition);
        txtAsitionalInformation = view.findViewById(R.id.txtAdditionalInformation);


        ImageView imageView= new ImageView(getContext());

        mConstraintLayout =   view.findViewById(R.id.container);
        velo =  view.findViewById(R.id.velo);


        // When no dashboard background is set, the content background and veil setting are copied
        // into the shared static fields, which changes static state beyond this fragment.
        if (background2Dashboard.equals("") ) {

            background2Dashboard = background3Content;
            velo2Dashboard = velo3Content;

        }

        // "0" hides the veil overlay. Any other value shows it in "#" plus alpha plus hex, so "80"
        // and "000000" give the ARGB colour #80000000. parseColor throws IllegalArgumentException
        // on a malformed string.
        if (velo2Dashboard.equals("0") ) {
            velo.setVisibility(View.GONE);
        } else {

            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+ vail_Alpha + vail_HEX_Color));

        }

        try {

            // Downloads the background image on the thread that calls onCreateView. Any
            // IOException or RuntimeException, including a malformed URL, falls back to the solid
            // BG_HEX_Color.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", PROJECT_URL, background3Content));
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
            mConstraintLayout.setBackgroundDrawable(drawable);

        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+BG_HEX_Color));
            e.printStackTrace();
        }


        // Runs after the text views are found and before the button counting below reads textbtn1,
        // textbtn2 and textbtncall.
        RequestInfo();


        ImageView ivBasicImage = (ImageView) view.findViewById(R.id.imageView3);
        // The logo stays hidden until its download and decode succeed, and stays hidden on any
        // IOException or RuntimeException.
        ivBasicImage.setVisibility(View.GONE);


        try {
            URL url = new URL(CompanyLogo);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);

            ivBasicImage.setBackgroundDrawable(drawable);
            ivBasicImage.setVisibility(View.VISIBLE);

        } catch (IOException | RuntimeException e) {
            ivBasicImage.setVisibility(View.GONE);
            e.printStackTrace();
        }

// textos

        if (text_alignment.equals("0") || text_alignment.equals("")) {

            // text_alignment "0" or "" aligns left, "1" centres, "2" aligns right and "3" fills.
            // Any other value leaves the layout's gravity unchanged.
            txtTitulo.setGravity(Gravity.LEFT);
            txtCondition.setGravity(Gravity.LEFT);
            txtAsitionalInformation.setGravity(Gravity.LEFT);

        } else if (text_alignment.equals("1")) {
            txtTitulo.setGravity(Gravity.CENTER);
            txtCondition.setGravity(Gravity.CENTER);
            txtAsitionalInformation.setGravity(Gravity.CENTER);

        } else if (text_alignment.equals("2")) {
            txtTitulo.setGravity(Gravity.RIGHT);
            txtCondition.setGravity(Gravity.RIGHT);
            txtAsitionalInformation.setGravity(Gravity.RIGHT);

        } else if (text_alignment.equals("3")) {
            txtTitulo.setGravity(Gravity.FILL);
            txtCondition.setGravity(Gravity.FILL);
            txtAsitionalInformation.setGravity(Gravity.FILL);
        }

        // All three slots share one button colour, built as "#" plus alpha plus hex like the veil
        // colour.
        lybutton1.setBackgroundColor(Color.parseColor("#"+BUTTON_BG_Alpha + BUTTON_BG_HEX_Color));
        lybutton2.setBackgroundColor(Color.parseColor("#"+BUTTON_BG_Alpha + BUTTON_BG_HEX_Color));
        lybuttonCall.setBackgroundColor(Color.parseColor("#"+BUTTON_BG_Alpha + BUTTON_BG_HEX_Color));

        // Number of non-empty button strings, from 0 to 3. An empty link, "Maps^12 Elm" and "555"
        // give 0+1+1 = 2.
        Integer CountBoton = Count(textbtn1.length()) + Count(textbtn2.length()) + Count(textbtncall.length());

        // With three strings, each slot gets its own content: the phone in the call slot, the link
        // on the left, and the website or map in the middle.
        if (CountBoton==3){
            lybutton1.setVisibility(View.VISIBLE);
            lybutton2.setVisibility(View.VISIBLE);
            lybuttonCall.setVisibility(View.VISIBLE);


            // Configurar en disenador todo acomodado

// configurar el botón del llamado
            if (textbtncall.length()==0){
                lybuttonCall.setVisibility(View.GONE);
            }
            else{
                txtfont5.setText("\uf095");
                textcall.setText(myTorlezaClass.consultaresource("4309"));
                lybuttonCall.setVisibility(View.VISIBLE);
                // The call info uses companyPhone, the same value that textbtncall was copied
                // from.
                info3.setText("call^"+companyPhone);

            }

            if (textbtn1.length()==0){
                lybutton1.setVisibility(View.GONE);
            }
            else{
                txtfont3.setText("\uf0ac");
                text1.setText(myTorlezaClass.consultaresource("4493"));
                lybutton1.setVisibility(View.VISIBLE);
                // The left slot's info is labelled "Website", so its listener opens the link with
                // a view intent.
                info1.setText("Website^"+textbtn1);
            }

            if ((companyAddress.length()==0) && (companyWebsite.length()==0)  ){
                lybutton2.setVisibility(View.GONE);
            }
            else{
                text2.setText(myTorlezaClass.consultaresource("4494"));
                // An empty address means textbtn2 is the Website string; a non-empty one means it
                // is the Maps string, and each gets its own glyph.
                if (companyAddress.equals("")){
                    txtfont4.setText("\uf0ac");
                }else {
                    txtfont4.setText("\uf5a0");
                }
                info2.setText(textbtn2);
                lybutton2.setVisibility(View.VISIBLE);
            }

        }else if (CountBoton==2){
            // INVISIBLE keeps an unused slot's space, unlike GONE. The link or the phone fills its
            // own slot; the website/map button shows when the company has either.
            lybutton1.setVisibility(textbtn1.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            lybutton2.setVisibility((companyAddress.length()==0) && (companyWebsite.length()==0) ? View.INVISIBLE : View.VISIBLE);
            lybuttonCall.setVisibility(textbtn1.length() > 0 ? View.INVISIBLE : View.VISIBLE);
            text2.setText(myTorlezaClass.consultaresource("4494"));
            txtfont4.setText(companyAddress.equals("") ? "\uf0ac" : "\uf5a0");
            info2.setText(textbtn2);

            // When a row exists, textbtn2 is non-empty, so exactly one of link and phone is set
            // here. ConfigurarBoton sets the caption to "Website" or "call" and the info to the
            // matching "label^value".
            if (Count(textbtn1.length())==1){

                // configurar el botón de web
                Condicion = "Website^" + textbtn1;
                ConfigurarBoton(Condicion, txtfont3, text1, "url", info1);

            }
            else if (Count(textbtncall.length())==1){

                // configurar el botón del llamado
                Condicion = "call";
                // Prefixes "call^" so that ConfigurarBoton finds the "^" it splits on; the caption
                // becomes "call".
                ConfigurarBoton("call^"+textbtncall,txtfont5,textcall,"call",info3);

            }
        }
        else if (CountBoton==1){
            // With one string, only the middle slot is visible, and whichever string is set is
            // routed into its glyph, caption and info views.
            lybutton1.setVisibility(View.INVISIBLE);
            lybutton2.setVisibility(View.VISIBLE);
            lybuttonCall.setVisibility(View.INVISIBLE);

            if (Count(textbtn1.length())==1){
                // configurar el botón de web
                Condicion = "Website^" + textbtn1;
                ConfigurarBoton(textbtn1,txtfont4,text2,Condicion,info2);
            }
            else if (Count(textbtn2.length())==1){

                // configurar el botón de web o mapa
                Condicion=textbtn2;
                if (Condicion.substring(0,Condicion.indexOf("^")+1).equals("Website")){

                    txtfont4.setText("\uf0ac");
                }
                else{
                    txtfont4.setText("\uf5a0");
                }

                ConfigurarBoton(Condicion,txtfont4,text2,Condicion,info2);

            }else if (Count(textbtncall.length())==1){
                ConfigurarBoton(textbtncall,txtfont4,text2,"call",info2);
            }
        }
        else {

            // No strings, as when no row was found: all slots are invisible but still take up
            // their space.
            if (CountBoton==0) {
                lybutton1.setVisibility(View.INVISIBLE);
                lybutton2.setVisibility(View.INVISIBLE);
                lybuttonCall.setVisibility(View.INVISIBLE);
            }
        }


        // Glyph colours are "#" plus BUTTON_TEXT_Color, with no separate alpha part.
        txtfont3.setTextColor(Color.parseColor("#" + BUTTON_TEXT_Color));
        txtfont5.setTextColor(Color.parseColor("#" + BUTTON_TEXT_Color));
        txtfont4.setTextColor(Color.parseColor("#" + BUTTON_TEXT_Color));



        // Each listener reads the info view paired with its glyph and takes the label before the
        // first "^". "call" dials companyPhone, "Website" views the text after "Website^", and
        // "Maps" views a maps query for companyAddress. Any other label returns without starting
        // an activity. The info text must contain "^", or substring throws.
        txtfont5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = null;
                // For example, "call^555 0101" gives "call"; the result also overwrites the shared
                // Condicion field.
                Condicion=info3.getText().toString().substring(0,info3.getText().toString().indexOf("^"));
                if (Condicion.equals("call")){
                    callIntent = new Intent(Intent.ACTION_DIAL);
                    // The dialled number comes from companyPhone, not from the info text.
                    callIntent.setData(Uri.parse("tel: "+companyPhone));


                } else if (Condicion.equals("Website")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    String url = info3.getText().toString().replace("Website^", "");
                    callIntent.setData(Uri.parse(url));


                } else if (Condicion.equals("Maps")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    String mapsurl = "http://maps.google.co.in/maps?q=" +companyAddress;
                    callIntent.setData(Uri.parse(mapsurl));


                }else
                {return;}
                startActivity(callIntent);
            }
        });

        // Same dispatch as the call glyph, but reading info1.
        txtfont3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = null;

                Condicion=info1.getText().toString().substring(0,info1.getText().toString().indexOf("^"));

                if (Condicion.equals("call")){
                    callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel: "+companyPhone));

                } else if (Condicion.equals("Website")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    String url = info1.getText().toString().replace("Website^", "");
                    callIntent.setData(Uri.parse(url));


                } else if (Condicion.equals("Maps")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    String mapsurl = "http://maps.google.co.in/maps?q=" +companyAddress;
                    callIntent.setData(Uri.parse(mapsurl));


                }else
                {return;}
                startActivity(callIntent);
            }
        });


        // Same dispatch again, reading info2, which holds textbtn2 in the two- and three-button
        // layouts.
        txtfont4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = null;
                Condicion=info2.getText().toString().substring(0,info2.getText().toString().indexOf("^"));

                if (Condicion.equals("call")){
                    callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel: "+companyPhone));

                } else if (Condicion.equals("Website")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    String url = info2.getText().toString().replace("Website^", "");
                    callIntent.setData(Uri.parse(url));


                } else if (Condicion.equals("Maps")) {
                    callIntent = new Intent(Intent.ACTION_VIEW);
                    // Maps always uses companyAddress, not the text after the label in the info
                    // view.
                    String mapsurl = "http://maps.google.co.in/maps?q=" +companyAddress;
                    callIntent.setData(Uri.parse(mapsurl));


                }else
                {return;}
                startActivity(callIntent);
            }
        });

        return view;
    }
}
