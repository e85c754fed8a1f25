/*
 * Photo screen reached from the maintenance flow. onCreateView inflates maintenancephoto_fragment,
 * shows or tints the overlay from TorlezaClass settings, and downloads the background with a
 * solid-colour fallback. It then records itself in ModuloActivo and starts TorlezaClass process
 * 27. The back button returns to MaintenanceFragment through the fragment manager, reusing one
 * registered under the tag "Maintenance" if present. Apart from view references it keeps no state
 * of its own; configuration comes from the same TorlezaClass static fields used by
 * MaintenanceFragment.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MaintenancePhotoFragment extends Fragment {

    private ProgressDialog dialog;
    private Handler handler;


    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;


    public interface OnItemTouchListener {

      void onButton1Click(View view, int position);

      void onButton2Click(View view, int position);

      void onCardViewTap(View view, int position);
    }

    View view;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    public static int mypos=-1;
    ListView lv;

    Button btn_back;

    /**
     * Looks up a fragment by tag first and instantiates the class only when none is registered,
     * then replaces the contents of fragment_container with it.
     */
    private void replaceFragment(String className, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), className);
        }

        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Gives the TorlezaClass instance the hosting activity before iniciarproceso runs further
        // down.
        myTorlezaClass.miact=this.getActivity();
        view = inflater.inflate(R.layout.maintenancephoto_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_photos);


        ImageView wall = new ImageView(getContext());
        mConstraintLayout=view.findViewById(R.id.container);
        velo= (ConstraintLayout)view.findViewById(R.id.velo);

        // Same overlay rule as the list screen: "0" hides the overlay; otherwise "#" + alpha + hex
        // is parsed as AARRGGBB.
        if (TorlezaClass.velo3Content.equals("0")) velo.setVisibility(View.GONE);
        else { velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+ TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color));
        }


        TorlezaClass.ModuloActivo = "MaintenancePhotoFragment";


        // Any IO or runtime failure while fetching or decoding the background falls back to
        // BG_HEX_Color.
        try {
            URL path = new URL(String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            URLConnection connection = path.openConnection();
            InputStream iStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            iStream.close();
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(ob);
        }
        catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+ TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }


        // Started only after the views exist and ModuloActivo is set.
        myTorlezaClass.iniciarproceso(27);


        btn_back= (Button)view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            // Going back uses the tag "Maintenance", so an existing MaintenanceFragment under that
            // tag is reused instead of a new one being created.
            public void onClick(View view) {replaceFragment(MaintenanceFragment.class.getName(), "Maintenance");}

        });

        return view;
    }

}
