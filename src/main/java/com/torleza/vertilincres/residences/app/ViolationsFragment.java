/*
 * Shows a list of violations read from the local VIOLATIONS table and switches between rows whose
 * status equals the open literal and all other rows. onCreateView builds the screen, loads a
 * background and an icon over HTTP with fallbacks, starts iniciarproceso(62) and wires the toggle
 * button and the row clicks. onlistviewviolations runs the query and stores the cursor in the
 * static TorlezaClass.myrsviolations field, which SpecialAdapterV displays. fijarposition later
 * reads that same cursor to copy one row into static TorlezaClass fields before the detail
 * fragment replaces this one. Row links either open a PDF in BrowserFragment or open a reply
 * dialog that fills static message fields and starts iniciarproceso(63).
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;
import java.util.List;

public class ViolationsFragment extends Fragment {
    ListView lv ;
    View view;

    /**
     * Helper instance used for resource lookups, view setup, database open and close, and starting
     * numbered processes; its miact field is set at the start of onCreateView.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    public String categoryID;
    private CoordinatorLayout mConstraintLayout;
    private ProgressDialog dialog;
    private Handler handler;
    View myviewcq;
    LinearLayout ly;
    ImageView icon;
    private ConstraintLayout velo;
    TextView txt_description2,textView22;
    /**
     * These literals are resolved when the fragment is constructed, so consultaresource must
     * already work at that point; LIT_OPENED is also the status value matched in the SQL queries.
     */
    String LIT_OPENED = myTorlezaClass.consultaresource("2643");
    String LIT_CLOSED = myTorlezaClass.consultaresource("2642");
    /**
     * Tracks which list is showing; it starts on the open list, and the toggle button flips it
     * between the two literals.
     */
    String type = LIT_OPENED;
    Button btn_view;
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        // Returning false tells SimpleAdapter to do its default binding for the view.
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean isButton = view instanceof Button;
            return false;
        }
    };

    /**
     * Callbacks that report a tap on a card or on one of its two buttons, each with the row
     * position.
     */
    public interface OnItemTouchListener {

        void onCardViewTap(View view, int pos);
        void onButton1Click(View view, int pos);
        void onButton2Click(View view, int pos);

    }
    /**
     * Moves the shared cursor to a row, where -1 means the first row, and copies columns into
     * static fields. The indices follow the SELECT order in onlistviewviolations: 1 violationID,
     * 13 belongsToID, 20 Notes, 21 ViolationName. The cursor must be non-null and the position
     * must be in range.
     */
    private void fijarposition(int ii){
        if (ii==-1){
            TorlezaClass.myrsviolations.moveToFirst();
        }else {
            TorlezaClass.myrsviolations.moveToPosition(ii);
        }
        Cursor cc =TorlezaClass.myrsviolations ;

        TorlezaClass.violationID = cc.getString(1);
        TorlezaClass.belongsToID = cc.getString(13);
        // Pipe separators in the notes become line breaks, so "a|b" is stored as "a\nb".
        TorlezaClass.vNotes = cc.getString(20).replace("|","\n");
        TorlezaClass.ViolationName= cc.getString(21);


    };

    /**
     * Builds a reply dialog addressed to toName; ByID is kept only for the SEND handler below.
     */
    private void message(String ByID, String toName) {
        LayoutInflater li = LayoutInflater.from(getContext());
        myviewcq = li.inflate(R.layout.replymessage, null);
        TextView txttoname = (TextView) myviewcq.findViewById(R.id.txtto);
        txttoname.setText(toName);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Reply Message");
        alertDialogBuilder.setView(myviewcq);
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns the button only after show(), so this must come after it; the listener
        // set here replaces the builder's one for SEND and closes the dialog itself.
        Button btnok= (Button) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtmessage = (EditText) myviewcq.findViewById(R.id.txtmessage);
                // Body, recipient ID and a reset success flag of "0" are stored in static fields
                // before iniciarproceso(63) is started.
                TorlezaClass.BodyMessage=txtmessage.getText().toString();
                TorlezaClass.BodyTo=ByID;
                TorlezaClass.successSendMessage="0";
                myTorlezaClass.iniciarproceso(63);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Reuses a fragment already registered under the tag, otherwise creates one from the class
     * name. It then swaps it into fragment_container without adding to the back stack. The tags
     * used here are "AddVisitor", "ViolationDetailFragment" and "Browser".
     */
    private void replaceFragment(String name, String simpleName) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(simpleName);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), name);
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, simpleName).commit();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Each menu item first asks for confirmation; returning true marks the item as handled,
        // and unknown IDs go to the superclass.
        switch (item.getItemId()) {
            case R.id.edit:
                builder = new AlertDialog.Builder(getContext());
                //Setting message manually and performing action on button click
                builder.setMessage("Are you sure you want to modify?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // EditMode is set before the switch, so AddVisitorFragment finds
                                // it already true when it is created.
                                TorlezaClass.EditMode= true;
                                replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });

                //Creating dialog box
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.delete:
                builder = new AlertDialog.Builder(getContext());
                //Setting message manually and performing action on button click
                builder.setMessage("Are you sure you want to delete?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });

                //Creating dialog box
                alert = builder.create();
                alert.show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is handed to the helper before any other helper call in this method.
        myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.violations_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_violations);
        ImageView imgHead = new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
         textView22 = (TextView) view.findViewById(R.id.textView22);
        txt_description2 = (TextView)view.findViewById(R.id.txt_description2);
        btn_view = (Button)view.findViewById(R.id.btn_view);
        // The header is three resource strings joined by spaces, followed by the current unit.
        myTorlezaClass.setupTexto(txt_description2, String.format("%s %s %s ", myTorlezaClass.consultaresource("1459"), myTorlezaClass.consultaresource("1599"), myTorlezaClass.consultaresource("468")) + TorlezaClass.unit);
        // The button always shows the list the user can switch to, so it starts with the
        // closed/cancelled label while the open list is the active one.
        String LIT_VIEW_OPENED= String.format("%s %s ", myTorlezaClass.consultaresource("1559"), myTorlezaClass.consultaresource("2643"));
        String LIT_VIEW_CLOSED_CANCELLED = String.format("%s %s/%s", myTorlezaClass.consultaresource("1559"), myTorlezaClass.consultaresource("2642"), myTorlezaClass.consultaresource("1654"));

        myTorlezaClass.setupButton(btn_view, LIT_VIEW_CLOSED_CANCELLED);
        myTorlezaClass.setupTexto(textView22, "You have no new violations");

        try {
            // The background file name is appended to PROJECT_URL +
            // "mobile/graphics/backgrounds/". On an I/O or runtime error a solid colour is used
            // instead, so a value such as "336699" becomes "#336699".
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            try (InputStream content = (InputStream) url.openConnection().getInputStream()) {
                Bitmap bMap = BitmapFactory.decodeStream(content);
                BitmapDrawable ob = new BitmapDrawable(getResources(), bMap);
                mConstraintLayout.setBackgroundDrawable(ob);
            }
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        ly = (LinearLayout) view.findViewById(R.id.lynotification);
        icon = (ImageView) view.findViewById(R.id.imageView4);
        String vt="";
        // Takes the Icon value of the first menu entry whose Target is "violations" and keeps the
        // text after its first space, so "a b" gives "b". Without a space, indexOf is -1 and the
        // whole string is kept. Without a matching entry, vt stays empty.
        for (int i = 0 ; i < TorlezaClass.lmenu.size() ; i++) {
            if (TorlezaClass.lmenu.get(i).get("Target").equals("violations")) {
                vt = TorlezaClass.lmenu.get(i).get("Icon");
                vt=vt.substring(vt.indexOf(" ")+1);
                break;
            }
        }
        ImageView img= new ImageView(getContext());
        Bitmap fallbackMap = null;
        try {
            // The icon URL is the button folder plus vt + ".png" with a "?flag=now()" query
            // appended.
            URL url = new URL(String.format("%smobile/graphics/buttons_80x80/%s",TorlezaClass.PROJECT_URL, vt + ".png?flag=now()"));
            try (InputStream content = (InputStream) url.openConnection().getInputStream()) {
                Bitmap bMap = BitmapFactory.decodeStream(content);
                BitmapDrawable ob = new BitmapDrawable(getResources(), bMap);
                icon.setBackgroundDrawable(ob);
            }
        } catch (IOException | RuntimeException e) {
            // Falls back to fa-envelope.png. If that URL can't be built, url is null and the
            // resulting NullPointerException is caught by the RuntimeException clause. If the
            // download fails, fallbackMap stays null and the drawable is built from null.
            URL url;
            try {
                url = new URL(String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, "fa-envelope.png?flag=now()"));
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                url = null;
            }
            try (InputStream content = (InputStream) url.openConnection().getInputStream()) {
                fallbackMap = BitmapFactory.decodeStream(content);
            } catch (IOException | RuntimeException eee) { eee.printStackTrace();
            }
            BitmapDrawable ob = new BitmapDrawable(getResources(), fallbackMap);
            icon.setBackgroundDrawable(ob);
        }

        TorlezaClass.ModuloActivo = "ViolationsFragment";
        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        // A value of "0" hides the overlay. Otherwise alpha and colour are joined into #AARRGGBB
        // form, so "80" and "000000" give "#80000000".
        if (TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        }else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        myTorlezaClass.iniciarproceso(62);
        // Each tap flips type, rewrites the header and the button label to match, then reloads the
        // list for the new type.
        btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type.equals(LIT_OPENED)){
                    type = LIT_CLOSED;
                    myTorlezaClass.setupTexto(txt_description2, String.format("%s%s%s %s %s ",  myTorlezaClass.consultaresource("3496"), "/",  myTorlezaClass.consultaresource("50009"),  myTorlezaClass.consultaresource("1599"), myTorlezaClass.consultaresource("468")) + TorlezaClass.unit);
                    myTorlezaClass.setupButton(btn_view, LIT_VIEW_OPENED);
                }else{
                    myTorlezaClass.setupTexto(txt_description2, String.format("%s %s %s ", myTorlezaClass.consultaresource("1459"), myTorlezaClass.consultaresource("1599"), myTorlezaClass.consultaresource("468")) + TorlezaClass.unit);
                    type = LIT_OPENED;
                    myTorlezaClass.setupButton(btn_view, LIT_VIEW_CLOSED_CANCELLED);
                }
                onlistviewviolations(type);
            }
        });



        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // The list position is used directly as the cursor position, because the adapter
                // is bound to that same cursor.
                fijarposition(position);
                replaceFragment(ViolationDetailFragment.class.getName(),"ViolationDetailFragment");
            }
        });

        // Long-pressing a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        return view;
    }


    /**
     * The open list matches status equal to LIT_OPENED. Any other value, including anything
     * besides the closed literal, gets the second list, which uses status not equal to it. Both
     * are sorted with the highest ID first.
     */
    public  void onlistviewviolations(String typemessage){
        String query;
        myTorlezaClass.opendb();
        if(typemessage.equals(LIT_OPENED)) {
            // "ID as _id" supplies the _id column that SimpleCursorAdapter requires.
            query = String.format("Select ID as _id , violationID,  unitID ,violationDate ,categoryID ,category , fineAssessed , amountOfFine , fineDueDate ,finePaid , userID , sentByID , status ,belongsToID ,hasPicture ,codeID ,description ,violationCode , violationCodeDescription ,sentBy, Notes,ViolationName FROM VIOLATIONS where status ='%s' order by ID desc", LIT_OPENED);
        }else{
            query = String.format("Select ID as _id , violationID,  unitID ,violationDate ,categoryID ,category , fineAssessed , amountOfFine , fineDueDate ,finePaid , userID , sentByID , status ,belongsToID ,hasPicture ,codeID ,description ,violationCode , violationCodeDescription ,sentBy, Notes,ViolationName FROM VIOLATIONS where status <>'%s' order by ID desc", LIT_OPENED);
        }
        // The previous cursor is kept so it can be closed only after the list has been given the
        // new one.
        Cursor oldCursor = TorlezaClass.myrsviolations;
        TorlezaClass.myrsviolations = myTorlezaClass.db2.rawQuery(query, null);
        if(typemessage.equals(LIT_OPENED)) {
            myTorlezaClass.setupTexto(textView22, "You have no new violations");
        }else{
            myTorlezaClass.setupTexto(textView22, "You have no closed/cancelled violations");
        }
        // An empty result shows the lynotification block with the message set just above;
        // otherwise that block is hidden.
        if (Integer.valueOf(TorlezaClass.myrsviolations.getCount()).intValue() > 0) {
            ly.setVisibility(View.GONE);
        } else {
            ly.setVisibility(View.VISIBLE);
        }
        // Each name in the from array must match a column alias of the query, and is bound to the
        // view ID in the same slot of the to array.
        SpecialAdapterV adapter = new SpecialAdapterV(getContext(), R.layout.list_violations, TorlezaClass.myrsviolations, new String[]{"violationID", "belongsToID", "description", "ViolationName", "violationCodeDescription", "sentBy", "status", "sentByID"},
                new int[]{R.id.txt_violationID, R.id.txt_belongsToID, R.id.txt_description, R.id.txt_violationCode, R.id.txt_violationCodeDescription, R.id.txt_sentBy, R.id.txt_status, R.id.txt_sentByID});
        lv.setAdapter(adapter);
        // The old cursor is closed only if it exists and differs from the new one.
        if (oldCursor != null && oldCursor != TorlezaClass.myrsviolations) {
            oldCursor.close();
        }
        myTorlezaClass.closedb();
    }


    /**
     * Adds per-row behaviour on top of SimpleCursorAdapter's default column binding.
     */
    public class SpecialAdapterV extends SimpleCursorAdapter {

        public SpecialAdapterV(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // Listeners are attached only when a row view is first created. Recycled views keep
            // them, and they read the TextViews' text at click time, so they act on whichever row
            // the view currently shows.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_violations, null,true);
                TextView txt_sentBy =(TextView)view.findViewById(R.id.sentBy);
                final TextView txt_violationID =  (TextView)view.findViewById(R.id.txt_violationID);
                TextView txt_violationCodeDescription = (TextView)view.findViewById(R.id.txt_violationCodeDescription);
                final TextView txt_belongsToID = (TextView)view.findViewById(R.id.txt_belongsToID);
                final TextView txt_sentBy2 = (TextView)view.findViewById(R.id.txt_sentBy);
                final TextView txt_sentByID = (TextView)view.findViewById(R.id.txt_sentByID);
                LinearLayout lyd = (LinearLayout)view.findViewById(R.id.lyd);
                TextView txt_status2 = (TextView)view.findViewById(R.id.status);
                TextView txt_status = (TextView)view.findViewById(R.id.txt_status);
                TextView txt_pdf = (TextView)view.findViewById(R.id.txt_pdf);
                TextView txt_sms = (TextView)view.findViewById(R.id.txt_sms);


                txt_pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The PDF path is built from the row's belongsToID and violationID, so
                        // "12" and "345" give PROJECT_URL + "modules/hoa/violations/12/345.pdf".
                        String documento = TorlezaClass.PROJECT_URL + "modules/hoa/violations/" +txt_belongsToID.getText().toString()+"/"+ txt_violationID.getText().toString() + ".pdf";
                        // Menu level, home flag and target are set before BrowserFragment is
                        // swapped in.
                        TorlezaClass.NivelMenu = "3";
                        TorlezaClass.Home=false;
                        TorlezaClass.Target=documento;
                        replaceFragment(BrowserFragment.class.getName(), "Browser");
                    }
                });
                txt_sms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the sender ID and name shown in this row as the reply recipient.
                        message(txt_sentByID.getText().toString(),txt_sentBy2.getText().toString());
                    }
                });
            }

            // The row's detail block is hidden when the code description is empty. This is
            // decided for every row, new or recycled.
            ((LinearLayout)view.findViewById(R.id.lyd)).setVisibility((((TextView)view.findViewById(R.id.txt_violationCodeDescription)).getText().toString().length() == 0 )?View.GONE:View.VISIBLE);

            return view;
        }


    }

    /**
     * Passes everything to SimpleAdapter unchanged, including getView.
     */
    public class SpecialAdapter extends SimpleAdapter {
        public SpecialAdapter(Context context, List<HashMap<String, String>> data,
                              int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }
}
