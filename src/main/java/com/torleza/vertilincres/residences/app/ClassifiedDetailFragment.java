/*
 * Shows the detail screen for one classified ad, chosen by the shared SelectClassifiedID.
 * onCreateView loads a background image from the project URL, falling back to a solid color, then
 * reads the ad row from the local database. It fills the title and body and shows or hides the
 * email, telephone and cellphone rows by their show flags. It then binds the ad's notes to a list
 * through SpecialAdapterClasP and its pictures to a grid through GridAdapter, which downloads each
 * picture. Cursors, the photo list and the selected values live in static TorlezaClass fields, so
 * onlistpictures must fill lphotos before GridAdapter reads it.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class ClassifiedDetailFragment extends Fragment {
    View view;

    /**
     * View references looked up once in onCreateView; the click listeners and the ad query below
     * rely on them being set first.
     */
    private TextView txt_Title,txt_Body,txt_Telephone,txt_Celphone,txt_Email,lblComments;
    public String categoryID;
    private Handler handler;
    private ProgressDialog dialog;
    Button btn_delete,btn_reply,btn_AddComentario;
    LinearLayout lytelephone,lycelphone,lyemail;
    ListView lvcomentarios;
    private GridView gridview1;
    View myviewcq;
    private ConstraintLayout velo;
    private CoordinatorLayout mConstraintLayout;


    /**
     * Helper for the database, resources and styling; its miact is set to the host activity at the
     * start of onCreateView, before any other helper call.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    String type = "0";


    public ClassifiedDetailFragment() {
    }

    /**
     * Builds the add-comment dialog from the addcomment layout, with its title taken from resource
     * 4713, the same text used for the add-comment button.
     */
    private void message(){
        myviewcq = LayoutInflater.from(getContext()).inflate(R.layout.addcomment,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(myTorlezaClass.consultaresource("4713"));
        builder.setView(myviewcq);
        builder.setCancelable(true);

        // The positive button's real handler is attached after show() so the dialog is not closed automatically
        builder.setPositiveButton("SEND",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The real SEND handler is attached after show() because getButton only returns the button
        // once the dialog has been shown.
        final AlertDialog ad = builder.create();

        ad.show();
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text goes into the static SelectNewComment before iniciarproceso(58)
                // runs, so it is in place when that process starts; an empty box is stored as "".
                TorlezaClass.SelectNewComment=((EditText) myviewcq.findViewById(R.id.txtmessage)).getText().toString();
                myTorlezaClass.iniciarproceso(58);
                // The dialog is closed only after the process has been started; CANCEL closes it
                // without touching SelectNewComment.
                ad.dismiss();
            }

        });
    }
    /**
     * Reuses a fragment already registered under the tag and only instantiates the class by name
     * when none exists, then swaps it into fragment_container.
     */
    private void replaceFragment(String clase, String tag) {
            androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment frag = fragmentManager.findFragmentByTag(tag);

            if (frag == null) {
                frag = Fragment.instantiate(getActivity(), clase);
            }
            fragmentManager.beginTransaction().replace(R.id.fragment_container, frag, tag).commit();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come first so every later helper call in this method has the activity available.
        this.myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.classifieddetail_fragment, container, false);
        ImageView imgbackground=new ImageView( getContext());
        mConstraintLayout =   view.findViewById(R.id.container);
        this.txt_Title = (TextView)view.findViewById(R.id.txt_Title);
        this.txt_Body = (TextView)view.findViewById(R.id.txt_Body);
        this.txt_Email = (TextView)view.findViewById(R.id.txt_Email);
        this.txt_Telephone = (TextView)view.findViewById(R.id.txt_Telephone);
        this.txt_Celphone = (TextView)view.findViewById(R.id.txt_Celphone);
        this.lblComments= (TextView)view.findViewById(R.id.lblComments);
        this.lyemail= (LinearLayout)view.findViewById(R.id.lyemail);
        this.lytelephone= (LinearLayout)view.findViewById(R.id.lytelphone);
        this.lycelphone= (LinearLayout)view.findViewById(R.id.lycelphone);
        this.lvcomentarios =(ListView)view.findViewById(R.id.lvcomentarios);
        this.btn_AddComentario = (Button) view.findViewById(R.id.btn_AddComentario);
        try {
            // The background URL is PROJECT_URL followed by "mobile/graphics/backgrounds/" and
            // background3Content, and it is read on the calling thread.
            URL imageUrl = new URL(String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            InputStream in = imageUrl.openConnection().getInputStream();
            Bitmap bmImg;
            // The finally block closes the stream even when decoding throws.
            try {
                bmImg = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            BitmapDrawable ob = new BitmapDrawable(getResources(), bmImg);
            mConstraintLayout.setBackgroundDrawable(ob);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime error while fetching or decoding leaves a flat background of "#"
            // plus BG_HEX_Color instead of an image.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
        TorlezaClass.ModuloActivo="ClassifiedDetailFragment";
        velo= (ConstraintLayout)view.findViewById(R.id.velo);
        // A velo3Content of exactly "0" hides the overlay; any other value shows it colored "#" +
        // alpha + hex, so alpha "80" and color "000000" give "#80000000", half-transparent black.
        if(TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        }
        else{
            velo.setVisibility(View.VISIBLE);
            String color = "#" + TorlezaClass.vail_Alpha +TorlezaClass.vail_HEX_Color;
            velo.setBackgroundColor(Color.parseColor(color));
        }
        // Button text comes from resource 4713 and the comments label from 4712, both styled by
        // the helper.
        myTorlezaClass.setupButton(btn_AddComentario,myTorlezaClass.consultaresource("4713"));
        myTorlezaClass.setupTextoList(lblComments,myTorlezaClass.consultaresource("4712"));
        btn_AddComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message();
            }
        });
        // Notes are bound before the ad row is read; both queries filter on the same
        // SelectClassifiedID.
        onlistviewCompany();
        this.myTorlezaClass.ActualizarView(this.myTorlezaClass.SelectClassifiedID);

        // The join trims both category IDs so padded values still match, and Titulo joins group
        // and category, e.g. "Homes" and "Rent" give "Homes - Rent". The indexes read below count
        // from 0 in this select list (6 title, 7 body, 20 showEmail, 21 email, 22 showTelephone,
        // 23 telephone, 24 showCellPhone, 25 cellPhone), so adding or reordering columns shifts
        // them.
        String sql = "SELECT Classifieds.classifiedID as _id,Classifieds.GROUPID,Classifieds.GROUPP,Classifieds.CATEGORYID ," +
                "CATEGORYLIST.CATEGORY," +
                "    trim(Classifieds.GROUPP) || ' - ' || trim(CATEGORYLIST.CATEGORY) AS Titulo, title, body, price,postedOn,fecha, userID ,Classifieds.classifiedID ,   type ,image ,url , expirationDate , postedOn , price ," +
                "  approved ,showEmail ,email ,showTelephone ,telephone ,showCellPhone ,cellPhone , views , notes  " +
                "    from Classifieds inner join   CATEGORYLIST   ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID)  " +
                "     where classifiedID=?  " +
                "    group by Classifieds.classifiedID,Classifieds.GROUPID,Classifieds.GROUPP order by postedOn desc";
                this.myTorlezaClass.opendb();
                // The id is bound as a string parameter through the ? placeholder rather than
                // pasted into the SQL.
                this.myTorlezaClass.myrscla=this.myTorlezaClass.db2.rawQuery(sql,new String[]{String.valueOf(this.myTorlezaClass.SelectClassifiedID)});
                // The result of moveToFirst is not checked, so the selected id must match a row
                // for the reads below to find data.
                this.myTorlezaClass.myrscla.moveToFirst();
                Cursor rs = this.myTorlezaClass.myrscla;
                // Values are copied into the helper's fields before the cursor is closed because
                // the click listeners read them later.
                this.myTorlezaClass.SelectCTitle=rs.getString(6);
                this.myTorlezaClass.SelectCBody=rs.getString(7);
                this.myTorlezaClass.SelectCEmail=rs.getString(21);
                this.myTorlezaClass.SelectCTelphone=rs.getString(23);
                this.myTorlezaClass.SelectCCelphone=rs.getString(25);
                this.myTorlezaClass.SelectCShowTelphone=rs.getString(22);
                this.myTorlezaClass.SelectCShowCelphone=rs.getString(24);
                this.myTorlezaClass.SelectCShowEmail=rs.getString(20);
                rs.close();
                this.myTorlezaClass.setupTextoList(txt_Title,myTorlezaClass.SelectCTitle);
                this.myTorlezaClass.setupTextoList(txt_Body,myTorlezaClass.SelectCBody);
                // Only the exact string "1" shows a contact row; any other value hides it.
                if(this.myTorlezaClass.SelectCShowEmail.equals("1")){
                    lyemail.setVisibility(View.VISIBLE);
                }else {
                    lyemail.setVisibility(View.GONE);
                };
                if(this.myTorlezaClass.SelectCShowTelphone.equals("1")){
                    lytelephone.setVisibility(View.VISIBLE);
                }else {
                    lytelephone.setVisibility(View.GONE);
                };
                if(this.myTorlezaClass.SelectCShowCelphone.equals("1")){
                    lycelphone.setVisibility(View.VISIBLE);
                }else {
                    lycelphone.setVisibility(View.GONE);
                };


        lytelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);

                // Every "^" is removed before dialing, so "555^1234" becomes "tel: 5551234";
                // ACTION_DIAL only opens the dialer and does not place the call.
                phoneIntent.setData(Uri.parse("tel: " + myTorlezaClass.SelectCTelphone.replace("^","")));
                //Fire it up
                startActivity(phoneIntent);
            }
        });
        lycelphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);

                // Same handling as the telephone row, using the cellphone number.
                phoneIntent.setData(Uri.parse("tel: " + myTorlezaClass.SelectCCelphone.replace("^","")));
                //Fire it up
                startActivity(phoneIntent);
            }
        });
        lyemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto
                // links.
                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + myTorlezaClass.SelectCEmail));

                // prompts email clients only
                startActivity(Email);
            }
        });
        // Pictures are loaded last, once the ad fields are set.
        onlistpictures();
        return view;
    }

    /**
     * Returns false for every column, so SimpleCursorAdapter always performs its default text
     * binding.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder4 = new SimpleCursorAdapter.ViewBinder() {


        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            return false;
        }


    };

    /**
     * Clears the shared lphotos list, adds one entry per picture of the selected ad with an empty
     * caption, closes the cursor, then attaches a GridAdapter that reads lphotos for its cell
     * count.
     */
    public void onlistpictures(){
        TorlezaClass.lphotos.clear();
        String sql = "Select pictureID as _id,classifiedID from PICTURESCLASSIFIEDS where classifiedID=? group by pictureID,classifiedID ";
        myTorlezaClass.opendb();
        TorlezaClass.myrspiccla=myTorlezaClass.db2.rawQuery(sql,new String[]{String.valueOf(this.myTorlezaClass.SelectClassifiedID)});
        int num=TorlezaClass.myrspiccla.getCount();
        HashMap<String, String> item;
        // With no pictures, lphotos stays empty and the grid shows no cells.
        if (TorlezaClass.myrspiccla.getCount() > 0){
            if (TorlezaClass.myrspiccla.moveToFirst()) {
                do {
                    item = new HashMap<String, String>();
                            item.put("pictureID", TorlezaClass.myrspiccla.getString(0));
                            item.put("Caption", "");
                    TorlezaClass.lphotos.add(item);
                }while (TorlezaClass.myrspiccla.moveToNext());
            }
        }
        TorlezaClass.myrspiccla.close();
        // Replaces the process-wide VM policy with one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        gridview1 =  view.findViewById(R.id.gridphoto);
        GridAdapter adapter = new GridAdapter(getContext());
        gridview1.setAdapter(adapter);
        // The database is closed only after the picture cursor has already been closed.
        myTorlezaClass.closedb();
    }
    /**
     * Binds the notes of the selected ad, newest first by timeStamp, to the comments list.
     */
    public void onlistviewCompany(){
        String sql = "Select noteID as _id,classifiedID,timeStamp , userID , note , user , date from NOTESCLASSIFIEDS where classifiedID=? group by noteID,classifiedID,timeStamp , userID , note , user , date order by timeStamp desc";
        myTorlezaClass.opendb();
        // The previous notes cursor is kept in the static myrsnotes and closed before it is
        // replaced, so repeated calls do not pile up open cursors.
        if (TorlezaClass.myrsnotes != null) {
            TorlezaClass.myrsnotes.close();
        }
        TorlezaClass.myrsnotes=myTorlezaClass.db2.rawQuery(sql,new String[]{String.valueOf(this.myTorlezaClass.SelectClassifiedID)});
        int num=TorlezaClass.myrsnotes.getCount();
        // Maps the user, date and note columns onto the three text views of each list_notes row.
        SpecialAdapterClasP mAdapter = new SpecialAdapterClasP(getContext(), R.layout.list_notes, TorlezaClass.myrsnotes,
                new String[]{"user","date","note"},
                new int[]{R.id.txt_user,R.id.txt_date,R.id.txt_note});
        mAdapter.setViewBinder(myViewBinder4);
        lvcomentarios.setAdapter(mAdapter);
        myTorlezaClass.closedb();
    }
    /**
     * Lets SimpleCursorAdapter fill a row, then restyles its three text views through
     * setupTextoList using the text just bound.
     */
    public class SpecialAdapterClasP extends SimpleCursorAdapter {



        public SpecialAdapterClasP(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v =  super.getView(position, convertView, parent);
            // Styling runs only for freshly created rows; recycled rows keep their earlier styling
            // and get new text from super.getView.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = vi.inflate(R.layout.list_notes, null,true);
                TextView txt_user = (TextView) v.findViewById(R.id.txt_user);
                TextView txt_date = (TextView) v.findViewById(R.id.txt_date);
                TextView txt_note = (TextView) v.findViewById(R.id.txt_note);
                myTorlezaClass.setupTextoList(txt_user,txt_user.getText().toString());
                myTorlezaClass.setupTextoList(txt_date,txt_date.getText().toString());
                myTorlezaClass.setupTextoList(txt_note,txt_note.getText().toString());
            }

            return v;
        }
    }
    /**
     * Callback for a tap on a card and for two buttons, each reporting the tapped view and its
     * position.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }
    /**
     * Grid adapter whose cell count is the size of the shared lphotos list filled by
     * onlistpictures.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;

        public GridAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return TorlezaClass.lphotos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each call downloads the picture on the calling thread from PROJECT_URL +
         * "graphics/classifieds/<classifiedID>/<pictureID>.jpg?flag=now()", e.g.
         * ".../graphics/classifieds/12/5.jpg?flag=now()" for ad 12 and picture 5, and sends the
         * literal text now() as the query.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            LayoutInflater li = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (v == null) {
                v = li.inflate(R.layout.list_item, null);
            }
            TextView tv = (TextView)v.findViewById(R.id.listitemTextView1);
            ImageView iv = (ImageView)v.findViewById(R.id.listitemImageView1);
            // Visibility is reset to VISIBLE on each call because a recycled cell may have been
            // hidden earlier.
            iv.setVisibility(View.VISIBLE);
            tv.setText(TorlezaClass.lphotos.get(position).get("Caption"));
            String idfoto=TorlezaClass.lphotos.get(position).get("pictureID");

            // An empty pictureID skips both downloads and the image is hidden.
            if (!idfoto.equals("")) {

                try {
                    String getpath = String.format("%sgraphics/classifieds/%s/%s.jpg?flag=now()", TorlezaClass.PROJECT_URL,TorlezaClass.SelectClassifiedID, idfoto);
                    URL imageUrl = new URL(getpath);
                    InputStream in = imageUrl.openConnection().getInputStream();
                    Bitmap bmImg;
                    try {
                        bmImg = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // The decoded bitmap is passed through getRoundBitmap before it becomes the
                    // view's background.
                    bmImg = TorlezaClass.getRoundBitmap(bmImg);
                    BitmapDrawable ob = new BitmapDrawable(getResources(), bmImg);
                    iv.setBackgroundDrawable(ob);
                    return v;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // Fall back to the generic "no image" picture
                    try {
                        // The fallback picture sits directly under graphics/classifieds with no ad
                        // folder.
                        idfoto = "imagena";
                        String getpath = String.format("%sgraphics/classifieds/%s.jpg?flag=now()", TorlezaClass.PROJECT_URL,idfoto);
                        URL imageUrl = new URL(getpath);
                        InputStream in = imageUrl.openConnection().getInputStream();
                        Bitmap bmImg;
                        try {
                            bmImg = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        bmImg = TorlezaClass.getRoundBitmap(bmImg);
                        BitmapDrawable ob = new BitmapDrawable(getResources(), bmImg);
                        iv.setBackgroundDrawable(ob);
                        return v;
                    } catch (IOException | RuntimeException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // Reached only when the id is empty or both the picture and the fallback failed, so
            // the cell then shows only its caption.
            iv.setVisibility(View.GONE);

            return v;
        }

    }

}
