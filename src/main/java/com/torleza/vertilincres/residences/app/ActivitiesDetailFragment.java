/*
 * Shows the detail screen for the activity chosen earlier, reading its settings from TorlezaClass
 * statics. onCreateView inflates the layout and downloads a background image, falling back to a
 * solid color. It then decides which reservation buttons and panels are visible and wires their
 * click handlers. Every navigation goes through replaceFragment, which swaps the fragment in
 * R.id.fragment_container and reuses an instance found by tag. Document links reach the browser
 * screen through TorlezaClass.Target, NivelMenu and Home, which are set before the swap, either
 * directly for a single document or from a dialog list.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class ActivitiesDetailFragment extends Fragment {

    View view;
    ListView lv;
    Button btn_reservation;
    Button btn_reservation_slot;
    TextView lblmyreservations;
    LinearLayout lyreservations;
    LinearLayout lyfondo;


    private ConstraintLayout velo;
    private ProgressDialog dialog;

    private CoordinatorLayout mConstraintLayout;

    public static int mypos = -1;
    private Handler handler;


    Button btn_documents;
    /**
     * Per-fragment helper; its miact is set to the host activity at the start of onCreateView,
     * before any of its setup or query methods run.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();


    /**
     * Negative positions are ignored, so TorlezaClass.mypos keeps its previous value; -1 is the
     * "no selection" default of mypos.
     */
    private void fijarposition(int pos)
    {
        if (pos > -1) {
            TorlezaClass.mypos = pos;
        }

    }




    /**
     * Este metodo controla la carga del fragment con parametros
     **/
    private void replaceFragment(String fragmentname, String tag)
    {

        Fragment newfragment;

        // getActivity() must be non-null here, so navigation only works while the fragment is
        // attached to its activity.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


        // When findFragmentByTag(tag) returns null, a new instance is created from the class name; otherwise the
        // instance findFragmentByTag returned is placed in the container again under the same tag.
        newfragment =fragmentManager.findFragmentByTag(tag);
        if(newfragment==null){
            newfragment = Fragment.instantiate(getActivity(), fragmentname);
        }


        //Cargamos el nuevo fragment de forma dinamica
        fragmentManager.beginTransaction().replace(R.id.fragment_container,newfragment,tag).commit();
    }


    /**
     * Builds the detail screen from TorlezaClass statics such as ActivityID and
     * usesTimeSlotsAvailability, so these must already be set, as ActivitiesFragment.fijarposition
     * does before opening this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The helper gets the host activity first, before every other myTorlezaClass call in this
        // method.
        myTorlezaClass.miact = getActivity();

        view= inflater.inflate(R.layout.activitiesdetail_fragment,container,false);


        lv = view.findViewById(R.id.lv_reservation);
        lblmyreservations=view.findViewById(R.id.lblmyreservations);
        // The title text is looked up by resource key through the helper rather than taken from
        // Android string resources.
        myTorlezaClass.setupTitulo(lblmyreservations,myTorlezaClass.consultaresource("4400"));

        // Records this screen's name in the shared static ModuloActivo.
        TorlezaClass.ModuloActivo = "ActivitiesDetailFragment";

        ImageView view_compate = new ImageView(getContext());
        mConstraintLayout = view.findViewById(R.id.container);

        btn_reservation = view.findViewById(R.id.btn_reservation);
        lyfondo = view.findViewById(R.id.lyfondo);

        btn_reservation_slot = view.findViewById(R.id.btn_reservation_slot);

        // All reservation controls start hidden; the usesTimeSlotsAvailability and Activitie
        // checks further down decide which ones reappear.
        btn_reservation.setVisibility(View.GONE);
        btn_reservation.setVisibility(View.GONE);
        btn_reservation_slot.setVisibility(View.GONE);

        btn_documents = view.findViewById(R.id.btn_documents);
        // The documents button stays GONE within this method, although its label and click handler
        // are still set up below.
        btn_documents.setVisibility(View.GONE);
        myTorlezaClass.setupButton(btn_documents,myTorlezaClass.consultaresource("22022"));

        lyreservations = view.findViewById(R.id.lyreservations);
        lyreservations.setVisibility(View.GONE);

        try {
            // The background comes from PROJECT_URL plus "mobile/graphics/backgrounds/" plus
            // background3Content; any failed download falls back to a solid color instead.
            String cust_URL =  String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content);

            URL url = new URL(cust_URL);

            InputStream is = url.openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable background_image = new BitmapDrawable(getResources(), bmp);

            mConstraintLayout.setBackgroundDrawable(background_image);

        } catch(IOException | RuntimeException e) {
            // parseColor needs a valid hex color after '#', so BG_HEX_Color "FFFFFF" gives
            // "#FFFFFF"; an invalid value throws from inside this catch block.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        velo=(ConstraintLayout) view.findViewById(R.id.velo);
        // "0" hides the overlay; any other value shows it, tinted with vail_Alpha prefixed to
        // vail_HEX_Color as an AARRGGBB value, so "80" and "000000" give "#80000000".
        if (TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color));
        }

        // With time slots ("1"), the slot button is shown and both buttons get the 4700/4701
        // labels; otherwise only btn_reservation is labelled, with 4444. Whether btn_reservation
        // is visible is decided later by the Activitie check.
        if (TorlezaClass.usesTimeSlotsAvailability.equals("1")) {
            btn_reservation_slot.setVisibility(View.VISIBLE);
            myTorlezaClass.setupButton(btn_reservation_slot,myTorlezaClass.consultaresource("4700"));
            myTorlezaClass.setupButton(btn_reservation, myTorlezaClass.consultaresource("4701"));
        } else {
            myTorlezaClass.setupButton(btn_reservation,myTorlezaClass.consultaresource("4444"));
            btn_reservation_slot.setVisibility(View.GONE);
        }

        myTorlezaClass.ConsultaFacility();

        btn_reservation_slot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons use the tag "Calendar", so the class name passed only matters when
                // findFragmentByTag returns null for that tag.
                myTorlezaClass.ConsultaFacilities();
                replaceFragment(ActivitiesSlotFragment.class.getName(), "Calendar");
            }
        });

        btn_reservation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Beside the time slots (4701) a day is reserved on the compact calendar.
                if (TorlezaClass.usesTimeSlotsAvailability.equals("1")) {
                    replaceFragment(ActivitiesCalendar2Fragment.class.getName(), "Calendar");
                    return;
                }
                replaceFragment(ActivitiesCalendarFragment.class.getName(), "Calendar");
            }
        });


        // An empty Activitie list hides the reservation button and shows the activity's picture
        // instead. ActivityID "12" gives PROJECT_URL + "graphics/activities/A-12.jpg?flag=now()",
        // where "now()" is sent as literal text.
        if (TorlezaClass.Activitie.size() < 1) {
            btn_reservation.setVisibility(View.GONE);
            String myurl = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);

            try {
                URL url = new URL(myurl);
                InputStream is = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                BitmapDrawable background_image = new BitmapDrawable(getContext().getResources(), bmp);
                lyfondo.setBackgroundDrawable(background_image);

            } catch (IOException | RuntimeException e) {
                // On a failed download lyfondo is still made visible, just without the picture.
                e.printStackTrace();
            }

            lyfondo.setVisibility(View.VISIBLE);

        } else {
            // With at least one entry, the reservation button is shown and the picture panel is
            // hidden.
            lyfondo.setVisibility(View.GONE);
            btn_reservation.setVisibility(View.VISIBLE);
        }


        btn_documents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exactly one document opens straight away; zero or several go through the dialog,
                // where zero gives an empty list.
                if (TorlezaClass.ldocuments_facility.size() == 1) {
                    String myitempath = TorlezaClass.ldocuments_facility.get(0).get("path");
                    String myID = TorlezaClass.ldocuments_facility.get(0).get("documentID");
                    // The extension keeps the dot, so "docs/guide.pdf" gives ".pdf". A path with
                    // no '.' makes lastIndexOf return -1, and substring(-1) throws
                    // StringIndexOutOfBoundsException.
                    String myextension = myitempath.substring(myitempath.lastIndexOf("."));

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The server file name is the documentID plus the original extension, so
                    // documentID "7" with ".pdf" gives PROJECT_URL +
                    // "graphics/activities/documents/7.pdf".
                    String myurl = TorlezaClass.PROJECT_URL + "graphics/activities/documents/" + myID + myextension;

                    // The URL and menu state are placed in statics before the "Browser" fragment
                    // is swapped in.
                    TorlezaClass.NivelMenu = "3";
                    TorlezaClass.Home = false;
                    TorlezaClass.Target = myurl;
                    replaceFragment(BrowserFragment.class.getName(), "Browser");

                }else{
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
                    View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialogdocuments, null);
                    mBuilder.setView(mView);

                    mBuilder.setCancelable(true);

                    ListView mydocuments = (ListView) mView.findViewById(R.id.lvdocuments_act);

                    final Button mybtnCancel = (Button) mView.findViewById(R.id.btnCancel);

                    // Each row binds the map keys docID, documentName and description to the three
                    // text views, in that order.
                    SimpleAdapter adapterdocs = new SimpleAdapter(getContext(), TorlezaClass.ldocuments_facility, R.layout.list_documents_activity,
                            new String[] {"docID", "documentName","description"},
                            new int[] {R.id.txt_docID, R.id.txt_documentName, R.id.txt_description});

                    adapterdocs.setViewBinder(myViewBinder);

                    mydocuments.setAdapter(adapterdocs);

                    // The dialog is built before the Cancel listener is attached, because that
                    // listener needs the final dialog reference to dismiss it.
                    final AlertDialog malerdocuments = mBuilder.create();

                    mybtnCancel.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            malerdocuments.dismiss();
                        }
                    });

                    mydocuments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Position i indexes ldocuments_facility directly, because the adapter
                            // is backed by that same list, and the URL is built just as in the
                            // single-document case.
                            String myitempath = TorlezaClass.ldocuments_facility.get(i).get("path");
                            String myID = TorlezaClass.ldocuments_facility.get(i).get("documentID");
                            String myextension = myitempath.substring(myitempath.lastIndexOf("."));

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String myurl = TorlezaClass.PROJECT_URL + "graphics/activities/documents/" + myID + myextension;

                            TorlezaClass.NivelMenu = "3";
                            TorlezaClass.Home = false;
                            TorlezaClass.Target = myurl;
                            replaceFragment(BrowserFragment.class.getName(), "Browser");

                        }
                    });
                    malerdocuments.show();
                }
            }
        });



        return view;
    }

    /**
     * Returns false for every view, Button or not, so SimpleAdapter falls back to its default
     * binding for all row views.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder(){

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof Button) {
                return false;
            }
            return false;
        }
    };

    /**
     * SimpleAdapter subclass whose getView returns the parent's row view unchanged.
     */
    public class SpecialAdapter extends SimpleAdapter {
        public SpecialAdapter(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            return(view);
        }
    }

    /**
     * Callbacks for a tap on a card or on either of its two buttons, each given the view and its
     * list position.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }
}
