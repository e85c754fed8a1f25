/*
 * Shows a classifieds board by downloading the category list and then the classifieds as XML over
 * Retrofit, clearing and refilling local SQLite tables through the TorlezaClass helper's db2, and
 * listing the results. getCategories enqueues the first request, and its response handler calls
 * getClassifieds, so category rows exist before any classified is joined against them. After the
 * classifieds are parsed, the -1 group is selected and onlistviewTags and onlistviewjust draw the
 * group buttons and the flat list. Tapping a group button, bound by SimpleCursorRecyclerAdapter
 * over CursorRecyclerAdapter, shows the -1 or -2 list in a ListView or a per-category
 * ExpandableListView for any other group. Shared state lives in static TorlezaClass fields such as
 * myrstags, myrscla, mytagID, mytag and SelectClassifiedID, which the row click handlers set
 * before replacing this fragment with the add or detail fragment.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.util.UIHelper;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The nested adapters and view holder are inner classes, so they can reach this fragment's helper,
 * fields and methods such as fijarpositiontag, replaceFragment and the list builders.
 */
public class ClassifiedFragment extends Fragment {

    Button btnPost;
    /**
     * Replaced by getHeaderAndChild each time a category group is shown; the child click handler
     * reads the tapped child's text from it.
     */
    ExpandableListAdapter expandableListAdapter;
    ExpandableListView expandableListView;
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;


    /**
     * Helper that owns the database handle db2, the opendb and closedb calls, and the text
     * resource, name and formatting lookups used throughout; onCreateView gives it the hosting
     * activity first.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    private Handler handler = new Handler();

    private ConstraintLayout loading;

    RecyclerView recyclerView;

    private CoordinatorLayout mConstraintLayout;

    private UIHelper myuihelper = new UIHelper();

    /**
     * Overlay layer that is hidden when velo3Content is "0" and otherwise tinted with the
     * configured alpha and colour.
     */
    private ConstraintLayout velo;

    View view;

    LinearLayout lyfav;

    String type="0";

    Button btn_packages;

    /**
     * Shows the flat lists for groups -1 and -2 and is hidden while the expandable category view
     * is shown.
     */
    ListView lv;

    EditText edtxtbusqueda;

    ImageView settings;

    ImageView search;

    GridView gvCompanies;

    public String categoryID;

    ListView lv_fav;

    /**
     * Static, so every instance of this fragment shares these; getHeaderAndChild replaces them on
     * each call, mapping a category name to the classified IDs listed under it.
     */
    public static Map<String, List<String>> mobileCollection;
    public static List<String> groupList;
    public static List<String> childList;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The helper is given the hosting activity before any of its config or resource lookups
        // below are made.
        this.myTorlezaClass.miact = getActivity();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.classified_fragment, container, false);

        btnPost = (Button) view.findViewById(R.id.btnPost) ;

        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);

        myuihelper.activity = getActivity();

        // The instance initializer runs when this listener object is created, so the collapse
        // listener is registered along with it; both share lastExpandedPosition, where -1 means no
        // group is remembered.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedPosition = -1;
            {
                // A group the user collapses is no longer the one expanded last, so it can be
                // expanded again.
                expandableListView.setOnGroupCollapseListener(groupPosition -> lastExpandedPosition = -1);
            }

            @Override
            public void onGroupExpand(int groupPosition) {

                // Collapses the group again when it is the same one that was expanded last
                if (lastExpandedPosition != -1 && groupPosition == lastExpandedPosition) {
                    expandableListView.collapseGroup(lastExpandedPosition);
                }

                // collapseGroup above fires the collapse listener, which sets -1, and this line
                // then overwrites that with the group position, so the group is remembered again.
                lastExpandedPosition = groupPosition;
            }
        });

        // Returning true marks the child click as handled, so the list does no further default
        // handling for it.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                String selected = expandableListAdapter.getChild(groupPosition, childPosition).toString();
                Toast.makeText(getContext(), "Selected: " + selected, Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        String myBulletinBoardManagementonly = "";

        // Only the value "1" hides the post button; any other value returned for this key shows
        // it.
        myBulletinBoardManagementonly = this.myTorlezaClass.ConsultarVariableWebConfig("BULLETINBOARD_MANAGEMENT_ONLY");

        if (myBulletinBoardManagementonly.equals("1"))

        {
            btnPost.setVisibility(View.GONE);
        }
        else

        {
            btnPost.setVisibility(View.VISIBLE);
        }

        ImageView layout = new ImageView(getContext());

        mConstraintLayout = (CoordinatorLayout)view.findViewById(R.id.container);

        try{
            // PROJECT_URL is joined directly to the path, so it must end with a slash; a
            // background3Content of bg.jpg gives PROJECT_URL followed by
            // mobile/graphics/backgrounds/bg.jpg.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            // The image is read synchronously on the thread running onCreateView. A failed
            // download falls back to the plain colour.
            InputStream content = (InputStream)url.openConnection().getInputStream();

            Bitmap b = BitmapFactory.decodeStream(content);
            content.close();

            Drawable background = new BitmapDrawable(getResources(), b );

            mConstraintLayout.setBackgroundDrawable(background);


        }
        catch (IOException | RuntimeException e) {

            // BG_HEX_Color is stored without the hash, so "1A2B3C" becomes "#1A2B3C"; a value
            // parseColor cannot read throws IllegalArgumentException, which this catch block does
            // not handle.
            String mybgg = "#" + TorlezaClass.BG_HEX_Color;

            mConstraintLayout.setBackgroundColor(Color.parseColor(mybgg));

            e.printStackTrace();

        }

        // Records this screen as the active module in shared static state.
        TorlezaClass.ModuloActivo = "ClassifiedFragment";

        velo = (ConstraintLayout) view.findViewById(R.id.velo);

        if (TorlezaClass.velo3Content.equals("0"))
        {
            velo.setVisibility(View.GONE);
        }
        else

        {
            velo.setVisibility(View.VISIBLE);

            // Alpha and colour hex strings are concatenated into ARGB form, so alpha "80" with
            // colour "000000" gives "#80000000", black at about half opacity.
            String myalpha_hex = TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color;

            velo.setBackgroundColor(Color.parseColor("#" + myalpha_hex));

        }

        // Horizontal and not reversed, so the group buttons scroll sideways from left to right.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recicler_market);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        lv = (ListView) view.findViewById(R.id.ljust);

        recyclerView.setLayoutManager(llm);

        // Only starts the download chain; the tables and lists are filled later, from the response
        // callbacks.
        this.getCategories();

        // TorlezaClass.myrstags is whatever cursor an earlier run left there, or null.
        // getCategories only enqueues its request, so this adapter is shown until onlistviewTags
        // installs a fresh one after the download. A null cursor gives an empty list.
        SimpleCursorRecyclerAdapter adapter = new SimpleCursorRecyclerAdapter(getContext(), R.layout.list_market, TorlezaClass.myrstags,
                // corresponding cursor columns to display
                new String[] {"_id", "GROUPP" },
                new int[] {R.id.txt_tagID, R.id.txt_tag } );

        recyclerView.setAdapter(adapter);

        // The post button's text is text resource 4703.
        myTorlezaClass.setupButton(btnPost, myTorlezaClass.consultaresource("4703"));

        btnPost.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                // Cleared here, while the row click handlers set it to true, with
                // SelectClassifiedID set, before opening the same add fragment.
                TorlezaClass.CL_Edit = false;
                // The tag is what replaceFragment looks up to reuse an existing instance; the row
                // click handlers open the same class under the tag "ClassifiedAddFragment".
                replaceFragment(ClassifiedAddFragment.class.getName(), "ClassifiedAdd");

            }

        });

        return view;



    }

    /**
     * Moves the shared company cursor to a row, -1 meaning the first, and copies its columns into
     * static fields: 0 ID, 1 name, 2 logo URL, 3 promotion ID, 4 address, 5 zip, 6 phone, 7
     * website. The cursor needs at least eight columns and the row must exist, otherwise getString
     * throws.
     */
    private void fijarpositioncompany(int vpos) {

        if (vpos == -1)
        {
            TorlezaClass.myrsCompany.moveToFirst();
        } else {
            TorlezaClass.myrsCompany.moveToPosition(vpos);
        }

        TorlezaClass.CompanyID = TorlezaClass.myrsCompany.getString(0);

        TorlezaClass.CompanyLogo = TorlezaClass.myrsCompany.getString(2);

        TorlezaClass.promotionID = TorlezaClass.myrsCompany.getString(3);

        TorlezaClass.Company = TorlezaClass.myrsCompany.getString(1);

        TorlezaClass.companyPhone = TorlezaClass.myrsCompany.getString(6);

        TorlezaClass.companyAddress = TorlezaClass.myrsCompany.getString(4);

        TorlezaClass.companyZip = TorlezaClass.myrsCompany.getString(5);

        TorlezaClass.companyWebsite = TorlezaClass.myrsCompany.getString(7);

    }

    /**
     * Moves myrstags to a row, -1 meaning the first, and stores column 0 as mytagID and column 1
     * as mytag. For the cursor built in onlistviewTags these are the group ID and group name, so a
     * row ("-2", name) sets mytagID to "-2", which makes the button handler show the pending list.
     */
    private void fijarpositiontag(int vpos) {

        if (vpos == -1)
        {
            TorlezaClass.myrstags.moveToFirst();
        } else {
            TorlezaClass.myrstags.moveToPosition(vpos);
        }

        TorlezaClass.mytagID = TorlezaClass.myrstags.getString(0);

        TorlezaClass.mytag = TorlezaClass.myrstags.getString(1);

    }

    /**
     * Grid adapter over TorlezaClass.myrsCompany. getItem and getItemId return fixed values.
     */
    public class GridAdapter extends BaseAdapter{

        private Context mContext;

        public GridAdapter(Context context) {

            this.mContext = context;

        }

        /**
         * The count follows the shared company cursor, so it changes whenever that static cursor
         * is replaced.
         */
        @Override
        public int getCount() {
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
         * Each call moves the shared company cursor to this row and copies it into the static
         * company fields before reading Company and CompanyLogo, so drawing a row also overwrites
         * those static fields.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if (convertView == null) {
                // Inflated with a null parent, so the layout root's own layout parameters are not
                // applied.
                convertView = inflater.inflate(R.layout.list_item_activities, null);
            }

             fijarpositioncompany(position);

            TextView listItemText = (TextView)convertView.findViewById(R.id.listitemTextView1);
            ImageView listItemImage = (ImageView) convertView.findViewById(R.id.listitemImageView1);
            LinearLayout lyloading = (LinearLayout) convertView.findViewById(R.id.lyfondo);

            listItemText.setText(TorlezaClass.Company);

            String urlimg = "";

            urlimg = TorlezaClass.CompanyLogo;

            // The logo is downloaded on the calling thread and cropped by getRoundBitmap; on any
            // IO or runtime failure a fallback image under graphics/activities is tried, and if
            // that also fails a recycled row keeps the background it had before.
            try{
                URL url = new URL(urlimg);
                InputStream content = (InputStream)url.openConnection().getInputStream();

                Bitmap b = BitmapFactory.decodeStream(content);
                content.close();

                Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                lyloading.setBackgroundDrawable(background);

            } catch (IOException | RuntimeException e) {
                e.printStackTrace();

                try{

                    // The ?flag=now() suffix is sent literally as part of the URL.
                    String urlimagena = String.format("%sgraphics/activities/imagena.jpg?flag=now()", TorlezaClass.PROJECT_URL);
                    URL url = new URL(urlimagena);
                    InputStream content = (InputStream)url.openConnection().getInputStream();

                    Bitmap b = BitmapFactory.decodeStream(content);
                    content.close();

                    Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                    lyloading.setBackgroundDrawable(background);

                } catch (IOException | RuntimeException f) {
                    f.printStackTrace();


                }


            }



            return convertView;

        }

    }

    /**
     * Reuses a fragment already registered under the tag, otherwise builds one by class name,
     * which needs a public no-argument constructor. The transaction replaces whatever is in
     * fragment_container and is not added to the back stack.
     */
    private void replaceFragment(String fragmentClassName, String vtag1){

        FragmentManager mainFrag =  getActivity().getSupportFragmentManager();

        Fragment frag = mainFrag.findFragmentByTag(vtag1);

        if (frag == null) {
            frag = Fragment.instantiate(getActivity(), fragmentClassName);
        }

        // Replace the currently-visible Fragment with the new one
        FragmentTransaction ft = mainFrag.beginTransaction();

        ft.replace(R.id.fragment_container, frag , vtag1);

        // commit only schedules the transaction; it runs later on the main thread, not before this
        // method returns.
        ft.commit();

    }

    /**
     * Clears CATEGORYLIST at once, before the request, then fetches the category XML
     * asynchronously; the response handler refills the table and starts getClassifieds, so until
     * that response is handled the table stays empty.
     */
    public void getCategories() {



        this.myTorlezaClass.opendb();

        // Truncate Table
        this.myTorlezaClass.db2.execSQL("DELETE FROM CATEGORYLIST");

        String URL = String.format("%smodules/infocenter/classifieds/getCategories.aspx", TorlezaClass.PROJECT_URL);

        System.out.println("urlCATEGORYLIST: " + URL);

        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, so the database writes and view updates in
        // the handlers run there.
        Call<ResponseBody> callActivities = Globals.restAPI.getReservationActivities(URL);

        try {
            callActivities.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)  {

                    try {
                        // response.body() is null for a non-success response; the resulting
                        // NullPointerException reaches the outer catch, and getClassifieds is then
                        // not started.
                        String XMLstring = response.body().string();

                        StringReader myReader = new StringReader(XMLstring);

                        Persister serializer = new Persister();

                        InputSource is = new InputSource();
                        is.setCharacterStream(myReader);

                        try {

                            // The DOM parser holds the whole response in memory;
                            // getElementsByTagName collects every descendant <group> element of
                            // the root in document order.
                            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                            Document doc = db.parse(is);

                            Element rootElement = doc.getDocumentElement();

                            NodeList categoryNodes = rootElement.getElementsByTagName("group");

                            // Two fixed rows are written before any parsed group: GROUPID -1 and
                            // -2, named by text resources 4492 and 200, with empty category ID and
                            // name.
                            ContentValues values = new ContentValues();
                            values.put("GROUPID", "-1");
                            values.put("GROUPP", myTorlezaClass.consultaresource("4492"));
                            values.put("CATEGORYID","");
                            values.put("CATEGORY", "");
                            // Inserting Row
                            myTorlezaClass.db2.insert("categorylist" ,null, values);

                            ContentValues values1 = new ContentValues();
                            values1.put("GROUPID", "-2");
                            values1.put("GROUPP", myTorlezaClass.consultaresource("200"));
                            values1.put("CATEGORYID","");
                            values1.put("CATEGORY", "");
                            // Inserting Row
                            myTorlezaClass.db2.insert("categorylist" ,null, values1);

                            // Category values carry over to the following child nodes and groups
                            String vCategoryID = "";
                            String vCategory = "";

                            for (int intCategory = 0; intCategory < categoryNodes.getLength(); intCategory++) {

                                String vgroupID = "";
                                String vgroup = "";

                                Node id = categoryNodes.item(intCategory);

                                // getNamedItem returns null when a group lacks the groupID or
                                // group attribute, and getNodeValue on that throws; the outer
                                // catch then ends the update before getClassifieds.
                                vgroupID = id.getAttributes().getNamedItem("groupID").getNodeValue();

                                vgroup = id.getAttributes().getNamedItem("group").getNodeValue();

                                // A row is inserted for every child node of the group
                                for(int xmlloop=0; xmlloop < id.getChildNodes().getLength();xmlloop++)
                                {

                                    // Child nodes include the whitespace text between elements. A
                                    // <group> holding whitespace, <category A>, whitespace,
                                    // <category B>, whitespace gives five rows: the first with the
                                    // category values left from the previous group, empty for the
                                    // first group, then A, A, B, B.
                                    Node xml3aa = id.getChildNodes().item(xmlloop);

                                    // Node type 1 is Node.ELEMENT_NODE, and the name test ignores
                                    // case, so <Category> matches as well.
                                    if(xml3aa.getNodeType() == 1 &&  xml3aa.getNodeName().equalsIgnoreCase("category") )
                                    {

                                         vCategoryID = xml3aa.getAttributes().getNamedItem("categoryID").getNodeValue();

                                         vCategory  = xml3aa.getAttributes().getNamedItem("category").getNodeValue();

                                    }


                                    ContentValues insertdata = new ContentValues();
                                    insertdata.put("GROUPID", vgroupID );
                                    insertdata.put("GROUPP", vgroup );
                                    insertdata.put("CATEGORYID",vCategoryID);
                                    insertdata.put("CATEGORY", vCategory);
                                    // Inserting Row
                                    myTorlezaClass.db2.insert("categorylist" ,null, insertdata);

                                }

                            }

                            // Started only after every category row is inserted, because the lists
                            // that follow join Classifieds to CATEGORYLIST.
                            getClassifieds();

                        } catch (SAXException | IOException e) {

                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.getCause();
                }
            });
        }
        catch (Exception e)   {
            e.printStackTrace();
        }

    }

    /**
     * Clears the four classified tables at once, then requests the active classifieds for the
     * logged-in user; the response handler parses pictures, notes and classifieds into those
     * tables, selects the -1 group and redraws the group buttons and the flat list. It returns
     * false every time, before that callback work has run.
     */
    boolean  getClassifieds()
    {

        // The query string carries active=1 and the current UserID, so user 42 gives
        // getClassifieds.aspx?active=1&loggedUserID=42 under PROJECT_URL.
        String URL = String.format("%smodules/infocenter/classifieds/getClassifieds.aspx?active=1&loggedUserID=%s", TorlezaClass.PROJECT_URL, TorlezaClass.UserID);


        System.out.println("urlClassifieds :" + URL);

        this.myTorlezaClass.opendb();

        // Truncate Table
        this.myTorlezaClass.db2.execSQL("DELETE FROM Classifieds");
        this.myTorlezaClass.db2.execSQL("DELETE FROM ClassifiedsGroup");
        this.myTorlezaClass.db2.execSQL("DELETE FROM PICTURESCLASSIFIEDS");
        this.myTorlezaClass.db2.execSQL("DELETE FROM NOTESCLASSIFIEDS");

        Call<ResponseBody> callActivities = Globals.restAPI.getActivities(URL);

        try {
            callActivities.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    try {
                        String XMLstring = response.body().string();

                        StringReader myReader = new StringReader(XMLstring);

                        Persister serializer = new Persister();

                        InputSource is = new InputSource();

                        is.setCharacterStream(myReader);

                        try {

                            String vgroupID = "";
                            String vgroup = "";

                            String vclassifiedID = "";

                            String vCategoryID = "";
                            String vCategory = "";

                            String vnoteID = "";

                            String vuserID = "";

                            String vnote = "";

                            String vtimeStamp = "";

                            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                            Document doc = db.parse(is);

                            Element rootElement = doc.getDocumentElement();

                            // Three separate descendant searches: groups carry the classifieds,
                            // while pictures and notes are collected from anywhere in the document
                            // and tied to a classified only by their classifiedID attribute.
                            NodeList categoryNodes = rootElement.getElementsByTagName("group");

                            NodeList pictureNodes = rootElement.getElementsByTagName("picture");

                            NodeList noteNodes = rootElement.getElementsByTagName("note");


                            for(int m=0; m < pictureNodes.getLength();m++)
                            {
                                String vpictureID1 = "";
                                String vcaption1 = "";
                                String vtimeStamp1 = "";
                                String vclassifiedID1 = "";


                                Node xmlPictures = pictureNodes.item(m);

                                if(xmlPictures.getNodeType() == 1 &&  xmlPictures.getNodeName().equalsIgnoreCase("picture") )
                                {
                                    vpictureID1 = xmlPictures.getAttributes().getNamedItem("pictureID").getNodeValue();

                                    vclassifiedID1 = xmlPictures.getAttributes().getNamedItem("classifiedID").getNodeValue();


                                    // Captions are paired with pictures by index over the whole
                                    // document, so the third picture takes the third <caption>
                                    // element. A caption without child text leaves the caption
                                    // empty, and fewer captions than pictures makes item(m) null
                                    // and ends the parse in the outer catch.
                                    if((doc.getElementsByTagName("caption").item(m).getFirstChild() !=null) )
                                    {vcaption1 = doc.getElementsByTagName("caption").item(m).getFirstChild().getNodeValue();}

                                    vtimeStamp1 = xmlPictures.getAttributes().getNamedItem("timeStamp").getNodeValue();

                                    ContentValues insertarpicture = new ContentValues();
                                    insertarpicture.put("pictureID", vpictureID1);
                                    insertarpicture.put("caption", vcaption1 );
                                    insertarpicture.put("timeStamp", vtimeStamp1);
                                    insertarpicture.put("classifiedID",vclassifiedID1);
                                    // Inserting Row
                                    Long ifpicture;
                                    // insert returns the new row ID, or -1 when the insert fails;
                                    // the value is only printed.
                                    ifpicture = myTorlezaClass.db2.insert("PICTURESCLASSIFIEDS",null, insertarpicture);

                                    System.out.println("picture :" + ifpicture);
                                }
                            }

                            for(int k=0; k < noteNodes.getLength();k++)
                            {
                                Node xmlnote = noteNodes.item(k);


                                if(xmlnote.getNodeType() == 1 &&  xmlnote.getNodeName().equalsIgnoreCase("note") )
                                {

                                    // getElementsByTagName("note") also returns the nested <note>
                                    // elements read below for the note text; any note element
                                    // without a noteID attribute is skipped, so only those with an
                                    // ID produce rows.
                                    if(xmlnote.getAttributes().getNamedItem("noteID") != null )
                                    {
                                        vnoteID = xmlnote.getAttributes().getNamedItem("noteID").getNodeValue();

                                        // vclassifiedID and vuserID are declared outside the
                                        // loops, so they still hold the last note's values when
                                        // the classified section starts; that section assigns both
                                        // again for each classified before using them.
                                        vclassifiedID = xmlnote.getAttributes().getNamedItem("classifiedID").getNodeValue();
                                        vuserID = xmlnote.getAttributes().getNamedItem("userID").getNodeValue();
                                        vtimeStamp = xmlnote.getAttributes().getNamedItem("timeStamp").getNodeValue();

                                        Element element = (Element) noteNodes.item(k);

                                        // The text and the poster's name come from the first
                                        // nested <note> and <user> elements; a missing one makes
                                        // item(0) null and ends the parse in the outer catch.
                                        vnote = element.getElementsByTagName("note").item(0).getTextContent();

                                        String vuser = element.getElementsByTagName("user").item(0).getTextContent();

                                        // timeStamp is yyyyMMddHHmm; shown as MM/dd/yyyy hh:mm AM/PM
                                        String vfecha= "";
                                        // Positions 0-4 are the year, 4-6 the month, 6-8 the day,
                                        // 8-10 the hour and 10-12 the minute. A value shorter than
                                        // 12 characters throws StringIndexOutOfBoundsException,
                                        // which ends the whole parse in the outer catch. Hour "14"
                                        // is shown as "02 PM", "12" as "12 PM", "09" as "09 AM"
                                        // and "00" as "12 AM".
                                        String hora = vtimeStamp.substring(8,10);

                                        double hora2 = Double.valueOf(hora);

                                        if (hora2 > 12)
                                        {
                                            // Hour "23" gives 23 - 12 = 11, formatted with %02d as
                                            // "11" and followed by the minutes and PM.
                                            vfecha = vtimeStamp.substring(4,6) + "/" + vtimeStamp.substring(6,8) + "/" + vtimeStamp.substring(0,4) + " " + String.format("%02d", (Integer.valueOf(vtimeStamp.substring(8,10)) - 12)) + ":" + vtimeStamp.substring(10,12) + " PM" ;
                                        } else if (hora2 == 12)
                                        {
                                            hora2 = (hora2 - 12);
                                            hora = String.valueOf(hora2);

                                            vfecha = vtimeStamp.substring(4,6) + "/" + vtimeStamp.substring(6,8) + "/" + vtimeStamp.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vtimeStamp.substring(8,10))) + ":" + vtimeStamp.substring(10,12) + " PM" ;
                                        } else
                                        {
                                            // Integer.valueOf("00") is 0, which the conditional
                                            // shows as 12; "07" becomes 7 and %02d pads it back to
                                            // "07".
                                            vfecha = vtimeStamp.substring(4,6) + "/" + vtimeStamp.substring(6,8) + "/" + vtimeStamp.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vtimeStamp.substring(8,10)) == 0 ? 12 : Integer.valueOf(vtimeStamp.substring(8,10))) + ":" + vtimeStamp.substring(10,12) + " AM" ;
                                        }

                                        ContentValues insertarnote = new ContentValues();
                                        insertarnote.put("noteID", vnoteID);
                                        insertarnote.put("classifiedID",vclassifiedID);
                                        insertarnote.put("userID", vuserID );
                                        insertarnote.put("timeStamp", vtimeStamp);
                                        insertarnote.put("date", vfecha );
                                        insertarnote.put("note", vnote);
                                        insertarnote.put("user", vuser);
                                        // Inserting Row
                                        myTorlezaClass.db2.insert("NOTESCLASSIFIEDS",null, insertarnote);
                                    }

                                }

                            }


                            // These locals persist across all groups and both branches below;
                            // every value inserted is assigned again before each insert, except
                            // the category name noted in the direct branch.
                            String vtitle = "";
                            String vbody = "";

                            String vtype ="";
                            String vimage = "";
                            String vurl ="";
                            String vexpirationDate = "";

                            String vpostedOn = "";
                            String vprice ="";
                            String vapproved = "";

                            String vshowEmail = "";
                            String vemail = "";
                            String vshowTelephone ="";
                            String vtelephone = "";

                            String vshowCellPhone = "";
                            String vcellPhone = "";
                            String vviews ="";

                            String vuserfor = "";


                            for (int intCategory = 0; intCategory < categoryNodes.getLength(); intCategory++) {

                                Node id = categoryNodes.item(intCategory);

                                vgroupID = id.getAttributes().getNamedItem("groupID").getNodeValue();

                                vgroup = id.getAttributes().getNamedItem("group").getNodeValue();


                                for(int xmlloop=0; xmlloop < id.getChildNodes().getLength();xmlloop++)
                                {
                                    Node xml3aa = id.getChildNodes().item(xmlloop);

                                    // Only element names are printed; the category test below has
                                    // no node type check, but text nodes are named "#text" and
                                    // never match it.
                                    short nodetype1 = xml3aa.getNodeType() ;

                                    if (nodetype1 == 1) {

                                        String node =  xml3aa.getNodeName().toString();

                                        System.out.println("Classifieds Node:" + node);
                                    }


                                    if(xml3aa.getNodeName().equalsIgnoreCase("category") )
                                    {
                                        vCategoryID = xml3aa.getAttributes().getNamedItem("categoryID").getNodeValue();

                                        vCategory  = xml3aa.getAttributes().getNamedItem("category").getNodeValue();

                                        // Classifieds inside a category

                                        for(int xmlloopcat=0; xmlloopcat < xml3aa.getChildNodes().getLength();xmlloopcat++)
                                        {
                                            Node xml4aa = xml3aa.getChildNodes().item(xmlloopcat);

                                            if(xml4aa.getNodeType() == 1 &&  xml4aa.getNodeName().equalsIgnoreCase("classified") )
                                            {
                                                // Attrs of Classifieds Row
                                                vuserID = xml4aa.getAttributes().getNamedItem("userID").getNodeValue();

                                                // The poster's name is looked up through the helper
                                                // by userID and stored as postedFor, which the
                                                // pending list shows.
                                                vuserfor = myTorlezaClass.consultaNombre(vuserID);

                                                vclassifiedID = xml4aa.getAttributes().getNamedItem("classifiedID").getNodeValue();

                                                // The classified's own categoryID replaces the one
                                                // read from its enclosing <category>, so the stored
                                                // CATEGORYID is the classified's.
                                                vCategoryID = xml4aa.getAttributes().getNamedItem("categoryID").getNodeValue();

                                                // Inside a category, the type is read from the
                                                // enclosing <category> element, not from the
                                                // classified, with "1" when that attribute is
                                                // absent; the direct branch below reads it from the
                                                // classified itself.
                                                if (xml3aa.getAttributes().getNamedItem("type") != null ) {
                                                    vtype = xml3aa.getAttributes().getNamedItem("type").getNodeValue();
                                                } else {
                                                    vtype = "1";
                                                }


                                                vimage  = xml4aa.getAttributes().getNamedItem("image").getNodeValue();

                                                vurl  = xml4aa.getAttributes().getNamedItem("url").getNodeValue();

                                                String vmyexpir = xml4aa.getAttributes().getNamedItem("expirationDate").getNodeValue();

                                                // expirationDate is stored after formatofecha
                                                // converts it, while postedOn is kept raw so the
                                                // list queries can sort by it, with its readable
                                                // form stored separately in fecha.
                                                vexpirationDate  = myTorlezaClass.formatofecha(vmyexpir);

                                                vpostedOn  = xml4aa.getAttributes().getNamedItem("postedOn").getNodeValue();

                                                String vfecha2= "";
                                                // Same conversion as for notes: hour "17" gives "05
                                                // PM", "12" stays "12 PM", hours from 01 to 11 keep
                                                // their digits with "AM" and "00" becomes "12 AM".
                                                String hora = vpostedOn.substring(8,10);

                                                double hora2 = Double.valueOf(hora);

                                                if (hora2 > 12)
                                                {
                                                    vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", (Integer.valueOf(vpostedOn.substring(8,10)) - 12)) + ":" + vpostedOn.substring(10,12) + " PM" ;
                                                } else if (hora2 == 12)
                                                {
                                                    hora2 = (hora2 - 12);
                                                    hora = String.valueOf(hora2);

                                                    vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vpostedOn.substring(8,10))) + ":" + vpostedOn.substring(10,12) + " PM" ;
                                                } else
                                                {
                                                    vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vpostedOn.substring(8,10)) == 0 ? 12 : Integer.valueOf(vpostedOn.substring(8,10))) + ":" + vpostedOn.substring(10,12) + " AM" ;
                                                }

                                                vprice  = xml4aa.getAttributes().getNamedItem("price").getNodeValue();

                                                // The price is stored ready for display, the
                                                // formatamount result prefixed with "$ ", so the
                                                // lists show it without further formatting.
                                                vprice = "$ " + myTorlezaClass.formatamount(vprice);

                                                vapproved  = xml4aa.getAttributes().getNamedItem("approved").getNodeValue();

                                                vshowEmail  = xml4aa.getAttributes().getNamedItem("showEmail").getNodeValue();

                                                vemail  = xml4aa.getAttributes().getNamedItem("email").getNodeValue();

                                                vshowTelephone  = xml4aa.getAttributes().getNamedItem("showTelephone").getNodeValue();

                                                vtelephone  = xml4aa.getAttributes().getNamedItem("telephone").getNodeValue();

                                                vshowCellPhone  = xml4aa.getAttributes().getNamedItem("showCellPhone").getNodeValue();

                                                vcellPhone  = xml4aa.getAttributes().getNamedItem("cellPhone").getNodeValue();

                                                String vmyviews = xml4aa.getAttributes().getNamedItem("views").getNodeValue();

                                                // The views text is resource 4710 with its <TIMES>
                                                // marker replaced by the count, so views "15" puts
                                                // 15 where <TIMES> stood.
                                                vviews = myTorlezaClass.consultaresource("4710").replace("<TIMES>", vmyviews);

                                                // title and body are read from this classified's own
                                                // elements. When that element has no
                                                // text, the value is empty.
                                                vtitle = ""; vbody = "";
                                                // getElementsByTagName searches every descendant of
                                                // this classified; a classified without a <title> or
                                                // <body> element makes item(0) null and ends the
                                                // parse in the outer catch.
                                                if((((Element) xml4aa).getElementsByTagName("title").item(0).getFirstChild() !=null) )
                                                {vtitle = myTorlezaClass.ucFirst(((Element) xml4aa).getElementsByTagName("title").item(0).getFirstChild().getNodeValue());}

                                                if((((Element) xml4aa).getElementsByTagName("body").item(0).getFirstChild() !=null) )
                                                {vbody = myTorlezaClass.ucFirst(((Element) xml4aa).getElementsByTagName("body").item(0).getFirstChild().getNodeValue());}

                                                ContentValues insertdata = new ContentValues();
                                                insertdata.put("GROUPID", vgroupID);
                                                insertdata.put("GROUPP", vgroup );
                                                insertdata.put("CATEGORYID",vCategoryID);
                                                // CATEGORY is stored empty for classifieds inside a
                                                // category; the list queries take the category name
                                                // from CATEGORYLIST through the join on CATEGORYID.
                                                insertdata.put("CATEGORY", "");
                                                insertdata.put("userID", vuserID);
                                                insertdata.put("classifiedID",vclassifiedID);
                                                insertdata.put("type", vtype );
                                                insertdata.put("image", vimage);
                                                insertdata.put("url", vurl);
                                                insertdata.put("expirationDate",vexpirationDate);
                                                insertdata.put("postedOn", vpostedOn );
                                                insertdata.put("fecha", vfecha2);
                                                insertdata.put("price", vprice);
                                                insertdata.put("approved", vapproved);
                                                insertdata.put("showEmail",vshowEmail);
                                                insertdata.put("email", vemail );
                                                insertdata.put("showTelephone", vshowTelephone);
                                                insertdata.put("telephone", vtelephone);
                                                insertdata.put("showCellPhone", vshowCellPhone);
                                                insertdata.put("cellPhone", vcellPhone );
                                                insertdata.put("views",vviews);
                                                insertdata.put("title", vtitle);
                                                insertdata.put("body", vbody);
                                                insertdata.put("notes", "");
                                                insertdata.put("postedFor", vuserfor);

                                                // Inserting Row
                                                myTorlezaClass.db2.insert("Classifieds" ,null, insertdata);

                                                // ClassifiedsGroup gets one row for each classified
                                                // in each group it appears in; onlistviewTags builds
                                                // the group buttons from this table, so only groups
                                                // holding at least one classified get a button.
                                                ContentValues insertdata2 = new ContentValues();
                                                insertdata2.put("GROUPID", vgroupID);
                                                insertdata2.put("GROUPP", vgroup );
                                                insertdata2.put("classifiedID", vclassifiedID);

                                                myTorlezaClass.db2.insert("ClassifiedsGroup" ,null, insertdata2);


                                            }

                                        }

                                    }

                                    // Classifieds placed directly in the group
                                    if(xml3aa.getNodeType() == 1 &&  xml3aa.getNodeName().equalsIgnoreCase("classified") )
                                    {
                                        vuserID = xml3aa.getAttributes().getNamedItem("userID").getNodeValue();

                                        vuserfor = myTorlezaClass.consultaNombre(vuserID);

                                        vclassifiedID = xml3aa.getAttributes().getNamedItem("classifiedID").getNodeValue();

                                        vCategoryID = xml3aa.getAttributes().getNamedItem("categoryID").getNodeValue();

                                        vtype = "1";

                                        if (xml3aa.getAttributes().getNamedItem("type") != null ) {
                                            vtype = xml3aa.getAttributes().getNamedItem("type").getNodeValue();
                                        }

                                        vimage  = xml3aa.getAttributes().getNamedItem("image").getNodeValue();

                                        vurl  = xml3aa.getAttributes().getNamedItem("url").getNodeValue();

                                        vexpirationDate  = myTorlezaClass.formatofecha(xml3aa.getAttributes().getNamedItem("expirationDate").getNodeValue());

                                        vpostedOn  = xml3aa.getAttributes().getNamedItem("postedOn").getNodeValue();

                                        String vfecha2= "";
                                        String hora = vpostedOn.substring(8,10);

                                        double hora2 = Double.valueOf(hora);

                                        if (hora2 > 12)
                                        {
                                            vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", (Integer.valueOf(vpostedOn.substring(8,10)) - 12)) + ":" + vpostedOn.substring(10,12) + " PM" ;
                                        } else if (hora2 == 12)
                                        {
                                            hora2 = (hora2 - 12);
                                            hora = String.valueOf(hora2);

                                            vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vpostedOn.substring(8,10))) + ":" + vpostedOn.substring(10,12) + " PM" ;
                                        } else
                                        {
                                            vfecha2 = vpostedOn.substring(4,6) + "/" + vpostedOn.substring(6,8) + "/" + vpostedOn.substring(0,4) + " " + String.format("%02d", Integer.valueOf(vpostedOn.substring(8,10)) == 0 ? 12 : Integer.valueOf(vpostedOn.substring(8,10))) + ":" + vpostedOn.substring(10,12) + " AM" ;
                                        }

                                        vprice  = xml3aa.getAttributes().getNamedItem("price").getNodeValue();

                                        vprice = "$ " + myTorlezaClass.formatamount(vprice);

                                        vapproved  = xml3aa.getAttributes().getNamedItem("approved").getNodeValue();

                                        vshowEmail  = xml3aa.getAttributes().getNamedItem("showEmail").getNodeValue();

                                        vemail  = xml3aa.getAttributes().getNamedItem("email").getNodeValue();

                                        vshowTelephone  = xml3aa.getAttributes().getNamedItem("showTelephone").getNodeValue();

                                        vtelephone  = xml3aa.getAttributes().getNamedItem("telephone").getNodeValue();

                                        vshowCellPhone  = xml3aa.getAttributes().getNamedItem("showCellPhone").getNodeValue();

                                        vcellPhone  = xml3aa.getAttributes().getNamedItem("cellPhone").getNodeValue();

                                        String vmyviews = xml3aa.getAttributes().getNamedItem("views").getNodeValue();

                                        // The views text here is built differently from the
                                        // category branch: the text of resource 1559, a space, the
                                        // count, a space and the text of resource 1674, passed
                                        // through ucFirst.
                                        vviews = myTorlezaClass.ucFirst(myTorlezaClass.consultaresource("1559") + " " + vmyviews + " " + myTorlezaClass.consultaresource("1674"));

                                        vtitle = ""; vbody = "";
                                        if((((Element) xml3aa).getElementsByTagName("title").item(0).getFirstChild() !=null) )
                                        {vtitle = myTorlezaClass.ucFirst(((Element) xml3aa).getElementsByTagName("title").item(0).getFirstChild().getNodeValue());}

                                        if((((Element) xml3aa).getElementsByTagName("body").item(0).getFirstChild() !=null) )
                                        {vbody = myTorlezaClass.ucFirst(((Element) xml3aa).getElementsByTagName("body").item(0).getFirstChild().getNodeValue());}

                                        ContentValues insertdata = new ContentValues();
                                        insertdata.put("GROUPID", vgroupID);
                                        insertdata.put("GROUPP", vgroup );
                                        insertdata.put("CATEGORYID",vCategoryID);
                                        // vCategory here is the name from the last <category>
                                        // element processed, which may belong to an earlier group,
                                        // and stays empty while none has been seen.
                                        insertdata.put("CATEGORY", vCategory);
                                        insertdata.put("userID", vuserID);
                                        insertdata.put("classifiedID",vclassifiedID);
                                        insertdata.put("type", vtype );
                                        insertdata.put("image", vimage);
                                        insertdata.put("url", vurl);
                                        insertdata.put("expirationDate",vexpirationDate);
                                        insertdata.put("postedOn", vpostedOn );
                                        insertdata.put("fecha", vfecha2);
                                        insertdata.put("price", vprice);
                                        insertdata.put("approved", vapproved);
                                        insertdata.put("showEmail",vshowEmail);
                                        insertdata.put("email", vemail );
                                        insertdata.put("showTelephone", vshowTelephone);
                                        insertdata.put("telephone", vtelephone);
                                        insertdata.put("showCellPhone", vshowCellPhone);
                                        insertdata.put("cellPhone", vcellPhone );
                                        insertdata.put("views",vviews);
                                        insertdata.put("title", vtitle);
                                        insertdata.put("body", vbody);
                                        insertdata.put("notes", "");
                                        insertdata.put("postedFor", vuserfor);

                                        // Inserting Row
                                        myTorlezaClass.db2.insert("Classifieds" ,null, insertdata);

                                        ContentValues insertdata2 = new ContentValues();
                                        insertdata2.put("GROUPID", vgroupID);
                                        insertdata2.put("GROUPP", vgroup );
                                        insertdata2.put("classifiedID", vclassifiedID);

                                        myTorlezaClass.db2.insert("ClassifiedsGroup" ,null, insertdata2);
                                    }
                                }
                            }



                            // The database is closed before the lists are built; onlistviewTags
                            // and onlistviewjust each open it again for their own queries.
                            myTorlezaClass.closedb();

                            // Selects the flat -1 list as current; the group buttons compare their
                            // names with mytag, so only a group named exactly "Just In" is
                            // highlighted at this point.
                            TorlezaClass.mytagID = "-1";
                            TorlezaClass.mytag ="Just In";

                            onlistviewTags();

                            onlistviewjust();

                        } catch (SAXException | IOException e) {

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
        catch (Exception e)   {
            e.printStackTrace();
        }
        return false;
    }

    public void onlistviewCategory() {
    }

    /**
     * Builds one button per distinct group in ClassifiedsGroup, with groupid aliased as _id
     * because CursorRecyclerAdapter requires that column. The new cursor replaces myrstags, which
     * fijarpositiontag moves when a button is tapped, and the database is left open while the
     * adapter reads it.
     */
    public void onlistviewTags() {

        this.myTorlezaClass.opendb();

        String myqry = String.format("select groupid as _id, GROUPP from classifiedsgroup group by groupid, groupp  order by groupid");
        TorlezaClass.myrstags = this.myTorlezaClass.db2.rawQuery(myqry, null);

        String vmycontadorcategory = TorlezaClass.myrstags.getCount() + "";

        SimpleCursorRecyclerAdapter adapter = new SimpleCursorRecyclerAdapter(getContext(), R.layout.list_groupcla, TorlezaClass.myrstags,
                // corresponding cursor columns to display
                new String[] {"_id", "GROUPP" },
                new int[] {R.id.txt_tagID, R.id.txt_tag } );

        // bind to the RecycleView
        ((RecyclerView)getActivity().findViewById(R.id.recicler_market)).setAdapter(adapter);
    }

    /**
     * Lists classifieds stored under group -1, one row per classifiedID, newest first. The inner
     * join keeps only classifieds whose trimmed CATEGORYID matches a CATEGORYLIST row, and the
     * group by folds the duplicates the join makes when getCategories wrote several rows for one
     * category ID.
     */
    public void onlistviewjust() {

        this.myTorlezaClass.opendb();

        // Titulo joins the trimmed group and category names, so group "Sale" and category "Cars"
        // give "Sale - Cars". postedOn is yyyyMMddHHmm text of fixed length, so sorting it
        // descending puts the latest time first.
        String myqry = String.format("SELECT Classifieds.classifiedID as _id,Classifieds.GROUPID,Classifieds.GROUPP,Classifieds.CATEGORYID ,CATEGORYLIST.CATEGORY,\n" +
                " trim(Classifieds.GROUPP) || ' - ' || trim(CATEGORYLIST.CATEGORY) AS Titulo, title, body, price,postedOn,fecha, userID ,Classifieds.classifiedID ,\n" +
                " type ,image ,url , expirationDate , postedOn , price ,  approved ,showEmail ,email ,showTelephone ,telephone ,showCellPhone ,cellPhone , views , notes\n" +
                " ,postedFor from Classifieds\n" +
                "  inner join   CATEGORYLIST   ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID)\n" +
                "  where Classifieds.GROUPID='-1' \n" +
                "  group by Classifieds.classifiedID,Classifieds.GROUPID,Classifieds.GROUPP order by postedOn desc");

        TorlezaClass.myrscla = this.myTorlezaClass.db2.rawQuery(myqry, null);

        String vmycontadorjust = TorlezaClass.myrscla.getCount() + "";

        SimpleCursorAdapter adapter = new SpecialAdapterClas(getContext(), R.layout.list_just, TorlezaClass.myrscla,
                new String[] {"_id", "Titulo","title", "body","price", "fecha","views","type","userID"},
                new int[] {R.id.txt_classifiedID, R.id.txt_Titulo,R.id.txttitle, R.id.txt_body, R.id.txt_price, R.id.txt_date, R.id.txt_view, R.id.txt_type, R.id.txt_userID });

        // A binder whose setViewValue returns false leaves every column to SimpleCursorAdapter's
        // default text binding.
        adapter.setViewBinder(myViewBinder3);

        // tie data to List View
        lv.setAdapter(adapter);


        this.myTorlezaClass.closedb();
    }

    /**
     * Runs the same query as onlistviewjust for group -2 and also maps postedFor into the row;
     * rows use the pending layout and SpecialAdapterClasP, whose click opens the editor.
     */
    public void onlistviewpend() {

        this.myTorlezaClass.opendb();

        String myqry = String.format("SELECT Classifieds.classifiedID as _id,Classifieds.GROUPID,Classifieds.GROUPP,Classifieds.CATEGORYID ,CATEGORYLIST.CATEGORY,\n" +
                " trim(Classifieds.GROUPP) || ' - ' || trim(CATEGORYLIST.CATEGORY) AS Titulo, title, body, price,postedOn,fecha, userID ,Classifieds.classifiedID ,\n" +
                " type ,image ,url , expirationDate , postedOn , price ,  approved ,showEmail ,email ,showTelephone ,telephone ,showCellPhone ,cellPhone , views , notes\n" +
                " ,postedFor from Classifieds\n" +
                "  inner join   CATEGORYLIST   ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID)\n" +
                "  where Classifieds.GROUPID='-2' \n" +
                "  group by Classifieds.classifiedID,Classifieds.GROUPID,Classifieds.GROUPP order by postedOn desc");

        TorlezaClass.myrscla = this.myTorlezaClass.db2.rawQuery(myqry, null);

        String vmycontadorjust = TorlezaClass.myrscla.getCount() + "";

        SimpleCursorAdapter adapter = new SpecialAdapterClasP(getContext(), R.layout.list_pend, TorlezaClass.myrscla,
                new String[] {"_id", "Titulo","title", "body","price", "fecha","views","postedFor","type","userID"},
                new int[] {R.id.txt_classifiedID, R.id.txt_Titulo,R.id.txttitle, R.id.txt_body, R.id.txt_price, R.id.txt_date, R.id.txt_view, R.id.txt_Posted, R.id.txt_type, R.id.txt_userID });

        adapter.setViewBinder(myViewBinder4);

        // tie data to List View
        lv.setAdapter(adapter);


        this.myTorlezaClass.closedb();
    }



    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int col) {
            return false;
        }

    };


    /**
     * Returns false for each column, like the other binders, so the adapter's default binding
     * applies to every view.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder3 = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int col) {
            return false;
        }

    };


    private SimpleCursorAdapter.ViewBinder myViewBinder4 = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int col) {
            return false;
        }

    };


    /**
     * Returns the first pictureID the query yields for a classified, or an empty string when it
     * has none. It closes the previous shared picture cursor before replacing it and opens and
     * closes the database on each call; the row adapters call it for every row they draw.
     */
    public String viewDatos(String vclassifiedID) {

        String Imagen = "";

        String myqry = "select pictureID from PICTURESCLASSIFIEDS where classifiedID=? group by pictureID ";

        this.myTorlezaClass.opendb();

        if (TorlezaClass.myrspiccla != null) {
            TorlezaClass.myrspiccla.close();
        }
        TorlezaClass.myrspiccla = this.myTorlezaClass.db2.rawQuery(myqry, new String[] {String.valueOf(vclassifiedID)});

        if (TorlezaClass.myrspiccla.getCount() > 0 ) {

            TorlezaClass.myrspiccla.moveToFirst();
            Imagen = TorlezaClass.myrspiccla.getString(0);

        }


        this.myTorlezaClass.closedb();

        return Imagen;

    }


    /**
     * Row adapter for the -1 list: super.getView binds the cursor columns into the row's text
     * views, and this override reads the classified ID, user ID and type back from them to load
     * the picture and set the click handler.
     */
    public class SpecialAdapterClas extends SimpleCursorAdapter {
        public SpecialAdapterClas(Context conte, int layout, Cursor c, String[] from, int[] to) {
            super(conte, layout, c, from, to);
        }

        @Override
        public View getView ( final int position, View convertView, ViewGroup parent){

            View row = super.getView(position, convertView, parent);
            // Row setup runs for every row, new or recycled.
            if (convertView == null) {

                // The inflated layout is not used; the row from super.getView is set up below
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.list_cla, null, true);
            }

                TextView txt_Titulo;
                TextView txt_body;
                TextView txttitle;
                TextView txt_price;
                TextView txt_date;
                TextView txt_view;
                TextView txtuserID;
                TextView txt_classifiedID;
                TextView txt_type ;

                LinearLayout lyfoto ;
                LinearLayout lyfondo ;
                LinearLayout lycontent ;

                txt_Titulo = (TextView) row.findViewById(R.id.txt_Titulo);
                txttitle = (TextView) row.findViewById(R.id.txttitle);
                txt_body = (TextView) row.findViewById(R.id.txt_body);
                txt_price = (TextView) row.findViewById(R.id.txt_price);
                txt_date = (TextView) row.findViewById(R.id.txt_date);
                txt_view = (TextView) row.findViewById(R.id.txt_view);
                txt_type  = (TextView) row.findViewById(R.id.txt_type);
                txtuserID  = (TextView) row.findViewById(R.id.txt_userID);
                txt_classifiedID  = (TextView) row.findViewById(R.id.txt_classifiedID);

                lyfoto  = (LinearLayout) row.findViewById(R.id.lyfoto);

                lyfondo  = (LinearLayout) row.findViewById(R.id.lyfondo);

                lycontent   = (LinearLayout) row.findViewById(R.id.lycontent);

                myTorlezaClass.setupTextoList(txt_Titulo, txt_Titulo.getText().toString());
                myTorlezaClass.setupTextoList(txttitle, txttitle.getText().toString());
                myTorlezaClass.setupTextoList(txt_body, txt_body.getText().toString());
                myTorlezaClass.setupTextoList(txt_price, txt_price.getText().toString());
                myTorlezaClass.setupTextoList(txt_date, txt_date.getText().toString());
                myTorlezaClass.setupTextoList(txt_view, txt_view.getText().toString());

                // These values are read back from the bound text views, so they depend on the from
                // and to mapping passed in onlistviewjust, where txt_userID holds userID and
                // txt_classifiedID holds _id.
                String myuserID = txtuserID.getText().toString();

                String vclasid = txt_classifiedID.getText().toString();

                // viewDatos runs a database query for every row drawn, whether the view is new or
                // recycled.
                String vimage = viewDatos(vclasid);



                String mtype = txt_type.getText().toString();


                // Type "2" hides the price and every other type shows it; both branches set
                // visibility, so a recycled row never keeps an earlier row's setting.
                if (mtype.equals("2")) {
                    txt_price.setVisibility(View.GONE);
                } else {
                    txt_price.setVisibility(View.VISIBLE);
                }




                // Images
                if (!vimage.equals("")) {

                    // For classified 57 with picture 3 this gives PROJECT_URL followed by
                    // graphics/classifieds/57/3.jpg?flag=now().
                    String urlPic = String.format("%sgraphics/classifieds/%s/%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, vclasid, vimage);

                    System.out.println("urlPic: " + urlPic);

                    try {

                        URL vurl = new URL(urlPic);
                        // The download runs synchronously on the thread calling getView, once for
                        // each row shown.
                        InputStream content = (InputStream) vurl.openConnection().getInputStream();

                        Bitmap b = BitmapFactory.decodeStream(content);
                        content.close();

                        Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                        lyfondo.setBackgroundDrawable(background);

                        lyfoto.setVisibility(View.VISIBLE);

                    } catch (IOException | RuntimeException f) {
                        f.printStackTrace();

                        try{

                            String urlimagena = String.format("%sgraphics/classifieds/imagena.jpg?flag=now()", TorlezaClass.PROJECT_URL);
                            URL vurl = new URL(urlimagena);
                            InputStream content = (InputStream)vurl.openConnection().getInputStream();

                            Bitmap b = BitmapFactory.decodeStream(content);
                            content.close();

                            Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                            lyfondo.setBackgroundDrawable(background);

                            lyfoto.setVisibility(View.VISIBLE);

                        } catch (IOException | RuntimeException g) {
                            g.printStackTrace();

                            // With both downloads failed the picture area is hidden for this row;
                            // a later bind of the same view makes it visible again in any branch
                            // that succeeds.
                            lyfoto.setVisibility(View.GONE);

                        }

                    }

                } else {
                    // A recycled row must not keep the picture of the classified it showed before.
                    lyfondo.setBackgroundDrawable(null);
                    lyfoto.setVisibility(View.VISIBLE);
                }

                // A new listener is set on every bind, replacing the one left from the row this
                // view showed before.
                lycontent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // vclasid and myuserID are captured when the row is bound, so the listener
                        // acts on the classified this row currently shows.
                        TorlezaClass.SelectClassifiedID =  vclasid;

                        TorlezaClass.mytagID.equals("-1");

                        // Own classifieds open in the editor, others in the detail view
                        if (myuserID.equals(TorlezaClass.UserID))
                        {
                            // The user IDs are compared as text, so only an exact match opens the
                            // editor; SelectClassifiedID is already set for it.
                            TorlezaClass.CL_Edit = true;
                            replaceFragment(ClassifiedAddFragment.class.getName(), "ClassifiedAddFragment");
                        }
                        else
                        {
                            replaceFragment(ClassifiedDetailFragment.class.getName(), "ClassifiedDetailFragment");
                        }

                    }

                });


            return row;
        }

    }


    /**
     * Row adapter for the -2 list; unlike SpecialAdapterClas it also styles the postedFor text,
     * tries the picture download on every row, and opens the editor for every row whoever posted
     * it.
     */
    public class SpecialAdapterClasP extends SimpleCursorAdapter {
        public SpecialAdapterClasP(Context conte, int layout, Cursor c, String[] from, int[] to) {
            super(conte, layout, c, from, to);
        }

        @Override
        public View getView ( final int position, View convertView, ViewGroup parent){

            View row = super.getView(position, convertView, parent);
            if (convertView == null) {

                // The inflated layout is not used; the row from super.getView is set up below
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.list_pend, null, true);
            }

                TextView txt_Titulo;
                TextView txt_body;
                TextView txttitle;
                TextView txt_price;
                TextView txt_date;
                TextView txt_view;
                TextView txt_Post;
                TextView txt_classifiedID;
                TextView txt_type ;

                LinearLayout lyfoto ;
                LinearLayout lyfondo ;
                LinearLayout lycontent ;

                txt_Titulo = (TextView) row.findViewById(R.id.txt_Titulo);
                txttitle = (TextView) row.findViewById(R.id.txttitle);
                txt_body = (TextView) row.findViewById(R.id.txt_body);
                txt_price = (TextView) row.findViewById(R.id.txt_price);
                txt_date = (TextView) row.findViewById(R.id.txt_date);
                txt_view = (TextView) row.findViewById(R.id.txt_view);
                txt_type  = (TextView) row.findViewById(R.id.txt_type);
                txt_Post  = (TextView) row.findViewById(R.id.txt_Posted);

                txt_classifiedID  = (TextView) row.findViewById(R.id.txt_classifiedID);

                lyfoto  = (LinearLayout) row.findViewById(R.id.lyfoto);
                lyfondo  = (LinearLayout) row.findViewById(R.id.lyfondo);
                lycontent   = (LinearLayout) row.findViewById(R.id.lycontent);

                myTorlezaClass.setupTextoList(txt_Titulo, txt_Titulo.getText().toString());
                myTorlezaClass.setupTextoList(txttitle, txttitle.getText().toString());
                myTorlezaClass.setupTextoList(txt_body, txt_body.getText().toString());
                myTorlezaClass.setupTextoList(txt_price, txt_price.getText().toString());
                myTorlezaClass.setupTextoList(txt_date, txt_date.getText().toString());
                myTorlezaClass.setupTextoList(txt_view, txt_view.getText().toString());
                myTorlezaClass.setupTextoList(txt_Post, txt_Post.getText().toString());

                String vclasid = txt_classifiedID.getText().toString();

                String vimage = viewDatos(vclasid);

                String mtype = txt_type.getText().toString();


                if (mtype.equals("2")) {
                    txt_price.setVisibility(View.GONE);
                } else {
                    txt_price.setVisibility(View.VISIBLE);
                }




                // Images
                    String urlPic = String.format("%sgraphics/classifieds/%s/%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, vclasid, vimage);

                    System.out.println("urlPic: " + urlPic);

                    try {

                        URL vurl = new URL(urlPic);
                        InputStream content = (InputStream) vurl.openConnection().getInputStream();

                        Bitmap b = BitmapFactory.decodeStream(content);
                        content.close();

                        Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                        lyfondo.setBackgroundDrawable(background);

                        lyfoto.setVisibility(View.VISIBLE);

                    } catch (IOException | RuntimeException f) {
                        f.printStackTrace();

                        try{

                            String urlimagena = String.format("%sgraphics/classifieds/imagena.jpg?flag=now()", TorlezaClass.PROJECT_URL);
                            URL vurl = new URL(urlimagena);
                            InputStream content = (InputStream)vurl.openConnection().getInputStream();

                            Bitmap b = BitmapFactory.decodeStream(content);
                            content.close();

                            Drawable background = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(b) );

                            lyfondo.setBackgroundDrawable(background);

                            lyfoto.setVisibility(View.VISIBLE);

                        } catch (IOException | RuntimeException g) {
                            g.printStackTrace();

                            lyfoto.setVisibility(View.GONE);

                        }

                    }

                lycontent.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        TorlezaClass.mytagID.equals("-1");

                        // The classified ID captured at bind time is made current, and the add
                        // fragment opens with CL_Edit true.
                        TorlezaClass.SelectClassifiedID =  vclasid;
                        TorlezaClass.CL_Edit = true;
                        replaceFragment(ClassifiedAddFragment.class.getName(), "ClassifiedAddFragment");

                    }

                });


            return row;
        }

    }


    /**
     * Binds each cursor column named in from to the view with the matching ID in to, and drives
     * the group buttons: it highlights the selected group and, on a tap, switches the visible
     * list. Column indices are resolved in findColumns whenever the cursor changes.
     */
    public class SimpleCursorRecyclerAdapter extends CursorRecyclerAdapter<SimpleViewHolder> {
        private int mLayout;
        private int[] mFrom;
        private int[] mTo;
        private String[] mOriginalFrom;


        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, Cursor cursor) {


            // Every btns entry is the same R.id.btn button, so with from {"_id", "GROUPP"} the
            // loop visits it twice and the second pass wins: the button shows the group name,
            // white with black text only when that name equals mytag or mytagID. After
            // getClassifieds that is a group named Just In; after a tap it is the tapped group.
            final int count = mTo.length;
            final int[] from = mFrom;


            for (int i = 0; i < count; i++) {

                String btt = cursor.getString(from[i]);

                viewHolder.views[i].setText(cursor.getString(from[i]));

                // Highlight the button of the selected tag
                if (TorlezaClass.mytagID.equals(btt) || (TorlezaClass.mytag.equals(btt)))
                {
                    viewHolder.btns[i].setBackgroundResource(R.drawable.esquinas_redondeadas_white);
                    viewHolder.btns[i].setTextColor(Color.BLACK);
                    viewHolder.btns[i].setText(cursor.getString(from[i]));
                }
                else
                {
                    viewHolder.btns[i].setBackgroundResource(R.drawable.esquinas_redondeadas_bordeblanco);
                    viewHolder.btns[i].setTextColor(Color.WHITE);
                    viewHolder.btns[i].setText(cursor.getString(from[i]));
                }

                // Captured at bind time; getAdapterPosition returns -1, RecyclerView.NO_POSITION,
                // when the holder has no position yet, and fijarpositiontag treats -1 as the first
                // row.
                final int position = viewHolder.getAdapterPosition();

                viewHolder.btns[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Moves the shared tag cursor to the tapped row, updating mytagID and
                        // mytag before the branch below reads them; this relies on the adapter's
                        // cursor being myrstags itself, as onlistviewTags sets it.
                        fijarpositiontag(position);

                        // "-1" and "-2" show the flat list, other groups the expandable list
                        if (TorlezaClass.mytagID.equals("-1"))
                        {
                            onlistviewjust();

                            lv.setVisibility(View.VISIBLE);

                            expandableListView.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (!TorlezaClass.mytagID.equals("-2"))
                            {
                                    lv.setVisibility(View.GONE);

                                    getHeaderAndChild();

                                    expandableListView.setVisibility(View.VISIBLE);

                            }
                            else
                            {
                                    onlistviewpend();

                                    lv.setVisibility(View.VISIBLE);

                                    expandableListView.setVisibility(View.GONE);
                            }

                        }


                        // Rebuilding the button adapter redraws every button so the highlight
                        // moves to the tapped group; it queries again and replaces myrstags as
                        // well.
                        onlistviewTags();



                    }
                });

            }
        }

        /**
         * Each holder inflates the layout given to the constructor and looks up the target views
         * once, so binding only sets text and listeners.
         */
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    mLayout, parent, false);

            return new SimpleViewHolder(view, mTo);
        }

        /**
         * super(cursor) stores the cursor and requires an _id column; findColumns then maps the
         * names in from to column indices. from and to must have the same length, since binding
         * indexes both by position up to the length of to.
         */
        public SimpleCursorRecyclerAdapter(Context context,
                                                 int layout, Cursor cursor, String[] from, int[] to) {
            super(cursor);
            mLayout = layout;
            mTo = to;
            mOriginalFrom = from;
            findColumns(cursor, from);
        }


        /**
         * A name the cursor lacks makes getColumnIndexOrThrow throw IllegalArgumentException. The
         * index array is reused when its length already matches; a null cursor clears it, and with
         * no cursor getItemCount returns 0, so no bind reads it.
         */
        private void findColumns(Cursor c, String[] from) {
            if (c != null) {
                int i;
                int count = from.length;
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
         * Indices are recomputed before the base swap notifies observers, so the rebind that
         * follows reads the new cursor's columns.
         */
        @Override
        public Cursor swapCursor(Cursor c) {
            findColumns(c, mOriginalFrom);
            return super.swapCursor(c);
        }

    }

    /**
     * views[i] is the view with ID to[i]; btns has the same length, but each entry is the row's
     * single R.id.btn button.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public TextView[] views;
        public Button[] btns;


        public SimpleViewHolder(View itemView, int[] to) {
            super(itemView);

            this.views = new TextView[to.length];
            this.btns = new Button[to.length];
            for (int i = 0; i < to.length; i++) {
                views[i] = (TextView)itemView.findViewById(to[i]);
                btns[i] = (Button)itemView.findViewById(R.id.btn);
            }


        }


    }


    /**
     * RecyclerView adapter over a Cursor that must have an _id column: the item count, stable IDs
     * and binding all read the current cursor, moved to the requested position before each bind.
     * mDataValid is false while there is no cursor, which makes the count 0.
     */
    public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        protected boolean mDataValid;
        protected Cursor mCursor;
        protected int mRowIDColumn;


        /**
         * Called when the ViewHolder is about to be shown, the cursor is already
         * pointing to the right item. You are supposed to populate the ViewHolder
         * with the row pointed by the cursor.
         *
         * @param viewHolder Your holder that needs to be populated
         * @param cursor     The cursor, pointing to your data row
         */
        public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

        public CursorRecyclerAdapter(Cursor cursor) {
            init(cursor);
        }

        /**
         * Stable IDs are turned on so RecyclerView can match items across changes by the _id value
         * that getItemId returns.
         */
        void init(Cursor cursor) {
            boolean cursorPresent = cursor != null;
            mCursor = cursor;
            mDataValid = cursorPresent;
            mRowIDColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
            setHasStableIds(true);
        }

        public Cursor getCursor() {
            return mCursor;
        }

        /**
         * Moves the shared cursor as a side effect; onBindViewHolder moves it again before
         * reading, so the two calls don't disturb each other. NO_ID is returned when there is no
         * cursor or the position is out of range.
         */
        @Override
        public long getItemId(int position) {
            if(hasStableIds() && mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIDColumn);
            }
            return RecyclerView.NO_ID;
        }

        /**
         * Final, so subclasses bind only through the cursor overload; the cursor is positioned
         * here, and a missing cursor or an unreachable position throws IllegalStateException.
         */
        @Override
        public final void onBindViewHolder(VH viewHolder, int position) {
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            onBindViewHolder(viewHolder, mCursor);
        }

        @Override
        public int getItemCount() {
            if (mDataValid && mCursor != null) {
                return mCursor.getCount();
            } else {
                return 0;
            }
        }

        /**
         * Unlike swapCursor, this closes the cursor it replaced; passing the current cursor again
         * makes swapCursor return null, so that cursor is not closed.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        /**
         * Hands the old cursor back unclosed for the caller to manage; a new non-null cursor must
         * have an _id column and triggers a full rebind.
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

        /**
         * Returns the Cursor object's own toString rather than any row data, or an empty string
         * for null.
         */
        public CharSequence convertToString(Cursor cursor) {
            return cursor == null ? "" : cursor.toString();
        }
    }



    /**
     * Callback contract for a tap on a card and on two buttons, each reporting the tapped view and
     * its adapter position.
     */
    public interface OnItemTouchListener {
        public void onCardViewTap(View view, int position);
        public void onButton1Click(View view, int position);
        public void onButton2Click(View view, int position);
    }

    /**
     * ListView row adapter for tags: the button takes the text bound into txt_tag, and a tap moves
     * the shared tag cursor to that row through fijarpositiontag.
     */
    public class SpecialAdapterTags extends SimpleCursorAdapter {
        public SpecialAdapterTags(Context conte, int layout, Cursor c, String[] from, int[] to) {
            super(conte, layout, c, from, to);
        }

        @Override
        public View getView ( final int position, View convertView, ViewGroup parent){

            View row = super.getView(position, convertView, parent);
            if (convertView == null) {

                // The inflated layout is not used; the row from super.getView is set up below
                LayoutInflater inflater = (LayoutInflater) ClassifiedFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.list_visitors, null, true);
            }

                TextView txtphoto;
                Button txtvisitorbtn;
                TextView txtvisitordetail;
                TextView txtvisitorID;
                // A copy of the position captured by the click listener, so each button selects
                // its own row.
                final Integer pos = position;

                txtphoto = (TextView) row.findViewById(R.id.txtphoto);
                txtvisitorbtn = (Button) row.findViewById(R.id.btn);
                txtvisitordetail = (TextView) row.findViewById(R.id.txt_tag);
                txtvisitorID = (TextView) row.findViewById(R.id.txt_tagID);

                String visitordetail = txtvisitordetail.getText().toString();

                txtvisitorID.getText().toString();

                txtvisitorbtn.setText(visitordetail);

                txtvisitorbtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        fijarpositiontag(pos);

                    }
                });




            return row;
        }

    }

    /**
     * Builds the expandable list for the selected group, with one header per category that has a
     * classified in that group's ClassifiedsGroup rows, each holding classified IDs. The child
     * query filters by category only and takes classifieds from every group except -1 and -2, so a
     * header can list classifieds stored under other groups.
     */
    private void getHeaderAndChild() {

        String myGroup = "SELECT  Classifieds.CATEGORYID, trim(CATEGORYLIST.CATEGORY) AS CATEGORY\n" +
                " from ClassifiedsGroup inner join\n" +
                "Classifieds ON TRIM(Classifieds.classifiedID) = TRIM(ClassifiedsGroup.classifiedID) inner join\n" +
                "CATEGORYLIST   ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID)\n" +
                " where ClassifiedsGroup.GROUPID = ? group by Classifieds.CATEGORYID, trim(CATEGORYLIST.CATEGORY)";

        String query;

        this.myTorlezaClass.opendb();

        // mytagID is passed as a bound argument, so the group ID is compared as text through the ?
        // placeholder.
        TorlezaClass.myrsCategory = this.myTorlezaClass.db2.rawQuery(myGroup, new String[] {String.valueOf(TorlezaClass.mytagID)});


        groupList = new ArrayList<String>();
        mobileCollection = new HashMap<String, List<String>>();

        // One group per category, its children are the classified IDs
        if (TorlezaClass.myrsCategory.getCount() > 0)
        {
            if (TorlezaClass.myrsCategory.moveToFirst()) {
                do {

                    String vCategory = TorlezaClass.myrsCategory.getString(1);

                    String vCategoryID = TorlezaClass.myrsCategory.getString(0);

                   // Every category gets a header, but mobileCollection gets an entry only when
                   // the child query returns rows. The map is keyed by name, so two categories
                   // with the same trimmed name share one entry and the later one replaces the
                   // earlier.
                   groupList.add(vCategory);

                    query = "SELECT ClassifiedsGroup.classifiedID as _id,ClassifiedsGroup.GROUPID,ClassifiedsGroup.GROUPP,Classifieds.CATEGORYID ,CATEGORYLIST.CATEGORY," +
                            "  trim(ClassifiedsGroup.GROUPP) || ' - ' || trim(CATEGORYLIST.CATEGORY) AS Titulo, title, body, price,postedOn,fecha, userID ,ClassifiedsGroup.classifiedID ," +
                            "type ,image ,url , expirationDate , postedOn , price ,  approved ,showEmail ,email ,showTelephone ,telephone ,showCellPhone ,cellPhone , views , notes" +
                            "   from ClassifiedsGroup inner join" +
                            "   Classifieds ON TRIM(Classifieds.classifiedID) = TRIM(ClassifiedsGroup.classifiedID) inner join" +
                            "   CATEGORYLIST   ON  TRIM(Classifieds.CATEGORYID) = TRIM(CATEGORYLIST.CATEGORYID)" +
                            "    where Classifieds.CATEGORYID=? and (ClassifiedsGroup.GROUPID<>'-1' and ClassifiedsGroup.GROUPID<>'-2') group by ClassifiedsGroup.classifiedID,ClassifiedsGroup.GROUPID,ClassifiedsGroup.GROUPP order by postedOn desc";

                    System.out.println("cantidad :" + query);

                    // Each category replaces myrscla with a new cursor, so after the loop it holds
                    // the children of the last category.
                    TorlezaClass.myrscla = this.myTorlezaClass.db2.rawQuery(query, new String[] {String.valueOf(vCategoryID)});

                    int vcountcategory = TorlezaClass.myrscla.getCount();

                    childList = new ArrayList<String>();
                    childList.clear();

                    if(TorlezaClass.myrscla.getCount() > 0) {
                        if(TorlezaClass.myrscla.moveToFirst()) {
                            do {


                                // Column 0 is the classified ID aliased as _id, so each child is a
                                // classified ID.
                                String vGroupID = TorlezaClass.myrscla.getString(0);
                                childList.add(vGroupID);
                            } while (TorlezaClass.myrscla.moveToNext());

                            mobileCollection.put(vCategory, childList);
                        }

                    }

                } while (TorlezaClass.myrsCategory.moveToNext());

            }

        }


        myTorlezaClass.closedb();

        // A new adapter replaces the old one on each call, built from the static lists just
        // filled.
        expandableListAdapter = new MyExpandableListAdapter(getContext(), groupList, mobileCollection);
        expandableListView.setAdapter(expandableListAdapter);

        // Every header starts expanded; each expandGroup call also runs the expand listener set in
        // onCreateView, so afterwards it holds the last header's index.
        for(int i = 0; i < groupList.size(); i++){
            expandableListView.expandGroup(i);
        }

    }



}
