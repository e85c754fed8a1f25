/*
 * Shows the resident's maintenance request list and routes to the request screens. onCreateView
 * inflates the layout, styles an overlay from TorlezaClass settings, downloads a background and a
 * menu icon from PROJECT_URL, fetches WORKORDER_NO_DUEDATE, and then starts the list load through
 * TorlezaClass (process 49 or RequestMaintenance2). Tapping a row copies that row of the shared
 * static cursor myrsmaintenance into TorlezaClass Edit* fields and swaps in RequestEditFragment.
 * The new-request button clears the photo list and swaps in RequestFragment. State passes between
 * screens only through TorlezaClass static fields, so the cursor must already be filled when a row
 * is tapped.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.torleza.vertilincres.residences.app.swipe.SwipeDismissTouchListener;
import com.torleza.vertilincres.residences.app.swipe.ListViewHost;

public class MaintenanceFragment extends Fragment {

    private ProgressDialog dialog;
    private Handler handler;
    LinearLayout ly;
    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;
 TextView textView22;
 ImageView icon;


    public interface OnItemTouchListener {

      void onButton1Click(View view, int position);

      void onButton2Click(View view, int position);

      void onCardViewTap(View view, int position);
    }

    View view;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    public static int mypos=-1;
    ListView lv;
    Button btn_newRequest;

    /**
     * Moves the shared cursor and copies one row into static fields. -1 selects the first row; any
     * other value is used directly as the cursor row, so list order must match cursor order.
     * Columns are read by index: 0, 1, 2, 4, 6, 7 and 8, with 3 and 5 skipped. For example,
     * tapping the fourth row passes 3, so the cursor moves to position 3 and pcli becomes 3.
     */
    private void fijarposition(int pos) {

    if (pos==-1){TorlezaClass.myrsmaintenance.moveToFirst();}else {
        TorlezaClass.myrsmaintenance.moveToPosition(pos);}
    Cursor  localCursor = TorlezaClass.myrsmaintenance;
        TorlezaClass.pcli = localCursor.getPosition();
        TorlezaClass.EditrequestID= localCursor.getString(1);
        TorlezaClass.EditrecurrenceID= localCursor.getString(0);

        TorlezaClass.EditrequestDate= localCursor.getString(4);
        TorlezaClass.Editservice= localCursor.getString(2);
        TorlezaClass.Status= localCursor.getString(6);
        TorlezaClass.Editnote= localCursor.getString(7);
        TorlezaClass.EditauthorizeToEnter= localCursor.getString(8);


    }

    /**
     * Reuses a fragment already registered under the tag, otherwise instantiates one by class
     * name. In both cases it replaces whatever fills fragment_container.
     */
    private void replaceFragment(String className, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), className);
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();

    }


    /**
     * Requests the web configuration page with key WORKORDER_NO_DUEDATE and the current getDate
     * value, parses it as XML, and stores the text of the first element with that tag. A parse,
     * network or missing-node failure (item(0) returning null raises NullPointerException, a
     * RuntimeException) is printed and leaves the previous value in place. The method returns
     * false on every path.
     */
    public boolean ConsultarVariable() {

        try {

                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                Document doc = docBuilder.parse(
                        String.format("%ssystem/getWebConfigConfiguration.aspx?key=%s&date=%s",TorlezaClass.PROJECT_URL,"WORKORDER_NO_DUEDATE",myTorlezaClass.getDate()));

                doc.getDocumentElement();

                TorlezaClass.WORKORDER_NO_DUEDATE=doc.getElementsByTagName("WORKORDER_NO_DUEDATE").item(0).getFirstChild().getNodeValue();

               } catch (SAXException | ParserConfigurationException | MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hands the hosting activity to the TorlezaClass instance before any of its helpers are
        // called below.
        myTorlezaClass.miact=this.getActivity();
        view = inflater.inflate(R.layout.maintenance_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_maintenance);

        TorlezaClass.ModuloActivo = "MaintenanceFragment";
        ImageView wall = new ImageView(getContext());
        mConstraintLayout=view.findViewById(R.id.container);
        velo= (ConstraintLayout)view.findViewById(R.id.velo);

        textView22=(TextView)view.findViewById(R.id.textView22);
        myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4323"));
        // Overlay rule: "0" hides it. Any other value shows it tinted with "#" + alpha + hex; for
        // example, alpha "80" and hex "000000" give "#80000000", which Color.parseColor reads as
        // AARRGGBB.
        if (TorlezaClass.velo3Content.equals("0")) velo.setVisibility(View.GONE);
            else { velo.setVisibility(View.VISIBLE);
                    velo.setBackgroundColor(Color.parseColor("#"+ TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color));

            }

        ly = (LinearLayout) view.findViewById(R.id.lynotification);

        icon = (ImageView) view.findViewById(R.id.imageView4);
        TorlezaClass.ModuloActivo = "MaintenanceFragment";


        // Downloads the background named by background3Content. Any IO or runtime failure falls
        // back to the solid BG_HEX_Color.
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

        String iconName="";
        // Called only for its effect on TorlezaClass.WORKORDER_NO_DUEDATE, which is set before the
        // list load starts; the returned value is ignored.
        ConsultarVariable();

        // the icon name is the part after the first space of the "Icon" entry
        for (int I=0;I<TorlezaClass.lmenu2.size();I++){if (TorlezaClass.lmenu2.get(I).get("Target").equals("maintenance"))
            {iconName=TorlezaClass.lmenu2.get(I).get("Icon"); int i=iconName.indexOf(" ");
                // Only the first menu entry whose Target is maintenance is used. With no space,
                // indexOf gives -1 and ++i makes 0, so the whole name is kept; "fa wrench" becomes
                // "wrench". If no entry matches, iconName stays empty.
                iconName=iconName.substring(++i); break;}}


        // CONNECT_USES_WORKORDERS equal to "1" selects process 49; any other value uses
        // RequestMaintenance2.
        if (TorlezaClass.CONNECT_USES_WORKORDERS.equals("1")) { myTorlezaClass.iniciarproceso(49);
        } else  myTorlezaClass.RequestMaintenance2();


        ImageView logo = new ImageView(getContext());


        try {
            // ".png?flag=now()" is appended to the icon name, so "wrench" becomes PROJECT_URL +
            // "mobile/graphics/buttons_80x80/wrench.png?flag=now()". On failure the icon keeps its
            // layout background.
            URL path2 = new URL(String.format("%smobile/graphics/buttons_80x80/%s",TorlezaClass.PROJECT_URL,iconName+".png?flag=now()"));
            URLConnection connection2 = path2.openConnection();
            InputStream iStream2 = connection2.getInputStream();
            Bitmap bitmap2 = BitmapFactory.decodeStream(iStream2);
            iStream2.close();
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap2);
            icon.setBackgroundDrawable(ob);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }


        // enable swiping on the listview
        SwipeDismissTouchListener<ListViewHost> touchListener = new SwipeDismissTouchListener<ListViewHost>(new ListViewHost(lv),
                new SwipeDismissTouchListener.DismissCallbacks<ListViewHost>() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListViewHost view, int position) {

                    }


                });
        lv.setOnTouchListener(touchListener);
        // The same listener also receives the list's scroll events through makeScrollListener.
        lv.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Flushes any swipe dismissals still pending before the tap is acted on.
                if (touchListener.hasPendingDismisses()) touchListener.processPendingDismisses();
                // Marks edit mode in TorlezaClass before the cursor row is copied and the edit
                // screen replaces this one.
                TorlezaClass.EditModerequest="1";

                fijarposition(i);
                replaceFragment(RequestEditFragment.class.getName(), "RequestEdit");
            }
        });


        btn_newRequest= (Button)view.findViewById(R.id.btn_newRequest);
        // The button label comes from resource entry "1902" through consultaresource.
        myTorlezaClass.setupButton(btn_newRequest, myTorlezaClass.consultaresource("1902"));

        btn_newRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Empties the TorlezaClass photo list so the new-request screen starts without
                // photos left over from an earlier request.
                myTorlezaClass.lphotos.clear();
                replaceFragment(RequestFragment.class.getName(), "Request");
            }
        });


        // Lets a long press on the list open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        return view;
    }

}
