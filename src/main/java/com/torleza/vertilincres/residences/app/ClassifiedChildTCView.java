/*
 * Lists the classifieds for one category and styles each row with its first picture. onResolve
 * joins ClassifiedsGroup, Classifieds and CATEGORYLIST, keeps the cursor in the static
 * TorlezaClass.myrscla, and binds it to a SpecialAdapterClas on ldetalle. For each displayed row,
 * the adapter's getView reads the classified id back from the bound text and calls viewDatos for
 * that classified's first pictureID. It then downloads that picture, rounds it, and falls back to
 * a shared placeholder image, or hides the photo area. onResolve and each viewDatos call open and
 * close the database through the same helper instance.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ClassifiedChildTCView {

    private static String TAG = "ChildView";

    private Context mContext;
    /**
     * Passed in as idPagoPDA, this value is bound as the Classifieds.CATEGORYID parameter in
     * onResolve.
     */
    private String mIdPagoPDA;
    ListView ldetalle;

    private TorlezaClass myTorlezaClass = new TorlezaClass();
    public ClassifiedChildTCView(Context context, String idPagoPDA) {
        mContext = context;
        mIdPagoPDA = idPagoPDA;
    }

    /**
     * The joins compare TRIM-ed ids, so ids padded with spaces on either side still match. Rows
     * whose GROUPID is '-1' or '-2' are dropped, and the newest postedOn comes first. Titulo joins
     * the trimmed group and category names; for example, "Sales " and " Cars" become "Sales -
     * Cars". classifiedID is aliased to _id because a CursorAdapter needs a column of that name.
     */
    private void onResolve() {
        myTorlezaClass.opendb();

        String mySQL = "SELECT ClassifiedsGroup.classifiedID as _id,ClassifiedsGroup.GROUPID,ClassifiedsGroup.GROUPP,Classifieds.CATEGORYID ,CATEGORYLIST.CATEGORY, " +
                " trim(ClassifiedsGroup.GROUPP) || ' - ' || trim(CATEGORYLIST.CATEGORY) AS Titulo, title, body, price,postedOn,fecha, userID " +
                ",ClassifiedsGroup.classifiedID " +
                ",type " +
                ",image " +
                ",url " +
                ", expirationDate , postedOn , price , " +
                " approved ,showEmail ,email ,showTelephone ,telephone ,showCellPhone ,cellPhone , views , notes  "+
                " from ClassifiedsGroup" +
                " inner join  "+
                " Classifieds ON TRIM(Classifieds.classifiedID) = TRIM(ClassifiedsGroup.classifiedID)" +
                " inner join  "+
                " CATEGORYLIST  "+
                " ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID) "+
                "  "+
                " where Classifieds.CATEGORYID=? and (ClassifiedsGroup.GROUPID<>'-1' and ClassifiedsGroup.GROUPID<>'-2')" +
                " group by ClassifiedsGroup.classifiedID,ClassifiedsGroup.GROUPID,ClassifiedsGroup.GROUPP order by postedOn desc";

        System.out.println("cantidad :" +mySQL);
        // The category id is bound as a query argument rather than concatenated into the SQL. The
        // cursor is kept in a static field shared through TorlezaClass rather than in a local.
        TorlezaClass.myrscla = myTorlezaClass.db2.rawQuery(mySQL, new String[] {String.valueOf(mIdPagoPDA)});
        int count = TorlezaClass.myrscla.getCount();

        // The from and to arrays pair up by index: _id goes to txt_classifiedID, Titulo to
        // txt_Titulo, and so on down to views to txt_view. _id must stay mapped to
        // txt_classifiedID because getView reads the classified id back from that TextView.
        SimpleCursorAdapter adapter = new SpecialAdapterClas(mContext,
                R.layout.list_cla,
                TorlezaClass.myrscla,
                new String[] {"_id", "Titulo", "title", "body" , "price", "fecha", "views" },
                new int[] { R.id.txt_classifiedID,R.id.txt_Titulo, R.id.txttitle, R.id.txt_body, R.id.txt_price, R.id.txt_date, R.id.txt_view});
        adapter.setViewBinder(myViewBinder3);
        ldetalle.setAdapter(adapter);


        myTorlezaClass.closedb();
    }
    /**
     * Returning false for every view leaves SimpleCursorAdapter to do its normal text binding for
     * each mapped column.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder3 = new SimpleCursorAdapter.ViewBinder()
    {

        @Override
        public boolean setViewValue(View arg0, Cursor arg1, int arg2) {
            return false;
        }
    };

    /**
     * setViewImage is overridden with an empty body, so any ImageView mapped through this adapter
     * keeps whatever it already shows.
     */
    public class MySimpleCursorAdapter extends SimpleCursorAdapter
    {


        public MySimpleCursorAdapter(Context context, int layout, Cursor c,
                                     String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void setViewImage(ImageView v, String imag)   {
        }


    }

    public class SpecialAdapterClas extends SimpleCursorAdapter {


        public SpecialAdapterClas(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {

            // super.getView binds the cursor values first, so the TextViews below already hold
            // this row's text when they are read.
            View v = super.getView(pos, inView, parent);
            // Styling and the picture are applied every time a row is shown, so a recycled row
            // gets this row's values.
            if (inView == null) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(R.layout.list_cla, null, true);
            }

                TextView edgConci        = v.findViewById(R.id.txt_Titulo);
                TextView title        = v.findViewById(R.id.txttitle);
                TextView body        = v.findViewById(R.id.txt_body);
                TextView edgDescrip        = v.findViewById(R.id.txt_price);
                TextView date        = v.findViewById(R.id.txt_date);
                TextView views        = v.findViewById(R.id.txt_view);
                TextView txt_classifiedID        = v.findViewById(R.id.txt_classifiedID);


                LinearLayout fondo1 = v.findViewById(R.id.lyfoto);
                LinearLayout fondo2 = v.findViewById(R.id.lyfondo);



                // Each TextView is passed back to setupTexto together with its own bound text, so
                // the helper restyles it without changing what it says.
                myTorlezaClass.setupTexto(edgConci,edgConci.getText().toString());
                myTorlezaClass.setupTexto(title,title.getText().toString());
                myTorlezaClass.setupTexto(body,body.getText().toString());
                myTorlezaClass.setupTexto(edgDescrip,edgDescrip.getText().toString());
                myTorlezaClass.setupTexto(date,date.getText().toString());
                myTorlezaClass.setupTexto(views,views.getText().toString());

                String idd = txt_classifiedID.getText().toString();
                // idpico is the classified's first pictureID, or an empty string when it has none.
                String idpico  = viewDatos(idd);

                // The picture path is PROJECT_URL + "/graphics/classifieds/" + classified id + "/"
                // + picture id + ".jpg". With no picture the file name becomes just ".jpg". The
                // "flag=now()" query is sent as literal text.
                String urlPic = String.format("%s/graphics/classifieds/%s/%s.jpg?flag=now()",TorlezaClass.PROJECT_URL, idd,idpico );
                System.out.println("urlPic: " + urlPic);
                InputStream inputStream = null;
                try {
                    URL url = new URL(urlPic);
                    inputStream = url.openConnection().getInputStream();

                    Bitmap bm = BitmapFactory.decodeStream(inputStream);

                    Bitmap newBM = TorlezaClass.getRoundBitmap(bm);
                    Drawable dr = new BitmapDrawable(mContext.getResources(), newBM);
                    // The rounded image becomes the background of lyfondo, and lyfoto is made
                    // visible again. A recycled row that was hidden earlier is therefore shown
                    // once its picture loads.
                    fondo2.setBackgroundDrawable(dr);
                    fondo1.setVisibility(View.VISIBLE);


                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // Fall back to the placeholder picture; hide the photo area if that fails too
                    String urlPic1 = String.format("%s/graphics/classifieds/imagena.jpg?flag=now()",TorlezaClass.PROJECT_URL );
                    InputStream inputStream1 = null;
                    try {
                        URL url1 = new URL(urlPic1);
                        inputStream1 = url1.openConnection().getInputStream();

                        Bitmap bm1 = BitmapFactory.decodeStream(inputStream1);

                        Bitmap newBM = TorlezaClass.getRoundBitmap(bm1);
                        Drawable dr = new BitmapDrawable(mContext.getResources(), newBM);
                        fondo2.setBackgroundDrawable(dr);
                        fondo1.setVisibility(View.VISIBLE);

                    } catch (IOException | RuntimeException e1) {
                        e1.printStackTrace();
                        // When even the placeholder cannot be loaded, the whole photo area is
                        // removed from the row's layout.
                        fondo1.setVisibility(View.GONE);
                    } finally {
                        if (inputStream1 != null) {
                            try {
                                inputStream1.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                } finally {
                    // This finally block closes the first stream whether the download succeeded or
                    // fell back. The placeholder stream has its own finally block above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }

            return v;
        }

    }


    /**
     * Looks up the pictures of one classified and returns the pictureID of the first row, or ""
     * when there are none. The previous cursor held in the static myrspiccla is closed before the
     * field is reused. Because this runs from getView, the database is opened and closed once per
     * displayed row.
     */
    public String viewDatos(String classifiedID) {
        String mySQL = "select pictureID from PICTURESCLASSIFIEDS where classifiedID=? group by pictureID ";
        myTorlezaClass.opendb();
        String idPic = "";

        if (TorlezaClass.myrspiccla != null) {
            TorlezaClass.myrspiccla.close();
        }
        TorlezaClass.myrspiccla = myTorlezaClass.db2.rawQuery(mySQL, new String[] {String.valueOf(classifiedID)});
        if (TorlezaClass.myrspiccla.getCount() > 0) {
            TorlezaClass.myrspiccla.moveToFirst();
            idPic = TorlezaClass.myrspiccla.getString(0);
        }
        myTorlezaClass.closedb();
        return idPic;
    }


}
