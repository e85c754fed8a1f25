/*
 * Builds a screen with a legend, a picture and up to three action buttons, all driven by an XML
 * menu fetched from the server. onCreateView inflates the layout and loads a background image. It
 * then calls RequestInfo, which fills textbtn1, textbtn2, textbtncall, Texto and UrlImagen from
 * the menu item whose caption matches TorlezaClass.Titulo; every later step reads those fields, so
 * RequestInfo must run first. Each button entry is a string of the form caption^type|data, and the
 * number of non-empty entries decides which of the three slots show and what each holds. Each
 * slot's info view keeps the raw entry it displays, and the click handlers reparse that text to
 * dial, compose an email or open a page in BrowserFragment.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 *This Fragment shows the click-to-call screen: a legend,
 *a picture and up to three action buttons.
 */
public class ContactsManager extends Fragment {
    Button Button1, Button2, ButtonCall;//buttons
    ImageView ImgPrincipal;
    TextView text1, text2, textcall;
    TextView txtfont3, txtfont4, txtfont5;// textview
    TextView viewText;// header text
    /**
     * Each info view stores the raw entry shown in its slot, so a click handler acts on the right
     * entry even when an entry has moved to another slot.
     */
    TextView info1, info2, info3;
    View view;
    /**
     * Type part of the entry being handled, taken from between "^" and the first "|" (for example
     * "call", "doc" or "url"); both the setup code and each click handler overwrite it.
     */
    String Condicion = "";
    /**
     * Raw button entries from the menu item, "" when absent; whether each is empty decides how
     * many slots are shown.
     */
    String textbtn1 = "";
    String textbtn2 = "";
    String textbtncall = "";
 
    String Celular = "";

    /**
     * Legend text, where "||" marks a line break.
     */
    String Texto = "";

    /**
     * Picture file name, appended to PROJECT_URL plus "graphics/clicktocall/".
     */
    String UrlImagen = "";


    /**
     * Root container whose background receives the downloaded image or the fallback color.
     */
    private CoordinatorLayout mConstraintLayout;
    private LinearLayout lybutton1, lybutton2, lybuttonCall;
    /**
     * Overlay tinted with vail_Alpha plus vail_HEX_Color, or hidden when velo3Content is "0".
     */
    private ConstraintLayout velo;
    /**
     * Helper whose setupTexto writes text into views; onCreateView gives it the activity before
     * any text is set.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();



    /**
     * Returns 1 for a positive length and 0 otherwise, so summing it over the three entries counts
     * the non-empty ones, from 0 to 3.
     */
    public static Integer Count(int a) {
        return a > 0 ? 1 : 0;
    }

    /**
     * Returns the data of the element's first child when that child is a text or CDATA node, and
     * "" otherwise, for example for an empty element; a null element throws NullPointerException,
     * which the RuntimeException catch in RequestInfo absorbs.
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
     * Closes a stream and discards any failure from close; null is accepted because the stream is
     * still null when opening the URL throws.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try { in.close(); } catch (IOException ignored) { }
    }

    /**
     * Shows the fragment registered under tag in R.id.fragment_container. It reuses an instance
     * the FragmentManager already holds and otherwise creates one by class name. It uses
     * getActivity(), so the fragment must be attached.
     */
    private void replaceFragment(String fragmentClassName, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), fragmentClassName);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit();
    }

    // Fills a button from a "caption^type|..." entry and sets its icon; returns 1 when an icon was set.
    public Integer ConfigurarBoton(String key, TextView icono, TextView txtfont, String Condicion, TextView info){
        // Branch order matters: "call" and "doc" are decided by type alone. For "url", the caption
        // picks the glyph: exactly "Website" gets one, captions containing "Email" get another,
        // and other url captions share the Website glyph. Any other type sets no glyph and returns
        // 0.
        int exists = 0;
        // The caption is everything before the first "^", and the key must contain "^" or
        // substring throws; for example "Website^url|x" gives the caption "Website".
        int condicional = key.indexOf("^");
        // Stores the whole entry in the slot's info view, where the click handlers read it back.
        info.setText(key);
        myTorlezaClass.setupTexto(txtfont, key.substring(0, condicional));
        if(Condicion.equals("call")){
            myTorlezaClass.setupTexto(icono, "\uf095");
            exists = 1;
        }else if(Condicion.equals("doc")){
            myTorlezaClass.setupTexto(icono, "\uf1c1");
            exists = 1;
        }else{
            if(key.substring(0, key.indexOf("^")).equals("Website") && Condicion.equals("url")){
                myTorlezaClass.setupTexto(icono, "\uf0ac");
                exists = 1;
            }else if((key.substring(0, key.indexOf("^")).contains("Email")) && (Condicion.equals("url"))){
                myTorlezaClass.setupTexto(icono, "\uf0e0");
                exists = 1;
            }else{
                if(Condicion.equals("url")){
                    myTorlezaClass.setupTexto(icono, "\uf0ac");
                    exists = 1;
                }
            }
        }
        return exists;
    }

    /**
     * Downloads and parses the main-menu XML from PROJECT_URL on the calling thread, then copies
     * the five c2c values of the matching item into the instance fields.
     */
    public boolean RequestInfo(){
        boolean booleanreturn = false;
        DocumentBuilderFactory dbFactory = null;
        DocumentBuilder dBuilder = null;
        Document doc = null;
        Element eElement = null;
        String url_algo = String.format("%ssystem/getMainMenu.aspx?new=1", TorlezaClass.PROJECT_URL);
        try {
            dbFactory = DocumentBuilderFactory.newInstance();
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(url_algo);
            // Scans every item element. An item matches when one of its direct element children is
            // named caption in any case and that child's first node value equals
            // TorlezaClass.Titulo, ignoring case. If several items match, later ones overwrite the
            // earlier values.
            NodeList nList = doc.getDocumentElement().getElementsByTagName("item");
            for (int i = 0; i < nList.getLength(); i ++) {
                Node nNode = nList.item(i);


                for (int j = 0; j < nNode.getChildNodes().getLength(); j ++){
                    Node nChild = nNode.getChildNodes().item(j);
                    
                    if(nChild.getNodeType() == Node.ELEMENT_NODE){
                        Element eChild = (Element) nChild;
                        if(eChild.getNodeName().equalsIgnoreCase("caption")){
                            // An empty caption has no child, so nFinalChild is null; the resulting
                            // NullPointerException is caught below and ends the scan.
                            Node nFinalChild  = eChild.getChildNodes().item(0);
                            String nFinalChildValue = nFinalChild.getNodeValue();
                            if(nFinalChildValue.equalsIgnoreCase(TorlezaClass.Titulo)){
                                eElement = (Element) nList.item(i);
                                // getElementsByTagName searches all descendants, and item(0) takes
                                // the first match. A missing tag yields null, which throws inside
                                // getCharacterDataFromElement and leaves this field and the later
                                // ones as they were.
                                NodeList c2cButton1 = eElement.getElementsByTagName("c2cButton1");
                                Element line = (Element) c2cButton1.item(0);
                                textbtn1 = getCharacterDataFromElement(line);
                                NodeList c2cButton2 = eElement.getElementsByTagName("c2cButton2");
                                line = (Element) c2cButton2.item(0);
                                textbtn2 = getCharacterDataFromElement(line);
                                NodeList c2cButtonCall = eElement.getElementsByTagName("c2cButtonCall");
                                line = (Element) c2cButtonCall.item(0);
                                textbtncall = getCharacterDataFromElement(line);
                                NodeList c2cLegend = eElement.getElementsByTagName("c2cLegend");
                                line = (Element) c2cLegend.item(0);
                                Texto = getCharacterDataFromElement(line);
                                NodeList c2cPicture = eElement.getElementsByTagName("c2cPicture");
                                line = (Element) c2cPicture.item(0);
                                UrlImagen = getCharacterDataFromElement(line);

                            }
                        }
                    }
                }
            }
        } catch (SAXException | ParserConfigurationException | MalformedURLException e1) {
            // Parse and network failures are only printed. Fields not yet reached keep their
            // previous values, "" on a first run, so those entries count as absent.
            e1.printStackTrace();
        }catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return booleanreturn;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Integer cont_btn;
        // Hands the activity to the helper before any setupTexto call below.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.contact_fragment, container, false);
        lybutton1 = view.findViewById(R.id.lybutton1);
        lybutton2 = view.findViewById(R.id.lybutton2);
        lybuttonCall = view.findViewById(R.id.lybuttonCall);
        // Records in shared static state that this module is the active one.
        TorlezaClass.ModuloActivo = "ClickToCall";
        viewText = view.findViewById(R.id.textView2);

        info1 = view.findViewById(R.id.info1);
        info2 = view.findViewById(R.id.info2);
        info3 = view.findViewById(R.id.info3);

        txtfont3 = view.findViewById(R.id.txtfont3);
        txtfont4 = view.findViewById(R.id.txtfont4);
        txtfont5 = view.findViewById(R.id.txtfont5);
        text1 = view.findViewById(R.id.txtCall1);
        text2 = view.findViewById(R.id.txtCall2);
        
        textcall = view.findViewById(R.id.txtCall);

        ImageView view_fake = new ImageView(getContext());

        mConstraintLayout = view.findViewById(R.id.container);

        Bitmap bitmap = null;
        Drawable drawable = null;
        InputStream inputStream = null;

        try {
            // The background file name comes from background3Content. The connection is made
            // synchronously, and any IO or runtime failure falls back to the solid BG_HEX_Color.
            inputStream = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content)).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            drawable = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(drawable);


        } catch (IOException | RuntimeException e) {
            // The color settings hold bare hex digits, so "#" is prefixed before parsing.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        velo = view.findViewById(R.id.velo);
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);

        } else {
            velo.setVisibility(View.VISIBLE);
            // The alpha digits come first, giving #AARRGGBB; for example, alpha "80" with color
            // "000000" gives a half-transparent black.
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }

        // Must run before the picture, the legend and the buttons are set up, because all of them
        // read the fields it fills.
        RequestInfo();

        ImageView imgFTImage = view.findViewById(R.id.imageView3);

        // Stays hidden unless the picture download below completes without throwing.
        imgFTImage.setVisibility(View.GONE);

        System.out.println("dURLIMAGEN :" + String.format("%sgraphics/clicktocall/%s", TorlezaClass.PROJECT_URL, UrlImagen));


        try {
            // Reuses inputStream from the background load; the earlier finally already closed that
            // stream, and this finally closes the new one.
            inputStream = new URL(String.format("%sgraphics/clicktocall/%s", TorlezaClass.PROJECT_URL, UrlImagen)).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            drawable = new BitmapDrawable(getResources(), bitmap);
            imgFTImage.setBackgroundDrawable(drawable);
            imgFTImage.setVisibility(View.VISIBLE);
        } catch (IOException | RuntimeException e) {
            imgFTImage.setVisibility(View.GONE);
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        

        // For example, "Line A||Line B" is shown as two lines.
        myTorlezaClass.setupTexto(viewText, Texto.replace("||", "\n"));
        // text_alignment codes: "0" or "" is left, "1" is center, "2" is right and "3" is fill;
        // any other value keeps the layout's gravity.
        if (TorlezaClass.text_alignment.equals("0") || TorlezaClass.text_alignment.equals("")) {
            viewText.setGravity(Gravity.LEFT);

        } else if (TorlezaClass.text_alignment.equals("1")) {
            viewText.setGravity(Gravity.CENTER);

        } else if (TorlezaClass.text_alignment.equals("2")) {
            viewText.setGravity(Gravity.RIGHT);


        } else if (TorlezaClass.text_alignment.equals("3")) {
            viewText.setGravity(Gravity.FILL);


        }
        // All three slots share one background, BUTTON_BG_Alpha plus BUTTON_BG_HEX_Color read as
        // #AARRGGBB.
        lybutton1.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        lybutton2.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        lybuttonCall.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
        // Counts the non-empty entries. For example, textbtn1 "A^url|x", textbtn2 "" and
        // textbtncall "C^1" give 2.
        cont_btn = (Count(textbtn1.length())+ Count(textbtn2.length())+ Count(textbtncall.length()));

        // With three entries, each goes to its own slot: textbtn1 to the first, textbtn2 to the
        // middle and the call entry to the call slot. This branch configures them inline instead
        // of through ConfigurarBoton.
        if (cont_btn == 3) {
            lybutton1.setVisibility(View.VISIBLE);
            lybutton2.setVisibility(View.VISIBLE);
            lybuttonCall.setVisibility(View.VISIBLE);
            if (textbtn1.length() != 0) {
                // The type lies between "^" and the first "|"; for example,
                // "Brochure^doc|a|b.pdf|" gives "doc".
                Condicion = textbtn1.substring(textbtn1.indexOf("^") + 1, textbtn1.indexOf("|"));
                myTorlezaClass.setupTexto(text1, textbtn1.substring(0, textbtn1.indexOf("^")));
                info1.setText(textbtn1);
                if(Condicion.equals("doc")){
                    myTorlezaClass.setupTexto(txtfont3, "\uf1c1");
                }else{
                    if(textbtn1.substring(0, textbtn1.indexOf("^")).equals("Website") && Condicion.equals("url")){
                        myTorlezaClass.setupTexto(txtfont3, "\uf0ac");
                    }else if((textbtn1.substring(0, textbtn1.indexOf("^")).contains("Email")) && (Condicion.equals("url"))){
                        myTorlezaClass.setupTexto(txtfont3, "\uf0e0");
                    }else{
                        if(Condicion.equals("url")){
                            myTorlezaClass.setupTexto(txtfont3, "\uf0ac");
                        }
                    }
                }
            }
            if (textbtn2.length() != 0) {
                Condicion = textbtn2.substring(textbtn2.indexOf("^") + 1, textbtn2.indexOf("|"));
                myTorlezaClass.setupTexto(text2, textbtn2.substring(0, textbtn2.indexOf("^")));            
                info2.setText(textbtn2);
                if(Condicion.equals("doc")){
                    myTorlezaClass.setupTexto(txtfont4, "\uf1c1");
                }else{
                    if(textbtn2.substring(0, textbtn2.indexOf("^")).equals("Website") && Condicion.equals("url")){
                        myTorlezaClass.setupTexto(txtfont4, "\uf0ac");
                    }else if((textbtn2.substring(0, textbtn2.indexOf("^")).contains("Email")) && (Condicion.equals("url"))){
                        myTorlezaClass.setupTexto(txtfont4, "\uf0e0");
                    }else{
                        if(Condicion.equals("url")){
                            myTorlezaClass.setupTexto(txtfont4, "\uf0ac");
                        }
                    }
                }
            }
            if (textbtncall.length() != 0) {
                // The call slot's info holds only "call"; its handler dials from textbtncall
                // directly.
                info3.setText("call");
                myTorlezaClass.setupTexto(textcall, textbtncall.substring(0, textbtncall.indexOf("^")));
                myTorlezaClass.setupTexto(txtfont5, "\uf095");
            }
        }

        else if (cont_btn == 2) {
            // With two entries, the first slot and the call slot start visible and the middle slot
            // starts hidden. The first non-empty entry of textbtn1 and textbtn2 fills the first
            // slot.
            lybutton1.setVisibility(View.VISIBLE);
            lybutton2.setVisibility(View.INVISIBLE);
            lybuttonCall.setVisibility(View.VISIBLE);

            // Remembers whether textbtn1 took the first slot, which means textbtn2 still needs a
            // place.
            Boolean boolean_x = false;
            if (textbtn1.length() > 0) {
                boolean_x = true;
                Condicion = textbtn1.substring(textbtn1.indexOf("^") + 1, textbtn1.indexOf("|"));
                ConfigurarBoton(textbtn1, txtfont3, text1, Condicion, info1);
            } else if (textbtn2.length() > 0) {
                Condicion = textbtn2.substring(textbtn2.indexOf("^") + 1, textbtn2.indexOf("|"));
                ConfigurarBoton(textbtn2, txtfont3, text1, Condicion, info1);
            }
            // If both regular entries are present, textbtn2 goes to the middle slot and the call
            // slot is hidden. Otherwise the single regular entry is paired with the call entry.
            // For example, textbtn1 "", textbtn2 "B^url|x" and textbtncall "C^1" put B in the
            // first slot and C in the call slot.
            if(textbtn2.length() > 0 && boolean_x == true){
                Condicion = textbtn2.substring(textbtn2.indexOf("^") + 1, textbtn2.indexOf("|"));
                lybutton2.setVisibility(View.VISIBLE);
                lybuttonCall.setVisibility(View.INVISIBLE);
                ConfigurarBoton(textbtn2, txtfont4, text2, Condicion, info2);
            }else{
                if (textbtncall.length() > 0) {
                    Condicion = "call";
                    ConfigurarBoton(textbtncall, txtfont5, textcall, Condicion, info3);
                }
            }

        
        
        } else if (cont_btn == 1) {
            // With one entry, only the middle slot is shown, and whichever entry exists is placed
            // there.
            lybutton1.setVisibility(View.INVISIBLE);
            lybutton2.setVisibility(View.VISIBLE);
            lybuttonCall.setVisibility(View.INVISIBLE);

            if (textbtn1.length() > 0) {
                Condicion = textbtn1.substring(textbtn1.indexOf("^") + 1, textbtn1.indexOf("|"));
                ConfigurarBoton(textbtn1, txtfont4, text2, Condicion, info2);
            }
            else{
                if(textbtn2.length() > 0){
                    Condicion = textbtn2.substring(textbtn2.indexOf("^") + 1, textbtn2.indexOf("|"));
                    ConfigurarBoton(textbtn2, txtfont4, text2, Condicion, info2);
                }
                else {
                    if(textbtncall.length() > 0){
                        // If the call entry has no "|", info2 receives text without one, and the
                        // middle slot's handler then treats the click as a call.
                        ConfigurarBoton(textbtncall, txtfont4, text2, "call", info2);
                    }
                }
            }

        } 
        
        else if (cont_btn == 0) {
            // With no entries, all three slots are hidden, though their click handlers are still
            // attached below.
            lybutton1.setVisibility(View.INVISIBLE);
            lybutton2.setVisibility(View.INVISIBLE);
            lybuttonCall.setVisibility(View.INVISIBLE);
        }

        // The glyphs and captions of all slots share BUTTON_TEXT_Color.
        txtfont3.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        txtfont5.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        txtfont4.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        text1.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        text2.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        textcall.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));

        // Dials the part of textbtncall after "^": "Office^123" gives "^123", which becomes "123"
        // once "^" is removed. ACTION_DIAL only opens the dialer with the number filled in.
        txtfont5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel: " + textbtncall.substring(textbtncall.indexOf("^"), textbtncall.length()).replace("^", "")));
                startActivity(intent);
            }
        });
        txtfont3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the entry from info1 instead of textbtn1, because in the two-entry layout
                // the first slot may hold textbtn2.
                String timsg = info1.getText().toString();

                Condicion = timsg.substring(timsg.indexOf("^") + 1, timsg.indexOf("|"));

                if (Condicion.equals("call")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel: " + textbtncall.substring(
                            textbtncall.indexOf("^"),
                            textbtncall.length()).replace("^", "")));
                    startActivity(intent);
                } else {
                    String direc;
                    if (Condicion.equals("doc")) {
                        // the document name is the field after the second "|"
                        int indi = timsg.indexOf("|", timsg.indexOf("|") + 1) + 1;
                        // Example: in "Brochure^doc|a|b.pdf|" the first "|" is at 12 and the
                        // second at 14, so indi is 15, indf is 20 and the name is "b.pdf". The
                        // entry needs a "|" after the name.
                        int indf = timsg.indexOf("|", indi);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Documents are resolved under PROJECT_URL/graphics/PROJECT_ID/ and shown
                        // through the fragment switch below.
                        direc = String.format("%sgraphics/%s/%s", TorlezaClass.PROJECT_URL, TorlezaClass.PROJECT_ID, timsg.substring(indi, indf));
                        System.out.println("documents :" + direc);
                    } else {
                        Intent browserIntent;
                        // Tests the caption and type in the same order as ConfigurarBoton, so the
                        // action matches the glyph that was shown.
                        if (timsg.substring(0, timsg.indexOf("^")).equals("Website") && Condicion.equals("url")) {
                            browserIntent = new Intent(Intent.ACTION_VIEW);
                            int indi = timsg.indexOf("|");
                            int indf = timsg.length();
                            // The target is everything after the first "|"; for example,
                            // "Website^url|abc" gives "abc".
                            direc = timsg.substring(indi + 1, indf);
                        } else if ((timsg.substring(0, timsg.indexOf("^")).contains("Email")) && (Condicion.equals("url"))) {
                            Intent m_intent = null;
                            int indi = 0, indf = 0;
                            // Email entries open a mail composer addressed to the text after the
                            // first "|", then return without switching fragments.
                            m_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                            indi = timsg.indexOf("|");
                            indf = timsg.length();
                            m_intent.setData(Uri.parse("mailto:" + timsg.substring(indi + 1, indf)));
                            startActivity(m_intent);
                            return;
                        } else if (Condicion.equals("url")) {
                            browserIntent = new Intent(Intent.ACTION_VIEW);
                            int indi = timsg.indexOf("|");
                            int indf = timsg.length();
                            direc = timsg.substring(indi + 1, indf);
                        } else {
                            // Any other type does nothing.
                            return;
                        }
                    }
                    // Sets shared static navigation state, including direc as Target, and then
                    // swaps in the Browser fragment.
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    TorlezaClass.Target = direc;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });
        txtfont4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads info2, which may hold textbtn1, textbtn2 or the call entry, depending on
                // the layout chosen above.
                String timsg = info2.getText().toString();
                // An entry without "|" is treated as a call, which covers the one-entry layout
                // where info2 holds the call entry.
                if (timsg.contains("|")) {
                    Condicion = timsg.substring(timsg.indexOf("^") + 1, timsg.indexOf("|"));
                } else {
                    Condicion = "call";
                }

                if (Condicion.equals("call")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel: " + textbtncall.substring(
                            textbtncall.indexOf("^"),
                            textbtncall.length()).replace("^", "")));
                    startActivity(intent);
                } else {
                    String direc;
                    if (Condicion.equals("doc")) {
                        // the document name is the field after the second "|"
                        int indi = timsg.indexOf("|", timsg.indexOf("|") + 1) + 1;
                        int indf = timsg.indexOf("|", indi);
                        // Uses the same document path rule as the first slot's handler: the name
                        // is the field after the second "|".
                        direc = String.format("%sgraphics/%s/%s", TorlezaClass.PROJECT_URL, TorlezaClass.PROJECT_ID, timsg.substring(indi, indf));
                    } else {
                        Intent browserIntent;
                        if (timsg.substring(0, timsg.indexOf("^")).equals("Website") && Condicion.equals("url")) {
                            browserIntent = new Intent(Intent.ACTION_VIEW);
                            int indi = timsg.indexOf("|");
                            int indf = timsg.length();
                            direc = timsg.substring(indi + 1, indf);
                        } else if ((timsg.substring(0, timsg.indexOf("^")).contains("Email")) && (Condicion.equals("url"))) {
                            Intent m_intent = null;
                            int indi = 0, indf = 0;
                            m_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                            indi = timsg.indexOf("|");
                            indf = timsg.length();

                            m_intent.setData(Uri.parse("mailto:" + timsg.substring(indi + 1, indf)));
                            startActivity(m_intent);
                            return;
                        } else if (Condicion.equals("url")) {
                            browserIntent = new Intent(Intent.ACTION_VIEW);
                            int indi = timsg.indexOf("|");
                            int indf = timsg.length();
                            direc = timsg.substring(indi + 1, indf);
                        } else {
                            return;
                        }
                    }
                    // Sets the same navigation state as the first slot's handler before switching
                    // to the Browser fragment.
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    TorlezaClass.Target = direc;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                }
            }
        });
        // Returns the inflated root after setup; each slot's handler is attached whether or not
        // the slot is visible.
        return view;
    }
}
