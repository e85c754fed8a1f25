/*
 * Shows the detail of one violation: the name and notes in a text body, a button that opens the
 * violation PDF in an external viewer, and a close button that returns to the violations list.
 * onCreateView loads a remote background with a fallback color and applies the veil overlay from
 * shared TorlezaClass settings. message() builds a reply dialog addressed from the first entry of
 * lmessages. It hands the typed text and the recipient to TorlezaClass through static fields, then
 * calls iniciarproceso(16).
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

    public class ViolationDetailFragment extends Fragment {
        View view;
        private Handler handler;
        private ProgressDialog dialog;
        private CoordinatorLayout mConstraintLayout;
        private ConstraintLayout velo;
        ListView lv;
        public String categoryID;

                private TextView txtBody, txtSubject, txtFrom, lblSubject, lblFrom, txtDate, lblDate;

        Button btn_viewdocument, btn_close;
        View myviewcq;

        private TorlezaClass myTorlezaClass = new TorlezaClass();

        String type="0";

        public interface OnItemTouchListener {
            public void onCardViewTap(View view, int position);
            public void onButton1Click(View view, int position);
            public void onButton2Click(View view, int position);
        }

        /**
         * Reads lmessages at index 0, so the list must hold at least one entry, or get(0) throws
         * IndexOutOfBoundsException.
         */
        private void message() {
            myviewcq = LayoutInflater.from(getContext()).inflate(R.layout.replymessage, null);
            String x = TorlezaClass.lmessages.get(0).get("from");
            TextView txtTo = (TextView) myviewcq.findViewById(R.id.txtto);
            txtTo.setText(x);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Reply Message");
            alertDialogBuilder.setView(myviewcq);
            alertDialogBuilder.setCancelable(true);
            // This empty listener is replaced below. Registering a positive button here is still
            // needed so the dialog creates the button that getButton returns.
            alertDialogBuilder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            final AlertDialog dialogP = alertDialogBuilder.create();
            dialogP.show();

            // Replaces the default positive handler so the dialog closes only after sending
            Button b = dialogP.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText tMessage = (EditText) myviewcq.findViewById(R.id.txtmessage);
                    TorlezaClass.BodyMessage = tMessage.getText().toString();
                    // The recipient is the first message's fromID, while the To label above shows
                    // its "from" value.
                    TorlezaClass.BodyTo = TorlezaClass.lmessages.get(0).get("fromID");
                    TorlezaClass.successSendMessage = "0";
                    myTorlezaClass.iniciarproceso(16);
                    dialogP.dismiss();
                }
            });

        }

        /**
         * Reuses a fragment already registered under the tag, or creates one from the class name,
         * then replaces fragment_container with it under that same tag.
         */
        private void replaceFragment(String ClassName, String name) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment caleFrag = fragmentManager.findFragmentByTag(name);
            if (caleFrag == null){
                caleFrag = Fragment.instantiate(getActivity(), ClassName);
            };
            fragmentManager.beginTransaction().replace(R.id.fragment_container, caleFrag, name).commit();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            myTorlezaClass.miact = getActivity();
            view = inflater.inflate(R.layout.violationdetail_fragment, container, false);

            ImageView backgroundl=new ImageView(getContext());
            this.mConstraintLayout = (CoordinatorLayout) this.view.findViewById(R.id.container);

            try {
                String URL_BackgroundImage;
                URL_BackgroundImage = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);
                URL newurl = new URL(URL_BackgroundImage);

                InputStream in = newurl.openConnection().getInputStream();
                Bitmap mIcon_val;
                // The finally block closes the stream even when decoding throws. That exception
                // then reaches the catch below, which applies the fallback color.
                try {
                    mIcon_val = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                BitmapDrawable background = new BitmapDrawable(getResources(), mIcon_val);

                mConstraintLayout.setBackgroundDrawable(background);
            } catch (IOException | RuntimeException e) {
                this.mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
                e.printStackTrace();
            }

            TorlezaClass.ModuloActivo = "ViolationDetailFragment";
            this.velo = (ConstraintLayout) this.view.findViewById(R.id.velo);
            // The overlay is hidden for "0". Otherwise alpha and hex are joined as ARGB, e.g. "80"
            // and "1A2B3C" give "#801A2B3C".
            if (TorlezaClass.velo3Content.equals("0")) {
                velo.setVisibility(View.GONE);
            }
            else {
                velo.setVisibility(View.VISIBLE);
                velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
            }

            btn_viewdocument = (Button) view.findViewById(R.id.btn_viewdocument);
       myTorlezaClass.setupButton(btn_viewdocument, myTorlezaClass.consultaresource("3374"));
            btn_viewdocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link is built from shared state at click time. With belongsToID "12" and
                    // violationID "345", it ends in "modules/hoa/violations/12/345.pdf" after
                    // PROJECT_URL.
                    String httpLink=TorlezaClass.PROJECT_URL + "modules/hoa/violations/" +TorlezaClass.belongsToID +"/"+ TorlezaClass.violationID+".pdf";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(httpLink));
                    startActivity(intent);
                }
            });

            btn_close = (Button) view.findViewById(R.id.btn_close);
            myTorlezaClass.setupButton(btn_close, myTorlezaClass.consultaresource("235"));
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the list under the tag "ViolationsFragment", reusing the existing
                    // instance if the fragment manager still holds one.
                    replaceFragment(ViolationsFragment.class.getName(), "ViolationsFragment");
                }
            });

            txtBody =  (TextView) view.findViewById(R.id.txt_body);
            // The name and notes are separated by a blank line, e.g. "Parking" and "Blocked" give
            // "Parking\n\nBlocked".
            txtBody.setText(TorlezaClass.ViolationName +"\n\n" +TorlezaClass.vNotes);
            return view;
        }

    }
