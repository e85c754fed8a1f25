/*
 * Builds the concierge screen, which shows a list of requests and a button to start a new one.
 * onCreateView inflates the layout, sets the veil overlay and a background image fetched from the
 * project server, reads a web configuration value, calls myTorlezaClass.RequestConcierge() and
 * then wires up the list and the button. Tapping a row copies that row's cursor columns into
 * fields of the shared myTorlezaClass through fijarposition and then swaps in RequestEditFragment.
 * The new-request button clears the photo list and swaps in RequestConciergeFragment. Both swaps
 * go through replaceFragment, and the network fetches run synchronously inside onCreateView.
 */
package com.torleza.vertilincres.residences.app;

import android.app.ProgressDialog;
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.torleza.vertilincres.residences.app.swipe.SwipeDismissTouchListener;
import com.torleza.vertilincres.residences.app.swipe.ListViewHost;

public class ConciergeFragment extends Fragment {
    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;
    ListView lv;
    TextView textView22;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private Handler handler;
    private ProgressDialog dialog;
    Button btn_newRequest;
    LinearLayout ly;
    ImageView icon;
    public static int mypos = -1;
    View view;
    /**
     * Moves the myrsmaintenance cursor to posi, or to the first row when posi is -1, and copies
     * columns 1, 0, 4, 2, 6, 7 and 8 into the edit fields in that order. The boolean from the move
     * call is not checked, so posi must be a valid row of the cursor.
     */
    private void fijarposition(int posi){
        if(posi == -1)
            myTorlezaClass.myrsmaintenance.moveToFirst();
        else
            myTorlezaClass.myrsmaintenance.moveToPosition(posi);
        // pcli records the position the cursor actually reached, so the -1 case stores 0 rather
        // than -1.
        myTorlezaClass.pcli = myTorlezaClass.myrsmaintenance.getPosition();
        myTorlezaClass.EditrequestID = myTorlezaClass.myrsmaintenance.getString(1);
        myTorlezaClass.EditrecurrenceID = myTorlezaClass.myrsmaintenance.getString(0);
        myTorlezaClass.EditrequestDate = myTorlezaClass.myrsmaintenance.getString(4);
        myTorlezaClass.Editservice = myTorlezaClass.myrsmaintenance.getString(2);
        myTorlezaClass.Status = myTorlezaClass.myrsmaintenance.getString(6);
        myTorlezaClass.Editnote = myTorlezaClass.myrsmaintenance.getString(7);
        myTorlezaClass.EditauthorizeToEnter = myTorlezaClass.myrsmaintenance.getString(8);
    }
    /**
     * Looks the fragment up by tag so that an instance already known to the manager is reused.
     * Only when none is found is a new one created by class name with no arguments. Replacing
     * under the same tag lets later lookups find it again, and the commit is scheduled rather than
     * run at once.
     */
    private void replaceFragment(String fragmentClassName, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null)
            fragment = Fragment.instantiate(getActivity(), fragmentClassName);

        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }
    /**
     * Builds a URL from PROJECT_URL, the key WORKORDER_NO_DUEDATE and getDate(), then parses the
     * response directly from that URL as XML. The text of the first matching element goes into the
     * static TorlezaClass.WORKORDER_NO_DUEDATE. The method returns false in every case, so callers
     * learn the result only through that field. PROJECT_URL must end with a path separator,
     * because "system/" is appended directly after it.
     */
    public boolean ConsultarVariable() {
        Document doc;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        String url = String.format("%ssystem/getWebConfigConfiguration.aspx?key=%s&date=%s", TorlezaClass.PROJECT_URL, "WORKORDER_NO_DUEDATE",myTorlezaClass.getDate());

        try {
            dbf = DocumentBuilderFactory.newInstance();
            db = dbf.newDocumentBuilder();

            doc = db.parse(url);
            doc.getDocumentElement();

            NodeList item = doc.getElementsByTagName("WORKORDER_NO_DUEDATE");

            // item(0) is null when the element is absent, and getFirstChild is null when it is
            // empty. The resulting NullPointerException is caught below as a RuntimeException,
            // which leaves the static field at its previous value.
            TorlezaClass.WORKORDER_NO_DUEDATE = item.item(0).getFirstChild().getNodeValue();

        } catch (SAXException | ParserConfigurationException | MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inflates context_menu for views registered with registerForContextMenu. In this class that
     * is only the list view, registered at the end of onCreateView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The hosting activity is stored on the shared helper before any of its other methods are
        // called below.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.fragment_concierge, container, false);
        lv = (ListView) view.findViewById(R.id.lv_maintenance);
        TorlezaClass.ModuloActivo = "ConciergeFragment";
        final ImageView imgv = new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        textView22 = (TextView) view.findViewById(R.id.textView22);
        myTorlezaClass.setupTexto(textView22, myTorlezaClass.consultaresource("4323"));
        // A velo3Content of "0" hides the veil. Any other value shows it in "#" + alpha + hex, so
        // an alpha of "80" with a hex of "000000" gives "#80000000", which is half-transparent
        // black.
        if (TorlezaClass.velo3Content.equals("0"))
            velo.setVisibility(View.GONE);
        else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        ly = (LinearLayout) view.findViewById(R.id.lynotification);
        icon = (ImageView) view.findViewById(R.id.imageView4);
        TorlezaClass.ModuloActivo = "ConciergeFragment";
        try {
            String imageurl;
            // If the fetch or the decode throws, the catch falls back to the solid BG_HEX_Color
            // background instead.
            imageurl = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content);
            InputStream is = new URL(imageurl).openConnection().getInputStream();
            Bitmap bitmap23 = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable ob23 = new BitmapDrawable(getResources(), bitmap23);
            mConstraintLayout.setBackgroundDrawable(ob23);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        ConsultarVariable();
        // Takes the first lmenu2 entry whose Target is "concierge" and keeps the text after the
        // first space of its Icon, so "fa bell" becomes "bell". With no space, indexOf returns -1
        // and substring(0) keeps the whole string. If no entry matches, iconmenu2 stays empty.
        String iconmenu2 = "";
        for(int i = 0; i < TorlezaClass.lmenu2.size(); i++) {
            String intrfcc = TorlezaClass.lmenu2.get(i).get("Target");
            if (intrfcc.equals("concierge")) {
                iconmenu2 = TorlezaClass.lmenu2.get(i).get("Icon");
                iconmenu2 = iconmenu2.substring(iconmenu2.indexOf(" ") + 1);
                break;
            }
        }
        myTorlezaClass.RequestConcierge();
        final ImageView imgvpetition = new ImageView(getContext());
        try {
            String imageurl;
            // The suffix ".png?flag=now()" is appended as literal text, so "bell" requests
            // buttons_80x80/bell.png?flag=now(). On failure the icon keeps its layout background.
            imageurl = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, iconmenu2 + ".png?flag=now()");
            InputStream is = new URL(imageurl).openConnection().getInputStream();
            Bitmap bitmap23 = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable ob23 = new BitmapDrawable(getResources(), bitmap23);
            icon.setBackgroundDrawable(ob23);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // canDismiss accepts every row and onDismiss does nothing, so a swipe never removes an
        // item from the list's data. The listener is attached both for touch handling and, through
        // its scroll listener, for scroll events.
        final SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener<>(new ListViewHost(lv), new SwipeDismissTouchListener.DismissCallbacks<ListViewHost>() {

            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(ListViewHost view, int position) {
            }
        });
        lv.setOnTouchListener(touchListener);
        lv.setOnScrollListener((AbsListView.OnScrollListener) touchListener.getScrollListener());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View v, final int position, long id) {
                // Any dismiss still pending on the swipe listener is closed before the row's data
                // is loaded and the screen is replaced.
                if (touchListener.hasPendingDismisses()) {
                    touchListener.closePendingDismisses();
                }
                // The list position is passed straight to the cursor, so the list's row order must
                // match the order of myrsmaintenance. The edit flag and the copied fields are set
                // before replaceFragment runs.
                TorlezaClass.EditModerequest = "1";
                fijarposition(position);
                replaceFragment(RequestEditFragment.class.getName(), "RequestEdit");
            }
        });
        btn_newRequest =  (Button) view.findViewById(R.id.btn_newRequest);
        myTorlezaClass.setupButton(btn_newRequest, myTorlezaClass.consultaresource("1902"));
        btn_newRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared photo list keeps photos from an earlier request from
                // carrying over into the new one.
                myTorlezaClass.lphotos.clear();
                replaceFragment(RequestConciergeFragment.class.getName(), "RequestConcierge");
            }
        });
        registerForContextMenu(lv);
        return view;
    }
    /**
     * Declares per-position callbacks for a card tap and for two buttons. No code in this class
     * implements or calls it.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }
}
