/*
 * Lists the packages stored in the local PACKAGES table under two tabs: lybutton1 shows type '0'
 * and lybutton3 shows type '1'. Each tab click runs onlistviewpackages, which requeries the table
 * and swaps the cursor adapter. Button colours, labels and the veil overlay come from static
 * settings in TorlezaClass. The menu icon, the screen background and each row's courier image are
 * read from URLs under TorlezaClass.PROJECT_URL. When a read fails, the affected view keeps its
 * previous look; for the screen background, a flat colour is set instead. lybutton2 opens the
 * dialer for TorlezaClass.myPhone, and a long press on the list opens context_menu.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.net.URL;

public class PackagesFragment extends Fragment {


    Button btn_call;
    LinearLayout ly,lybutton1,lybutton2, lybutton3;
    ListView lv;
    ImageView icon;
    View view;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ConstraintLayout velo;
    private ProgressDialog dialog;
    private Handler handler;
    private CoordinatorLayout mConstraintLayout;
    TextView textView22,txtDelivered,textcall,txtEntregados,txtfont3,txtfont4,txtfont5,txtfont6;
    /**
     * Current tab status, "0" or "1", passed to onlistviewpackages by the two tab click handlers.
     */
    String type ="0";
    public String categoryID;
    public interface OnItemTouchListener
    {
        //The user tapped (clicked) the cardView
        void onCardViewTap( View view, int position);


        //The user tapped the button1
        void onButton1Click( View view, int position);

        //The user tapped the button2
        void onButton2Click( View view, int position);
    }



    /**
     * Only positions of 0 or more are copied into TorlezaClass.myposdoc; -1 leaves it unchanged.
     */
    private void fijarposition(int my_position){

        if (my_position>-1)
            TorlezaClass.myposdoc=my_position;
    }

    /**
     * Reuses the fragment already tagged TAGName, or else builds one from the class name, and
     * replaces fragment_container with it; commit() runs asynchronously.
     */
    private void replaceFragment(String ClassName,String TAGName){
        FragmentManager fm = getActivity().getSupportFragmentManager();


        Fragment f1 = fm.findFragmentByTag(TAGName);

        if(f1 == null) {
            f1 = Fragment.instantiate(getActivity(), ClassName);//put your fragment class
        }

        fm.beginTransaction().replace(R.id.fragment_container, f1, TAGName).commit();
    }

    /**
     * Called for long presses on lv, which onCreateView registers, and fills the menu from
     * R.menu.context_menu.
     */
    @Override
    public void  onCreateContextMenu(ContextMenu menu, View v,
                                ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment

        myTorlezaClass.miact=getActivity();
        view =inflater.inflate(R.layout.packages_fragment, container, false);
        lv=(ListView)view.findViewById(R.id.lv_packages);
        TorlezaClass.ModuloActivo="PackagesFragment";
        myTorlezaClass.iniciarproceso(13);
        ly= (LinearLayout)view.findViewById(R.id.lynotification);
        lybutton1 = (LinearLayout) view.findViewById(R.id.lybutton1);
        lybutton2 = (LinearLayout) view.findViewById(R.id.lybutton2);
        lybutton3 = (LinearLayout) view.findViewById(R.id.lybutton3);
        icon=(ImageView)view.findViewById(R.id.imageView4);
        textcall=(TextView)view.findViewById(R.id.txtCall);
        txtEntregados=(TextView)view.findViewById(R.id.txtEntregados);
        txtDelivered=(TextView)view.findViewById(R.id.txtDelivered);
        txtfont4 = (TextView)view.findViewById(R.id.txtfont4);
        txtfont5=(TextView)view.findViewById(R.id.txtfont5);
        txtfont6 = (TextView)view.findViewById(R.id.txtfont6);
        textView22 = (TextView)view.findViewById(R.id.textView22);

        myTorlezaClass.setupTexto(textcall, myTorlezaClass.consultaresource("4309"));
        myTorlezaClass.setupTexto(txtEntregados, myTorlezaClass.consultaresource("1559")+" "+myTorlezaClass.consultaresource("200"));
        myTorlezaClass.setupTexto(txtDelivered, myTorlezaClass.consultaresource("1559")+" "+myTorlezaClass.consultaresource("201"));
        myTorlezaClass.setupTexto(txtfont4, txtfont4.getText().toString());
        myTorlezaClass.setupTexto(txtfont5, txtfont5.getText().toString());
        myTorlezaClass.setupTexto(txtfont6, txtfont6.getText().toString());
        // A 10-pixel stroked rectangle in the button colour, with no fill, marks the unselected
        // tab; the selected tab gets a solid fill of the same colour.
        final ShapeDrawable dab = new ShapeDrawable();
        dab.setShape(new RectShape());
        // Alpha and RGB strings are joined into #AARRGGBB; for example, alpha "80" and colour
        // "1A2B3C" give "#801A2B3C", a half-transparent fill.
        dab.getPaint().setColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
        dab.getPaint().setStrokeWidth(10f);
        dab.getPaint().setStyle(Paint.Style.STROKE);



        myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4321"));

        String urlIcon="";
        // Takes the first menu entry whose Target is "packages" and keeps the text after the first
        // space of its Icon. "fa box" becomes "box"; with no space, indexOf returns -1, so the
        // whole string is kept. With no match, urlIcon stays empty.
        for(int i = 0; i< TorlezaClass.lmenu.size(); i++)
        {
            String TARGET= TorlezaClass.lmenu.get(i).get("Target");
            if (TARGET.equals("packages")){
                String menuICON = TorlezaClass.lmenu.get(i).get("Icon");
                menuICON= menuICON.substring(menuICON.indexOf(" ")+1);
                urlIcon=menuICON;
                break;
            }
        }
        // With urlIcon "box", the URL ends in mobile/graphics/buttons_80x80/box.png?flag=now();
        // the query part is appended to every request unchanged.
        String myurl=String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, urlIcon+".png?flag=now()");
        ImageView fondo=new ImageView(getContext());
        try {
            // If the read fails, the icon keeps its layout background.
            InputStream inStream = new URL(myurl).openConnection().getInputStream();
            final Bitmap bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
            Drawable dr = new BitmapDrawable(getResources(), bitmap);
            icon.setBackgroundDrawable(dr);

        } catch ( IOException | RuntimeException e) {
            e.printStackTrace();
        }





        lybutton1.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
        txtfont4.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));
        txtfont5.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));
        textcall.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));
        txtEntregados.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));
        lybutton2.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
        lybutton3.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
        // Replaces the solid colour set just above, so the screen opens with tab 1 filled and tab
        // 3 outlined.
        lybutton3.setBackground(dab);
        lybutton1.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
        // Shows type '0' packages, fills tab 1 and sets tab 3 back to the outline.
        lybutton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type="0";
                    onlistviewpackages(type);
                txtEntregados.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
                lybutton1.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color));
                txtfont4.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
                myTorlezaClass.setupTexto(txtfont6, txtfont6.getText().toString());
                lybutton3.setBackground(dab);
                myTorlezaClass.setupTexto(txtDelivered, myTorlezaClass.consultaresource("1559")+" "+myTorlezaClass.consultaresource("201"));


            }
        });
        // Mirror of the tab 1 handler: shows type '1' packages, fills tab 3 and outlines tab 1.
        lybutton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type="1";
                    onlistviewpackages(type);
                lybutton3.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha+ TorlezaClass.BUTTON_BG_HEX_Color));
                txtfont6.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));

                txtDelivered.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color));

                myTorlezaClass.setupTexto(txtfont4, txtfont4.getText().toString());
                myTorlezaClass.setupTexto(txtEntregados, myTorlezaClass.consultaresource("1559")+" "+myTorlezaClass.consultaresource("200"));
                lybutton1.setBackground(dab);
            }
        });

        // The call button is shown only when myPhone consists solely of digits; an empty string
        // also fails the pattern.
        if (TorlezaClass.myPhone.length()>0 && TorlezaClass.myPhone.matches("[0-9]+"))
            lybutton2.setVisibility(View.VISIBLE);
        else
            lybutton2.setVisibility(View.GONE);


        lybutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent phoneCall= new Intent(Intent.ACTION_DIAL);
                phoneCall.setData(Uri.parse("tel: "+ TorlezaClass.myPhone));
                startActivity(phoneCall);
            }
        });

        velo=(ConstraintLayout)view.findViewById(R.id.velo);
        // The overlay is hidden when velo3Content is "0"; otherwise it is tinted with the veil
        // colour, which includes alpha.
        if (TorlezaClass.velo3Content.equals("0"))
           velo.setVisibility(View.GONE);
        else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }

        ImageView fondo1=new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);



        try {
            InputStream inStream =  new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL,TorlezaClass.background3Content)).openConnection().getInputStream();
            final Bitmap bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
            Drawable dr = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(dr);

        } catch ( IOException | RuntimeException e) {
            // The fallback colour string has no alpha part, so parseColor reads it as #RRGGBB and
            // the background is opaque.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        // Without this registration, long presses on list rows would not reach
        // onCreateContextMenu.
        registerForContextMenu(lv);

        return view;
    }


    /**
     * Queries PACKAGES for the given status, newest ID first, toggles the empty-state panel, and
     * then installs a new cursor adapter on lv.
     */
    public void onlistviewpackages(String status){
            myTorlezaClass.opendb();
        String myselectpackages="";

        // Both branches select the same rows; only the status decides whether type '0' or type '1'
        // rows are read.
        if (TorlezaClass.CONNECT_USES_PACKAGES.equals("1")){
            if (status.equals("0"))
                myselectpackages="Select fromm as _id,courier,deliveredDate, CASE WHEN length (location)>0  THEN location  else '%s'  end location,  '%s'  as text  from PACKAGES where type='0' order by ID desc";
            else
                myselectpackages="Select fromm as _id,courier,deliveredDate, CASE WHEN length (location)>0  THEN location  else '%s'  end location,  '%s'  as text  from PACKAGES where type='1' order by ID desc";

        }else{
            if (status.equals("0"))
                myselectpackages="Select fromm as _id,courier,deliveredDate, CASE WHEN length (location)>0  THEN location  else '%s'  end location,  '%s'  as text from PACKAGES where type='0' order by ID desc";
            else
                myselectpackages="Select fromm as _id,courier,deliveredDate, CASE WHEN length (location)>0  THEN location  else '%s'  end location,  '%s'  as text from PACKAGES where type='1' order by ID desc";

        }



        // The first placeholder is the location shown when a row's location is empty. The second
        // fills a constant text column that appears on every row.
        Cursor rspackages=myTorlezaClass.db2.rawQuery(String.format(myselectpackages, myTorlezaClass.consultaresource("1741"),  myTorlezaClass.consultaresource("4695")), null);

        // An empty result shows ly with message 4321 for status "0" or 4322 for status "1"; any
        // rows hide it.
        if (status.equals("0")){
            if(rspackages.getCount()<=0){
                myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4321"));
                ly.setVisibility(View.VISIBLE);
            }else{
                ly.setVisibility(View.GONE);
            }
        }else{
            if(rspackages.getCount()<=0){
                myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4322"));
                ly.setVisibility(View.VISIBLE);
            }else{
                ly.setVisibility(View.GONE);
            }
        }

        // fromm is aliased as _id because a cursor adapter needs an _id column, and it also fills
        // txt_from. courier goes to txt_via, deliveredDate to txt_deliveredOn, location to
        // txt_location, and text to txtlocation.
        SpecialAdapterPackages adapterVisitors = new SpecialAdapterPackages(getActivity(), R.layout.list_packages, rspackages,new String[]{"_id", "courier", "deliveredDate", "location", "text"}, new int[] {R.id.txt_from,R.id.txt_via,R.id.txt_deliveredOn,R.id.txt_location,R.id.txtlocation});







        // changeCursor(null) closes the cursor held by the previous adapter before it is replaced.
        if (lv.getAdapter() instanceof SpecialAdapterPackages)
            ((SpecialAdapterPackages) lv.getAdapter()).changeCursor(null);
        lv.setAdapter(adapterVisitors);

        // The database is closed while the new adapter still holds rspackages; its rows are read
        // later, as the list draws them.
        myTorlezaClass.closedb();
    }

    /**
     * Adds per-row styling and a courier image on top of the standard column-to-view binding.
     */
    public class SpecialAdapterPackages extends SimpleCursorAdapter {

        public SpecialAdapterPackages(Context context, int list_visitors, Cursor rspackages,String[] myarrayFrom, int[] myIntxml) {
            super(context, list_visitors,rspackages,myarrayFrom,myIntxml);

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
                // Labels are styled only when a new row is created. The courier image is loaded
                // for every row, new or recycled.
                if(convertView==null){

                    //manage your view for existing data
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // the inflated layout is not used; the row from super.getView is styled below
                    inflater.inflate(R.layout.list_packages,null,true);
                    TextView txt_via = (TextView)view.findViewById(R.id.txt_via);

                    TextView lblfrom = (TextView)view.findViewById(R.id.lblfrom);
                    TextView txtfrom = (TextView)view.findViewById(R.id.txtfrom);
                    TextView txtfecha = (TextView)view.findViewById(R.id.txt_from);
                    TextView txtfix=(TextView)view.findViewById(R.id.txt_via);
                    TextView deliveredOn = (TextView) view.findViewById(R.id.txt_deliveredOn);
                    myTorlezaClass.setupTexto(lblfrom,  myTorlezaClass.consultaresource("209"));
                    myTorlezaClass.setupTexto(txtfrom, "Via");

                    myTorlezaClass.setupTexto(deliveredOn, deliveredOn.getText().toString());
                    myTorlezaClass.setupTexto(txtfix, txtfix.getText().toString());
                    myTorlezaClass.setupTexto(txtfecha,  txtfecha.getText().toString());

                    TextView lblLocation = (TextView)view.findViewById(R.id.txtlocation);
                    TextView location = (TextView)view.findViewById(R.id.txt_location);
                    myTorlezaClass.setupTexto(lblLocation, lblLocation.getText().toString());
                    myTorlezaClass.setupTexto(location, location.getText().toString());
                }


                    // txt_via has already been bound to the courier column, so the courier value
                    // doubles as the image file name.
                    String photo = ((TextView)view.findViewById(R.id.txt_via)).getText().toString();


                    View vImg = (ImageView) view.findViewById(R.id.imgVisitor);

                    // For a courier value X, the request is PROJECT_URL followed by
                    // graphics/couriers/X.jpg, fetched again each time a row is drawn.
                    final String url = String.format("%sgraphics/couriers/%s.jpg",TorlezaClass.PROJECT_URL, photo);
                    System.out.println("urlRequestValet : " + url);


                    // On a failed read, a recycled row keeps the image from its previous item.
                    try {
                        InputStream inStream = new URL(url).openConnection().getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                        inStream.close();
                        BitmapDrawable b = new BitmapDrawable(getContext().getResources(),bitmap);


                        vImg.setBackgroundDrawable(b);

                    } catch ( IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

            return view;

        }
    }


}
