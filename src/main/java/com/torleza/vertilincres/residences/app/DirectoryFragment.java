/*
 * Shows the residents directory as two lists, favourites and everyone else, both read from a local
 * SQLite table DIRECTORY that is rebuilt from server XML. On creation, ConsultaDirectory fetches
 * the user's favourites string and then the residents list. It empties and refills the table,
 * tagging each row as favourite or not, then myInfo reads the user's own row and onlistview binds
 * both lists. Cursors and the selected resident live in static fields of TorlezaClass that
 * adapters and click handlers share, so every click handler first moves the cursor to the clicked
 * row and only then reads it. Tapping a star rewrites the favourites string on the server and, on
 * success, repeats the whole load.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemDirectory;
import com.torleza.vertilincres.residences.app.entities.itemPhone;
import com.torleza.vertilincres.residences.app.entities.mainDirectory;
import com.torleza.vertilincres.residences.app.entities.mainDirectoryFavority;
import com.torleza.vertilincres.residences.app.entities.mainMyphone;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

/**
 * Fragment for the residents directory. Its list data comes from the static cursors
 * TorlezaClass.myrsdirectory and TorlezaClass.myrsdirectoryfav, which this class replaces each
 * time it rebinds the lists.
 */
public class DirectoryFragment extends Fragment {
    /**
     * Helper instance used here for database access (opendb, db2), resource text lookups, styling
     * and sending messages. Its miact field is set at the start of onCreateView.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private CoordinatorLayout mConstraintLayout;
    EditText edtxtbusqueda;
    public  String categoryID;
    String type="0";
    ImageView search;
    ImageView settings;
    LinearLayout lyfav;

    ListView lv;
    ListView lv_fav;
    TextView lblResidentDirectory;
    TextView lblMyFriends;
    private ConstraintLayout velo;
    private ProgressDialog dialog;
    private Handler handler;
    public static int mypos=-1;
    View myviewcq;
    Button btn_packages;

    View view ;
    /**
     * Chooses between the two list loaders from the trimmed search text. An empty or
     * whitespace-only entry rebuilds both lists through onlistview. Any other text filters only
     * the non-favourite list through onlistview2, and the favourites list is left as it was.
     */
    private void busqueda() {

        String description = edtxtbusqueda.getText().toString().trim();
        if(description.length()==0)
        {
            onlistview();
        }
        else
                onlistview2(description);

    }
    /**
     * Moves the non-favourite cursor to a list position and copies that row's userID (column 1)
     * and fullName (column 3) into the shared UserID_Directory and UserID_To. A position of -1,
     * which is what ListView.getPositionForView returns for a view outside the list, falls back to
     * the first row. The cursor must not be empty, or getString fails.
     */
    private void fijarposition(int position)
    {
        if (position==-1){
            TorlezaClass.myrsdirectory.moveToFirst();
        }else{
            TorlezaClass.myrsdirectory.moveToPosition(position);
        }
        TorlezaClass.UserID_Directory=TorlezaClass.myrsdirectory.getString(1);
        TorlezaClass.UserID_To=TorlezaClass.myrsdirectory.getString(3);
    }
    /**
     * Same as fijarposition but on the favourites cursor myrsdirectoryfav, whose columns are in
     * the same order because both come from queries with identical select lists.
     */
    private void fijarpositionF(int position)
    {
        if (position==-1){
            TorlezaClass.myrsdirectoryfav.moveToFirst();
        }else{
            TorlezaClass.myrsdirectoryfav.moveToPosition(position);
        }
        TorlezaClass.UserID_Directory=TorlezaClass.myrsdirectoryfav.getString(1);
        TorlezaClass.UserID_To=TorlezaClass.myrsdirectoryfav.getString(3);
    }
    /**
     * Opens a compose dialog addressed to the resident last stored in UserID_To, which is the
     * fullName column. Callers must set UserID_To first, through fijarposition or an inline cursor
     * move.
     */
    private void message(){
        LayoutInflater li = LayoutInflater.from(getContext()) ;
        // The inflated view is kept in the myviewcq field so the SEND handler, which runs later,
        // can read the message box from it.
        myviewcq = li.inflate(R.layout.replymessage, null);

        TextView txtto =  (TextView) myviewcq.findViewById(R.id.txtto);
        txtto.setText(TorlezaClass.UserID_To);

        AlertDialog.Builder aleat = new AlertDialog.Builder(this.getContext());
        aleat.setTitle("Send Message");
        aleat.setView(myviewcq);
        aleat.setCancelable(true);
        // This placeholder listener is replaced after show() below. Going through getButton keeps
        // the default listener from dismissing the dialog automatically, so this code decides when
        // to dismiss.
        aleat.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        aleat.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog ad = aleat.create();

        // getButton is called only after show(), once the dialog's buttons exist.
        ad.show();
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick ( View view) {
                // The typed text goes into the static BodyMessage, and successSendMessage is reset
                // to "0" before process 44 starts, so that flag starts out cleared for this send.
                // The dialog closes right away without waiting for the result.
                EditText edxtxtmsg = (EditText)   myviewcq.findViewById(R.id.txtmessage);
                TorlezaClass.BodyMessage=edxtxtmsg.getText().toString();
                myTorlezaClass.successSendMessage="0";
                myTorlezaClass.iniciarproceso(44);
                ad.dismiss();
            }
        });

    }
    /**
     * Swaps the view in R.id.fragment_container. If the manager already holds a fragment with the
     * same tag, that instance is reused; otherwise a new one is built from the class name.
     * commit() schedules the transaction, so the swap happens after the current callback returns.
     */
    private void replaceFragment(String className, String tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), className);
        }
        fm.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }
    /**
     * Adds or removes one resident in the favourites string and sends the whole new string to the
     * server. The string is a run of bracketed user IDs. For example, "[7][12]" with ID "9" and
     * yesno true becomes "[7][12][9]". With ID "12" and yesno false it becomes "[7]". The brackets
     * stop "[1]" from matching inside "[12]". Adding an ID that is already present, or removing
     * one that is absent, sends the string unchanged.
     */
    private void setResidentDirectoryFavorite(String ID, boolean yesno) {
        String LUserID = "";
        // The current string is read from the first lfavoritos entry, which ConsultaDirectory
        // fills. If that list is empty, the edit starts from an empty string.
        if ( TorlezaClass.lfavoritos.size() > 0) {
            LUserID = TorlezaClass.lfavoritos.get(0).get("userID");
        }

        String value = "[" + ID + "]";
        if (yesno) {
            if (!LUserID.contains(value)) {
                LUserID = LUserID + value;
            }
        } else {
            if (LUserID.contains(value)) {
                LUserID = LUserID.replace(value, "");
            }
        }
        final String finalLUserID = LUserID;

        // The query values are inserted with String.format and no URL encoding. The brackets in
        // the favourites list therefore reach the request exactly as built here, and the getDate()
        // value is sent as the flag parameter.
        String url = String.format("%ssystem/setUserDirectoryFavorites.aspx?userID=%s&favorites=%s&flag=%s",
                TorlezaClass.PROJECT_URL,TorlezaClass.UserID, finalLUserID,myTorlezaClass.getDate());

        var call = Globals.restAPI.getReservationActivities(url);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            StringReader reader = null;
                            try {
                                reader = new StringReader(response.body().string());
                                Globals.globalmainDirectoryFavority = new Persister().read(mainDirectoryFavority.class, reader);
                                // When the server reports success == 1, the whole directory is
                                // reloaded, so the changed resident moves between the favourites
                                // and non-favourites lists. Parse errors are printed, and network
                                // failures reach the empty onFailure, so in both cases the lists
                                // stay as they were.
                                if (Globals.globalmainDirectoryFavority.success == 1) {
                                    ConsultaDirectory();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the local directory in two chained requests. The second request starts only from
     * inside the first one's success branch. First the favourites string is fetched into
     * lfavoritos. Then the residents list is fetched, the DIRECTORY table is refilled, and myInfo
     * and onlistview run. Both requests are asynchronous, so the method returns before any data
     * arrives, and it always returns false.
     */
    public boolean ConsultaDirectory() {
        String url = String.format("%ssystem/getUserDirectoryFavorites.aspx?userID=%s&flag=%s",
                TorlezaClass.PROJECT_URL,TorlezaClass.UserID,myTorlezaClass.getDate());
        System.out.println("urlDirectory :"+url);
        var urlapi = Globals.restAPI.getReservationActivities(url);
        try {
            // lfavoritos is cleared before the request is queued, so until the response arrives it
            // is empty and SpecialAdapterF skips its row extras.
            TorlezaClass.lfavoritos.clear();
            urlapi.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> urlapi, Response<ResponseBody> response) {
                    StringReader reader = null;
                    try {
                        if (response.isSuccessful()) {
                            reader = new StringReader(response.body().string());
                            Globals.globalmainDirectoryF = new Persister().read(mainDirectoryFavority.class, reader);
                            if (Globals.globalmainDirectoryF.success == 1) {
                                // At most one entry is added: a map whose "userID" key holds the
                                // whole bracketed favourites string. A success flag other than 1,
                                // or a null favourites value, leaves lfavoritos empty, and every
                                // resident below is then tagged "2".
                                if (Globals.globalmainDirectoryF.favorites != null) {


                                    HashMap<String, String> item = new HashMap<String, String>();
                                    item.put("userID", Globals.globalmainDirectoryF.favorites.toString());
                                    TorlezaClass.lfavoritos.add(item);
                                }
                            }



                            // The residents request is sent whenever the favourites response was
                            // an HTTP success, even if its success flag was not 1.
                            String urldirectory = String.format("%ssystem/getResidentsDirectory.aspx?flag=%s",
                                    TorlezaClass.PROJECT_URL,myTorlezaClass.getDate());
                            System.out.println("urlreservation_facility :"+urldirectory);
                            var call = Globals.restAPI.getReservationActivities(urldirectory);


                            try {
                                myTorlezaClass.opendb();
                                // The table is emptied before the residents request is queued. If
                                // that request fails or its XML does not parse, DIRECTORY stays
                                // empty until a later load succeeds.
                                myTorlezaClass.db2.execSQL("DELETE FROM DIRECTORY");
                                call.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        StringReader reader = null;
                                        try {

                                            // The body is read without an isSuccessful check. A
                                            // body that is missing or does not parse raises an
                                            // exception, which the catch below prints.
                                            reader = new StringReader(response.body().string());
                                            Globals.globalMainDirectory = new Persister().read(mainDirectory.class, reader);
                                            if (Globals.globalMainDirectory.success == 1) {
                                                if (Globals.globalMainDirectory.item != null) {
                                                    for (itemDirectory cpvv : Globals.globalMainDirectory.item) {
                                                        ContentValues rowValues = new ContentValues();

                                                        // Every field is stored as text through
                                                        // String.valueOf, so a null field becomes the
                                                        // literal text "null". The adapters rely on this
                                                        // when they test phone.equals("null").
                                                        rowValues.put("directoryID", String.valueOf(cpvv.directoryID));
                                                        rowValues.put("userID", String.valueOf(cpvv.userID));
                                                        rowValues.put("calls", String.valueOf(cpvv.calls));
                                                        rowValues.put("msg", String.valueOf(cpvv.msg));
                                                        rowValues.put("shareResidence", String.valueOf(cpvv.shareResidence));
                                                        rowValues.put("shareEmail", String.valueOf(cpvv.shareEmail));
                                                        rowValues.put("shareTelephone", String.valueOf(cpvv.shareTelephone));
                                                        rowValues.put("shareCellPhone", String.valueOf(cpvv.shareCellPhone));
                                                        rowValues.put("fullname", String.valueOf(cpvv.fullName));
                                                        rowValues.put("residence", String.valueOf(cpvv.residence));
                                                        rowValues.put("phone", String.valueOf(cpvv.phone));
                                                        rowValues.put("devices", String.valueOf(cpvv.devices.devices));
                                                        rowValues.put("deviceAPI", String.valueOf(cpvv.devices.deviceAPI));
                                                        // Each resident is tagged "1" if the bracketed form
                                                        // of its userID occurs in any favourites entry, and
                                                        // "2" otherwise. For example, favourites "[7][12]"
                                                        // tags userID 12 as "1" and userID 1 as "2". The
                                                        // list queries split rows on this tag.
                                                        String type="2";
                                                        for (int i = 0; i < TorlezaClass.lfavoritos.size(); i++) {
                                                            if (TorlezaClass.lfavoritos.get(i).get("userID").contains("[" + cpvv.userID + "]")) {
                                                                type="1";
                                                            }
                                                        }
                                                        rowValues.put("favority", type);

                                                        // rowValues is cleared after each insert, but a new
                                                        // ContentValues is created on every loop pass
                                                        // anyway, so no values carry over between residents.
                                                        myTorlezaClass.db2.insert("DIRECTORY", null, rowValues);
                                                        rowValues.clear();
                                                    }

                                                }

                                                // myInfo must run before the lists are bound: it
                                                // reads the user's own row from the rows just
                                                // inserted. onlistview then excludes that same row
                                                // from both lists.
                                                myInfo();
                                                onlistview();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                            }



                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }
    /**
     * Loads the user's phone numbers into TorlezaClass.lmyphone and counts the non-empty ones into
     * TotalPhones. The request is asynchronous, so the list is empty while it is in flight, and
     * the method always returns false. A failed request leaves the list empty and TotalPhones
     * unchanged.
     */
    public boolean getUserPhones() {
        String url = String.format("%ssystem/getUserPhoneNumbers.aspx?userID=%s",
                TorlezaClass.PROJECT_URL,TorlezaClass.UserID);
        System.out.println("urlreservation_facility :"+url);
        var urlapi = Globals.restAPI.getReservationActivities(url);
        try {
            TorlezaClass.lmyphone.clear();
            urlapi.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> urlapi, Response<ResponseBody> response) {
                    StringReader reader = null;
                    try {
                        if (response.isSuccessful()) {
                            reader = new StringReader(response.body().string());
                            // The third argument false makes the Simple XML Persister non-strict,
                            // so XML elements without a matching field in mainMyphone are skipped
                            // instead of causing an error.
                            Globals.globalMainMyphone = new Persister().read(mainMyphone.class, reader,false);
                            if (Globals.globalMainMyphone.success == 1) {
                                if (Globals.globalMainMyphone.item != null) {
                                    for (itemPhone usrPh : Globals.globalMainMyphone.item) {

                                        HashMap<String, String> item = new HashMap<String, String>();
                                        item.put("id", String.valueOf(usrPh.id));
                                        // Ids "1" to "4" each get a label from consultaresource by
                                        // a fixed resource key. Any other id gets an empty label.
                                        String MyName = "";
                                        if (String.valueOf(usrPh.id).equals("1")){
                                            MyName= myTorlezaClass.consultaresource("3708");
                                        }else if (String.valueOf(usrPh.id).equals("2")){
                                            MyName= myTorlezaClass.consultaresource("131");
                                        }else if (String.valueOf(usrPh.id).equals("3")){
                                            MyName= myTorlezaClass.consultaresource("130");
                                        }else if (String.valueOf(usrPh.id).equals("4")){
                                            MyName= myTorlezaClass.consultaresource("2587");
                                        }


                                        item.put("type", MyName);
                                        // A null phone turns into the text "null" through
                                        // String.valueOf, and it is stored here as an empty string
                                        // so the count below skips it.
                                        if (String.valueOf(usrPh.phone).equals("null")) {
                                            item.put("phone", "");
                                        } else {
                                            item.put("phone",String.valueOf(usrPh.phone));
                                        }

                                        TorlezaClass.lmyphone.add(item);
                                    }
                                }

                                // Example: stored phones "5551", "", "" and "7770" give
                                // TotalPhones 2. The count is recomputed from zero on each
                                // successful response, so repeated loads do not add up.
                                TorlezaClass.TotalPhones = 0;
                                for (int i= 0; i < TorlezaClass.lmyphone.size(); i++) {
                                    if (TorlezaClass.lmyphone.get(i).get("phone").length() > 0) {
                                        TorlezaClass.TotalPhones = TorlezaClass.TotalPhones + 1;
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads the signed-in user's own DIRECTORY row into the static my* sharing fields. The cursor
     * column order is _id, userID, shareEmail, shareCellPhone, shareResidence, phone, devices,
     * deviceAPI, calls, msg, shareTelephone, and the index numbers below follow that order. db2
     * must already be open, as it is when ConsultaDirectory calls this.
     */
    public void myInfo() {
        String sql = String.format("Select directoryID as _id, userID,  shareEmail,  shareCellPhone, shareResidence, phone , devices, deviceAPI,calls,msg,shareTelephone  from DIRECTORY where  userID='%s'  ",
                TorlezaClass.UserID);
        // The previous cursor is closed before it is replaced, so repeated reloads do not keep old
        // cursors open.
        if (TorlezaClass.myrsinfo != null) TorlezaClass.myrsinfo.close();
        TorlezaClass.myrsinfo = myTorlezaClass.db2.rawQuery(sql, null);
        // When the user has no row, the my* fields keep whatever values they had before, and
        // shareName is not set.
        if (TorlezaClass.myrsinfo.getCount()>0) {
            if (TorlezaClass.myrsinfo.moveToFirst()) {
                Cursor rs =TorlezaClass.myrsinfo;
                TorlezaClass.shareName="1";
                TorlezaClass.mycalls =rs.getString(8);
                TorlezaClass.mymsg =rs.getString(9);
                TorlezaClass.myphone =rs.getString(5);
                TorlezaClass.myshareEmail =rs.getString(2);
                TorlezaClass.myshareCellPhone =rs.getString(3);
                TorlezaClass.myshareTelephone =rs.getString(10);
                TorlezaClass.myshareResidence =rs.getString(4);
            }
        }

    }

    /**
     * Handles the long-press menu that onCreateView registers for the non-favourite list. Both
     * choices show a confirmation first. Any other menu id is passed to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch(item.getItemId()) {
            case R.id.edit:
                AlertDialog.Builder builderedit = new AlertDialog.Builder(this.getContext());
                builderedit.setMessage("Are you sure you want to modify?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // EditMode is set before the swap so AddVisitorFragment can see it
                                // when it loads.
                                TorlezaClass.EditMode=true;
                                replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();

                            }
                        });
                AlertDialog alert = builderedit.create();
                alert.show();
                return true;

            case R.id.delete:

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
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
                AlertDialog alert1 = builder.create();
                alert1.show();

                return true;
            default:
                return super.onContextItemSelected((MenuItem) item);
        }
    }

    /**
     * Inflates R.menu.context_menu each time a row of a registered list is long-pressed.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is handed to the helper before any other helper call in this method.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.directory_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_directory);
        lv_fav = (ListView) view.findViewById(R.id.lv_fav);
        search = (ImageView) view.findViewById(R.id.search);
        settings = (ImageView) view.findViewById(R.id.settings);
        edtxtbusqueda = (EditText) view.findViewById(R.id.edtxtbusqueda);
        lblResidentDirectory = (TextView) view.findViewById(R.id.lblResidentDirectory);
        lblMyFriends = (TextView) view.findViewById(R.id.lblMyFriends);
        myTorlezaClass.setupTitulo(lblResidentDirectory, myTorlezaClass.consultaresource("4402"));
        myTorlezaClass.setupTitulo(lblMyFriends,myTorlezaClass.consultaresource("4403"));
        TorlezaClass.user_URL_PC=myTorlezaClass.ConsultarVariable("user_URL_PC");
        final ImageView mImage = new ImageView(this.getContext());
        lyfav=(LinearLayout) view.findViewById(R.id.lyfav);
        // The favourites block starts hidden, and onlistview shows it only when the favourites
        // query returns rows.
        lyfav.setVisibility(View.GONE);

        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        try {
            // The background image URL is the project URL plus a file name from
            // background3Content. The image is loaded synchronously inside this method.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s",
                    TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            try (InputStream in = url.openConnection().getInputStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                Drawable background = new BitmapDrawable(this.getResources(), bmp);
                mConstraintLayout.setBackgroundDrawable(background);
            }
        } catch (Exception e) {
            // Used only when fetching or opening the background image raises an exception.
            // BG_HEX_Color must hold 6 or 8 hex digits without the '#'.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        TorlezaClass.ModuloActivo="DirectoryFragment";

        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        // A velo3Content of "0" hides the tinted overlay. Any other value shows it. The colour
        // string joins alpha and RGB hex, so vail_Alpha "80" with vail_HEX_Color "000000" gives
        // "#80000000", a half-transparent black. A malformed result makes Color.parseColor throw,
        // and nothing here catches it.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }


        // Both loads are queued at the same time, and the lists stay empty until the directory
        // responses arrive and onlistview runs.
        ConsultaDirectory();
        getUserPhones();

        // Every text change reruns the search, so the non-favourite list is requeried on each
        // keystroke.
        edtxtbusqueda.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String buscar = edtxtbusqueda.getText().toString().trim();
                busqueda();

            }

        });


        // The search icon reruns the same search as typing, which is useful after the lists have
        // been reloaded.
        search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                String buscar = edtxtbusqueda.getText().toString().trim();
                busqueda();
            }});
        settings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The settings screen replaces this fragment in the same container. It is looked
                // up and stored under the tag "DirectoryFragment".
                replaceFragment(DirectorySettingFragment.class.getName(), "DirectoryFragment");
            }});
        // Only the non-favourite list gets the long-press menu.
        registerForContextMenu(lv);
        return view;
    }

    /**
     * Binds both lists from DIRECTORY and leaves out the user's own row. Column order, shared by
     * both queries: 0 _id, 1 userID, 2 inicial, 3 fullName, 4 residence, 5 favority, 6 shareEmail,
     * 7 shareCellPhone, 8 shareResidence, 9 phone, 10 devices, 11 deviceAPI, 12 calls, 13 msg. The
     * adapters and click handlers read these indices by number. Because each query fixes favority
     * to one value, its sort comes down to fullname.
     */
    public void onlistview() {
        myTorlezaClass.opendb();
        // inicial is the first character of fullName, shown as the row's initial. The user ID is
        // inserted with String.format, so it is compared as quoted text.
        String sql = String.format("Select directoryID as _id, userID, substr(fullName,1,1) as inicial, fullName, residence, favority, shareEmail,  shareCellPhone, shareResidence, phone , devices, deviceAPI,calls,msg  from DIRECTORY where favority='2' and userID<>'%s' order by favority asc, fullname asc ",
                TorlezaClass.UserID);
        // The old cursor is closed before the new adapter is set, and the new adapter replaces the
        // one still pointing at it.
        if (TorlezaClass.myrsdirectory != null) TorlezaClass.myrsdirectory.close();
        TorlezaClass.myrsdirectory = myTorlezaClass.db2.rawQuery(sql, null);
        SimpleCursorAdapter adapter = new SpecialAdapterD(this.getContext(), R.layout.list_directory, TorlezaClass.myrsdirectory,
                new String[] {"_id", "fullName", "residence", "inicial"},
                new int[] {R.id.txt_directoryID, R.id.txt_fullname, R.id.txt_residence, R.id.txt_inicial});
        adapter.setViewBinder(myViewBinder2);
        lv.setAdapter(adapter);


        String sqlF = String.format("Select directoryID as _id, userID, substr(fullName,1,1) as inicial, fullName, residence, favority, shareEmail,  shareCellPhone, shareResidence, phone , devices, deviceAPI,calls,msg from DIRECTORY where favority='1' and userID<>'%s' order by favority asc, fullname asc ",
                TorlezaClass.UserID);
        if (TorlezaClass.myrsdirectoryfav != null) TorlezaClass.myrsdirectoryfav.close();
        TorlezaClass.myrsdirectoryfav = myTorlezaClass.db2.rawQuery(sqlF, null);
        SimpleCursorAdapter adapterF = new SpecialAdapterF(this.getContext(), R.layout.list_directoryfav, TorlezaClass.myrsdirectoryfav,
                new String[] {"_id", "fullName", "residence", "inicial"},
                new int[] {R.id.txt_directoryID, R.id.txt_fullname, R.id.txt_residence, R.id.txt_inicial});
        adapterF.setViewBinder(myViewBinder3);
        // The favourites section is visible only when at least one row is tagged "1".
        if (TorlezaClass.myrsdirectoryfav.getCount()> 0){
            lyfav.setVisibility(View.VISIBLE);
        }else{
            lyfav.setVisibility(View.GONE);
        }
        lv_fav.setAdapter(adapterF);
    }
    /**
     * Filters the non-favourite list with bound LIKE parameters, so the search text needs no
     * quoting. For example, "ap" becomes "%ap%" and matches any residence or full name containing
     * "ap". SQLite's LIKE ignores ASCII case here. Empty text lists all non-favourites. The
     * favourites list is not touched.
     */
    public void onlistview2(final String buscar) {
        String sql;
        SimpleCursorAdapter adapter;
        myTorlezaClass.opendb();
        if (TorlezaClass.myrsdirectory != null) TorlezaClass.myrsdirectory.close();
        if (buscar.length()>0) {
            sql="Select directoryID as _id, userID, substr(fullName,1,1) as inicial, fullName, residence, favority, shareEmail,  shareCellPhone, shareResidence, phone, devices, deviceAPI,calls,msg from DIRECTORY  where  favority='2' and (residence  like  ? or fullname like ?) and userID<>? order by favority asc, fullname asc ";
            TorlezaClass.myrsdirectory = myTorlezaClass.db2.rawQuery(sql, new String[]{String.valueOf("%"+buscar+"%"), String.valueOf("%"+buscar+"%"),TorlezaClass.UserID});
        }else{
            sql="Select directoryID as _id, userID, substr(fullName,1,1) as inicial, fullName, residence, favority, shareEmail,  shareCellPhone, shareResidence, phone, devices, deviceAPI,calls,msg from DIRECTORY  where favority='2' and userID<>? order by favority asc, fullname asc ";
            TorlezaClass.myrsdirectory = myTorlezaClass.db2.rawQuery(sql, new String[]{TorlezaClass.UserID});
        }
        adapter = new SpecialAdapterD(this.getContext(), R.layout.list_directory, TorlezaClass.myrsdirectory,
                new String[] {"_id", "fullName", "residence", "inicial"},
                new int[] {R.id.txt_directoryID, R.id.txt_fullname, R.id.txt_residence, R.id.txt_inicial}
        );
        adapter.setViewBinder(myViewBinder2);
        lv.setAdapter(adapter);

    }

    /**
     * Callback contract for taps on a row's card and on two buttons. Each method receives the
     * tapped view and its list position.
     */
    public interface OnItemTouchListener
    {
        public abstract void onCardViewTap(View view, int position);
        public abstract void onButton1Click(View view, int position);
        public abstract void onButton2Click(View view, int position);
    }


    /**
     * Returning false makes the adapter use its default binding for every column.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder()
    {
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
            return false;
        }
    };


    /**
     * Returning false leaves every column to SimpleCursorAdapter's default binding, which sets
     * text on TextViews and images on ImageViews. It is attached to the non-favourite list
     * adapter.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder()
    {
        public boolean setViewValue(View view, Cursor cursor, int i)
        {
            boolean onCreateView=false;
            return onCreateView ;
        }
    };
    /**
     * SimpleAdapter over a list of string maps. getView adds nothing to the default binding.
     */
    public class SpecialAdapter extends SimpleAdapter {

        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            return v;
        }
    }
    /**
     * Same default-binding pass-through as myViewBinder2, attached to the favourites list adapter.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder3 = new SimpleCursorAdapter.ViewBinder()
    {
        public boolean setViewValue(View view, Cursor cursor, int i)
        {
            boolean onCreateView=false;
            return onCreateView ;
        }
    };
    /**
     * Cursor adapter for the non-favourite list. After the default text binding, it applies each
     * row's sharing flags and attaches the call, message and star handlers.
     */
    public class SpecialAdapterD extends SimpleCursorAdapter {

        public SpecialAdapterD(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // Icons, visibility and click listeners are set each time a row is bound, so recycled
            // row views show the current resident.
            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout_preference = vi.inflate(R.layout.list_directory, null, true);
            }

                // The shared static cursor is the same one this adapter was built on, so moving it
                // here points it at the row being drawn. As a side effect, the devices, deviceAPI,
                // UserID_Directory and UserID_To fields end up holding the last row drawn, not the
                // one the user tapped.
                if (position==-1){
                    TorlezaClass.myrsdirectory.moveToFirst();
                }else{
                    TorlezaClass.myrsdirectory.moveToPosition(position);
                }
                String calls =TorlezaClass.myrsdirectory.getString(12);
                String msg =TorlezaClass.myrsdirectory.getString(13);
                String shareEmail=TorlezaClass.myrsdirectory.getString(6);
                String shareCellPhone =TorlezaClass.myrsdirectory.getString(7);
                String shareResidence =TorlezaClass.myrsdirectory.getString(8);
                String phone =TorlezaClass.myrsdirectory.getString(9);
                TorlezaClass.devices =TorlezaClass.myrsdirectory.getString(10);
                TorlezaClass.deviceAPI =TorlezaClass.myrsdirectory.getString(11);
                TorlezaClass.UserID_Directory=TorlezaClass.myrsdirectory.getString(1);
                TorlezaClass.UserID_To=TorlezaClass.myrsdirectory.getString(3);

                ImageView im_start = (ImageView) v.findViewById(R.id.img_start);
                ImageView im_call = (ImageView) v.findViewById(R.id.img_call);
                ImageView im_email = (ImageView) v.findViewById(R.id.img_email);
                TextView txt_email = (TextView) v.findViewById(R.id.txt_residence);
                TextView txtfullname = (TextView) v.findViewById(R.id.txt_fullname);
                myTorlezaClass.setupTexto(txtfullname, txtfullname.getText().toString());
                myTorlezaClass.setupTexto(txt_email, txt_email.getText().toString());

                im_start.setImageResource(R.mipmap.start);
                // Rows hide the message icon when msg is "0". They hide the call icon when calls
                // is "0" or when the phone was stored as the text "null". They hide the residence
                // text when shareResidence is "0".
                if (msg.equals("0")){
                    im_email.setVisibility(View.GONE);
                }else{
                    im_email.setVisibility(View.VISIBLE);
                }
                if (calls.equals("0")||(phone.equals("null"))){
                    im_call.setVisibility(View.GONE);
                }else{
                    im_call.setVisibility(View.VISIBLE);
                }
                if (shareResidence.equals("0")){
                    txt_email.setVisibility(View.GONE);
                }else{
                    txt_email.setVisibility(View.VISIBLE);
                }

                // Rows are recycled and redrawn in any order, so the handler works out its own row
                // from the clicked view instead of trusting the globals set while drawing.
                // getPositionForView accepts the icon's parent inside the row.
                im_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int pos = lv.getPositionForView((View) view.getParent());

                        if (pos==-1){
                            TorlezaClass.myrsdirectory.moveToFirst();
                        }else{
                            TorlezaClass.myrsdirectory.moveToPosition(pos);
                        }
                        String phone =TorlezaClass.myrsdirectory.getString(9);
                        TorlezaClass.UserID_Directory=TorlezaClass.myrsdirectory.getString(1);
                        TorlezaClass.UserID_To=TorlezaClass.myrsdirectory.getString(3);
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel: "+phone));
                        startActivity(intent);
                    }
                });
                im_email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The cursor is positioned and UserID_To set before message() runs, so the
                        // dialog shows the clicked resident.
                        int pos = lv.getPositionForView((View) view.getParent());
                        fijarposition(pos);
                        message();
                    }
                });
                // The star on a non-favourite row adds that resident to the favourites (true). A
                // successful server reply reloads the lists.
                im_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = lv.getPositionForView((View) view.getParent());
                        fijarposition(pos);
                        setResidentDirectoryFavorite(TorlezaClass.UserID_Directory, true);
                    }
                });

            return v;
        }
    }
    /**
     * Cursor adapter for the favourites list. It binds like SpecialAdapterD but uses the favourite
     * star icon and rounded row background, and its star removes the resident from the favourites.
     */
    public class SpecialAdapterF extends SimpleCursorAdapter {

        public SpecialAdapterF(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                View layout_preference = vi.inflate(R.layout.list_directoryfav, null, true);
            }
                // The row extras and handlers are set only while lfavoritos holds the loaded
                // favourites string. When it is empty, for example during a reload, rows keep only
                // their default text binding.
                if (TorlezaClass.lfavoritos.size()>0) {
                    if (position == -1) {
                        TorlezaClass.myrsdirectoryfav.moveToFirst();
                    } else {
                        TorlezaClass.myrsdirectoryfav.moveToPosition(position);
                    }
                    String calls = TorlezaClass.myrsdirectoryfav.getString(12);
                    String msg = TorlezaClass.myrsdirectoryfav.getString(13);
                    String shareEmail = TorlezaClass.myrsdirectoryfav.getString(6);
                    String shareCellPhone = TorlezaClass.myrsdirectoryfav.getString(7);
                    String shareResidence = TorlezaClass.myrsdirectoryfav.getString(8);
                    String phone = TorlezaClass.myrsdirectoryfav.getString(9);
                    TorlezaClass.UserID_Directory = TorlezaClass.myrsdirectoryfav.getString(1);
                    TorlezaClass.UserID_To = TorlezaClass.myrsdirectoryfav.getString(3);

                    ImageView im_start = (ImageView) v.findViewById(R.id.img_start);
                    ImageView im_call = (ImageView) v.findViewById(R.id.img_call);
                    ImageView im_email = (ImageView) v.findViewById(R.id.img_email);
                    TextView txt_email = (TextView) v.findViewById(R.id.txt_residence);
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.lyfondo);
                    TextView txtfullname = (TextView) v.findViewById(R.id.txt_fullname);
                    myTorlezaClass.setupTexto(txtfullname,txtfullname.getText().toString());
                    myTorlezaClass.setupTexto(txt_email,txt_email.getText().toString());
                    // startt and esquinas_redondeadas_fav set these rows apart from the
                    // non-favourite rows, which use the start icon.
                    im_start.setImageResource(R.mipmap.startt);
                    ll.setBackgroundResource(R.drawable.esquinas_redondeadas_fav);
                    if (msg.equals("0")) {
                        im_email.setVisibility(View.GONE);
                    } else {
                        im_email.setVisibility(View.VISIBLE);
                    }
                    if (calls.equals("0") || (phone.equals("null"))) {
                        im_call.setVisibility(View.GONE);
                    } else {
                        im_call.setVisibility(View.VISIBLE);
                    }
                    if (shareResidence.equals("0")) {
                        txt_email.setVisibility(View.GONE);
                    } else {
                        txt_email.setVisibility(View.VISIBLE);
                    }
                    im_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The position comes from lv_fav, not lv, because the handler reads
                            // the favourites cursor.
                            int pos = lv_fav.getPositionForView((View) view.getParent());

                            if (pos == -1) {
                                TorlezaClass.myrsdirectoryfav.moveToFirst();
                            } else {
                                TorlezaClass.myrsdirectoryfav.moveToPosition(pos);
                            }
                            String phone = TorlezaClass.myrsdirectoryfav.getString(9);
                            TorlezaClass.UserID_Directory = TorlezaClass.myrsdirectoryfav.getString(1);
                            TorlezaClass.UserID_To = TorlezaClass.myrsdirectoryfav.getString(3);
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel: " + phone));
                            startActivity(intent);
                        }
                    });
                    im_email.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int pos = lv_fav.getPositionForView((View) view.getParent());
                            if (pos == -1) {
                                TorlezaClass.myrsdirectoryfav.moveToFirst();
                            } else {
                                TorlezaClass.myrsdirectoryfav.moveToPosition(pos);
                            }
                            TorlezaClass.UserID_Directory = TorlezaClass.myrsdirectoryfav.getString(1);
                            TorlezaClass.UserID_To = TorlezaClass.myrsdirectoryfav.getString(3);
                            message();
                        }
                    });
                    // The star on a favourite row removes that resident (false). Once the server
                    // confirms, the reload moves the row back to the main list.
                    im_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = lv_fav.getPositionForView((View) view.getParent());
                            if (pos == -1) {
                                TorlezaClass.myrsdirectoryfav.moveToFirst();
                            } else {
                                TorlezaClass.myrsdirectoryfav.moveToPosition(pos);
                            }
                            TorlezaClass.UserID_Directory = TorlezaClass.myrsdirectoryfav.getString(1);
                            TorlezaClass.UserID_To = TorlezaClass.myrsdirectoryfav.getString(3);
                            setResidentDirectoryFavorite(TorlezaClass.UserID_Directory, false);
                        }
                    });
                }


            // The row view is returned whether or not the extras above were applied.
            return v;
        }
    }

}
