/*
 * Lists the user's messages and lets the user open one, delete them all, or act on one through a
 * long-press menu. onCreateView sets the background and the messaging icon from images fetched by
 * URL, each with a fallback, and shows or hides the velo overlay. It then calls iniciarproceso(14)
 * and wires the list, the delete button and the context menu. A row tap moves
 * TorlezaClass.myrsmessage through fijarposition, so list rows and cursor rows must be in the same
 * order. The delete-all confirmation runs iniciarproceso(61), and the edit menu choice sets
 * EditMode before opening AddVisitorFragment.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Lists messages. Tapping a row selects the matching row of TorlezaClass.myrsmessage and opens
 * MessageDetailFragment, and a long press opens a context menu.
 */
public class MessageFragment extends Fragment {

    /**
     * Root view R.id.container, a CoordinatorLayout despite the field name. Its background is the
     * downloaded image or the fallback color.
     */
    private CoordinatorLayout mConstraintLayout;
    View view;
    TextView   textView22;
    LinearLayout ly;
    ImageView icon;
    Button btn_delete;
    ListView lv;


    private ConstraintLayout velo;

    public String categoryID;
    /**
     * Helper whose miact is set to the host activity at the start of onCreateView, before any
     * setup or iniciarproceso call uses it.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();


    String type = "0";
    private ProgressDialog dialog;
    private Handler handler;


    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }

    /**
     * getView returns exactly the row that SimpleAdapter builds and binds.
     */
    public class SpecialAdapter extends SimpleAdapter {
        public SpecialAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View item = super.getView(position, convertView, parent);
            return item;
        }
    }

    /**
     * Reuses a fragment that is still attached under FragTag, otherwise creates one from the class
     * name. Either way it replaces the contents of R.id.fragment_container, with no back-stack
     * entry.
     */
    private void replaceFragment(String FragClassName, String FragTag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FragTag);

        if (fragment == null) {

            fragment = Fragment.instantiate(getActivity(), FragClassName);

        }

        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, FragTag)
                .commit();
    }
    /**
     * Returns false for every view, Buttons included, so SimpleAdapter binds each view in its
     * default way.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {

            if (view instanceof Button){

            }
            return false;
        }
    };

    /**
     * Position -1 selects the first row. Any other value moves the cursor to that row, so a tap on
     * the third list row gives 2. pcli then holds the cursor's resulting position, and messageID
     * holds column 0, which MessageDetailFragment later splits at "~".
     */
    private void fijarposition(int position) {
        if (position == -1)TorlezaClass.myrsmessage.moveToFirst();
        else TorlezaClass.myrsmessage.moveToPosition(position);

        TorlezaClass.pcli = TorlezaClass.myrsmessage.getPosition();
        TorlezaClass.messageID = TorlezaClass.myrsmessage.getString(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.message_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_messages);

        ImageView iv = new ImageView(getContext());

        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        textView22 = (TextView) view.findViewById(R.id.textView22);
        btn_delete = (Button) view.findViewById(R.id.btn_delete);

        // The delete-all label comes from resource key "1699"; the empty-list text is a literal.
        myTorlezaClass.setupButton(btn_delete,myTorlezaClass.consultaresource("1699"));
        myTorlezaClass.setupTexto(textView22,"You have no new messages");

        try {
            URL url = null;
            url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));

            InputStream in = url.openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            BitmapDrawable bit = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(bit);
        } catch (IOException | RuntimeException e) {

            // Any I/O or runtime failure while fetching or decoding the image falls back to "#"
            // plus BG_HEX_Color, so "336699" becomes "#336699".
            mConstraintLayout.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BG_HEX_Color));
            e.printStackTrace();

        }

        ly = (LinearLayout) view.findViewById(R.id.lynotification);
        String icon_name = "";
        icon = (ImageView) view.findViewById(R.id.imageView4) ;


        // icon of the messaging menu entry; the name follows the first space
        for (int i = 0; i < TorlezaClass.lmenu.size();i++){
            String mymenu = TorlezaClass.lmenu.get(i).get("Target");
            if (mymenu.equals("messaging"))
            {
                String icon = TorlezaClass.lmenu.get(i).get("Icon");
                // Icon "fa fa-envelope" yields "fa-envelope". With no space, indexOf gives -1 and
                // the whole string is kept. If no entry has Target "messaging", icon_name stays
                // empty.
                icon_name=icon.substring(icon.indexOf(" ") + 1);
                break;
            }
        }

        ImageView iv2 = new ImageView(getContext());
        URL url = null;

        try {
            // ".png?flag=now()" is appended literally, so "fa-envelope" is fetched as
            // buttons_80x80/fa-envelope.png?flag=now() under PROJECT_URL.
            url = new URL(String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, icon_name+".png?flag=now()"));
            InputStream in = url.openConnection().getInputStream();
            Bitmap  bitmap = BitmapFactory.decodeStream(in);
            in.close();
            BitmapDrawable bit = new BitmapDrawable(getResources(), bitmap);
            icon.setBackgroundDrawable(bit);
        } catch (IOException | RuntimeException e) {
            // fall back to the envelope icon
            try {
                url = new URL(String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL,"fa-envelope.png?flag=now()"));
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
                url = null;
            }
            // bitmap stays null if the fallback fetch fails, and the drawable below is still built
            // from it and set on the icon.
            Bitmap bitmap = null;
            try {
                InputStream in1 = url.openConnection().getInputStream();
                bitmap = BitmapFactory.decodeStream(in1);
                in1.close();
            } catch (IOException | RuntimeException e1) {
                e1.printStackTrace();
            }

            BitmapDrawable bit = new BitmapDrawable(getResources(), bitmap);
            icon.setBackgroundDrawable(bit);

        }

        TorlezaClass.ModuloActivo = "MessageFragment";
        velo=(ConstraintLayout)view.findViewById(R.id.velo);
        // "0" hides velo. Any other value shows it, colored "#" + vail_Alpha + vail_HEX_Color; for
        // example "80" and "000000" give "#80000000".
        if (TorlezaClass.velo3Content.equals("0")) velo.setVisibility(View.GONE);
        else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }
        myTorlezaClass.iniciarproceso(14);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // fijarposition runs first so that pcli and messageID already refer to the tapped
                // row when MessageDetailFragment is swapped in.
                fijarposition(position);
                replaceFragment(MessageDetailFragment.class.getName(), "MessageDetail");

            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Not cancelable, so only Yes or No closes it. Yes calls iniciarproceso(61), which
                // takes no row position.
                builder.setMessage("Are you sure you want to delete all message?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                myTorlezaClass.iniciarproceso(61);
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

        // A long press opens the menu built in onCreateContextMenu only because the list is
        // registered here.
        registerForContextMenu(lv);
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items come from R.menu.context_menu. onContextItemSelected handles its delete and edit
        // ids.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.edit:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                builder1.setMessage("Are you sure you want to modify?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // EditMode is written before the swap, so it is already true when
                                // AddVisitorFragment is brought in.
                                TorlezaClass.EditMode = true;
                                replaceFragment(AddVisitorFragment.class.getName(), "AddVisitor");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert1 = builder1.create();
                alert1.show();



                return true;
            // Any other id goes to the superclass, which returns false for items it does not
            // handle.
            default:
                return super.onContextItemSelected(item);
        }
    }


}
