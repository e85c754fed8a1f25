/*
 * Shows the fragment_pdf layout, records "PDFFragment" as the active module, and works through the
 * static state in TorlezaClass rather than its own fields. A long press stores the row position
 * and opens the context menu on the root view. fijarpositionvisitor moves the shared visitors
 * cursor to a row, copies that row's IDs into static fields, and then calls viewDatos. viewDatos
 * uses those IDs to query VISITORS and publishes the detail cursor and pass ID. visitorsonlistview
 * binds the map list TorlezaClass.lvisitors to lv through SpecialAdapter.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.List;

public class PDFFragment extends Fragment {


    Button btn_addVisitor;
    LinearLayout ly;
    ListView lv;
    ImageView icon;
    View view;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ConstraintLayout velo;
    /**
     * Position of the last long-pressed row, or -1 before any press; being static, it is shared by
     * every instance of the fragment.
     */
    public static int mypos=-1;
    private ProgressDialog dialog;
    private Handler handler;

    private CoordinatorLayout mConstraintLayout;

    /**
     * Returning true consumes the long press, so no ordinary item click follows it.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener
            = new AdapterView.OnItemLongClickListener() {



        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // mypos keeps the raw position; fijarposition copies it into TorlezaClass.mypos only
            // when it is 0 or more.
            mypos=position;
            fijarposition(position);
            // the context menu belongs to the fragment's root view, not the pressed row
            registerForContextMenu(PDFFragment.this.view);
            getActivity().openContextMenu(PDFFragment.this.view);
            return true;
        }

    };

    /**
     * A position of -1 leaves TorlezaClass.mypos unchanged.
     */
    private void fijarposition(int my_position){

        if (my_position>-1)
            TorlezaClass.mypos=my_position;
    }
    /**
     * -1 selects the first row instead of an invalid position. Columns 4, 5 and 0 of the current
     * row become the visitor ID, user ID and unit ID that viewDatos reads next, so
     * TorlezaClass.myrsvisitors must already hold a query result.
     */
    private void fijarpositionvisitor(int my_position){

        if (my_position==-1){
            TorlezaClass.myrsvisitors.moveToFirst();

        }else{
            TorlezaClass.myrsvisitors.moveToPosition(my_position);
        }

        Cursor myvisitor=TorlezaClass.myrsvisitors;
        TorlezaClass.myVisitorID=myvisitor.getString(4);
        TorlezaClass.myUserID=myvisitor.getString(5);
        TorlezaClass.Add_unitID=myvisitor.getString(0);

        // Must come after the three assignments above, because viewDatos builds its query from
        // myVisitorID and myUserID.
        this.viewDatos();

    }


    /**
     * Reuses the fragment already registered under TAGName, or else creates one from the class
     * name, then swaps it into fragment_container under that tag; commit() applies the change
     * asynchronously.
     */
    private void replaceFragment(String ClassName,String TAGName){
        FragmentManager fm = getActivity().getSupportFragmentManager();


        Fragment f1 = fm.findFragmentByTag(TAGName);

        if(f1 == null) {
            f1 = Fragment.instantiate(getActivity(), ClassName);//put your fragment class
        }

        fm.beginTransaction().replace(R.id.fragment_container, f1, TAGName).commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        myTorlezaClass.miact=getActivity();
        view =inflater.inflate(R.layout.fragment_pdf, container, false);
        icon=(ImageView)view.findViewById(R.id.imageView4);
        ImageView fondo=new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        TorlezaClass.ModuloActivo="PDFFragment";


        return view;
    }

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
     * Clears the package and entrance flags, then picks one of three filters on VISITORS and
     * leaves the first matching row in TorlezaClass.myrsdetailvisitors.
     */
    public void viewDatos() {
        TorlezaClass.Add_receivePackages="";
        TorlezaClass.Add_allowEntrace="";
       String  myselectsql="";

        // Both IDs must be integer strings, or Integer.valueOf throws NumberFormatException. If
        // both are above 0, the user filter wins. Example: myVisitorID "12" and myUserID "0"
        // select the second branch, giving WHERE VISITORID=12.
        if (Integer.valueOf(TorlezaClass.myVisitorID)>0 && Integer.valueOf(TorlezaClass.myUserID)>0){
            myselectsql=String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3 from VISITORS\n" +
                    "   WHERE USERID='%s'",TorlezaClass.myUserID);

        }else if(Integer.valueOf(TorlezaClass.myVisitorID)>0){
            myselectsql=String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3  from VISITORS   WHERE VISITORID=%s"
                    ,TorlezaClass.myVisitorID);
        } else if (Integer.valueOf(TorlezaClass.myUserID)>0){
            myselectsql=String.format("Select UNITID as _id, VISITORID, USERID, EKEYHOLDER, PERMISSIONID, NAME, LASTNAME, PHONE, allowEntrance, receivePackages, accessType, fromm, too, photo, accessUntil, passid, duration, parkingDate, requestedDate, Vehicle, License, NAMEFULL, ACCESS_DESCRIPTION2, DESCRIPTION3 from VISITORS  WHERE USERID='%s'",TorlezaClass.myUserID);
        }

        myTorlezaClass.opendb();
        TorlezaClass.myrsdetailvisitors=myTorlezaClass.db2.rawQuery(myselectsql, null);
        TorlezaClass.myrsdetailvisitors.moveToFirst();

        // Counting from UNITID at index 0, index 15 of the select list is passid.
        TorlezaClass.passID=TorlezaClass.myrsdetailvisitors.getString(15);

    }


    public void visitorsonlistview() {

        // Keys and view IDs pair up by position, so UNITID fills txt_unitID, NAME fills txt_name
        // and so on through TO into txt_to; both arrays must keep the same order and length.
        String[] myarrayFrom = {"UNITID","NAME","ACCESS_DESCRIPTION","FROM", "TO"};
        int[] myIntxml={R.id.txt_unitID,R.id.txt_name,R.id.txt_type,R.id.txt_from,R.id.txt_to};

        SpecialAdapter adapter = new SpecialAdapter (getActivity(), TorlezaClass.lvisitors, R.layout.list_visitors2, myarrayFrom, myIntxml);

        adapter.setViewBinder(myViewBinder);
        lv.setAdapter(adapter);

        adapter.notifyDataSetChanged();

    }

    /**
     * Returning false for every view lets SimpleAdapter apply its default text or image binding,
     * so the Button check changes nothing.
     */
    private SimpleAdapter.ViewBinder myViewBinder =
            new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {

                    if (view instanceof Button) {
                    }
                    return false;
                }
            };



    /**
     * getView only delegates to SimpleAdapter, so rows look exactly as the default binding leaves
     * them.
     */
    public class SpecialAdapter extends SimpleAdapter {

        public SpecialAdapter(Context context, List<HashMap<String, String>> lasistencia, int list_recyclermessage, String[] myarrayFrom, int[] myIntxml) {
            super(context, lasistencia,list_recyclermessage,myarrayFrom,myIntxml);

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            return view;
        }


    }
}
