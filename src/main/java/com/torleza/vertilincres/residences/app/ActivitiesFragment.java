/*
 * Lists the available activities in a grid and opens the detail screen for the one tapped. A tap
 * or long-press calls fijarposition, which moves the shared cursor TorlezaClass.myrsactivity to
 * that row and copies its columns into TorlezaClass statics. ActivitiesDetailFragment later reads
 * those statics, including ActivityID and usesTimeSlotsAvailability. onCreateView loads the data
 * through the helper, shows or hides the title row and overlay from app settings, and sets a
 * downloaded background or a fallback color.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ActivitiesFragment extends Fragment {

    View view;
    private GridView gvActivities;
    private ConstraintLayout velo;
    private ProgressDialog dialog;
    private CoordinatorLayout mConstraintLayout;


    LinearLayout lytitulo;

    private Handler handler;
    Button btn_ameneties;
    Button btn_events;
    public String categoryID;



    private TorlezaClass myTorlezaClass = new TorlezaClass();


    /**
     * Moves the shared cursor to the row and copies its columns into statics: 0 activityTypeID, 1
     * ActivityID, 2 Activity, 3 usesWaiver, 5 waiverSigned, 6 waiverAdditionalInfo, 7
     * usesAcknowledgement, 8 acknowledgement, 9 usesTimeSlotsAvailability. -1 reads the first row,
     * but myposact still stores -1. A position outside the cursor makes the getString calls throw.
     */
    private void fijarposition(int pos)
    {
        if (pos == -1){
            TorlezaClass.myrsactivity.moveToFirst();
        } else {
            TorlezaClass.myrsactivity.moveToPosition(pos);
        }

        TorlezaClass.myposact = pos;

        Cursor mycur = TorlezaClass.myrsactivity;

            TorlezaClass.ActivityID=mycur.getString(1);
            TorlezaClass.activityTypeID=mycur.getString(0);
            TorlezaClass.Activity=mycur.getString(2);
            TorlezaClass.usesTimeSlotsAvailability =mycur.getString(9);


            String myusesAcknowledgement = mycur.getString(7);
            String myacknowledgement = mycur.getString(8);
            String myusesWaiver = mycur.getString(3);
            String mywaiverSigned = mycur.getString(5);
            String mywaiverAdditionalInfo = mycur.getString(6);
            // Each flag is true only for the exact string "1"; "0", "" or "true" all give false,
            // and a null column value throws NullPointerException.
            TorlezaClass.myusesAcknowledgement = (myusesAcknowledgement.equals("1")) ? true : false;
            TorlezaClass.myusesWaiver = (myusesWaiver.equals("1")) ? true : false;
            TorlezaClass.mywaiverSigned = (mywaiverSigned.equals("1")) ? true : false;
            TorlezaClass.mywaiverAdditionalInfo = (mywaiverAdditionalInfo.equals("1")) ? true : false;
            TorlezaClass.acknowledgement = myacknowledgement;
    }

    /**
     * Este metodo controla la carga del fragment con parametros
     **/
    private void replaceFragment(String fragmentname, String tag)
    {

        Fragment newfragment;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


        // When findFragmentByTag(tag) returns null, a new instance is created from the class name; otherwise the
        // instance findFragmentByTag returned is placed in the container again.
        newfragment =fragmentManager.findFragmentByTag(tag);
        // A null result means nothing is registered under the tag yet, so the fragment is created
        // from its class name.
        if(newfragment==null){
            newfragment = Fragment.instantiate(getActivity(), fragmentname);
        }


        //Cargamos el nuevo fragment de forma dinamica
        fragmentManager.beginTransaction().replace(R.id.fragment_container,newfragment,tag).commit();
    }

    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    /**
     * Returning true consumes the long-press, so no normal item click follows it.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row is selected before the menu opens, so the cursor and TorlezaClass fields
            // point at the pressed item. The menu is registered on the whole fragment view, not
            // the grid cell.
            fijarposition(position);
            registerForContextMenu(ActivitiesFragment.this.view);
            getActivity().openContextMenu(ActivitiesFragment.this.view);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The helper needs the host activity before ConsultaActivities runs below.
        myTorlezaClass.miact = getActivity();

        view= inflater.inflate(R.layout.activities_fragment,container,false);
        mConstraintLayout = view.findViewById(R.id.container);

        myTorlezaClass.ConsultaActivities();
        gvActivities = view.findViewById(R.id.gridActivities);
        lytitulo = view.findViewById(R.id.linearLayout4);
        TorlezaClass.ModuloActivo = "ActivitiesFragment";


        // The grid position is used directly as the cursor row, so the grid's order must match the
        // row order of myrsactivity. The statics are filled before the detail fragment is created
        // under the tag "ActivitiesDetail".
        gvActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                fijarposition(i);
                replaceFragment(ActivitiesDetailFragment.class.getName(),"ActivitiesDetail");
            }
        });




        btn_ameneties = view.findViewById(R.id.btn_ameneties);
        btn_ameneties.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myTorlezaClass.onlistviewActivities();
            }
        });


        // APP_USES_EVENTS "0" hides the title row; any other value shows it.
        if (TorlezaClass.APP_USES_EVENTS.equals("0")) {
            lytitulo.setVisibility(View.GONE);
        } else {
            lytitulo.setVisibility(View.VISIBLE);
        }


        ImageView view_compate = new ImageView(getContext());

        velo=(ConstraintLayout) view.findViewById(R.id.velo);

        // Fall back to the content background when no dashboard background is set
        if (TorlezaClass.background2Dashboard.equals("")) {
            // This overwrites shared statics, so later readers see the content settings too; the
            // velo flag is copied along with the image name so the two stay paired.
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        // "0" hides the overlay; otherwise it is tinted with vail_Alpha + vail_HEX_Color, so "80"
        // and "000000" give "#80000000".
        if (TorlezaClass.velo2Dashboard.equals("0")){
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color));
        }


        try {
            // The image name is background3Content, so "bg.jpg" gives PROJECT_URL +
            // "mobile/graphics/backgrounds/bg.jpg".
            String cust_URL =  String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content);

            URL url = new URL(cust_URL);

            InputStream is = url.openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            BitmapDrawable background_image = new BitmapDrawable(getResources(), bmp);
            mConstraintLayout.setBackgroundDrawable(background_image);

        } catch(IOException | RuntimeException e) {
            // A failed download or decode leaves a solid color; an invalid BG_HEX_Color makes
            // parseColor throw from here.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        return view;
    }
}
