/*
 * Builds the valet screen, where the user requests their car by picking a vehicle from a list or
 * by typing a ticket number, and can cancel a pending request. onCreateView inflates the layout
 * and loads a remote background and menu icon, falling back to a color or leaving the icon
 * unchanged when loading fails. It reads settings, labels, the phone number and the valet cursor
 * from static fields and methods of TorlezaClass. A row click first records the selected row
 * through fijarposition. The request type and parameter are then placed in shared static fields
 * before iniciarproceso(21) is called.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

    public class ValetFragment extends Fragment {
        View view;
        public String vehicleID;
        public String timeOut;
        public String requestID;
        public static int mypos = -1;
        public String Parked;
        TextView textView, textcall, txtfont3, textView22;
        View LayoutTicket;
        ImageView icon;
        private Handler handler;
        private ProgressDialog dialog;
        private CoordinatorLayout mConstraintLayout;
        ListView lv;
        LinearLayout ly, lybutton1;
        private ConstraintLayout velo;
        /**
         * The instance is given the activity as miact in onCreateView. Most of the data read on
         * this screen comes from static fields of TorlezaClass that other screens also read and
         * write.
         */
        private TorlezaClass myTorlezaClass = new TorlezaClass();

        Button btn_addTicket, btn_call;
        TextView txtGuestCarTicket;

        /**
         * Both branches return false, so SimpleAdapter uses its default binding for every view,
         * Buttons included.
         */
        private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof Button) {
                    return false;
                }
                return false;
            }

        };

        public interface OnItemTouchListener {
            public void onCardViewTap(View view, int position);
            public void onButton1Click(View view, int position);
            public void onButton2Click(View view, int position);
        }

        /**
         * getView delegates unchanged to SimpleAdapter, so rows render exactly as the default
         * adapter would render them.
         */
        public class SpecialAdapter extends SimpleAdapter {
            public SpecialAdapter(Context context,
                                  List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
                super(context, items, resource, from, to);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                return v;
            }

        }

        // Moves the valet cursor to the given row (-1 means the first row) and reads the selected vehicle
        private void fijarposition(int position) {
                if (position == -1){
                    TorlezaClass.myrsvalet.moveToFirst();
                } else {
                    TorlezaClass.myrsvalet.moveToPosition(position);
                };

             // The cursor has already been positioned above. Its current position is saved to the
             // shared pcli, and columns 0, 10 and 11 are copied into the fields that the click
             // handlers read later.
             Cursor c;
            c = TorlezaClass.myrsvalet;
            TorlezaClass.pcli = c.getPosition();
            vehicleID = c.getString(0); //VehicleID
            timeOut = c.getString(10);
            requestID = c.getString(11);

        }

        /**
         * Reuses a fragment already registered under the tag name, or creates one from the class
         * name. It then swaps it into fragment_container under that same tag, so later lookups
         * find it.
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
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // miact is set before any other myTorlezaClass call in this view.
            myTorlezaClass.miact = getActivity();
            view = inflater.inflate(R.layout.valet_fragment, container, false);
            lv = (ListView) view.findViewById(R.id.lv_valet);
            EditText edt_ticket = (EditText) view.findViewById(R.id.edt_ticket);
            ly = (LinearLayout) view.findViewById(R.id.lynotification);
            icon = (ImageView) view.findViewById(R.id.imageView4);
            txtfont3 = (TextView) view.findViewById(R.id.txtfont3);
            txtGuestCarTicket = (TextView) view.findViewById(R.id.txtGuestCarTicket);
            LayoutTicket = (View) view.findViewById(R.id.lyticket);
            textcall = (TextView) view.findViewById(R.id.txtCall);
            textView = (TextView) view.findViewById(R.id.textView);
            lybutton1 = (LinearLayout) view.findViewById(R.id.lybutton1);
            btn_addTicket = (Button) view.findViewById(R.id.btn_addTicket);

            ImageView backgroundl = new ImageView(getContext());
            this.mConstraintLayout = (CoordinatorLayout) this.view.findViewById(R.id.container);
            this.velo = (ConstraintLayout) this.view.findViewById(R.id.velo);

            // An overlay value of "0" hides the veil layer. Otherwise it is tinted with alpha and
            // hex joined as ARGB, e.g. alpha "80" and hex "1A2B3C" give "#801A2B3C". parseColor
            // throws IllegalArgumentException if the joined text is not a valid color.
            if (TorlezaClass.velo3Content.equals("0")) {
                velo.setVisibility(View.GONE);
            }
            else {
                velo.setVisibility(View.VISIBLE);
                velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
            }

            // The active-module marker is set and the always-available setting is re-read on every
            // view creation. The row click handler below depends on that value.
            TorlezaClass.ModuloActivo = "ValetFragment";
            TorlezaClass.GET_MY_CAR_ALWAYS_AVAILABLE = myTorlezaClass.ConsultarSettings("GET_MY_CAR_ALWAYS_AVAILABLE");


            // Any IOException or RuntimeException, including a malformed URL or a null layout,
            // falls back to the plain BG_HEX_Color background.
            try {
                String URL_BackgroundImage;
                URL_BackgroundImage = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);

                URL newurl = new URL(URL_BackgroundImage);

                InputStream is = newurl.openConnection().getInputStream();
                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                is.close();
                BitmapDrawable background = new BitmapDrawable(getResources(), mIcon_val);

                mConstraintLayout.setBackgroundDrawable(background);
            } catch (IOException | RuntimeException e) {
                this.mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));

                e.printStackTrace();
            }

            // Icon name of the valet services menu entry, taken after the first space
            String gg="";
            for (int i=0;i<TorlezaClass.lmenu2.size();i++) {
                if (TorlezaClass.lmenu2.get(i).get("Target").equals("valetservices")){
                    gg=TorlezaClass.lmenu2.get(i).get("Icon");
                    // If the icon text has no space, indexOf returns -1 and x becomes 0, so the
                    // whole string is kept. For "fa car", x is 3 and gg becomes "car".
                    int x =gg.indexOf(" ")+1;
                    gg = gg.substring(x);
                    break;
                }
            }
            String URL_ICON="";
            ImageView img=new ImageView(getContext());
            try {
                // The file name is gg followed by ".png?flag=now()", e.g. "car.png?flag=now()". If
                // gg stays empty because no menu entry targets valetservices, the name is just
                // ".png?flag=now()".
                URL_ICON=String.format("%smobile/graphics/buttons_80x80/%s",TorlezaClass.PROJECT_URL, gg+".png?flag=now()");
                URL newurl = new URL(URL_ICON);
                InputStream is = newurl.openConnection().getInputStream();
                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                is.close();
                BitmapDrawable background = new BitmapDrawable(getResources(), mIcon_val);
                icon.setBackgroundDrawable(background);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }

            // The ticket entry area is shown only when getGuestCar is exactly "1". Any other
            // value, including "0", hides it.
            if (TorlezaClass.getGuestCar.equals("1")){
                LayoutTicket.setVisibility(View.VISIBLE );
            } else {
                LayoutTicket.setVisibility(View.GONE);
            };

            myTorlezaClass.setupButton(btn_addTicket, myTorlezaClass.consultaresource("1627"));
            myTorlezaClass.setupTexto(txtGuestCarTicket, myTorlezaClass.consultaresource("4663"));
            myTorlezaClass.setupTexto(textcall, myTorlezaClass.consultaresource("4309"));
            myTorlezaClass.setupTexto(textView, "Please contact management to register a vehicle");

            textView22 = (TextView) this.view.findViewById(R.id.textView22);
            myTorlezaClass.setupTexto(textView22,  myTorlezaClass.consultaresource("4324"));

            myTorlezaClass.iniciarproceso(20);
            // The decision order is: select the row, stop if the list is info-only, handle an
            // existing request (requestID > 0), and otherwise start a new request. Integer.valueOf
            // throws NumberFormatException if column 11 is not numeric.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    fijarposition(position);
                    // The row is still selected into the shared fields before this early return,
                    // so pcli and vehicleID change even in info-only mode.
                    if (TorlezaClass.valetInfoOnly.equals("1")) {
                        return;
                    }

                    // With the setting at "1", a pending request only offers cancellation. With no
                    // pending request, control falls through to a new request.
                    if (TorlezaClass.GET_MY_CAR_ALWAYS_AVAILABLE.equals("1")) {
                        if (Integer.valueOf(requestID) > 0) {

                            LayoutInflater myinflater = LayoutInflater.from(getActivity());
                            final View myview = myinflater.inflate(R.layout.dialogvalet, null);
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            alertDialogBuilder.setView(myview);
                            alertDialogBuilder.setCancelable(true);

                            TextView txtoption = (TextView) myview.findViewById(R.id.lblinfo);
                            myTorlezaClass.setupTitulo(txtoption, "Your car is requested, would you like to cancel it?");

                            Button btnCancel = (Button) myview.findViewById(R.id.btnCancel);
                            myTorlezaClass.setupButton(btnCancel, myTorlezaClass.consultaresource("187"));

                            Button btnsubmit = (Button) myview.findViewById(R.id.btnSubmit);
                            myTorlezaClass.setupButton(btnsubmit, myTorlezaClass.consultaresource("188"));

                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            btnsubmit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // vehicleID is read from the field when Submit is pressed, not
                                    // captured when the dialog opened. After cancelling,
                                    // iniciarproceso(20) is called again, the same call made when
                                    // the view was built.
                                    myTorlezaClass.cancelValetRequest(vehicleID, "0");
                                    myTorlezaClass.iniciarproceso(20);
                                    alertDialog.dismiss();
                                }
                            });

                            alertDialog.show();

                            return;
                        }
                    } else {
                        // This is a plain substring test: any timeOut text containing "1900"
                        // matches. In that case only alert 4682 is shown, with no cancel option.
                        if (Integer.valueOf(requestID) > 0 && timeOut.contains("1900")) {
                            myTorlezaClass. showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4682").replace("<NEWLINE>","\n"));
                            return;
                        }

                        if (Integer.valueOf(requestID) > 0) {

                            LayoutInflater myinflater = LayoutInflater.from(getActivity());
                            final View myview = myinflater.inflate(R.layout.dialogvalet, null);

                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setView(myview);
                            alertDialogBuilder.setCancelable(true);

                            TextView txtoption = (TextView) myview.findViewById(R.id.lblinfo);
                            myTorlezaClass.setupTitulo(txtoption, "Your car is requested, would you like to cancel it?");

                            Button btnCancel = (Button) myview.findViewById(R.id.btnCancel);
                            myTorlezaClass.setupButton(btnCancel, myTorlezaClass.consultaresource("187"));

                            Button btnsubmit = (Button) myview.findViewById(R.id.btnSubmit);
                            myTorlezaClass.setupButton(btnsubmit, myTorlezaClass.consultaresource("188"));

                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });

                            btnsubmit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myTorlezaClass.cancelValetRequest(vehicleID, "0");
                                    myTorlezaClass.iniciarproceso(20);
                                    alertDialog.dismiss();
                                }
                            });

                            // show it
                            alertDialog.show();
                            // This alert is shown right after the cancel dialog, so both are on
                            // screen together.
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4681").replace("<NEWLINE>","\n"));

                            return;
                        }
                    }

                    // Request made from the list of vehicles
                    TorlezaClass.RequestType = "1";
                    TorlezaClass.valetparam1=vehicleID;
                    myTorlezaClass.iniciarproceso(21);
                }
            });
            // An empty phone number hides the call row, so the dial listener below can only be
            // reached when a number exists.
            TorlezaClass.myPhone = myTorlezaClass.consultaphone(TorlezaClass.DEPARTMENT_FRONT_DESK);

            if (TorlezaClass.myPhone.length() > 0) {
                lybutton1.setVisibility(view.VISIBLE);
            } else {
                lybutton1.setVisibility(view.GONE);
            }

            txtfont3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel: " + TorlezaClass.myPhone));
                    startActivity(callIntent);
                }
            });

            // This looks up the same view id as btn_addTicket, so it is the button already
            // labelled above.
            Button btn_add = (Button) view.findViewById(R.id.btn_addTicket);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only an empty field is rejected; a ticket made of spaces has non-zero length
                    // and is sent as typed.
                    if (edt_ticket.getText().toString().length() == 0) {

                        myTorlezaClass.showalert("Valet", "You must enter the ticket");
                        return;
                    };

                    TorlezaClass.RequestType = "2";  // Request made from a ticket number

                    TorlezaClass.valetparam1 = edt_ticket.getText().toString();

                    myTorlezaClass.iniciarproceso(21);

                }
            });
            return view;
        }

        /**
         * Binds the static lvisitors list to lv. The five keys map in order to the five text views
         * of list_visitors2. lv is assigned in onCreateView, so this must run after the view
         * exists.
         */
        public void visitorsonlistview() {
            SpecialAdapter adapter = new SpecialAdapter(
                    getActivity(), TorlezaClass.lvisitors,
                    R.layout.list_visitors2,
                    new String[]{"UNITID", "NAME", "ACCESS_DESCRIPTION", "FROM", "TO"},
                    new int[]{R.id.txt_unitID,
                            R.id.txt_name, R.id.txt_type, R.id.txt_from,
                            R.id.txt_to}
            );

            adapter.setViewBinder(myViewBinder);
            lv.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        }


}
