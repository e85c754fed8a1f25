/*
 * Shows a marketplace screen: it downloads a community's tags and companies as XML, caches them in
 * the local TAGS and COMPANIES tables, and shows the tags as a horizontal chip list and the
 * companies as a grid. Data goes from getMarketPlace into the database, then into cursors kept in
 * TorlezaClass's static fields myrstags and myrsCompany, which onlistviewTags and
 * onlistviewCompany reopen and give to new adapters. The selected tag is held in
 * TorlezaClass.mytagID and mytag, where "-1" means no filter. Tapping a chip in the recycler list
 * reselects the tag and rebuilds both lists. Tapping a company copies its row into TorlezaClass's
 * company fields and swaps in the detail fragment.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Response;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemCompanies;
import com.torleza.vertilincres.residences.app.entities.itemPromotion;
import com.torleza.vertilincres.residences.app.entities.itemTags;
import com.torleza.vertilincres.residences.app.entities.mainMarket;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.squareup.picasso.Picasso;

public class MarketFragment extends Fragment {
    /**
     * Database and resource helper: every query here calls opendb() first and then uses its db2
     * handle, and consultaresource supplies the label for the unfiltered tag row.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    View view;
    LinearLayout lyfav;
    ListView lv, lv_fav;
    GridView gvCompanies;
    RecyclerView recyclerView;
    String type = "0";
    ImageView settings, search;
    EditText edtxtbusqueda;
    private ProgressDialog dialog;
    private Handler handler;
    private CoordinatorLayout mConstraintLayout;
    public String categoryID;
    /**
     * Returning false lets SimpleCursorAdapter do its default binding for every column.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }
    };
    Button btn_packages, btn2;
    private ConstraintLayout velo;

    /**
     * Moves the shared company cursor and copies that row into TorlezaClass's static company
     * fields, which the grid cells and the detail fragment read; -1 selects the first row.
     * myrsCompany must be open and non-empty, or the getString calls fail.
     */
    private void fijarpositioncompany(int position) {

        if (position == -1) {
            TorlezaClass.myrsCompany.moveToFirst();

        } else {
            TorlezaClass.myrsCompany.moveToPosition(position);
        }

        // The column indexes follow the SELECT order in onlistviewCompany (0 companyID, 1
        // companyName, 2 logo, 3 promotionID, 4 address, 5 zipCode, 6 telephone, 7 website), so a
        // change to that query must be mirrored here.
        Cursor myrsCompany = TorlezaClass.myrsCompany;
        TorlezaClass.CompanyID = myrsCompany.getString(0);
        TorlezaClass.CompanyLogo = myrsCompany.getString(2);
        TorlezaClass.promotionID = myrsCompany.getString(3);
        TorlezaClass.Company = myrsCompany.getString(1);
        TorlezaClass.companyPhone = myrsCompany.getString(6);
        TorlezaClass.companyAddress = myrsCompany.getString(4);
        TorlezaClass.companyZip = myrsCompany.getString(5);
        TorlezaClass.companyWebsite = myrsCompany.getString(7);


    }

    /**
     * Makes the tag at the given row the current filter; -1 selects the first row. Column 0 is
     * tagID, aliased as _id, and column 1 is the tag text, matching the query in onlistviewTags.
     */
    private void fijarpositiontag(int position) {
        if (position == -1) {
            TorlezaClass.myrstags.moveToFirst();

        } else {
            TorlezaClass.myrstags.moveToPosition(position);
        }

        Cursor myrstags = TorlezaClass.myrstags;
        TorlezaClass.mytagID = myrstags.getString(0);
        TorlezaClass.mytag = myrstags.getString(1);


    }

    /**
     * Reuses a fragment already registered under fragmentTag, so returning to the detail screen
     * does not build a second instance; otherwise it creates one from the class name.
     */
    private void replaceFragment(String fragmentClass, String fragmentTag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            //if fragment doesn't exist then instantiate it
            fragment = Fragment.instantiate(getActivity(), fragmentClass);
        }
        // The transaction is committed without being added to the back stack, so this screen is
        // replaced rather than stacked.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fragmentTag).commit();
    }



/**
 * Refreshes the local cache from the server and then rebuilds both lists; the network call is
 * asynchronous, so this returns before any data arrives.
 */
public void getMarketPlace() {

    myTorlezaClass.opendb();
    // Both tables are emptied before the request is sent, so a failed or unsuccessful response
    // leaves them empty until the next successful load.
    myTorlezaClass.db2.execSQL("DELETE FROM TAGS");
    myTorlezaClass.db2.execSQL("DELETE FROM COMPANIES");
    // No separator is added, so the marketplace_url resource must already end with one; for
    // example, a prefix P and project 12 give PgetMarketplace.asp?communityID=12.
    String urlMarket = String.format("%sgetMarketplace.asp?communityID=%s", getString(R.string.marketplace_url), TorlezaClass.PROJECT_ID);
    System.out.println("urlMarket: "+ urlMarket);
    retrofit2.Call<ResponseBody> reservationActivities = Globals.restAPI.getReservationActivities(urlMarket);
    try {
        // Retrofit on Android runs this callback on the main thread by default, which the adapter
        // and view calls at its end need.
        reservationActivities.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> calls, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {

                        // The response body can be read only once, so its whole text is taken here
                        // and handed to the XML parser.
                        StringReader xml = new StringReader(response.body().string());

                            Serializer serializer = new Persister();
                            // The false argument turns off strict parsing, so XML elements with no
                            // mapping in mainMarket are skipped instead of failing the read.
                            Globals.globalMainMarket = serializer.read(mainMarket.class, xml, false);
                            //tags
                            if (Globals.globalMainMarket.itemT != null) {
                                // A synthetic row with tagID "-1" is inserted first and labelled
                                // from resource "4492"; onlistviewCompany treats that id as no
                                // filter, so this row stands for all companies.
                                ContentValues values3 = new ContentValues();
                                values3.put("tagID", "-1");
                                values3.put("tag", myTorlezaClass.consultaresource("4492"));
                                 myTorlezaClass.db2.insert("TAGS", null, values3);
                                for (itemTags items : Globals.globalMainMarket.itemT) {
                                    ContentValues values = new ContentValues();
                                    String tagID = String.valueOf(items.tagID);
                                    String tag = items.tag;

                                    values.put("tagID", tagID);
                                    values.put("tag", tag);
                                      myTorlezaClass.db2.insert("TAGS", null, values);

                                }

                            }

                            //companys
                            if (Globals.globalMainMarket.itemC != null) {
                                // One COMPANIES row is written per company, with its tag list kept
                                // as the single text column companyTags that onlistviewCompany
                                // later matches against.
                                for (itemCompanies items : Globals.globalMainMarket.itemC) {
                                    ContentValues values = new ContentValues();
                                    String companyID = String.valueOf(items.companyID);
                                    String companyName = items.companyName;
                                    String logo = items.logo;
                                    String address = items.address;
                                    String zipCode = items.zipCode;
                                    String telephone = items.telephone;
                                    String website = items.website;
                                    String owner = items.owner;
                                    String companyTags = items.companyTags;


                                    // Promotion columns default to empty strings, so a company
                                    // with a null or empty promotion list still gets a row with
                                    // every column set.
                                    String promotionIDqq="";
                                    String typeIDqq = "";
                                    String fromqq="";
                                    String datePlacedqq="";
                                    String untilqq="";
                                    String promotionNameqq="";
                                    String typeqq="";
                                    String discountqq="";
                                    String conditionqq="";
                                    String additionalInformationqq="";
                                    String linkqq="";

                                    // only the last promotion of each company is stored
                                    List<itemPromotion> subItem1qq = items.itemP;
                                    if (subItem1qq!= null) {

                                        for (itemPromotion items2qq : subItem1qq) {
                                           promotionIDqq = items2qq.promotionID;
                                            typeIDqq = items2qq.typeID;
                                            fromqq = items2qq.from;
                                            datePlacedqq = items2qq.datePlaced;
                                            untilqq = items2qq.until;
                                            promotionNameqq = items2qq.promotionName;
                                            typeqq = items2qq.type;
                                            discountqq = items2qq.discount;
                                            conditionqq = items2qq.condition;
                                            additionalInformationqq = items2qq.additionalInformation;
                                            linkqq = items2qq.link;


                                        }

                                    }


                                    values.put("companyID", companyID);
                                    values.put("companyName", companyName);
                                    values.put("logo", logo);
                                    values.put("address", address);
                                    values.put("zipCode", zipCode);
                                    values.put("telephone", telephone);
                                    values.put("website", website);
                                    values.put("owner", owner);
                                    values.put("companyTags", companyTags);

                                    values.put("promotionID", promotionIDqq);
                                    values.put("typeID", typeIDqq);
                                    values.put("fromm", fromqq);
                                    values.put("datePlaced", datePlacedqq);
                                    values.put("until", untilqq);
                                    values.put("promotionName", promotionNameqq);
                                    values.put("type", typeqq);
                                    values.put("discount", discountqq);
                                    values.put("condition", conditionqq);
                                    values.put("additionalInformation", additionalInformationqq);
                                    values.put("link", linkqq);


                                    // A failed insert here is not checked, so that company is
                                    // simply missing from the grid.
                                    myTorlezaClass.db2.insert("COMPANIES", null, values);

                                }

                            }
                            // Tags are rebuilt before companies, so the chip list shows the new
                            // TAGS rows before the grid is filtered by the current mytagID.
                            onlistviewTags();
                            onlistviewCompany();
                    }


                } catch (Exception e) {
                    // Any parse, database or view error stops here: the lists are not rebuilt, and
                    // the tables stay as far as they were filled.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // On a network failure nothing is rebuilt, and the already emptied tables stay
                // empty.
                t.getCause();
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }
}


    /**
     * Builds the screen, applies the downloaded background and the optional tint overlay, prepares
     * the tag list, starts the marketplace load, and wires company taps to the detail screen.
     */
    @androidx.annotation.NonNull
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.market_fragment, container, false);
        gvCompanies=view.findViewById(R.id.gridMarket);




        ImageView imageView = new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        try {
            // The background image name comes from TorlezaClass.background3Content under
            // PROJECT_URL's mobile/graphics/backgrounds/ path.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            InputStream content = (InputStream) url.openConnection().getInputStream();
            Bitmap d = BitmapFactory.decodeStream(content);
            content.close();
            Drawable myDrawable = new BitmapDrawable(getResources(), d);
            mConstraintLayout.setBackgroundDrawable(myDrawable);
        } catch (IOException | RuntimeException e) {
            // A failed download falls back to the solid colour; BG_HEX_Color is expected without
            // the leading "#".
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }


        // Records this screen as the active module in TorlezaClass's shared state.
        TorlezaClass.ModuloActivo = "MarketFragment";


        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        // A velo3Content of "0" hides the tint overlay; any other value shows it.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);

        } else {
            velo.setVisibility(View.VISIBLE);
            // The alpha and colour strings are joined into an #AARRGGBB value; for example, alpha
            // "80" and colour "000000" give "#80000000", a half-transparent black.
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
        }

        // Tags scroll horizontally; setHasFixedSize is allowed because the list's own size does
        // not depend on how many tags it holds.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView = view.findViewById(R.id.recicler_market);
        recyclerView.setHasFixedSize(true);
        btn2 = (Button) view.findViewById(R.id.btn2);
        // btn2 stays hidden until onlistviewTags finds exactly one tag and shows it in place of
        // the list.
        btn2.setVisibility(View.GONE);
        recyclerView.setLayoutManager(horizontalLayoutManager);



          // Runs asynchronously, so the grid and chip list are empty when this view is first
          // returned.
          getMarketPlace();


        gvCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor is moved again to the tapped row because getView moves it for every
                // cell it draws, leaving the shared fields on whichever cell was drawn last.
                fijarpositioncompany(position);
                replaceFragment(DetailMarketPlace.class.getName(),"DetailMarket");
            }
        });

        return view;
    }


    /**
     * Grid adapter reading straight from the shared myrsCompany cursor, so it shows whatever query
     * onlistviewCompany last ran.
     */
    public class GridAdapter extends BaseAdapter {

        private Context mContext;

        public GridAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // The count comes from the live cursor, so myrsCompany must stay open while this
            // adapter is attached.
            return TorlezaClass.myrsCompany.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the recycled cell when one is given, then fills it from the company row at this
         * position.
         */
        @Override    public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
            // convert view = design
            View v = view;
            ImageView picture;
            TextView name;
            LinearLayout lyfondo;

            if(v == null) {
                v = mInflater.inflate(R.layout.list_item_market, null);

            }

            // Drawing a cell overwrites TorlezaClass's shared company fields with this row's
            // values.
            fijarpositioncompany(position);


            name = (TextView) v.findViewById(R.id.listitemTextView1);
            picture = (ImageView) v.findViewById(R.id.listitemImageView1);
            lyfondo = (LinearLayout) v.findViewById(R.id.lyfondo);

            name.setText(TorlezaClass.Company);
            name.setTextColor(Color.parseColor("#FFFFFF"));


            ImageView imageView = new ImageView(getContext());
            // Picasso downloads the logo and crops it to 200 by 200 pixels asynchronously; the
            // cell shows the image once the download completes.
            Picasso.with(picture.getContext()).load(TorlezaClass.CompanyLogo).resize(200, 200).centerCrop().into(picture);

            return v;
        }



    }


    /**
     * Tag list adapter for a ListView: after the default cursor binding, it copies each row's tag
     * text onto its button and makes the button select that tag.
     */
    public class SpecialAdapterTags extends SimpleCursorAdapter {

        public SpecialAdapterTags(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View sRow = super.getView(position, convertView, parent);

            // The button text and click handler are set for every row, new or recycled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.list_visitors, null, true);
            }
                // The position is copied into a final local so the click handler selects the tag
                // of the row it was bound to.
                Integer q1 = position;
                TextView tvPicture = (TextView) sRow.findViewById(R.id.txtphoto);

                final Button button = (Button) sRow.findViewById(R.id.btn);
                final TextView tags = (TextView) sRow.findViewById(R.id.txt_tag);
                TextView tagID = (TextView) sRow.findViewById(R.id.txt_tagID);

                String sText = String.valueOf(tags.getText());
                // The tag text is read back from the TextView that the default binding has just
                // filled, so the button always matches the row.
                button.setText(sText.toString());


                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tapping only changes the selected tag; no list is refreshed here.
                        fijarpositiontag(q1);
                    }
                });

            return sRow;
        }
    }


    /**
     * RecyclerView adapter that binds named cursor columns to view ids, like SimpleCursorAdapter,
     * and turns each row into a tag chip that filters the company grid when tapped.
     */
    public class SimpleCursorRecyclerAdapter extends CursorRecyclerAdapter<SimpleViewHolder> {

        private int[] mTo;
        private String[] mOriginalFrom;
        private int[] mFrom;
        private int mLayout;


        /**
         * Called with the cursor already on the row, by the final onBindViewHolder in
         * CursorRecyclerAdapter.
         */
        @Override
        public void onBindViewHolder(SimpleViewHolder holder, Cursor cursor) {

            //This is where you fill your views with appropriate data from your cursor -
            // same as your bindView() method in your CursorAdapter.

            final int count = mTo.length;

            final int[] from = mFrom;
            for (int i = 0; i < count; i++) {
                // With from = {_id, tag}, the loop runs twice: first for the id column, then for
                // the tag text.
                holder.views[i].setText(cursor.getString(from[i]));


                // When no filter is active, the chip whose text equals the "4492" label is
                // highlighted; otherwise the chip whose text equals mytag is. A highlighted chip
                // has a white background and black text; the others have a white border and white
                // text.
                if (TorlezaClass.mytagID.equals("-1") && cursor.getString(from[i]).equals(myTorlezaClass.consultaresource("4492"))) {
                    holder.btns[i].setTextColor(Color.BLACK);
                    holder.btns[i].setBackgroundResource(R.drawable.esquinas_redondeadas_white_trans);
                    holder.btns[i].setText(cursor.getString(from[i]));

                } else {

                    if (TorlezaClass.mytag.equals(cursor.getString(from[i]))) {
                        holder.btns[i].setBackgroundResource(R.drawable.esquinas_redondeadas_white_trans);
                        holder.btns[i].setTextColor(Color.BLACK);
                        holder.btns[i].setText(cursor.getString(from[i]));
                    } else {
                        holder.btns[i].setBackgroundResource(R.drawable.esquinas_redondeadas_bordeblanco);
                        holder.btns[i].setTextColor(Color.WHITE);
                        holder.btns[i].setText(cursor.getString(from[i]));
                    }
                }
                // Because each btns slot holds the same button, the last column in from decides
                // its final text; with {_id, tag}, the chip shows the tag.
                holder.btns[i].setText(cursor.getString(from[i]));
                // The adapter position is taken at bind time and captured by the click handler.
                final int position = holder.getAdapterPosition();
                holder.btns[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag must be read before onlistviewTags runs, because that method
                        // closes and replaces the cursor fijarpositiontag reads from.
                        fijarpositiontag(position);
                        onlistviewTags();
                        onlistviewCompany();
                        // Rebuilding sets a new adapter, which resets scrolling, so the list is
                        // scrolled back to keep the tapped chip in view.
                        recyclerView.getLayoutManager().scrollToPosition(position);
                    }
                });

            }
        }

        /**
         * Each holder is built from mLayout, which the constructor chose, and the target ids in
         * mTo.
         */
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            //Inflate your view here
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(mLayout, viewGroup, false);

            return new SimpleViewHolder(view, mTo);

        }

        /**
         * Resolves the column indexes from the initial cursor, so every name in from must exist in
         * it; a missing one throws.
         */
        public SimpleCursorRecyclerAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(c);
            // A single tag switches to the list_market2 layout instead of the one passed in.
            if (TorlezaClass.myrstags.getCount() == 1) {
                mLayout = R.layout.list_market2;
            } else {
                mLayout = layout;
            }

            mTo = to;
            mOriginalFrom = from;
            findColumns(c, from);
        }


        /**
         * Maps column names to cursor indexes once, so binding avoids name lookups per row; a null
         * cursor clears the mapping.
         */
        private void findColumns(Cursor c, String[] from) {
            if (c != null) {
                int i;
                int count = from.length;
                // The array is reused when the column count is unchanged and reallocated
                // otherwise.
                if (mFrom == null || mFrom.length != count) {
                    mFrom = new int[count];
                }
                for (i = 0; i < count; i++) {
                    mFrom[i] = c.getColumnIndexOrThrow(from[i]);
                }
            } else {
                mFrom = null;
            }
        }

        /**
         * Columns are remapped before the base swap notifies observers, so the rebind reads the
         * right indexes from the new cursor.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            findColumns(cursor, mOriginalFrom);
            return super.swapCursor(cursor);
        }
    }


    /**
     * Holds one TextView and one Button slot per bound column, found by the ids passed in.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public TextView[] views;

        public Button[] btns;

        public SimpleViewHolder(View itemView, int[] to) {
            super(itemView);

            views = new TextView[to.length];
            btns = new Button[to.length];

            for (int i = 0; i < to.length; i++) {
                views[i] = (TextView) itemView.findViewById(to[i]);
                // Every slot looks up the same R.id.btn, so with two columns, btns[0] and btns[1]
                // are the same button.
                btns[i] = (Button) itemView.findViewById(R.id.btn);

            }
        }


    }

    /**
     * Generic RecyclerView adapter over a Cursor: it moves the cursor to each position before
     * calling the subclass's bind method, and uses the _id column as the stable item id.
     */
    public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        protected boolean mDataValid;
        protected Cursor mCursor;
        protected int mRowIDColumn;

        public CursorRecyclerAdapter(Cursor c) {
            init(c);
        }

        /**
         * Any non-null cursor must have an _id column, or getColumnIndexOrThrow throws; stable ids
         * let RecyclerView match items across data changes.
         */
        void init(Cursor c) {
            boolean cursorPresent = c != null;
            mCursor = c;
            mDataValid = cursorPresent;
            mRowIDColumn = cursorPresent ? mCursor.getColumnIndexOrThrow("_id") : -1;
            setHasStableIds(true);
        }

        public Cursor getCursor() {
            return mCursor;
        }

        @Override
        public int getItemCount() {
            int ret;
            if (mDataValid && mCursor != null) {
                ret = mCursor.getCount();
            } else {
                ret = 0;
            }
            return ret;
        }

        @Override
        public long getItemId(int position) {
            long ret;
            if (hasStableIds() && mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
                ret = mCursor.getLong(mRowIDColumn);
            } else {
                ret = RecyclerView.NO_ID;
            }
            return ret;
        }

        @Override
        public final void onBindViewHolder(VH holder, int position) {
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            onBindViewHolder(holder, mCursor);
        }

        public abstract void onBindViewHolder(VH holder, Cursor cursor);


        /**
         * Closes the replaced cursor, unlike swapCursor, which hands it back to the caller.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }


        public CharSequence convertToString(Cursor cursor) {
            return cursor == null ? "" : cursor.toString();
        }

        /**
         * Passing the current cursor again changes nothing and returns null, so changeCursor will
         * not close the cursor still in use.
         */
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor == mCursor) {
                return null;
            }
            Cursor oldCursor = mCursor;
            mCursor = newCursor;
            if (newCursor != null) {
                mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
                mDataValid = true;
                // notify the observers about the new cursor
                notifyDataSetChanged();
            } else {
                mRowIDColumn = -1;
                mDataValid = false;
                // notify the observers about the lack of a data set
                notifyItemRangeRemoved(0, getItemCount());
            }
            return oldCursor;
        }
    }

    /**
     * Callback contract for a card tap and two button taps, each given the view and its adapter
     * position.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int position);

        void onButton1Click(View view, int position);

        void onButton2Click(View view, int position);
    }

    /**
     * Requeries companies for the current tag and attaches a new grid adapter;
     * TorlezaClass.mytagID must be non-null before this runs.
     */
    public void onlistviewCompany() {


        String myConsulta2;
        String id1;
        String[] args = null;
        // The "-1" tag lists every company; any other tag keeps only companies whose companyTags
        // text contains the tag id.
        if (TorlezaClass.mytagID.equals("-1")){
            id1 = "'%" + TorlezaClass.mytagID + "%'";
            myConsulta2 = String.format("Select companyID, companyName, logo, promotionID, address, zipCode, telephone, website from COMPANIES group by companyID, companyName, logo, promotionID, address, zipCode, telephone, website  order by companyName asc");
        }else{
            // the tag filter is passed as a bound argument
            id1 = "%" + TorlezaClass.mytagID + "%";
            // The pattern is bound as an argument; for example, tag id 7 becomes "%7%", which
            // matches any companyTags text containing 7. Grouping by all selected columns merges
            // identical rows.
            myConsulta2 = "Select companyID, companyName, logo, promotionID, address, zipCode, telephone, website from COMPANIES where companyTags like ?  group by companyID, companyName, logo, promotionID, address, zipCode, telephone, website order by companyName asc";
            args = new String[]{id1};
        }



        myTorlezaClass.opendb();
        // The previous cursor is closed before it is replaced, so each refresh holds only one open
        // company cursor.
        if (TorlezaClass.myrsCompany != null) {
            TorlezaClass.myrsCompany.close();
        }
        TorlezaClass.myrsCompany = myTorlezaClass.db2.rawQuery(myConsulta2, args);

        // A new adapter is attached instead of notifying the old one, because the cursor it reads
        // from was replaced.
        final GridAdapter adapter = new GridAdapter(getContext());
        gvCompanies.setAdapter(adapter);


    }
    /**
     * Requeries the tags and shows them either as one standalone button or as the chip list,
     * depending on how many there are.
     */
    public void onlistviewTags() {


        // tagID is aliased to _id because CursorRecyclerAdapter requires that column for its
        // stable ids.
        String myConsulta2 = String.format("SELECT tagID as _id,  tag FROM  TAGS");

        myTorlezaClass.opendb();

        if (TorlezaClass.myrstags != null) {
            TorlezaClass.myrstags.close();
        }
        TorlezaClass.myrstags = myTorlezaClass.db2.rawQuery(myConsulta2, null);
        // Two rows mean the "-1" row plus one real tag, so the query is rerun without the "-1"
        // row, leaving that one tag alone.
        if (TorlezaClass.myrstags.getCount() == 2) {
            myConsulta2 = String.format("SELECT tagID as _id,  tag FROM  TAGS where tagID<>-1");
            TorlezaClass.myrstags.close();
            TorlezaClass.myrstags = myTorlezaClass.db2.rawQuery(myConsulta2, null);
        }


        // The recycler view is found through the activity, so this fragment's view must already be
        // attached to it.
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recicler_market);
        // A single tag is shown as btn2's text, and the horizontal list is hidden.
        if (TorlezaClass.myrstags.getCount() == 1 && TorlezaClass.myrstags.moveToFirst()) {

                Cursor cursor = TorlezaClass.myrstags; // getter for cursor

                String item = cursor.getString(1);
                recyclerView.setVisibility(View.GONE);
                btn2.setText(item);
                btn2.setVisibility(View.VISIBLE);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.GONE);

            // Column _id binds to txt_tagID and column tag binds to txt_tag, in that order;
            // SimpleViewHolder relies on this order for the chip text.
            final String[] from = new String[]{"_id", "tag"};
            final int[] to = new int[]{R.id.txt_tagID, R.id.txt_tag};


            int layout = R.layout.list_market;
            // The adapter gets the shared myrstags cursor, so the next refresh, which closes that
            // cursor, must also replace this adapter.
            SimpleCursorRecyclerAdapter rAdapter = new SimpleCursorRecyclerAdapter(getContext(), layout, TorlezaClass.myrstags, from, to);

            recyclerView.setAdapter(rAdapter);
        }


    }



}
