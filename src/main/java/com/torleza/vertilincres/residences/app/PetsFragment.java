/*
 * Lists the pets of the current unit and opens the add or edit pet screen. RequestPets downloads
 * an XML pet list for the shared unitID and replaces every row of the local PETS table with it. It
 * then calls onlistviewpets, which reopens the shared cursor myrspets over that table and binds it
 * to the list through SpecialAdapterPets; each row also fetches its pet photo. onCreateView styles
 * the screen from shared settings and wires the list and the add button. Tapping a row copies that
 * cursor row into the shared pet_ fields before switching to AddPetFragment, while the add button
 * clears those fields first.
 */
package com.torleza.vertilincres.residences.app;

import static com.torleza.vertilincres.residences.app.TorlezaClass.*;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PetsFragment extends Fragment {

    public static int mypos = -1;
    ImageView icon;
    TextView textView22;
    ListView lv;
    private ConstraintLayout velo;
    LinearLayout ly;
    Button btn_addPet;
    View view;
    Button btnPast;
    boolean past = false;
    private CoordinatorLayout mConstraintLayout;
    private ProgressDialog dialog;
    private Handler handler;
    /**
     * Per-fragment helper whose db2 connection is opened with opendb before each query or insert
     * below; onCreateView gives it the activity through miact before other calls.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    /**
     * Moves the shared cursor myrspets to row posi, or to the first row when posi is -1, and
     * copies chosen columns into the shared pet_ fields. The column numbers follow the select list
     * in onlistviewpets: 0 is petID (aliased _id), 1 name, 2 typeID, 4 breed, 5 color, 6 weight
     * and 24 countyTag. Reordering that query therefore changes what lands here. The cursor must
     * already be open and must have a row at posi.
     */
    private void fijarpositionpets(int posi) {
        if (posi == -1) {
            myrspets.moveToFirst();
        } else {
            myrspets.moveToPosition(posi);
        }

        pet_petID = myrspets.getString(0);
        pet_name = myrspets.getString(1);
        pet_typeID = myrspets.getString(2);
        pet_breed = myrspets.getString(4);
        pet_color = myrspets.getString(5);
        pet_weight = myrspets.getString(6);
        pet_countytag = myrspets.getString(24);


    }


    /**
     * Reuses a fragment already registered under tag, otherwise creates one from the class name,
     * and swaps it into fragment_container under that tag; commit schedules the transaction rather
     * than running it at once.
     */
    private void replaceFragment(String myclaser, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment==null) {
            fragment = Fragment.instantiate(getActivity(), myclaser);
        }

        fragmentManager.beginTransaction().
                replace(R.id.fragment_container, fragment, tag).
                commit();
    }

    /**
     * Fetches and parses the pet XML for the shared unitID, rewrites PETS from it and refreshes
     * the list. The DELETE runs only after parsing succeeds, so on any caught parse or network
     * error the earlier PETS rows stay and are shown again, followed by an alert. The method
     * returns false on both paths.
     */
    public boolean RequestPets() {

        String urlRequestVisitors = String.format("%ssystem/getPetsInfo.aspx?unitID=%s", PROJECT_URL, unitID);
        System.out.println("urlRequestVisitors :" + urlRequestVisitors);

        try {

            // opendb has to run before db2 is used for the delete and the inserts.
            myTorlezaClass.opendb();
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // parse(String) treats the string as a URI and fetches it, so this is the network call
            // and the source of the exceptions caught below.
            Document docA = documentBuilder.parse(urlRequestVisitors);
            // Clearing the table before the loop makes it hold exactly the Pet elements of this
            // response, with no rows left over from earlier downloads.
            myTorlezaClass.db2.execSQL("DELETE FROM PETS");
            Element root = docA.getDocumentElement();
            // getElementsByTagName returns every descendant named Pet in document order, not only
            // direct children of the root.
            NodeList c_data = root.getElementsByTagName("Pet");
            for (int i = 0; i < c_data.getLength(); i++) {

                Node petName_attr = c_data.item(i);

                // Each attribute defaults to an empty string when absent, so no attribute column
                // is stored as null. For example, a Pet with only petID="7" stores "7" and empty
                // strings in the other attribute columns.
                String petID = "";
                if (petName_attr.getAttributes().getNamedItem("petID") != null) {
                    petID = petName_attr.getAttributes().getNamedItem("petID").getNodeValue();
                }

                String name = "";
                if (petName_attr.getAttributes().getNamedItem("name") != null) {
                    name = petName_attr.getAttributes().getNamedItem("name").getNodeValue();
                }

                String typeID = "";
                if (petName_attr.getAttributes().getNamedItem("typeID") != null) {
                    typeID = petName_attr.getAttributes().getNamedItem("typeID").getNodeValue();
                }


                String type = "";
                if (petName_attr.getAttributes().getNamedItem("type") != null) {
                    type = petName_attr.getAttributes().getNamedItem("type").getNodeValue();
                }


                String breed = "";
                if (petName_attr.getAttributes().getNamedItem("breed") != null) {
                    breed = petName_attr.getAttributes().getNamedItem("breed").getNodeValue();
                }

                String color = "";
                if (petName_attr.getAttributes().getNamedItem("color") != null) {
                    color = petName_attr.getAttributes().getNamedItem("color").getNodeValue();
                }

                String weight = "";
                if (petName_attr.getAttributes().getNamedItem("weight") != null) {
                    weight = petName_attr.getAttributes().getNamedItem("weight").getNodeValue();
                }

                String tagExpirationDate = "";
                if (petName_attr.getAttributes().getNamedItem("tagExpirationDate") != null) {
                    tagExpirationDate = petName_attr.getAttributes().getNamedItem("tagExpirationDate").getNodeValue();
                }

                String zipCode = "";
                if (petName_attr.getAttributes().getNamedItem("zipCode") != null) {
                    zipCode = petName_attr.getAttributes().getNamedItem("zipCode").getNodeValue();
                }

                String country = "";
                if (petName_attr.getAttributes().getNamedItem("country") != null) {
                    country = petName_attr.getAttributes().getNamedItem("country").getNodeValue();
                }

                String complex = "";
                if (petName_attr.getAttributes().getNamedItem("complex") != null) {
                    complex = petName_attr.getAttributes().getNamedItem("complex").getNodeValue();
                }

                String levelID = "";
                if (petName_attr.getAttributes().getNamedItem("levelID") != null) {
                    levelID = petName_attr.getAttributes().getNamedItem("levelID").getNodeValue();
                }

                String city = "";
                if (petName_attr.getAttributes().getNamedItem("city") != null) {
                    city = petName_attr.getAttributes().getNamedItem("city").getNodeValue();
                }

                String state = "";
                if (petName_attr.getAttributes().getNamedItem("state") != null) {
                    state = petName_attr.getAttributes().getNamedItem("state").getNodeValue();
                }

                String level = "";
                if (petName_attr.getAttributes().getNamedItem("level") != null) {
                    level = petName_attr.getAttributes().getNamedItem("level").getNodeValue();
                }

                // This local unitID shadows the shared one only inside the loop; the request URL
                // was already built from the shared value.
                String unitID = "";
                if (petName_attr.getAttributes().getNamedItem("unitID") != null) {
                    unitID = petName_attr.getAttributes().getNamedItem("unitID").getNodeValue();
                }

                String phone = "";
                if (petName_attr.getAttributes().getNamedItem("phone") != null) {
                    phone = petName_attr.getAttributes().getNamedItem("phone").getNodeValue();
                }

                String mobile = "";
                if (petName_attr.getAttributes().getNamedItem("mobile") != null) {
                    mobile = petName_attr.getAttributes().getNamedItem("mobile").getNodeValue();
                }

                String unitStatus = "";
                if (petName_attr.getAttributes().getNamedItem("unitStatus") != null) {
                    unitStatus = petName_attr.getAttributes().getNamedItem("unitStatus").getNodeValue();
                }

                String unit = "";
                if (petName_attr.getAttributes().getNamedItem("unit") != null) {
                    unit = petName_attr.getAttributes().getNamedItem("unit").getNodeValue();
                }

                String photo = "";
                if (petName_attr.getAttributes().getNamedItem("photo") != null) {
                    photo = petName_attr.getAttributes().getNamedItem("photo").getNodeValue();
                }

                String complexID = "";
                if (petName_attr.getAttributes().getNamedItem("complexID") != null) {
                    complexID = petName_attr.getAttributes().getNamedItem("complexID").getNodeValue();
                }

                String address = "";
                if (petName_attr.getAttributes().getNamedItem("address") != null) {
                    address = petName_attr.getAttributes().getNamedItem("address").getNodeValue();
                }

                // buildingTag, countyTag and notes come from child elements rather than
                // attributes, taking the first match of each; item(0) is null when that child is
                // missing.
                Element info = (Element) c_data.item(i);
                NodeList namelist = info.getElementsByTagName("buildingTag");
                Element line = (Element) namelist.item(0);
                String buildingTag = TorlezaClass.getCharacterDataFromElement(line);

                namelist = info.getElementsByTagName("countyTag");
                line = (Element) namelist.item(0);
                String countyTag = TorlezaClass.getCharacterDataFromElement(line);

                namelist = info.getElementsByTagName("notes");
                line = (Element) namelist.item(0);
                String notes = TorlezaClass.getCharacterDataFromElement(line);


                // The keys must match the PETS column names that onlistviewpets selects.
                ContentValues myContentValues= new ContentValues();
                myContentValues.put("petID" , petID);
                myContentValues.put("name" , name);
                myContentValues.put("typeID" , typeID);
                myContentValues.put("type" , type);
                myContentValues.put("breed" , breed);
                myContentValues.put("color" , color);
                myContentValues.put("weight" , weight);
                myContentValues.put("tagExpirationDate" , tagExpirationDate);
                myContentValues.put("zipCode" , zipCode);
                myContentValues.put("country" , country);
                myContentValues.put("complex" , complex);
                myContentValues.put("levelID" , levelID);
                myContentValues.put("city" , city);
                myContentValues.put("state" , state);
                myContentValues.put("level" , level);
                myContentValues.put("unitID" , unitID);
                myContentValues.put("phone" , phone);
                myContentValues.put("mobile" , mobile);
                myContentValues.put("unitStatus" , unitStatus);
                myContentValues.put("unit" , unit);
                myContentValues.put("photo" , photo);
                myContentValues.put("complexID" , complexID);
                myContentValues.put("address" , address);
                myContentValues.put("buildingTag" , buildingTag);
                myContentValues.put("countyTag" , countyTag);
                myContentValues.put("notes" , notes);



                myTorlezaClass.db2.insert("PETS", null, myContentValues );


            }
            // Rebuilds the list from the freshly written table.
            onlistviewpets();
            return false;


        } catch (SAXParseException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Reached only after a caught exception: the list is rebuilt from whatever PETS still
        // holds and the user is told the server could not be reached.
        onlistviewpets();
        myTorlezaClass.showalert(PROJECT_NAME, "The server could not be reached. Please try again.");
        return false;

    }

    /**
     * Maps a fixed set of typeID codes to display names, for example "179" returns "Cat". Any
     * other code returns an empty string, and a null typeID throws NullPointerException from the
     * string switch.
     */
    public String getType(String typeID) {
        String type = "";
        switch (typeID) {
            case "180":
                type = "Dog";
                break;
            case "179":
                type = "Cat";
                break;
            case "181":
                type = "Bird";
                break;
            case "182":
                type = "Snake";
                break;
            case "4562":
                type = "Emotional Support Animal";
                break;
            case "4563":
                type = "Service Animal";
                break;
            default:
                type = "";
        }
        return type;
    }



    /**
     * Representa la instancia de la entidad para manejar los views y los datos.
     */
    private class ViewHolder {
        protected TextView from;
        private ImageView iv;
        protected TextView status;
        protected TextView tvname;
        protected TextView tvdelete;
        protected TextView photo;
        protected TextView undo;
    }

    /**
     * Callback contract that passes the touched view and its list position for a card tap and for
     * each of two buttons.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);

        void onButton1Click(View view, int position);

        void onButton2Click(View view, int position);

    }


    /**
     * Builds the screen, styles it from the shared settings and wires the list and the add button.
     * Both image downloads run synchronously inside this method, before rootView is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper needs the activity before setupTexto, consultaresource and its alert are
        // used.
        myTorlezaClass.miact = getActivity();
        View rootView = inflater.inflate(R.layout.pets_fragment, container, false);
        view = rootView;
        lv = rootView.findViewById(R.id.lv_pets);
        ly = view.findViewById(R.id.lynotification);
        icon = view.findViewById(R.id.imageView4);
        ImageView icon2 = new ImageView(getContext());
        mConstraintLayout = view.findViewById(R.id.container);
        textView22 = view.findViewById(R.id.textView22);
        // This text belongs to the ly block, which onlistviewpets shows when PETS has no rows.
        myTorlezaClass.setupTexto(textView22, "You have no registered pets");
        ModuloActivo = "PetsFragment";


        try {
            // The background image is named by background3Content. On any IOException or
            // RuntimeException the layout falls back to the solid color BG_HEX_Color prefixed with
            // "#".
            URL urldisplay = new URL(String.format("%smobile/graphics/backgrounds/%s", PROJECT_URL, background3Content));
            URLConnection connection = urldisplay.openConnection();
            InputStream input = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(input);
            input.close();

            Drawable bitDraw = new BitmapDrawable(getResources(), image);
            mConstraintLayout.setBackgroundDrawable(bitDraw);

        } catch (IOException | RuntimeException ex) {
            mConstraintLayout.setBackgroundColor(android.graphics.Color.parseColor("#" + BG_HEX_Color));
            ex.printStackTrace();
        }

        velo = view.findViewById(R.id.velo);
        // A velo3Content of "0" hides the overlay. Otherwise its color is alpha plus hex in ARGB
        // form: for example, alpha "80" and color "000000" give "#80000000", a black at about half
        // opacity.
        if (velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + vail_Alpha + vail_HEX_Color));
        }


        // Takes the icon name from the first lmenu2 entry whose Target is "visitors", keeping the
        // text after the first space, so "x paw" gives "paw". With no space, indexOf returns -1
        // and the whole string is kept. If no entry matches, str stays empty and the request is
        // just ".png?flag=now()" under the buttons path.
        String str = "";
        for (int zz = 0; zz < lmenu2.size(); zz++) {

            if (lmenu2.get(zz).get("Target").equals("visitors")) {

                str = lmenu2.get(zz).get("Icon");
                str = str.substring(str.indexOf(" ") + 1);
                break;
            }
        }


        new ImageView(getContext());
        str = str + ".png?flag=now()";
        try {
            URL urldisplay = new URL(String.format("%smobile/graphics/buttons_80x80/%s", PROJECT_URL, str));
            URLConnection connection = urldisplay.openConnection();
            InputStream input = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(input);
            input.close();

            Drawable bitDraw = new BitmapDrawable(getResources(), image);
            icon.setBackgroundDrawable(bitDraw);


        } catch (IOException | RuntimeException ex) {
            // A failed icon download only prints the trace, and the icon keeps the background from
            // its layout.
            ex.printStackTrace();
        }
        //complete icon

        myTorlezaClass.iniciarproceso(64);


        // Position i matches the cursor row because the adapter wraps myrspets directly.
        // fijarpositionpets(i) therefore loads the tapped pet before EditMode is set and the edit
        // screen opens.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                fijarpositionpets(i);
                EditMode = true;
                replaceFragment(AddPetFragment.class.getName(), "AddPetFragment");

            }
        });

        btn_addPet = view.findViewById(R.id.btn_addPet);
        // The colors are built from the shared alpha and hex strings in the same way as the
        // overlay.
        btn_addPet.setBackgroundColor(Color.parseColor("#" + BUTTON_BG_Alpha + BUTTON_BG_HEX_Color));
        btn_addPet.setTextColor(Color.parseColor("#" + BUTTON_TEXT_Color));
        // The label joins two resource texts with a space and then applies BUTTON_capitalization
        // through Capi.
        String cad = myTorlezaClass.consultaresource("221");
        cad = cad + " " + myTorlezaClass.consultaresource("2134");
        btn_addPet.setText(myTorlezaClass.Capi(cad, BUTTON_capitalization));
        btn_addPet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets every pet_ field that fijarpositionpets sets, using petID "0" rather than
                // empty, so AddPetFragment does not see the last tapped pet.
                EditMode = false;
                pet_petID = "0";
                pet_name = "";
                pet_typeID = "";
                pet_breed = "";
                pet_color = "";
                pet_weight = "";
                pet_countytag = "";

                replaceFragment(AddPetFragment.class.getName(), "AddPetFragment");
            }
        });
        return rootView;
    }

    /**
     * Re-queries PETS and rebinds the list. petID is aliased to _id because CursorAdapter requires
     * a column named _id. The old cursor is detached from the list before it is closed, so the
     * list never reads a closed cursor. With zero rows the ly message block is shown and no
     * adapter is attached; otherwise ly is hidden.
     */
    public void onlistviewpets() {
        String mysql = String.format("Select petID as _id, name,typeID,type, breed, color,weight, tagExpirationDate,  zipCode, country,complex,\n" +
                "        levelID, city, state, level , unitID , phone , mobile ,unitStatus , unit , photo , complexID , address , buildingTag ,\n" +
                "        countyTag , notes from PETS");
        myTorlezaClass.opendb();
        if (myrspets != null) {
            lv.setAdapter(null);
            myrspets.close();
        }
        myrspets = myTorlezaClass.db2.rawQuery(mysql, null);
        if (myrspets.getCount() == 0) {
            ly.setVisibility(View.VISIBLE);

        } else {
            // The from and to arrays pair by index: _id to txt_PetID, name to txt_name, typeID to
            // txt_type, breed to txt_breed and color to txt_color.
            SpecialAdapterPets cad = new SpecialAdapterPets(getContext(), R.layout.list_pets, myrspets,
                    new String[]{"_id", "name", "typeID", "breed", "color"}, new int[]{R.id.txt_PetID, R.id.txt_name, R.id.txt_type, R.id.txt_breed, R.id.txt_color});
            cad.setViewBinder(myViewBinder2);
            lv.setAdapter(cad);
            ly.setVisibility(View.GONE);
        }

    }

    /**
     * Returning false for every column leaves the binding to SimpleCursorAdapter's default text
     * handling.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {


        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }
    };

    /**
     * Adapter that reformats each row's text after the default binding and loads that pet's photo.
     */
    public class SpecialAdapterPets extends SimpleCursorAdapter {
        public SpecialAdapterPets(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
        }

        /**
         * super.getView binds the cursor row, so the text views read below already hold the column
         * values for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            //here you can do customization to your views on specific positions
            View v = super.getView(position, convertView, parent);

            //or on other certain conditions
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_pets, null, true);
            }
                TextView txtname = v.findViewById(R.id.txt_name);
                TextView txttype = v.findViewById(R.id.txt_type);
                TextView txtbreed = v.findViewById(R.id.txt_breed);
                TextView petcolor = v.findViewById(R.id.txt_color);
                TextView idpet = v.findViewById(R.id.txt_PetID);
                // txt_PetID holds the _id column, which is petID, and it names the photo file
                // below.
                String Idp = idpet.getText().toString();


                myTorlezaClass.setupTexto(txtname, txtname.getText().toString());
                // The type view first receives the raw typeID and is then given the
                // consultaresource text keyed by that typeID.
                myTorlezaClass.setupTexto(txttype, myTorlezaClass.consultaresource(txttype.getText().toString()));
                myTorlezaClass.setupTexto(txtbreed, txtbreed.getText().toString());
                myTorlezaClass.setupTexto(petcolor, petcolor.getText().toString());


                ImageView imgPet = v.findViewById(R.id.imgPet);
                // The photo is downloaded again each time a row is bound, then cropped with
                // getRoundBitmap before being set.
                String urlPhoto = String.format("%sgraphics/users/pets/%s.jpg?flag=now()", PROJECT_URL, Idp);

                try {
                    URL urldisplay = new URL(urlPhoto);
                    URLConnection connection = urldisplay.openConnection();
                    InputStream input = connection.getInputStream();
                    Bitmap image = BitmapFactory.decodeStream(input);
                    input.close();
                    Bitmap roundImg = getRoundBitmap(image);
                    Drawable bitDraw = new BitmapDrawable(getContext().getResources(), roundImg);
                    imgPet.setBackgroundDrawable(bitDraw);

                } catch (IOException | RuntimeException ex) {
                    // A failed download clears the image, so a recycled row does not keep another
                    // pet's photo.
                    imgPet.setBackgroundDrawable(null);
                    ex.printStackTrace();
                }

            return v;
        }
    }

}
