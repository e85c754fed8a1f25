/*
 * Shows the resident's visitors from the local database in a list, switches between current and
 * past visitors, and sends row actions to an add/edit screen or to a dialog that offers to dial
 * the concierge. onCreateView builds the screen, loads the background and menu icon over the
 * network, and wires the list, swipe and button listeners. onlistview runs when the past toggle
 * changes; it runs one of two SQL queries and binds the result to SpecialAdapterVisitors. Choosing
 * a row runs fijarpositionvisitor, which copies ids from the list cursor into static TorlezaClass
 * fields, then viewDatos, which loads that visitor's detail cursor. The list cursor in
 * TorlezaClass.myrsvisitors must therefore be set before any row action runs, and the edit screen
 * reads what these steps leave in those shared fields.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.NetworkOnMainThreadException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import com.torleza.vertilincres.residences.app.swipe.SwipeDismissTouchListener;
import com.torleza.vertilincres.residences.app.swipe.ListViewHost;

public class VisitorsFragment extends Fragment {

    View view;
    ListView lv;
    LinearLayout ly;
    /**
     * Static, so the long-pressed or deleted row position outlives this fragment instance and is
     * shared with any code that reads VisitorsFragment.mypos.
     */
    public static int mypos=-1;
    TextView textView22;
    ImageView icon;
    /**
     * Selects which query onlistview runs: false lists rows whose ACCESS_DESCRIPTION is not 'Past
     * Visitor', true lists rows that are. It starts false and flips on each btnPast tap.
     */
    boolean past=false;
    Button btnPast;
    Button btn_addVisitor;
    private CoordinatorLayout mConstraintLayout;
    /**
     * Helper that holds the database handle, string resources, phone lookups and styling. This
     * fragment creates its own instance, but most of the state it exchanges is in static
     * TorlezaClass fields.
     */
    private TorlezaClass myTorlezaClass=new TorlezaClass();
    private ProgressDialog dialog;
    private ConstraintLayout velo;
    private Handler handler;
    /**
     * Returning false from setViewValue tells SimpleCursorAdapter to do its default binding for
     * every column, so this binder leaves the cursor-to-view mapping unchanged.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {
        public boolean setViewValue(View view, Cursor cursor, int handler) {
            return false;
        }
    };


    /**
     * Groups a row's text views by role. SpecialAdapterVisitors.getView fills one per call from
     * freshly found views.
     */
    private class ViewHolder {
        protected TextView undo;
        private ImageView iv;
        protected TextView tvname;
        protected TextView tvdelete;
        protected TextView status;
        protected TextView from;
        protected TextView photo;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.visitors_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_visitors);
        ly = view.findViewById(R.id.lynotification);
        icon = view.findViewById(R.id.imageView4);
        ImageView im = new ImageView(getContext());
        mConstraintLayout = view.findViewById(R.id.container);
        textView22 = view.findViewById(R.id.textView22);
        myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4325"));
        myTorlezaClass.ModuloActivo = "VisitorsFragment";
        String telefono = myTorlezaClass.consultaphone(TorlezaClass.DEPARTMENT_CONCIERGE);
        // Background image is loaded from the project server; fall back to a plain color
        try {
            // The URL is PROJECT_URL followed by the backgrounds folder and the file name in
            // background3Content, so PROJECT_URL must end with a slash for the path to join
            // correctly.
            String picpath = String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);
            InputStream is = new URL(picpath).openConnection().getInputStream();
            Bitmap bMap = BitmapFactory.decodeStream(is);
            is.close();

            Drawable bg = new BitmapDrawable(getResources(), bMap);
            mConstraintLayout.setBackgroundDrawable(bg);

        } catch (IOException | NetworkOnMainThreadException e) {
            // If the download throws IOException or NetworkOnMainThreadException, the container
            // gets the plain color instead. BG_HEX_Color must be 6 or 8 hex digits, or
            // Color.parseColor throws IllegalArgumentException.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        velo = view.findViewById(R.id.velo);
        // The overlay is hidden only when velo3Content is exactly "0". Any other value shows it,
        // tinted with alpha and color joined after "#". For example, an alpha of "80" and a color
        // of "000000" give "#80000000", a half-transparent black.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color));


        }
        // Find the icon name of the "visitors" menu entry
        String nameIcon="";
        // Scans the menu maps for the first entry whose Target is "visitors". Every map before the
        // match needs a Target key, or a.equals throws a NullPointerException.
        for (int i = 0; i < TorlezaClass.lmenu2.size(); i++) {
            String a = TorlezaClass.lmenu2.get(i).get("Target");



            if(a.equals("visitors")) {

                String b = TorlezaClass.lmenu2.get(i).get("Icon");
                // Keeps the text after the first space of the Icon value. For example, "fa guests"
                // gives "guests". With no space, indexOf returns -1, so substring(0) keeps the
                // whole string.
                nameIcon= b.substring(b.indexOf(" ")+1);

                break;
            }


        }
        ImageView im2 = new ImageView(getContext());
        try {
            // If no menu entry matched, nameIcon stays empty and only ".png?flag=now()" follows
            // the folder path. A failed download leaves the icon without a background, since the
            // catch only logs.
            String picpath = String.format("%smobile/graphics/buttons_80x80/%s",TorlezaClass.PROJECT_URL,nameIcon+".png?flag=now()");
            InputStream is = new URL(picpath).openConnection().getInputStream();
            Bitmap bMap = BitmapFactory.decodeStream(is);
            is.close();
            Drawable bg = new BitmapDrawable(getResources(), bMap);
            icon.setBackgroundDrawable(bg);

        } catch (IOException | NetworkOnMainThreadException e) {
            e.printStackTrace();
        }
        lv.setOnItemLongClickListener(listContentOnItemLongClickListener);
        myTorlezaClass.iniciarproceso(8);
        // The swipe listener wraps the list through ListViewHost. canDismiss allows a swipe on
        // every position, and onDismiss does nothing, so a swipe only leaves a pending dismiss for
        // onItemClick to undo or process.
        SwipeDismissTouchListener<ListViewHost> touchListener = new SwipeDismissTouchListener<ListViewHost>(new ListViewHost(lv), new SwipeDismissTouchListener.DismissCallbacks<ListViewHost>() {
            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(ListViewHost view, int position) {

            }
        });
        lv.setOnTouchListener(touchListener);
        // getScrollListener's result is cast to AbsListView.OnScrollListener, so it must implement
        // that interface or the cast throws ClassCastException when the view is created.
        lv.setOnScrollListener((AbsListView.OnScrollListener) touchListener.getScrollListener());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // A tap while a swipe dismiss is pending only undoes that dismiss. It does not
                // open the row's dialog or edit screen.
                if (touchListener.hasPendingDismisses()) {
                    touchListener.undoPendingDismiss();
                } else {
                    // When CONNECT_USES_VISITORS is "1", the tap opens a dialog with a call button
                    // instead of the edit screen. Any other value, including "", goes to
                    // AddVisitorFragment in edit mode.
                    if(TorlezaClass.CONNECT_USES_VISITORS.equals("1")){
                        View myDialog = LayoutInflater.from(getContext())
                                .inflate(R.layout.dialogvisitors, null);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setView(myDialog);
                        builder.setCancelable(true);
                        TextView tv_message = (TextView) myDialog.findViewById(R.id.lblinfo);
                        Button btnCancel = (Button) myDialog.findViewById(R.id.btnCancel);
                        Button btnSubmit = (Button) myDialog.findViewById(R.id.btnSubmit);
                        // An empty resource falls back to built-in English text. consultaresource
                        // is called twice per label: once to test for empty and once to use the
                        // value.
                        tv_message.setText(myTorlezaClass.consultaresource("4630").equals("")?"To edit or remove your guest from the list, please contact us by clicking the button below":myTorlezaClass.consultaresource("4630"));
                        btnSubmit.setText(myTorlezaClass.consultaresource("4309").equals("")?"Call Us":myTorlezaClass.consultaresource("4309"));
                        final AlertDialog ad = builder.create();

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ad.dismiss();

                            }
                        });
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call. Every "^" is removed from the concierge
                                // number first. telefono was read once when the view was created.
                                intent.setData(Uri.parse("tel: "+telefono.replace("^","")));
                                startActivity(intent);
                                ad.dismiss();


                            }
                        });
                        ad.show();
                    }else {
                        // Copies the tapped row's ids into TorlezaClass and loads its detail
                        // cursor before the edit screen opens, since AddVisitorFragment is shown
                        // with EditMode true.
                        fijarpositionvisitor(position);
                        TorlezaClass.EditMode = true;
                        replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                    }
                }
                // This branch runs only when the view passed to onItemClick has the txt_undo id.
                // It asks for confirmation, then uses the same connect-or-edit choice as the tap
                // path.
                if(view.getId() == R.id.txt_undo)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Are you sure you want to modify?").setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                     // Here the choice depends on myTorlezaClass.usesConnect(),
                                     // while the plain tap path checks CONNECT_USES_VISITORS
                                     // directly.
                                     if(myTorlezaClass.usesConnect()) {
                                            View myDialog = LayoutInflater.from(getContext())
                                                    .inflate(R.layout.dialogvisitors, null);
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                            builder.setView(myDialog);
                                            builder.setCancelable(true);
                                            TextView tv_message = (TextView) myDialog.findViewById(R.id.lblinfo);
                                            Button btnCancel = (Button) myDialog.findViewById(R.id.btnCancel);
                                            Button btnSubmit = (Button) myDialog.findViewById(R.id.btnSubmit);
                                            tv_message.setText(myTorlezaClass.consultaresource("4630").equals("")?"To edit or remove your guest from the list, please contact us by clicking the button below":myTorlezaClass.consultaresource("4630"));
                                            btnSubmit.setText(myTorlezaClass.consultaresource("4309").equals("")?"Call Us":myTorlezaClass.consultaresource("4309"));
                                           final AlertDialog infoDialog = builder.create();

                                        btnCancel.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                    public void onClick(View v) {
                                                                  infoDialog.dismiss();

                                                            }
                                        });
                                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                                  Intent intent = new Intent(Intent.ACTION_DIAL);
                                                             intent.setData(Uri.parse("tel: "+telefono.replace("^","")));
                                                                    startActivity(intent);
                                                                infoDialog.dismiss();


                                                            }
                                                    });
                                            infoDialog.show();
                                     }else {

                                        fijarpositionvisitor(position);
                                        TorlezaClass.EditMode = true;
                                        replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                                    }

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }



                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // AlertDialog.show does not block, so pending swipe dismisses are processed
                    // right away, while the confirmation dialog is still open and before the user
                    // answers.
                    touchListener.processPendingDismisses();

                }
                // Runs only when the view passed to onItemClick has the txt_delete id.
                // setCancelable(false) means the user must pick Yes or No, because back and
                // outside taps do not close it.
                if (view.getId() == R.id.txt_delete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Are you sure you want to delete?").setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes opens AddVisitorFragment in edit mode without calling
                                    // fijarpositionvisitor, so that screen sees whatever ids the
                                    // last row action left in TorlezaClass.
                                    TorlezaClass.EditMode=true;
                                    replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");

                                }

                            })

                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    touchListener.processPendingDismisses();

                }

            }

        });

        btn_addVisitor = view.findViewById(R.id.btn_addVisitor);
        // The button background is "#" followed by alpha and color, so the two values together
        // must form 6 or 8 hex digits for Color.parseColor.
        btn_addVisitor.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BUTTON_BG_Alpha+TorlezaClass.BUTTON_BG_HEX_Color));
        btn_addVisitor.setTextColor(Color.parseColor("#" + TorlezaClass.BUTTON_TEXT_Color));
        btn_addVisitor.setText(myTorlezaClass.Capi(myTorlezaClass.consultaresource("2026"),TorlezaClass.BUTTON_capitalization));
        btnPast=view.findViewById(R.id.btnPast);
        myTorlezaClass.setupButton(btnPast,myTorlezaClass.consultaresource("4699"));
        // Toggles between current and past visitors
        btnPast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before reloading, so onlistview queries for the new mode.
                // The label then shows resource 4699 in current mode, or resources 1559 and 21207
                // joined by a space in past mode.
                past=!past;
                onlistview(past);
                if(!past){
                    myTorlezaClass.setupButton(btnPast,myTorlezaClass.consultaresource("4699"));
                }else {
                    myTorlezaClass.setupButton(btnPast,myTorlezaClass.consultaresource("1559")+" "+myTorlezaClass.consultaresource("21207"));
                }
            }
        });

        btn_addVisitor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting both ids to "0" and EditMode to false marks a new entry. The row paths
                // instead set the ids from the selected row and EditMode to true.
                TorlezaClass.myVisitorID="0";
                TorlezaClass.myUserID="0";
                TorlezaClass.EditMode=false;
                // Both target classes use the tag "AddVisitor", so replaceFragment's lookup by tag
                // decides which instance is shown.
                if(TorlezaClass.CONNECT_USES_VISITORS.equals("1"))
                replaceFragment(AddVisitorConnectFragment.class.getName(), "AddVisitor");
                else
                replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");



            }
        });
        return view;
    }

    // Reuses an existing fragment with the given tag, or creates a new one
    private void replaceFragment(String className, String tag) {
        // Because the lookup is only by tag, a fragment already registered under the tag is reused
        // even when className names a different class.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null)
            fragment = Fragment.instantiate(getActivity(), className);
        // The transaction is committed without a back-stack entry, so it is not added to the
        // fragment back stack.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    public void onlistview(boolean past)
    {
        String sql="";
        // Both queries are a UNION of three SELECTs over visitors and differ only in whether
        // ACCESS_DESCRIPTION equals or differs from 'Past Visitor'. Each returns UNITID as _id
        // (column 0), NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3, a visitor id (column 4) and
        // USERid (column 5). fijarpositionvisitor reads columns 0, 4 and 5 by index, so the column
        // order must stay as it is.
        if(past)
            sql = String.format("SELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors_1.visitorid, visitors.USERid\n" +
                    "\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and visitors.passid>0 and  visitors.ACCESS_DESCRIPTION='Past Visitor' and visitors_1.visitorid >0\n" +
                    "                UNION\n" +
                    "\n" +
                    "SELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors.visitorid, visitors.USERid\n" +
                    " from visitors\n" +
                    "                WHERE visitors.accessType<>'4' AND\n" +
                    "                              visitors.ACCESS_DESCRIPTION='Past Visitor' and    visitors.visitorid NOT IN (SELECT visitors_1.visitorid\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and visitors.passid>0 and   visitors_1.visitorid >0 IS NOT NULL)\n" +
                    "                                UNION\n" +
                    "                                 \tSELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors.visitorid, visitors.USERid\n" +
                    " from visitors\n" +
                    "                WHERE visitors.accessType='4' AND  NOT EXISTS (SELECT visitors.USERid\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and   visitors.ACCESS_DESCRIPTION='Past Visitor'  and visitors.passid>0 and   visitors_1.visitorid >0);\n" +
                    "\n" +
                    "                group by visitors.UNITID , visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3, visitors.visitorid,\n" +
                    "                visitors.USERid\n");
       else
            sql = String.format("SELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors_1.visitorid, visitors.USERid\n" +
                    "\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and visitors.passid>0 and  visitors.ACCESS_DESCRIPTION<>'Past Visitor' and visitors_1.visitorid >0\n" +
                    "                UNION\n" +
                    "\n" +
                    "SELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors.visitorid, visitors.USERid\n" +
                    " from visitors\n" +
                    "                WHERE visitors.accessType<>'4' AND\n" +
                    "                              visitors.ACCESS_DESCRIPTION<>'Past Visitor' and    visitors.visitorid NOT IN (SELECT visitors_1.visitorid\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and visitors.passid>0 and   visitors_1.visitorid >0 IS NOT NULL)\n" +
                    "                                UNION\n" +
                    "                                 \tSELECT visitors.UNITID as _id, visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3,\n" +
                    "visitors.visitorid, visitors.USERid\n" +
                    " from visitors\n" +
                    "                WHERE visitors.accessType='4' AND  NOT EXISTS (SELECT visitors.USERid\n" +
                    "                FROM     visitors INNER JOIN\n" +
                    "                visitors AS visitors_1 ON visitors.passid = visitors_1.passid\n" +
                    "                WHERE visitors.accessType='4' and   visitors.ACCESS_DESCRIPTION<>'Past Visitor'  and visitors.passid>0 and   visitors_1.visitorid >0);\n" +
                    "\n" +
                    "                group by visitors.UNITID , visitors.NAMEFULL, visitors.ACCESS_DESCRIPTION2, visitors.DESCRIPTION3, visitors.visitorid,\n" +
                    "                visitors.USERid\n");
        myTorlezaClass.opendb();
        Cursor oldVisitors = TorlezaClass.myrsvisitors;
        // The new cursor replaces the shared static one before the old one is closed. The old
        // cursor is kept in oldVisitors so it can be closed after the list has moved to the new
        // adapter.
        TorlezaClass.myrsvisitors = myTorlezaClass.db2.rawQuery(sql, null);
        // Five cursor columns map to five row views in order. The visitor id goes into txtphoto,
        // which getView later compares with "0" to hide the delete action.
        SimpleCursorAdapter adapter = new SpecialAdapterVisitors(getActivity(),
                    R.layout.list_visitors, TorlezaClass.myrsvisitors,
                    new String[]{"_id", "NAMEFULL", "ACCESS_DESCRIPTION2", "DESCRIPTION3", "VISITORID"},
                    new int[]{R.id.txt_unitID, R.id.txt_name, R.id.txt_type, R.id.txtfrom, R.id.txtphoto});
        adapter.setViewBinder(myViewBinder2);
         lv.setAdapter(adapter);
        // Closing only after setAdapter means the list never holds a closed cursor. The first load
        // finds no old cursor and skips the close.
        if (oldVisitors != null)
            oldVisitors.close();
          // Show the "no visitors" notice when the list is empty
          if(TorlezaClass.myrsvisitors.getCount()==0)
          ly.setVisibility(View.VISIBLE);

          else
            ly.setVisibility(View.GONE);

    }
    /**
     * Negative positions are ignored, so TorlezaClass.mypos keeps its last valid value.
     */
    private void fijarposition(int p) {
        if(p>-1)
            TorlezaClass.mypos=p;

    }
private void fijarpositionvisitor(int p)
{
    // -1 selects the first row, and every other value moves to that position. A position past the
    // end makes moveToPosition return false, so the getString calls below need a valid row.
    if(p==-1)
        TorlezaClass.myrsvisitors.moveToFirst();
    else
        TorlezaClass.myrsvisitors.moveToPosition(p);
    // Columns 4, 5 and 0 of the list query are the visitor id, user id and unit id. For example, a
    // row with visitorid 12, USERid 0 and UNITID 305 sets myVisitorID "12", myUserID "0" and
    // Add_unitID "305".
    TorlezaClass.myVisitorID = TorlezaClass.myrsvisitors.getString(4);
    TorlezaClass.myUserID = TorlezaClass.myrsvisitors.getString(5);
    TorlezaClass.Add_unitID = TorlezaClass.myrsvisitors.getString(0);

     // The detail lookup must follow the id copy, because viewDatos builds its query from
     // myVisitorID and myUserID.
     viewDatos();

}
    public void viewDatos()
    {
        String sql="";

        // Both fields are cleared on every call, including calls that return without a query.
        TorlezaClass.Add_receivePackages="";
        TorlezaClass.Add_allowEntrace="";

        // Both ids must parse as integers, or Integer.valueOf throws NumberFormatException. A
        // positive user id selects by USERID whether or not the visitor id is positive. A visitor
        // id alone selects by VISITORID. For example, "12" and "0" give WHERE VISITORID=12, while
        // "0" and "0" leave sql empty.
        if (Integer.valueOf(TorlezaClass.myVisitorID)>0 && Integer.valueOf(TorlezaClass.myUserID)>0)
            sql = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3 from VISITORS\n" +
                    "   WHERE USERID='%s'",TorlezaClass.myUserID);
        else if (Integer.valueOf(TorlezaClass.myVisitorID)>0 )
            sql = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3 " +
                    " from VISITORS   WHERE VISITORID=%s",TorlezaClass.myVisitorID);

        else if(Integer.valueOf(TorlezaClass.myUserID)>0)
            sql = String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3 from VISITORS " +
                    " WHERE USERID='%s'",TorlezaClass.myUserID);


        myTorlezaClass.opendb();



        // With neither id positive there is no query, so the previous detail cursor and passID
        // stay as they were.
        if (sql.equals(""))
            return;
        // The previous detail cursor is closed before the field gets the new one.
        if (TorlezaClass.myrsdetailvisitors != null)
            TorlezaClass.myrsdetailvisitors.close();
      TorlezaClass.myrsdetailvisitors = myTorlezaClass.db2.rawQuery(sql, null);
        TorlezaClass.myrsdetailvisitors.moveToFirst();
        // Column 15 of the detail query is passid. getString expects moveToFirst to have found at
        // least one row.
        TorlezaClass.passID=TorlezaClass.myrsdetailvisitors.getString(15);


    }
    /**
     * Alternate list fed from TorlezaClass.lvisitors. Each map needs the keys UNITID, NAME,
     * ACCESS_DESCRIPTION, FROM and TO.
     */
    public void visitorsonlistview() {


            // Each string key maps to the view id at the same index: UNITID to txt_unitID, through
            // TO to txt_to.
            SpecialAdapter adapter = new SpecialAdapter(getActivity(), TorlezaClass.lvisitors,
                    R.layout.list_visitors2, new String[]{"UNITID", "NAME", "ACCESS_DESCRIPTION", "FROM", "TO"},
                    new int[]{R.id.txt_unitID, R.id.txt_name, R.id.txt_type, R.id.txt_from, R.id.txt_to});

        // This binder returns false for every view, so SimpleAdapter's default text and image
        // binding applies.
        adapter.setViewBinder(myViewBinder);
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * A long press records the position in both places, then registers and opens a context menu on
     * the fragment's root view. Returning true marks the event handled, so no click follows it.
     */
    private ListView.OnItemLongClickListener listContentOnItemLongClickListener =
            new ListView.OnItemLongClickListener(){

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Both the static field on this class and TorlezaClass.mypos take the
                // long-pressed position.
                mypos = position;
                fijarposition(position);
                // Registration runs on every long press before openContextMenu, so the menu is
                // registered for the root view whenever it is opened.
                registerForContextMenu(VisitorsFragment.this.view);
                getActivity().openContextMenu(VisitorsFragment.this.view);
                return true;
                }
            };


    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            return false;
        }


    };

    /**
     * Returns SimpleAdapter's row unchanged. The color parameter is the list of row maps passed to
     * SimpleAdapter.
     */
    public class SpecialAdapter extends SimpleAdapter {
        public SpecialAdapter(Context context,List<HashMap<String, String>> color, int resource, String[] from, int[] to )
        {
            super(context, color, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);

            return view;
        }

    }

        /**
         * Binds each cursor row through SimpleCursorAdapter, then uses the bound texts to choose
         * which row actions and labels are visible and attaches their click handlers.
         */
        public class SpecialAdapterVisitors extends SimpleCursorAdapter {

          public SpecialAdapterVisitors(Context context, int layout, Cursor c, String[] from, int[] to) {
              super(context, layout, c, from, to);

          }
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView fills the row from the cursor first, so the type and txtphoto
                // texts read below already hold that row's values.
                View row = super.getView(position, convertView, parent);
            View rowView = null;
                if (rowView == null) {
                    ViewHolder holder = new ViewHolder();

                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final Integer finalPos = position;
                    rowView = inflater.inflate(R.layout.list_visitors, null, true);

                    final TextView ll = (TextView) row.findViewById(R.id.txtphoto);

                   holder.tvname = (TextView) rowView.findViewById(R.id.txt_name);
                   holder.tvdelete=(TextView) rowView.findViewById(R.id.txt_delete);

                    holder.from = (TextView) rowView.findViewById(R.id.txt_from);
                    holder.status =(TextView) rowView.findViewById(R.id.txt_type);
                    holder.photo = (TextView) rowView.findViewById(R.id.txtphoto);

                   holder.undo=(TextView) row.findViewById(R.id.txt_undo);



                    final TextView tv_name=row.findViewById(R.id.txt_name);
                    final TextView tv_delete3=row.findViewById(R.id.txt_delete);

                    final TextView tv_type=row.findViewById(R.id.txt_type);
                            // The type is read from the bound view, so the visibility rules below
                            // compare ACCESS_DESCRIPTION2 as displayed.
                            String  tipo=tv_type.getText().toString();
                    final TextView tv_from=row.findViewById(R.id.txtfrom);
                    final TextView fromtvt=row.findViewById(R.id.txtuntil);

                    final TextView fromtv=row.findViewById(R.id.txt_from);


                    final TextView tv_to=row.findViewById(R.id.txt_to);

                    final TextView undo=row.findViewById(R.id.txt_undo);
                    final TextView tvkey=(TextView)row.findViewById(R.id.txtkey);

                    final String mystatus = tipo;


                    // setupTexto is passed each label's current text, which restyles the
                    // already-bound value in place.
                    myTorlezaClass.setupTexto(tvkey,tvkey.getText().toString());
                    myTorlezaClass.setupTexto(tv_name,tv_name.getText().toString());
                    myTorlezaClass.setupTexto(tv_from,tv_from.getText().toString());
                    myTorlezaClass.setupTexto(tv_type,tv_type.getText().toString());

                    TextView photo = (TextView) row.findViewById(R.id.txtphoto);
                    // In the non-connect path, the key label's visibility depends on the type text
                    // compared with "Guest".
                    if(myTorlezaClass.usesConnect()){
                        tv_from.setVisibility(View.VISIBLE);
                    }else {
                        if (tv_type.getText().equals("Guest")) {
                            tvkey.setVisibility(View.VISIBLE);
                        } else {
                            tvkey.setVisibility(View.GONE);


                        }

                        // Only time-limited visitors show their date range
                        if (!mystatus.contains("Permanent Visitor") && !mystatus.contains("Access Denied") && !mystatus.contains("Past Visitor") && !mystatus.contains("Guest"))
                            tv_from.setVisibility(View.VISIBLE);
                        else
                            tv_from.setVisibility(View.GONE);
                            // A visitor id of "0" hides the delete action with INVISIBLE, which
                            // keeps its space in the row layout.
                            if(photo.getText().toString().equals("0")){
                                tv_delete3.setVisibility(View.INVISIBLE);
                            }

                    }



                    // This block runs after the usesConnect block, so its settings for tv_from and
                    // tv_delete3 win. When CONNECT_USES_VISITORS is "1", delete is removed and the
                    // date range is always shown.
                    if(TorlezaClass.CONNECT_USES_VISITORS.equals("1")) {
                        tv_from.setVisibility(View.VISIBLE);

                        tv_delete3.setVisibility(View.GONE);
                    }
                else {
                        // The date range shows only when the type contains none of the four
                        // labels. For example, "Temporary Visitor" shows it, while "Past Visitor"
                        // or "Guest" hides it.
                        if (!mystatus.contains("Permanent Visitor") && !mystatus.contains("Access Denied") && !mystatus.contains("Past Visitor") && !mystatus.contains("Guest"))
                            tv_from.setVisibility(View.VISIBLE);
                        else
                            tv_from.setVisibility(View.GONE);
                        // Delete is made visible first and then hidden for visitor id "0". The
                        // order matters because recycled rows may still have the previous row's
                        // visibility.
                        undo.setVisibility(View.VISIBLE);
                        tv_delete3.setVisibility(View.VISIBLE);
                        if(photo.getText().toString().equals("0")){
                            tv_delete3.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Listeners are attached on every getView call and capture this call's
                    // position, so a recycled row always acts on the row it currently shows.
                    undo.setOnClickListener(new View.OnClickListener() {
                        @Override

                        public void onClick(View view) {
                            if(myTorlezaClass.usesConnect()) {
                                View myDialog = LayoutInflater.from(getContext())
                                        .inflate(R.layout.dialogvisitors, null);
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setView(myDialog);
                                builder.setCancelable(true);
                                TextView tv_message = (TextView) myDialog.findViewById(R.id.lblinfo);
                                Button btnCancel = (Button) myDialog.findViewById(R.id.btnCancel);
                                Button btnSubmit = (Button) myDialog.findViewById(R.id.btnSubmit);
                                tv_message.setText(myTorlezaClass.consultaresource("4630").equals("")?"To edit or remove your guest from the list, please contact us by clicking the button below":myTorlezaClass.consultaresource("4630"));
                                btnSubmit.setText(myTorlezaClass.consultaresource("4309").equals("")?"Call Us":myTorlezaClass.consultaresource("4309"));
                                final AlertDialog dialog = builder.create();

                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                    }
                                });
                                // The concierge number is looked up again on each tap here, unlike
                                // the tap handlers set in onCreateView, which use the number read
                                // when the view was created.
                                String telefono=myTorlezaClass.consultaphone(TorlezaClass.DEPARTMENT_CONCIERGE);
                                btnSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel: "+telefono.replace("^","")));
                                        startActivity(intent);
                                        dialog.dismiss();


                                    }
                                });
                                dialog.show();
                            }else{
                                fijarpositionvisitor(position);
                                TorlezaClass.EditMode = true;
                                replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                                }
                                }
                    });
                    tv_delete3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("Are you sure you want to delete visitor?").setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The row's ids are copied first, so Add_visitorID
                                                // takes the visitor id of the row that was
                                                // confirmed. The static mypos is set to the same
                                                // position before process 11 starts.
                                                fijarpositionvisitor(finalPos);
                                                mypos = finalPos;
                                                TorlezaClass.Add_visitorID = TorlezaClass.myVisitorID;
                                                myTorlezaClass.iniciarproceso(11);
                                            }

                                        })

                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();

                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();


                            }
                        });

                } else {
                    final ViewHolder holder = (ViewHolder) rowView.getTag();
                }
                // The returned view is the one from super.getView, so all visibility changes and
                // listeners above act on the row the list displays.
                return row;

            }

        }

    /**
     * Callback contract for a row with two buttons and a card tap. Each method gets the touched
     * view and the row position.
     */
    public interface OnItemTouchListener {
        void onButton1Click(View view, int position);

        void onButton2Click(View view, int position);

        void onCardViewTap(View view, int position);
    }
    }
