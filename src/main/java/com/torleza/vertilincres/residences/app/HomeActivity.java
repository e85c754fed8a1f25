/*
 * Runs the resident home screen: a navigation drawer filled from a server XML menu, a toolbar and
 * drawer header that lead back to the dashboard, and one fragment container that is swapped as the
 * user moves between modules. onCreate styles the toolbar and header from static TorlezaClass
 * settings, picks the first fragment, sets up the drawer, and then calls RequestMenu. RequestMenu
 * parses the menu XML into MenuDinamico records, adds a drawer item per record keyed by its
 * ordinal, and fills TorlezaClass.lmenu2 with every entry and TorlezaClass.lmenu with dashboard
 * entries. onNavigationItemSelected matches a tapped item id to a record's ordinal and opens a
 * browser or native fragment by its type and target. onBackPressed reads TorlezaClass.ModuloActivo
 * to step back to a parent fragment or, from the dashboard, to confirm log off.
 */
package com.torleza.vertilincres.residences.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.torleza.vertilincres.residences.app.views.Login;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.squareup.picasso.Picasso;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Helper instance used for LogOff and steptoactivity; onCreate stores this activity in its
     * miact field before either is called.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Assigned in onCreate, so closeDrawer and onClick must not run before onCreate has reached
     * that assignment.
     */
    DrawerLayout drawer;
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Field initializers run when the activity object is built, before onCreate, and this lookup
     * is never repeated; onClick tests this stored value, while the header listener in onCreate
     * looks the dashboard up afresh.
     */
    Fragment myFragment = fragmentManager.findFragmentByTag("Dashboard");

    /**
     * One drawer entry parsed from an XML item: ordinal becomes the MenuItem id that
     * onNavigationItemSelected matches, type picks browser versus native handling, and
     * dashboardButton "1" also copies the entry into TorlezaClass.lmenu.
     */
    class MenuDinamico
    {
        private Integer ordinal;
        private String guestMenu;
        private String caption;
        private String target;
        private String type;
        private String icon;
        private String dashboardButton;

        /**
         * Empty-string defaults mean an item whose XML lacks a caption, target or icon child still
         * yields "" rather than null for the map puts and equals checks made later.
         */
        public MenuDinamico ()
        {
            ordinal=0;
            guestMenu="";
            caption="";
            target="";
            type="";
            icon="";
            dashboardButton="";
        }

        /**
         * Sets all seven fields in parameter order; note that guestmenu comes second, right after
         * ordinal.
         */
        public MenuDinamico (Integer ordinal, String guestmenu,String caption, String target, String type, String icon,String dashboardButton)
        {
            this.ordinal=ordinal;
            this.guestMenu=guestmenu;
            this.caption=caption;
            this.target=target;
            this.type=type;
            this.icon=icon;
            this.dashboardButton=dashboardButton;
        }
        public String getCaption(){return caption;}
        public String getGuestMenu(){return guestMenu;}
        public String getIcon(){return  icon;}
        public Integer getOrdinal(){return ordinal;}
        public String getTarget(){return target;}
        public String getType(){return  type;}
        public String getdashboardButton(){return dashboardButton;}

        public void setCaption(String caption){this.caption=caption;}
        public void setGuestMenu(String guestMenu){this.guestMenu=guestMenu;}
        public void setIcon(String icon){this.icon=icon;}
        public void setOrdinal(Integer ordinal){this.ordinal=ordinal;}

        public void setTarget(String target){this.target=target;}
        public void setType(String type){this.type=type;}
        public void setdashboardButton(String dashboardButton){this.dashboardButton=dashboardButton;}
    }

    /**
     * Records kept in XML order; RequestMenu appends to it and onNavigationItemSelected scans it
     * from start to end.
     */
    ArrayList<MenuDinamico> menudinamico = new ArrayList<MenuDinamico>();

    /**
     * Reuses a fragment already registered under the tag, otherwise builds one from the class
     * name, then swaps it into fragment_container. No back-stack entry is added, so the Back key
     * is handled only by onBackPressed, and the commit runs asynchronously after this returns.
     */
    private void replaceFragment(String name, String tag) // Adds selected fragment to the Main View.
    {

        FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, name);
        }
        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit();

    }
    /**
     * Returns the text of the first child when that child is a text or CDATA node; an empty
     * element, or one whose first child is another element, gives "". For example, an icon element
     * holding "home.png" returns "home.png". A null element throws NullPointerException.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    /**
     * Downloads and parses the menu on the calling thread, then builds the drawer and shared menu
     * lists. It returns false whether or not parsing succeeds, and any failure is only printed,
     * leaving every item added before the failure in place.
     */
    public boolean RequestMenu()
    {
        // Will call the api service to get the main menu for current user.
        TorlezaClass.lmenu.clear();
        TorlezaClass.lmenu2.clear();
        // PROJECT_URL is prefixed as is, so it must end with a slash: a value "X/" gives
        // "X/system/getMainMenu.aspx?new=1".
        String url = String.format("%ssystem/getMainMenu.aspx?new=1", TorlezaClass.PROJECT_URL);
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc = null;

            try {
                dbf = DocumentBuilderFactory.newInstance();
                db = dbf.newDocumentBuilder();
                // DocumentBuilder.parse(String) treats the string as a URI, fetches it and parses
                // the whole response before returning.
                doc = db.parse(url);
                // Collects every descendant named item at any depth, in document order.
                NodeList nodeList = doc.getDocumentElement().getElementsByTagName("item");
                NavigationView navigationView  = findViewById(R.id.nav_view);
                // Taps on drawer items reach onNavigationItemSelected only once this registration
                // has run.
                navigationView.setNavigationItemSelectedListener(this);
                Menu menu = navigationView.getMenu();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    MenuDinamico menudinamico1 = new MenuDinamico();
                    // Walks all child nodes, including whitespace text nodes. The three item
                    // attributes are read again on each pass; a missing attribute makes
                    // getNamedItem return null and the chained call throw, which ends parsing for
                    // this and all later items.
                    for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                        Node elementChild = node.getChildNodes().item(j);
                        String guestMenu=node.getAttributes().getNamedItem("guestMenu").getNodeValue();
                        menudinamico1.setGuestMenu(guestMenu);
                        // A non-numeric ordinal throws NumberFormatException, which the
                        // RuntimeException catch below handles.
                        Integer ordinal = Integer.valueOf(node.getAttributes().getNamedItem("ordinal").getNodeValue());
                        menudinamico1.setOrdinal(ordinal);
                        String dashboardButton = node.getAttributes().getNamedItem("dashboardButton").getNodeValue();
                        menudinamico1.setdashboardButton(dashboardButton);
                        // Only element children are handled, and when ProfileID is "4" and the
                        // item's guestMenu is "0" the item's children are skipped entirely, so it
                        // gets no drawer entry.
                        if (elementChild.getNodeType() == Node.ELEMENT_NODE && !(TorlezaClass.ProfileID.equals("4") && guestMenu.equals("0"))) {
                            if (elementChild.getNodeName().equalsIgnoreCase("caption")) {
                                menudinamico1.setCaption(elementChild.getChildNodes().item(0).getNodeValue());
                                String h = elementChild.getChildNodes().item(0).getNodeValue();
                                // Arguments are group id, item id, order and title: the group id
                                // is the child's position j, the item id is the ordinal, and all
                                // items share order 1, so they keep the order they are added in.
                                // For example, a caption as the second child of an item with
                                // ordinal 7 adds group 1, id 7. A caption element with no text
                                // child throws here.
                                menu.add(j, ordinal, 1, elementChild.getChildNodes().item(0).getNodeValue()).setIcon(null);
                                menudinamico1.setCaption(elementChild.getChildNodes().item(0).getNodeValue());

                            } else if (elementChild.getNodeName().equalsIgnoreCase("target")) {
                                menudinamico1.setTarget(elementChild.getChildNodes().item(0).getNodeValue());
                                String Target = elementChild.getChildNodes().item(0).getNodeValue();
                                // The type comes from the target element's own type attribute, so
                                // a target element without one throws and stops parsing.
                                menudinamico1.setType(elementChild.getAttributes().getNamedItem("type").getNodeValue());
                                String O = elementChild.getAttributes().getNamedItem("type").getNodeValue();
                            } else if (elementChild.getNodeName().equalsIgnoreCase("icon")) {
                                // Searches the current item for its first icon descendant rather
                                // than using elementChild, which gives the same element when icon
                                // is a direct child.
                                menudinamico1.setIcon(getCharacterDataFromElement((Element) ((Element) nodeList.item(i)).getElementsByTagName("icon").item(0)));
                            }
                        }

                    }

                    // Uses the same profile and guestMenu test as the drawer filter, so records
                    // and drawer items stay in step.
                    if (!(TorlezaClass.ProfileID.equals("4") && menudinamico1.getGuestMenu().equals("0"))) {
                        menudinamico.add(menudinamico1);
                    }

                }

                // Each record becomes a map keyed Caption, Target, Icon and Type in lmenu2;
                // records with dashboardButton "1" also get a separate map with the same values in
                // lmenu.
                for (MenuDinamico x: menudinamico)
                {
                    HashMap<String, String> MapMenu = new HashMap<String, String>();
                    HashMap<String, String> MapMenu1 = new HashMap<String, String>();
                    MapMenu.put("Caption", x.getCaption());
                    MapMenu.put("Target", x.getTarget());
                    MapMenu.put("Icon", x.getIcon());
                    MapMenu.put("Type",x.getType());
                    TorlezaClass.lmenu2.add(MapMenu);
                    if (x.getdashboardButton().equals("1"))
                    {
                        MapMenu1.put("Caption", x.getCaption());
                        MapMenu1.put("Target", x.getTarget());
                        MapMenu1.put("Icon", x.getIcon());
                        MapMenu1.put("Type",x.getType());
                        TorlezaClass.lmenu.add(MapMenu1);

                    }
                }

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }

    return false;}

    ///////////////////
    ///Method: closeDrawer
    /// os.- Validate if NavigationDrawer open.
    /// return:  Void

    public void closeDrawer()
    {
        // Uses the drawer field set in onCreate and closes it only when the start-edge drawer is
        // open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
    ////////////////////////////
    ///OnBAckPressed:
    //  Returns to the parent module of the active one.

    @Override
    public void onBackPressed() {



        // Steps back according to the active module name in TorlezaClass.ModuloActivo. A name not
        // listed here does nothing, and super.onBackPressed is never called, so Back never
        // finishes the activity from this method.
        switch (TorlezaClass.ModuloActivo)
        {
            case "MessageFragment":
            case "BrowserFragment":
            case "DocumentsFragment":
            case "ClickToCall":
            case "DirectoryFragment":
            case "OpenDoor":
            case "VisitorsFragment":
            case "PackagesFragment":
            case "ValetFragment":
            case "StreamingCameras":
            case "ChangePassFragment":
            case "UserIDFragment":
            case "MaintenanceFragment":
            case "MarketFragment":
            case "ActivitiesFragment":
            case "RequestKey":
                // Every top-level module returns straight to the dashboard under the "Dashboard"
                // tag, so an existing dashboard fragment is reused.
                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                break;
            case  "DashboardFragment":

                // From the dashboard, Back asks before logging off; setCancelable(false) means the
                // user must tap Yes or No.
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);

                builder.setMessage("Are you sure you want to leave?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // The flags are set before LogOff; if LogOff returns false they
                                // stay set, logOff stays true and the user remains on this screen.
                                TorlezaClass.Salir = true;
                                TorlezaClass.logOff = true;
                                TorlezaClass.Registro = false;
                                TorlezaClass.NoPhone=false;
                                if (myTorlezaClass.LogOff()) {


                                    TorlezaClass.logOff = false;
                                    TorlezaClass.Home = true;
                                    // Only after a successful log off are logOff cleared, Home set
                                    // and the login screen opened.
                                    myTorlezaClass.steptoactivity(Login.class);

                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.cancel();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
                break;
            case "AddVisitorFragment":
                // EditMode is cleared before returning to the visitor list.
                TorlezaClass.EditMode=false;
                replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                break;
            // Activities screens unwind one level at a time: request to calendar, calendar to
            // detail, detail to the activities list, and the list to the dashboard.
            case "ActivitiesDetailFragment":
                replaceFragment(ActivitiesFragment.class.getName(), "Activities");
                break;
            case  "ActivitiesCalendarFragment":
                replaceFragment(ActivitiesDetailFragment.class.getName(), "ActivitiesDetail");
                break;
            case  "ActivitiesRequestFragment":
                replaceFragment(ActivitiesCalendarFragment.class.getName(), "Calendar");
                break;
            // All maintenance sub-screens go back to the maintenance list under the same
            // "maintenance" tag the drawer uses, so an existing instance is reused.
            case "MaintenancePhotoFragment":
            case "RequestFragment":
            case "RequestEditFragment":
                replaceFragment(MaintenanceFragment.class.getName(), "maintenance");
                break;
            case "MessageDetailFragment":
                replaceFragment(MessageFragment.class.getName(), "Messages");
                break;
            case "DetailMarket":
                replaceFragment(MarketFragment.class.getName(), "Market");


            break;
            case "DetailStreamingCameras":
                replaceFragment(StreamingCameras.class.getName(), "StreamingCameras");
                break;

        }


    }

//////////////
///OnCLick:
/// Asocia un codigo a ejecutar cuando es seleccionado en menu.
///
///
    @Override
    public void onClick(View view) {
        // Clicks from the toolbar image and from a view with the header id are handled; any other
        // view id falls through and does nothing.
        switch (view.getId())
        {
            case R.id.img_toolbar:

                TorlezaClass.Home=true;


                // If the dashboard is already showing, detaching and re-attaching it destroys and
                // rebuilds its view so it refreshes in place; otherwise it is swapped in.
                if (myFragment != null && myFragment.isVisible()) {
                    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
                    FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                    fragTransaction.detach(currentFragment);
                    fragTransaction.attach(currentFragment);
                    fragTransaction.commit();

                }else {

                    replaceFragment(DashboardFragment.class.getName(), "Dashboard");

                }

                break;
                // Same dashboard handling as the toolbar image, followed by toggling the drawer
                // open or closed.
                case R.id.header:
                    TorlezaClass.Home = true;
                    if (myFragment != null && myFragment.isVisible()) {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
                        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                        fragTransaction.detach(currentFragment);
                        fragTransaction.attach(currentFragment);
                        fragTransaction.commit();

                    } else {

                        replaceFragment(DashboardFragment.class.getName(), "Dashboard");

                    }
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawers();
                    } else {
                        drawer.openDrawer(GravityCompat.START);
                    }

                    break;
            default:
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, since every findViewById below depends on it.
        setContentView(R.layout.activity_home);

        // Gives the TorlezaClass helper a reference to this activity before any of its methods are
        // used.
        myTorlezaClass.miact = this;

        setTitle(null);

        findViewById(R.id.fragment_container);
        // Load the home button image into the toolbar
        ImageView img_toolbar = (ImageView) findViewById(R.id.img_toolbar);
        // Builds PROJECT_URL + "mobile/graphics/buttons/" + image_tint + "-Home.png?flag=now()";
        // for image_tint "blue" the file part is "blue-Home.png?flag=now()". The query text is
        // literal and not evaluated in Java.
        Picasso.with(this)
                .load(String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"))
                .into(img_toolbar);
        // Routes toolbar image clicks to this activity's onClick.
        img_toolbar.setOnClickListener(this);

        NavigationView nView=  (NavigationView) findViewById(R.id.nav_view);
        // Takes the first header view of the navigation drawer, which holds the header layout and
        // its image.
        View hView =  nView.getHeaderView(0);

        LinearLayout lLayout = (LinearLayout)hView.findViewById(R.id.header);
        // BG_HEX_Color is stored without the hash, so "336699" becomes "#336699"; a value
        // parseColor cannot read throws IllegalArgumentException and stops onCreate.
        lLayout.setBackgroundColor(Color.parseColor("#" + String.valueOf(TorlezaClass.BG_HEX_Color)));
        // A menu_Alpha of "0" leaves the layout's default alpha; any other value is parsed as a
        // float such as "0.8", and non-numeric text throws NumberFormatException.
        if(!TorlezaClass.menu_Alpha.equals("0"))
            lLayout.setAlpha(Float.valueOf(TorlezaClass.menu_Alpha));


        ImageView img_nav = hView.findViewById(R.id.img_nav);
        Picasso.with(this)
                .load(String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"))
                .into(img_nav);



        // Header taps go to this listener, which looks up the dashboard fragment at click time,
        // refreshes or shows it, then toggles the drawer.
        lLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TorlezaClass.Home=true;

              Fragment  myFragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
                if (myFragment != null && myFragment.isVisible()) {
                    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
                    FragmentTransaction fragTransaction =   getSupportFragmentManager().beginTransaction();
                    fragTransaction.detach(currentFragment);
                    fragTransaction.attach(currentFragment);
                    fragTransaction.commit();

                }else {

                    replaceFragment(DashboardFragment.class.getName(), "Dashboard");

                }
                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawers();
                else
                    drawer.openDrawer(GravityCompat.START);

            }
        });


        // Only on a fresh start; after a recreation the fragment manager restores the previous
        // fragment on its own.
        if (savedInstanceState == null) {
            String initializing;
            String initialfragmenttag;
            // With mobile keys on ("1"), the first provider value checked opens RequestKey when
            // mysmobileKeyID is "0" and the dashboard otherwise, the second opens StartupFragment
            // under tag "Start", and any other provider opens the dashboard; with mobile keys off
            // the dashboard is always first.
            if (TorlezaClass.usesMobileKeys.equals("1")) {
                if (TorlezaClass.provider.equals("Salto")) {
                    if (TorlezaClass.mysmobileKeyID.equals("0")) {
                        initializing = RequestKey.class.getName();
                        initialfragmenttag = "RequestKey";
                    } else {
                        initializing = DashboardFragment.class.getName();
                        initialfragmenttag = "Dashboard";

                    }
                } else if (TorlezaClass.provider.equals("AAH-UTG")) {
                    initializing = StartupFragment.class.getName();
                    initialfragmenttag = "Start";
                } else {
                    initializing = DashboardFragment.class.getName();
                    initialfragmenttag = "Dashboard";


                }
            } else {
                initializing = DashboardFragment.class.getName();
                initialfragmenttag = "Dashboard";

            }
            replaceFragment(initializing, initialfragmenttag);
        }
        // The toolbar becomes the action bar and gets the same colour and alpha rule as the drawer
        // header.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#" + String.valueOf(TorlezaClass.BG_HEX_Color)));
        if(!TorlezaClass.menu_Alpha.equals("0"))
            toolbar.setAlpha(Float.valueOf(TorlezaClass.menu_Alpha));



        // The drawer field is assigned only here; closeDrawer, onClick and the header listener all
        // use it.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's menu icon to the drawer; syncState sets the icon to match
        // whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorWhite));
        toggle.syncState();

        // Called after the drawer and toolbar exist because it looks up nav_view and adds items to
        // it; it blocks until the menu download finishes or fails.
        RequestMenu();
    
        // Clears the title again now that the toolbar is the action bar, since the earlier
        // setTitle(null) ran before it was attached.
        setTitle("");



        }

//////////////////////////
/// OnNavigationItemSelected:
///  Procede a ejecutar el menu que fue seleccionado.
///
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item id is the ordinal passed to menu.add in RequestMenu.
        int id = item.getItemId();

        // The loop does not stop at the first match, so if two records share an ordinal each one
        // acts in list order.
        for (MenuDinamico x: menudinamico)
        {
            if (id == x.getOrdinal().intValue()) {
                // The record's type decides the handling: "1" or "3" opens the browser or logs
                // off, "2" opens a native screen chosen by target, and any other type only closes
                // the drawer.
                TorlezaClass.NivelMenu = x.getType();

                if (TorlezaClass.NivelMenu.equals("1")||
                        TorlezaClass.NivelMenu.equals("3")) {

                    // Three spellings of the log-off target are accepted, and for these types log
                    // off needs confirmation.
                    if (x.getTarget().equals("Log Off") || x.getTarget().equals("LOG OFF") || x.getTarget().equals("logoff")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);

                        builder.setMessage("Are you sure you want to leave?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        TorlezaClass.Salir = true;
                                        TorlezaClass.logOff = true;
                                        TorlezaClass.Registro = false;
                                        TorlezaClass.NoPhone = false;
                                        if (myTorlezaClass.LogOff()) {
                                            TorlezaClass.logOff = false;
                                            TorlezaClass.Home = true;
                                            myTorlezaClass.steptoactivity(Login.class);

                                        }

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();

                        alert.show();

                    } else {
                        // The selection is stored in TorlezaClass before the browser fragment is
                        // shown or refreshed; Home is set to false because the screen is no longer
                        // the dashboard.
                        TorlezaClass.SeleccionMenu = x.getTarget();
                        TorlezaClass.Target = x.getTarget();
                        TorlezaClass.Titulo = x.getCaption();
                        TorlezaClass.Icon =x.getIcon();
                        TorlezaClass.Home = false;

                        // If the browser fragment is already visible, detach and attach rebuild
                        // its view rather than leaving the previous view in place.
                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Browser");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Browser");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(BrowserFragment.class.getName(), "Browser");

                        }

                    }

                }
                // Type "2" items map a target string to a native fragment, each reused by tag or
                // refreshed in place when already visible.
                if (TorlezaClass.NivelMenu.equals("2"))
                {
                    if (x.getTarget().equals("ekeysview")  ) {
                        String tag ="";
                        String name="";
                        // A mysmobileKeyID of "0" sends the user to RequestKey; any other value
                        // opens OpenDoor.
                        if (TorlezaClass.mysmobileKeyID.equals("0")){
                            tag ="RequestKey";
                            name=RequestKey.class.getName();

                        }else{
                            tag ="OpenDoor";
                            name=OpenDoor.class.getName();
                        }


                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag(tag);
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(name, tag);

                        }

                    }  else if (x.getTarget().equals("marketplace")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("market");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("market");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(MarketFragment.class.getName(), "market");

                        }

                    } else if (x.getTarget().equals("residentsdirectory")) {
                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Directory");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Directory");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(DirectoryFragment.class.getName(), "Directory");

                        }


                    }else if (x.getTarget().equals("valetservices")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("valet");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("valet");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(ValetFragment.class.getName(), "valet");

                        }

                    } else if (x.getTarget().equals("maintenance")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("maintenance");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("maintenance");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(MaintenanceFragment.class.getName(), "maintenance");

                        }

                    }else if (x.getTarget().equals("userid")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("User");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("User");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(UserFragment.class.getName(), "User");

                        }

                    }else if (x.getTarget().equals("clicktocall")) {
                        // Of the native targets, only this one also stores the caption in
                        // TorlezaClass.Titulo before the fragment is shown.
                        TorlezaClass.Titulo = x.getCaption();
                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Contact");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Contact");
                            FragmentTransaction fragTransaction =   getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(ContactsManager.class.getName(), "Contact");

                        }


                    }else if (x.getTarget().equals("streamingcameras")) {

                            Fragment myFragment = getSupportFragmentManager().findFragmentByTag("streamingcameras");
                            if (myFragment != null && myFragment.isVisible()) {
                                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("streamingcameras");
                                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                                fragTransaction.detach(currentFragment);
                                fragTransaction.attach(currentFragment);
                                fragTransaction.commit();

                            } else {

                                replaceFragment(StreamingCameras.class.getName(), "streamingcameras");

                            }


                    }else if (x.getTarget().equals("documents")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Documents");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Documents");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(DocumentsFragment.class.getName(), "Documents");

                        }
                    }else if (x.getTarget().equals("messaging")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Messages");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Messages");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(MessageFragment.class.getName(), "Messages");

                        }

                        }else if (x.getTarget().equals("visitors")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Visitors");
                        if (myFragment != null && myFragment.isVisible()) {
                                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Visitors");
                                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                                fragTransaction.detach(currentFragment);
                                fragTransaction.attach(currentFragment);
                                fragTransaction.commit();

                            } else {

                                replaceFragment(VisitorsFragment.class.getName(), "Visitors");

                            }

                    }else if (x.getCaption().equals("Packages")) {

                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Packages");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Packages");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(PackagesFragment.class.getName(), "Packages");

                        }

                    }else if (x.getTarget().equals("changepassword")) {
                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("ChangePass");
                        if (myFragment != null && myFragment.isVisible()) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("ChangePass");
                            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();

                        } else {

                            replaceFragment(ChangePassFragment.class.getName(), "ChangePass");

                        }


                    } else if (x.getTarget().equals("activities")) {


                        Fragment myFragment = getSupportFragmentManager().findFragmentByTag("Activities");
                        if (myFragment != null && myFragment.isVisible()) {
                                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("Activities");
                                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                                fragTransaction.detach(currentFragment);
                                fragTransaction.attach(currentFragment);
                                fragTransaction.commit();

                            } else {

                                replaceFragment(ActivitiesFragment.class.getName(), "Activities");

                            }


                    } else if (x.getTarget().equals("Log Off")||x.getTarget().equals("LOG OFF")||x.getTarget().equals("logoff")) {
                        TorlezaClass.Salir = true;
                        TorlezaClass.logOff = true;
                        TorlezaClass.Registro = false;
                        TorlezaClass.NoPhone = false;
                        if (myTorlezaClass.LogOff()) {
                            TorlezaClass.logOff = false;
                            TorlezaClass.Home=true;
                            myTorlezaClass.steptoactivity(Login.class);
                        }

                    }

                }

            }

        }
        // A local lookup stands in for the field here; the drawer is closed after every tap,
        // matched or not, and returning true shows the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
