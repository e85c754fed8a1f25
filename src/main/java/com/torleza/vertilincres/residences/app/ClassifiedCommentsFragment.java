/*
 * Shows the pictures and notes of the classified in TorlezaClass.SelectClassifiedID and lets the
 * user add a note. onCreateView loads the background and veil, labels the add button, then calls
 * onlistpictures and onlistviewCompany in that order. onlistpictures copies picture ids from
 * PICTURESCLASSIFIEDS into the static list TorlezaClass.lphotos, which GridAdapter then reads for
 * its count and items. onlistviewCompany binds a cursor over NOTESCLASSIFIEDS, kept in the static
 * myrsnotes, to the notes list. The add-note dialog stores the typed text in
 * TorlezaClass.SelectNewComment and then starts process 59.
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
import android.graphics.drawable.Drawable;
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

/**
 * Shows the notes and pictures of the classified in TorlezaClass.SelectClassifiedID and lets the
 * user add a note.
 */
public class ClassifiedCommentsFragment  extends Fragment {
    /**
     * Callbacks for a tap on a card or on either of its two buttons, each reporting the row
     * position.
     */
    public interface OnItemTouchListener {

        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
    }
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ProgressDialog dialog;
    private Handler handler;
    View view;
    ListView lvcomentarios;
    private CoordinatorLayout mConstraintLayout;
    private TextView lblComments;
    private TextView txt_Title;
    private TextView txt_Email;
    private TextView txt_Celphone;
    private TextView txt_Telephone;
    private TextView txt_Body;
    private GridView gridview1;
    private ConstraintLayout velo;

    LinearLayout lyemail;
    LinearLayout lytelephone;
    LinearLayout lycelphone;

    Button btn_AddComentario;
    Button btn_reply;
    Button btn_delete;
    View myviewcq;

    public String categoryID;
    String type="0";

    /**
     * The SEND listener passed to the builder does nothing. The real handler is attached through
     * getButton after show(), because the dialog's buttons only exist once it is shown. With that
     * handler the dialog closes only through the explicit dismiss() call.
     */
    private void message(){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The inflated layout is kept in the field myviewcq so the SEND handler can later find
        // txtmessage inside it.
        myviewcq = layoutInflater.inflate(R.layout.addcomment, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(myTorlezaClass.consultaresource("4713"));
        alertDialogBuilder.setView(myviewcq);
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton("SEND",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        alertDialogBuilder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog ad = alertDialogBuilder.create();
        ad.show();

        ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText txtmessage = (EditText) myviewcq.findViewById(R.id.txtmessage);
                // The comment text is stored in the static SelectNewComment before process 59
                // starts, so it is already set when that process runs.
                TorlezaClass.SelectNewComment = txtmessage.getText().toString();
                myTorlezaClass.iniciarproceso(59);
                ad.dismiss();
            }
        });


    }



    /**
     * A fragment already registered under the tag is reused; otherwise a new one is created from
     * the class name in fragmento. Either way it replaces whatever is in fragment_container.
     */
    private void replaceFragment(String fragmento, String tag) {
        Fragment newFragment = null;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        newFragment = fragmentManager.findFragmentByTag(tag);

        if (newFragment == null) {
            newFragment = Fragment.instantiate(getActivity(), fragmento);
        }
        fragmentManager.beginTransaction().replace(R.id.fragment_container, newFragment, tag).commit();
    }

    /**
     * Accepts null, so it can be called from finally blocks even when the stream was never opened.
     * A failure while closing is only printed.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();

        view = inflater.inflate(R.layout.classifiedcomment_fragment, container, false);
        ImageView imgItem = new ImageView(getContext());
        lvcomentarios = (ListView) view.findViewById(R.id.lvcomentarios);
        mConstraintLayout = view.findViewById(R.id.container);

        btn_AddComentario = (Button) view.findViewById(R.id.btn_AddComentario);


        InputStream inputStream = null;
        try {
            // PROJECT_URL is followed directly by "mobile/graphics/backgrounds/" and the
            // background3Content file name. The finally block below closes the stream on both the
            // success and the fallback paths.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
            inputStream = url.openConnection().getInputStream();

            Bitmap bm = BitmapFactory.decodeStream(inputStream);
            Drawable dr = new BitmapDrawable(getResources(), bm);
            mConstraintLayout.setBackgroundDrawable(dr);

        } catch (IOException | RuntimeException e) {
            // Any failure while loading leaves a plain BG_HEX_Color background.
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }

        // ModuloActivo records this fragment as the current module in shared static state.
        TorlezaClass.ModuloActivo = "ClassifiedCommentsFragment";
        velo = view.findViewById(R.id.velo);

        // The veil is driven by the content veil flag. "0" removes it from layout; any other value
        // shows it in the ARGB colour "#" + alpha + hex.
        if(TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        }else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }

        // The button text comes from resource "4713", the same entry used for the dialog title.
        myTorlezaClass.setupButton(btn_AddComentario,myTorlezaClass.consultaresource("4713"));

        btn_AddComentario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                message();
            }
        });


        // Pictures are loaded before notes; each method opens and closes the database for itself.
        onlistpictures();
        onlistviewCompany();
        return view;
    }

    public void onlistpictures() {
        // The shared list is cleared first, so calling this again rebuilds it instead of appending
        // duplicate entries.
        TorlezaClass.lphotos.clear();
        String mySQL = "Select pictureID as _id,classifiedID from PICTURESCLASSIFIEDS where classifiedID=? group by pictureID,classifiedID ";
        myTorlezaClass.opendb();
        TorlezaClass.myrspiccla = myTorlezaClass.db2.rawQuery(mySQL, new String[]{String.valueOf(TorlezaClass.SelectClassifiedID)});
        int cont = TorlezaClass.myrspiccla.getCount();
        // The count check guards the do-while, which would otherwise read row 0 of an empty
        // cursor. Every entry gets an empty Caption, so the grid's text views show nothing.
        if (TorlezaClass.myrspiccla.getCount() > 0) {
            TorlezaClass.myrspiccla.moveToFirst();
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pictureID", TorlezaClass.myrspiccla.getString(0));
                map.put("Caption", "");
                TorlezaClass.lphotos.add(map);
            } while (TorlezaClass.myrspiccla.moveToNext());
        }
        // The cursor is closed once its rows are copied into lphotos, so the grid depends only on
        // that list and not on the cursor.
        TorlezaClass.myrspiccla.close();

        // The VM policy is replaced with one built with no detections or penalties set.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        gridview1 = (GridView) view.findViewById(R.id.gridphoto);
        GridAdapter adapter = new GridAdapter(getContext());
        gridview1.setAdapter(adapter);

        myTorlezaClass.closedb();
    }

    public class GridAdapter extends BaseAdapter {
        private Context mContext;
        public GridAdapter(Context context) {
            mContext = context;
        }
        /**
         * The item count follows lphotos, so the grid shows exactly what the last onlistpictures
         * call put there. getItem and getItemId return fixed values because items are read
         * straight from lphotos.
         */
        public int getCount() {
            return TorlezaClass.lphotos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled cell is reused as is, and only a missing one is inflated. Every field
            // below is set on each call, so a reused cell never keeps the previous row's values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.listitemTextView1);
            ImageView img = (ImageView) convertView.findViewById(R.id.listitemImageView1);
            tv.setText(TorlezaClass.lphotos.get(position).get("Caption"));

            String idPic = TorlezaClass.lphotos.get(position).get("pictureID");
            // A non-empty id makes the image visible again, in case this reused cell was hidden
            // before. The picture path is PROJECT_URL + "graphics/classifieds/" +
            // SelectClassifiedID + "/" + id + ".jpg".
            if(!idPic.equals("")){
                img.setVisibility(View.VISIBLE);
                String urlPic = String.format("%sgraphics/classifieds/%s/%s.jpg?flag=now()",TorlezaClass.PROJECT_URL, TorlezaClass.SelectClassifiedID,idPic );
                InputStream inputStream = null;
                try {
                    URL url = new URL(urlPic);
                    inputStream = url.openConnection().getInputStream();
                    Bitmap bm = BitmapFactory.decodeStream(inputStream);
                    Bitmap newBM = TorlezaClass.getRoundBitmap(bm);
                    Drawable dr = new BitmapDrawable(getResources(), newBM);
                    img.setBackgroundDrawable(dr);

                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // Fall back to the placeholder picture; hide the image if that fails too
                    String urlPic1 = String.format("%sgraphics/classifieds/imagena.jpg?flag=now()",TorlezaClass.PROJECT_URL);
                    InputStream inputStream1 = null;
                    try {
                        URL url1 = new URL(urlPic1);
                        inputStream1 = url1.openConnection().getInputStream();

                        Bitmap bm1 = BitmapFactory.decodeStream(inputStream1);

                        Bitmap newBM = TorlezaClass.getRoundBitmap(bm1);
                        Drawable dr = new BitmapDrawable(getResources(), newBM);
                        img.setBackgroundDrawable(dr);

                    } catch (IOException | RuntimeException e1) {
                        e1.printStackTrace();
                        // When neither the picture nor the placeholder can be loaded, the image is
                        // removed from the cell's layout.
                        img.setVisibility(View.GONE);
                    } finally {
                        closeQuietly(inputStream1);
                    }
                } finally {
                    closeQuietly(inputStream);
                }

            }else{
                // An empty pictureID hides the image without making any network request.
                img.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public void onlistviewCompany() {
        // noteID is aliased to _id for the CursorAdapter. Notes are listed newest timeStamp first,
        // and the previous notes cursor is closed before the static field is replaced.
        String mySQL = "Select noteID as _id,classifiedID,timeStamp , userID , note , user , date from NOTESCLASSIFIEDS where classifiedID=? group by noteID,classifiedID,"+
                "timeStamp , userID , note , user , date order by timeStamp desc";
        myTorlezaClass.opendb();
        if (TorlezaClass.myrsnotes != null) {
            TorlezaClass.myrsnotes.close();
        }
        TorlezaClass.myrsnotes = myTorlezaClass.db2.rawQuery(mySQL, new String[]{String.valueOf(TorlezaClass.SelectClassifiedID)});
        int cont = TorlezaClass.myrsnotes.getCount();
        // user, date and note are bound by index to txt_user, txt_date and txt_note.
        SimpleCursorAdapter adapter = new SpecialAdapterClasP(getContext(),
                R.layout.list_notes,
                TorlezaClass.myrsnotes,
                new String[]{"user","date","note"},
                new int[]{ R.id.txt_user, R.id.txt_date, R.id.txt_note});
        adapter.setViewBinder(myViewBinder4);
        lvcomentarios.setAdapter(adapter);
        myTorlezaClass.closedb();
    }

    /**
     * Returning false for every view leaves SimpleCursorAdapter to bind each mapped column as text
     * by itself.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder4 = new SimpleCursorAdapter.ViewBinder()
    {

        @Override
        public boolean setViewValue(View arg0, Cursor arg1, int arg2) {
            return false;
        }
    };

    public class SpecialAdapterClasP extends SimpleCursorAdapter {


        public SpecialAdapterClasP(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {

            View v = super.getView(pos, inView, parent);
            // The setupTextoList styling runs only when no row view was passed in. A recycled row
            // gets its new text from super.getView but keeps the styling applied when it was first
            // built.
            if (inView == null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(R.layout.list_notes, null, true);

                TextView Usuario        = v.findViewById(R.id.txt_user);
                TextView Fecha        = v.findViewById(R.id.txt_date);
                TextView Nota        = v.findViewById(R.id.txt_note);



                myTorlezaClass.setupTextoList(Usuario,Usuario.getText().toString());
                myTorlezaClass.setupTextoList(Fecha,Fecha.getText().toString());
                myTorlezaClass.setupTextoList(Nota,Nota.getText().toString());

            }
            return v;
        }

    }
}
