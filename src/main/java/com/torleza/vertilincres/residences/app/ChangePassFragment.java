/*
 * Shows a change-password form over a background image from the project server, styled from shared
 * static TorlezaClass fields. onCreateView fills in empty dashboard background values and sets the
 * veil. It loads the background image before returning the view, falling back to a plain colour on
 * failure, and labels both buttons through consultaresource. The change button copies the typed
 * passwords into TorlezaClass fields and starts process 6 only when the confirmation matches.
 * Cancel steps to Login.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torleza.vertilincres.residences.app.views.Login;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChangePassFragment extends Fragment {

    EditText oldPassword;
    EditText newPassword;
    EditText retypeNewPassword;
    Button btnChangePass;
    Button btnCancel;
    ListView lv;
    View view;
    Button btn_packages;
    private RelativeLayout mConstraintLayout;
    private Handler handler;
    private ConstraintLayout velo;
    private ProgressDialog dialog;

    public String categoryID;
    String type = "0";
    private TorlezaClass myTorlezaClass=new TorlezaClass();


    public ChangePassFragment() {

        // Required empty public constructor
    }

    /**
     * Reuses the fragment already tagged nameFragment1, or instantiates fragmentClassName, then
     * swaps it into fragment_container. Needs an attached activity.
     */
    private void replaceFragment(String fragmentClassName, String nameFragment1) {
        FragmentManager supportFragmentManager = this.getActivity().getSupportFragmentManager();

        Fragment cacheFragment = supportFragmentManager.findFragmentByTag(nameFragment1);
        if (cacheFragment == null) {
            cacheFragment = Fragment.instantiate(this.getActivity(), fragmentClassName);
        }
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, cacheFragment, nameFragment1)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set first, so later calls through myTorlezaClass in this method and in the click
        // handlers have the current activity.
        myTorlezaClass.miact = getActivity();

        view = inflater.inflate(R.layout.content_change_password, container, false);
        ImageView imageView = new ImageView(getContext());
        mConstraintLayout=view.findViewById(R.id.relativelayout);
        velo = null;
        velo=  view.findViewById(R.id.velo);
        // When the dashboard background is empty, the content background and veil values are
        // copied into the dashboard fields. A non-empty value is left unchanged.
        if (TorlezaClass.background2Dashboard.equals("")){
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;
        }

        // "0" hides the veil. Otherwise alpha and hex are joined into an ARGB string: "80" and
        // "FFFFFF" give "#80FFFFFF".
        if (TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        } else  {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }
        try {
            URL url = new URL (String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            Bitmap bmp;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = url.openConnection().getInputStream()) {
                bmp = BitmapFactory.decodeStream(in);
            }
            Drawable bitmapDrawable = new BitmapDrawable(getResources(),bmp);
            mConstraintLayout.setBackgroundDrawable(bitmapDrawable);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }

        TorlezaClass.ModuloActivo=ChangePassFragment.class.getSimpleName();


        oldPassword = view.findViewById(R.id.txtOldPass);
        newPassword = view.findViewById(R.id.txtNewPass);
        retypeNewPassword = view.findViewById(R.id.txtNewPassAgain);

        btnChangePass= (Button) view.findViewById(R.id.button_change);
        btnCancel = (Button) view.findViewById(R.id.button_cancel);

        myTorlezaClass.setupButton( btnChangePass, myTorlezaClass.consultaresource("446"));
        myTorlezaClass.setupButton( btnCancel, myTorlezaClass.consultaresource("187"));




        imageView = new ImageView(getContext());
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The typed values are stored before the match check, so a mismatch still leaves
                // them in the shared fields.
                TorlezaClass.oldPass = oldPassword.getText().toString();
                TorlezaClass.newPass = newPassword.getText().toString();
                String sretypeNewPassword = retypeNewPassword.getText().toString();
                String NewPassAgain = sretypeNewPassword;
                // Case-sensitive exact match. On a mismatch only a toast is shown and process 6 is
                // not started.
                if (NewPassAgain.equals(TorlezaClass.newPass)){
                    myTorlezaClass.iniciarproceso(6);
                } else {
                    Toast.makeText(getContext(),"The new password confirmation is invalid, Verify",Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myTorlezaClass.steptoactivity(Login.class);
            }
        });

        return view;
    }

    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }

}
