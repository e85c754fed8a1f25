/*
 * Main resident screen. It hosts the feature screens as fragments in one container, builds the
 * navigation drawer from a server menu XML, and picks the first fragment at launch from the
 * first-run setting, the key provider and any pending module name. Most state lives in static
 * TorlezaClass fields that these methods read and write, and replaceFragment, keyed by fragment
 * tag, swaps most screens. Start-up order matters: onCreated fetches the mobile keys objects
 * before routing reads them, RequestMenu fills the entry list that onNavigationItemSelected
 * searches, and loadBeaconsData fills the beacon table before permission checks lead through
 * prepareDetection to ranging. Beacon ranging results become zone transitions that, throttled per
 * beacon and zone, fetch an action from the server. Each closed reader connection is decoded into
 * a door ID, a battery level and an unlock result that are reported to the server, and the
 * Firebase token is registered with the backend whenever a user is logged in.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.HceConnectionCallback;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.mainDirectoryFavority;
import com.torleza.vertilincres.residences.app.entities.setMobileDevice;
import com.torleza.vertilincres.residences.app.keys.KeysFragment;
import com.torleza.vertilincres.residences.app.license.LicenseActivity;
import com.torleza.vertilincres.residences.app.registration.EndpointSetupFragment;
import com.torleza.vertilincres.residences.app.util.LogFileEmailHelper;
import com.torleza.vertilincres.residences.app.util.Utils;
import com.torleza.vertilincres.residences.app.views.EndpointInfoDialogFragment;
import com.torleza.vertilincres.residences.app.views.Login;
import com.torleza.vertilincres.residences.app.views.SnackbarFactory;

import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * One activity plays several roles. It is the mobile keys facade for its fragments, returning
 * objects taken from the Application in onCreated. It is the reader and HCE listener registered in
 * onCreate, and the AltBeacon consumer whose onBeaconServiceConnect starts monitoring. It also
 * handles drawer item taps and clicks on the toolbar home image.
 */
public class ExampleActivity extends AppCompatActivity
        implements MobileKeysApiFacade, ReaderConnectionListener, BeaconConsumer
        , HceConnectionListener, EndpointInfoDialogFragment.DidUnregisterCallback
        , NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private static final long DEFAULT_SCAN_PERIOD_MS = 6000L;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    /**
     * Request code 1 for the location permission asked by askForLocationPermissions. Despite the
     * name it asks for ACCESS_FINE_LOCATION, and onRequestPermissionsResult handles it in the same
     * case group as codes 101 and 2.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code for the enable-Bluetooth intent sent by prepareDetection, which
     * onActivityResult compares against. Activity results and permission results arrive through
     * different callbacks, so sharing the value 1 with the permission code does not mix them up.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Drawer entries in the order RequestMenu parsed them. onNavigationItemSelected walks this
     * list and acts on every entry whose ordinal equals the tapped item ID, so it must be filled
     * before the drawer is used.
     */
    ArrayList<MenuDinamico> menudinamico = new ArrayList<>();
    /**
     * Read from shared settings in onCreate; it stays true until the wizard has been shown once.
     */
    boolean isUserFirstTime;
    BluetoothAdapter bA;
    public static final int REQUEST_bluetooth = 1;
    LinearLayout lyimg;
    Double accuracy;
    private static final String TAG = ExampleActivity.class.getName();
    private OpeningResult openingResult;
    /**
     * Helper instance for server queries, settings and dialogs. onCreate points its miact field at
     * this activity before calling anything else on it.
     */
    private TorlezaClass mygaleclass = new TorlezaClass();
    /**
     * Cast from the Application in onCreated, and the source of the mobile keys objects held in
     * the next fields.
     */
    private MobileKeysApiFactory mobileKeysApiFactory;
    private MobileKeys mobileKeys;
    private HceConnectionCallback hceConnectionCallback;
    private ReaderConnectionCallback readerConnectionCallback;
    private ScanConfiguration scanConfiguration;
    private ReaderConnectionController readerConnectionController;
    public static final String PREF_USER_FIRST_TIME = "user_first_time";
    /**
     * Beacon configuration loaded by loadBeaconsData. The range callback changes the lastExecuted
     * stamps of these objects in place, so the throttle for each beacon and zone lasts as long as
     * the activity.
     */
    ArrayList<Beacons> beacons = new ArrayList<>();
    /**
     * Scratch zone values rewritten for each beacon inside the range callback. They hold
     * "Unknown", "Immediate", "Near" or "Far".
     */
    String PreviousProximity = "Unknown";
    String CurrentProximity = "Unknown";
    /**
     * Last zone seen for each beacon, keyed by "<id1> <id2> <id3>". A beacon missing from the map
     * counts as "Unknown", so its first reading is treated as an arrival from out of range.
     */
    private final HashMap<String, String> previousProximities = new HashMap<>();
    /**
     * Set in startDetectingBeacons and used by onBeaconServiceConnect, which the bind call there
     * triggers. It stays null while beacons are off.
     */
    private BeaconManager beaconManager;
    /**
     * Created in onCreate over the fragment container. It shows MobileKeysException messages, with
     * a retry action when shouldRetry allows one.
     */
    private SnackbarFactory snackbarFactory;
    /**
     * One navigation drawer entry parsed by RequestMenu. The ordinal doubles as the MenuItem ID,
     * and type is the menu level ("1", "2", "3" or "4") that picks the branch in
     * onNavigationItemSelected. Target names the screen or URL, and a dashboardButton of "1" also
     * copies the entry into TorlezaClass.lmenu.
     */
    class MenuDinamico{
        private Integer ordinal;
        private String guestMenu;
        private String caption;
        private String target;
        private String type;
        private String icon;
        private String dashboardButton;

        /**
         * Starts every field at 0 or an empty string, so getters return no null before RequestMenu
         * runs its setters.
         */
        public MenuDinamico(){
            this.ordinal=0;
            this.guestMenu = "";
            this.caption="";
            this.target = "";
            this.type = "";
            this.icon = "";
            this.dashboardButton = "";
        }

        /**
         * Parameters follow the field order, so positional callers must pass guestMenu before
         * caption.
         */
        public MenuDinamico(Integer ordinal, String guestMenu, String caption, String target, String type, String icon, String dashboardButton){
            this.ordinal=ordinal;
            this.guestMenu = guestMenu;
            this.caption=caption;
            this.target = target;
            this.type = type;
            this.icon = icon;
            this.dashboardButton = dashboardButton;
        }

        public String getCaption() {
            return caption;
        }

        public String getGuestMenu() {
            return guestMenu;
        }

        public String getIcon() {
            return icon;
        }

        public Integer getOrdinal() {
            return ordinal;
        }

        public String getTarget() {
            return target;
        }

        public String getType() {
            return type;
        }

        public String getdashboardButton() {
            return dashboardButton;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setGuestMenu(String guestMenu) {
            this.guestMenu = guestMenu;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setOrdinal(Integer ordinal) {
            this.ordinal = ordinal;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setdashboardButton(String dashboardButton) {
            this.dashboardButton = dashboardButton;
        }
    }

    /**
     * One beacon from the server table, matched to radio readings by major and minor. It covers
     * five zone transitions: far inbound, far outbound, near inbound, near outbound and immediate.
     * For each it holds the action text, a type flag where "0" turns the transition off, a wait
     * attribute and the time it last ran. Period is the wait in minutes shared by all five.
     */
    class Beacons{
        private Integer BeaconId;
        private String Major;
        private String Minor;
        private Integer Period;
        private String Area;
        private String Name;
        private String Pwd;
        private String farInbound;
        private String farOutbound;
        private String nearInbound;
        private String nearOutbound;
        private String immediate;
        private String TypefIb;
        private String TypefOb;
        private String TypenIb;
        private String TypenOb;
        private String waitfIb;
        private String waitfOb;
        private String waitnIb;
        private String waitnOb;
        private String Typei;
        private String waiti;
        private String lastExecutedfIb;
        private String lastExecutedfOb;
        private String lastExecutednIb;
        private String lastExecutednOb;
        private String lastExecutedi;

        /**
         * The empty strings matter here: an empty lastExecuted value makes isItTimeToRunAction
         * return true, so each transition runs on its first match.
         */
        public Beacons(){
            this.BeaconId=0;
            this.Major="";
            this.Minor="";
            this.Period = 0;
            this.Area="";
            this.Name="";
            this.Pwd="";
            this.farInbound="";
            this.farOutbound="";
            this.nearInbound="";
            this.nearOutbound="";
            this.immediate="";
            this.TypefIb="";
            this.TypefOb="";
            this.TypenIb="";
            this.TypenOb="";
            this.waitfIb="";
            this.waitfOb="";
            this.waitnIb="";
            this.waitnOb="";
            this.Typei="";
            this.waiti="";
            this.lastExecutedfIb="";
            this.lastExecutedfOb="";
            this.lastExecutednIb="";
            this.lastExecutednOb="";
            this.lastExecutedi="";
        }

        /**
         * The parameter order differs from the field order: Typei comes right after TypenOb and
         * before the five wait values. Positional arguments must follow this list, not the field
         * declarations.
         */
        public Beacons(Integer BeaconId, String Major,
                       String Minor, Integer Period,
                       String Area,
                       String Name,
                       String Pwd,
                       String farInbound,
                       String farOutbound,
                       String nearInbound,
                       String nearOutbound,
                       String immediate,
                       String TypefIb,
                       String TypefOb,
                       String TypenIb,
                       String TypenOb,
                       String Typei,
                       String waitfIb,
                       String waitfOb,
                       String waitnIb,
                       String waitnOb,
                       String waiti,
                       String lastExecutedfIb,
                       String lastExecutedfOb,
                       String lastExecutednIb,
                       String lastExecutednOb,
                       String lastExecutedi
        )
        {
            this.BeaconId=BeaconId;
            this.Major=Major;
            this.Minor=Minor;
            this.Period = Period;
            this.Area=Area;
            this.Name=Name;
            this.Pwd=Pwd;
            this.farInbound=farInbound;
            this.farOutbound=farOutbound;
            this.nearInbound=nearInbound;
            this.nearOutbound=nearOutbound;
            this.immediate=immediate;
            this.TypefIb=TypefIb;
            this.TypefOb=TypefOb;
            this.TypenIb=TypenIb;
            this.TypenOb=TypenOb;
            this.waitfIb=waitfIb;
            this.waitfOb=waitfOb;
            this.waitnIb=waitnIb;
            this.waitnOb=waitnOb;
            this.Typei=Typei;
            this.waiti=waiti;
            this.lastExecutedfIb=lastExecutedfIb;
            this.lastExecutedfOb=lastExecutedfOb;
            this.lastExecutednIb=lastExecutednIb;
            this.lastExecutednOb=lastExecutednOb;
            this.lastExecutedi=lastExecutedi;
        }


        public String getArea() {
            return Area;
        }

        public Integer getBeaconId() {
            return BeaconId;
        }

        public String getFarInbound() {
            return farInbound;
        }

        public String getFarOutbound() {
            return farOutbound;
        }

        public String getImmediate() {
            return immediate;
        }

        public String getLastExecutedfIb() {
            return lastExecutedfIb;
        }

        public String getLastExecutedfOb() {
            return lastExecutedfOb;
        }

        public String getLastExecutedi() {
            return lastExecutedi;
        }

        public String getLastExecutednIb() {
            return lastExecutednIb;
        }

        public String getLastExecutednOb() {
            return lastExecutednOb;
        }

        public String getMajor() {
            return Major;
        }

        public String getMinor() {
            return Minor;
        }

        public String getName() {
            return Name;
        }

        public String getNearInbound() {
            return nearInbound;
        }

        public String getNearOutbound() {
            return nearOutbound;
        }

        public Integer getPeriod() {
            return Period;
        }

        public String getPwd() {
            return Pwd;
        }

        public String getTypefIb() {
            return TypefIb;
        }

        public String getTypefOb() {
            return TypefOb;
        }

        public String getTypei() {
            return Typei;
        }

        public String getTypenIb() {
            return TypenIb;
        }

        public String getTypenOb() {
            return TypenOb;
        }

        public String getWaitfIb() {
            return waitfIb;
        }

        public String getWaitfOb() {
            return waitfOb;
        }

        public String getWaiti() {
            return waiti;
        }

        public String getWaitnIb() {
            return waitnIb;
        }

        public String getWaitnOb() {
            return waitnOb;
        }

        public void setArea(String area) {
            Area = area;
        }

        public void setBeaconId(Integer beaconId) {
            BeaconId = beaconId;
        }

        public void setFarInbound(String farInbound) {
            this.farInbound = farInbound;
        }

        public void setFarOutbound(String farOutbound) {
            this.farOutbound = farOutbound;
        }

        public void setImmediate(String immediate) {
            this.immediate = immediate;
        }

        public void setLastExecutedfIb(String lastExecutedfIb) {
            this.lastExecutedfIb = lastExecutedfIb;
        }

        public void setLastExecutedfOb(String lastExecutedfOb) {
            this.lastExecutedfOb = lastExecutedfOb;
        }

        public void setLastExecutedi(String lastExecutedi) {
            this.lastExecutedi = lastExecutedi;
        }

        public void setLastExecutednIb(String lastExecutednIb) {
            this.lastExecutednIb = lastExecutednIb;
        }

        public void setLastExecutednOb(String lastExecutednOb) {
            this.lastExecutednOb = lastExecutednOb;
        }

        public void setMajor(String major) {
            Major = major;
        }

        public void setMinor(String minor) {
            Minor = minor;
        }

        public void setName(String name) {
            Name = name;
        }

        public void setNearInbound(String nearInbound) {
            this.nearInbound = nearInbound;
        }

        public void setNearOutbound(String nearOutbound) {
            this.nearOutbound = nearOutbound;
        }

        public void setPeriod(Integer period) {
            Period = period;
        }

        public void setPwd(String pwd) {
            Pwd = pwd;
        }

        public void setTypefIb(String typefIb) {
            TypefIb = typefIb;
        }

        public void setTypefOb(String typefOb) {
            TypefOb = typefOb;
        }

        public void setTypei(String typei) {
            Typei = typei;
        }

        public void setTypenIb(String typenIb) {
            TypenIb = typenIb;
        }

        public void setTypenOb(String typenOb) {
            TypenOb = typenOb;
        }

        public void setWaitfIb(String waitfIb) {
            this.waitfIb = waitfIb;
        }

        public void setWaitfOb(String waitfOb) {
            this.waitfOb = waitfOb;
        }

        public void setWaiti(String waiti) {
            this.waiti = waiti;
        }

        public void setWaitnIb(String waitnIb) {
            this.waitnIb = waitnIb;
        }

        public void setWaitnOb(String waitnOb) {
            this.waitnOb = waitnOb;
        }
    }
    /**
     * Toolbar home image: sets Home and shows the dashboard. If the dashboard is already visible,
     * detaching and reattaching it in one transaction rebuilds its view, reloading it in place;
     * otherwise replaceFragment swaps it in.
     */
    @Override
    public void onClick(final View v) {

        if(v.getId() == R.id.img_toolbar) {

            TorlezaClass.Home=true;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
            if (fragment != null && fragment.isVisible()) {

                Fragment f = getSupportFragmentManager().findFragmentByTag("Dashboard");
                FragmentManager mFragmentManager = getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                // Detach then attach in the same commit keeps the fragment instance but runs its
                // view lifecycle again, which a plain replace with the same fragment would not do.
                mFragmentTransaction.detach(f);
                mFragmentTransaction.attach(f);
                mFragmentTransaction.commit();
            }
            else{
                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
            }

        }

    }
    /**
     * Builds the screen, then works through these steps in order: mobile keys objects, drawer
     * colours, resident info, Firebase token, feature flags and the beacon table. After that it
     * sets up the toolbar, the drawer menu and the home icons, then chooses the first fragment and
     * registers receivers. Last, it starts the beacon permission chain.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(null);

        mygaleclass.miact = this;
        View contentRoot = findViewById(R.id.fragment_container);
        snackbarFactory = new SnackbarFactory(contentRoot);

        // Runs before the start-up routing below because the branch for the "AAH-UTG" provider
        // reads mobileKeys, which is null until onCreated assigns it.
        onCreated();

        final ImageView img = (ImageView) findViewById(R.id.img_toolbar);
        AppBarLayout app = (AppBarLayout) findViewById(R.id.app);

        // Debug print of the home button address: the tint value plus "-Home.png?flag=now()" is
        // appended to PROJECT_URL. For example, tint "blue" gives
        // .../mobile/graphics/buttons/blue-Home.png?flag=now(). The same address is fetched twice
        // further down.
        System.out.println(String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"));

        img.setOnClickListener( this );



        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        View headerview = navigationView.getHeaderView(0);


        LinearLayout header = (LinearLayout) headerview.findViewById(R.id.header) ;
        // The colour setting is stored without the leading "#", so "1A2B3C" becomes "#1A2B3C".
        // Color.parseColor throws IllegalArgumentException on a malformed value, and nothing here
        // catches it.
        header.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_HEX_Color));

        Window window = ExampleActivity.this.getWindow();
        // These three window settings let the layout draw under a transparent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Fill resident info

        mygaleclass.ConsultaInfoResidentes();

        bA = BluetoothAdapter.getDefaultAdapter();

        final TextView txtversion = (TextView) navigationView.findViewById(R.id.txtversion);
        final TextView txtprivacy = (TextView) navigationView.findViewById(R.id.txtprivacy);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);



        txtprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TorlezaClass.NivelMenu="3";
                TorlezaClass.Target=String.format("%smobile/aspx/privacystatement.aspx",TorlezaClass.PROJECT_URL);
                TorlezaClass.Home=false;
                replaceFragment(BrowserFragment.class.getName(), "Browser");
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });

        // True only for the exact string "1"; any other web config value, the empty string
        // included, turns visitor QR codes off.
        TorlezaClass.visitorsQRCode = mygaleclass.ConsultarVariableWebConfig("visitorsQRCode").equals("1") ? true : false;

        // Fetches the Firebase instance token asynchronously. On success the token is stored and,
        // for a logged-in user, the device record on the server is updated. A failed task is only
        // logged, leaving the previous token in place.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        TorlezaClass.token = task.getResult().getToken();

                        // UserID is a numeric string. "0" or a negative value skips registration,
                        // and a non-numeric value makes Integer.valueOf throw inside this
                        // listener.
                        if(Integer.valueOf(TorlezaClass.UserID) > 0) {
                            updateDeviceInVLLDB();
                        }
                    }
                });

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        Bundle extras = getIntent().getExtras();

        txtversion.setText(String.format("V.: 1.47"));

        // The three connect feature flags come from settings only when usesConnect is true.
        // Otherwise each is forced to "0", so those features stay off whatever the stored settings
        // say.
        if(mygaleclass.usesConnect()){
            TorlezaClass.CONNECT_USES_VISITORS = mygaleclass.ConsultarSettings("CONNECT_USES_VISITORS");
            TorlezaClass.CONNECT_USES_PACKAGES = mygaleclass.ConsultarSettings("CONNECT_USES_PACKAGES");
            TorlezaClass.CONNECT_USES_WORKORDERS = mygaleclass.ConsultarSettings("CONNECT_USES_WORKORDERS");
        }
        else{
            TorlezaClass.CONNECT_USES_VISITORS = "0";
            TorlezaClass.CONNECT_USES_PACKAGES = "0";
            TorlezaClass.CONNECT_USES_WORKORDERS = "0";
        }

        // Fills the beacons list now, so it is populated before prepareDetection, at the end of
        // this method, can start ranging.
        loadBeaconsData();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(0x00000010);


//Change the Elevation for AppBar
        StateListAnimator stateListAnimator = new StateListAnimator();
        // An empty state set matches every view state, so this animator pins the app bar elevation
        // at 0.1 instead of letting it change.
        stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(app, "elevation", 0.1f));
        app.setStateListAnimator(stateListAnimator);


        // Links the drawer to the toolbar's navigation icon. syncState draws the icon in the state
        // that matches the drawer, and the icon is tinted white.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        //Set The Default Arrow Color
        DrawerArrowDrawable drawerArrowDrawable = toggle.getDrawerArrowDrawable();
        drawerArrowDrawable.setColor(getResources().getColor(R.color.colorBlanco));
        toggle.syncState();


        // Builds the drawer entries and the dashboard lists before the first fragment is chosen,
        // so menudinamico, lmenu and lmenu2 are filled by then.
        RequestMenu();


        ImageView imageView6 = (ImageView)headerview.findViewById(R.id.img_nav);

        ImageView imageView7 = (ImageView)headerview.findViewById(R.id.imageView7);

        System.out.println("aqui es " + String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Downloads the home icon for the toolbar image. The stream is closed in finally even when
        // decoding throws, and any IOException or RuntimeException leaves the image unchanged.
        try {
            final URL urlComplete = new URL (String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"));
            InputStream str = urlComplete.openConnection().getInputStream();
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(str);
            } finally {
                str.close();
            }
            final Resources res = ExampleActivity.this.getResources();
            final BitmapDrawable bd = new BitmapDrawable(res, bitmap);

            img.setImageDrawable(bd);

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // Same download again, this time for the drawer header image, so the icon is fetched twice
        // per launch.
        try {
            final URL urlComplete = new URL (String.format("%smobile/graphics/buttons/%s", TorlezaClass.PROJECT_URL, TorlezaClass.image_tint + "-Home.png?flag=now()"));
            InputStream str = urlComplete.openConnection().getInputStream();
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(str);
            } finally {
                str.close();
            }
            final Resources res = ExampleActivity.this.getResources();
            final BitmapDrawable bd = new BitmapDrawable(res, bitmap);

            imageView6.setImageDrawable(bd);

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // Header image: same dashboard logic as onClick, then it toggles the drawer. The header is
        // tapped while the drawer is open, so the toggle closes it.
        imageView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TorlezaClass.Home=true;

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("Dashboard");
                if (fragment != null && fragment.isVisible()) {

                    Fragment f = getSupportFragmentManager().findFragmentByTag("Dashboard");
                    FragmentManager mFragmentManager = getSupportFragmentManager();
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.detach(f);
                    mFragmentTransaction.attach(f);
                    mFragmentTransaction.commit();
                }
                else{
                    replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                }
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });

        // Second header image: opens the Wizard fragment, reloading it in place when it is already
        // visible, then toggles the drawer.
        imageView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TorlezaClass.Home=true;

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("Wizard");
                if (fragment != null && fragment.isVisible()) {

                    Fragment f = getSupportFragmentManager().findFragmentByTag("Wizard");
                    FragmentManager mFragmentManager = getSupportFragmentManager();
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.detach(f);
                    mFragmentTransaction.attach(f);
                    mFragmentTransaction.commit();
                }
                else{
                    replaceFragment(Wizard.class.getName(), "Wizard");
                }
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });


        // Starts with the drawer closed.
        drawerLayout.closeDrawer(Gravity.START);


        // Routing runs only on a fresh start. After a configuration change the FragmentManager
        // restores the fragment that was showing, and replacing it here would throw that state
        // away.
        if (savedInstanceState == null) {


            // The flag is stored as text, and a missing setting reads as "true". For example, on
            // first launch outside the two excluded project IDs, the Wizard is shown and the flag
            // saved as "false", so the next launch falls through to the branches below.
            isUserFirstTime = Boolean.valueOf(Utils.readSharedSetting(ExampleActivity.this, PREF_USER_FIRST_TIME, "true"));
            if (isUserFirstTime && (!TorlezaClass.PROJECT_ID.equals("58961")  && !TorlezaClass.PROJECT_ID.equals("59065"))) {
                replaceFragment(Wizard.class.getName(), "Wizard");
                Utils.saveSharedSetting(ExampleActivity.this, PREF_USER_FIRST_TIME, "false");
            }
            else {
                // With mobile keys on and no pending module, the provider decides the first
                // screen; with a pending module, the matching screen opens instead. The module
                // name is cleared before the swap so it acts only once. A name other than the
                // three listed matches nothing, and no fragment is added.
                if (TorlezaClass.usesMobileKeys.equals("1")) {

                    if (TorlezaClass.Module.length()==0) {

                        if (TorlezaClass.provider.equals("SALTO")) {

                            // A key ID of "0" means no key yet, so the user is sent to request
                            // one.
                            if (TorlezaClass.mysmobileKeyID.equals("0")) {
                                replaceFragment(RequestKey.class.getName(), "RequestKey");
                            }
                            else{
                                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                            }
                        }
                        else
                        if (TorlezaClass.provider.equals("AAH-UTG")) {

                            try {
                                // Builds the endpoint info dialog object without showing it. An
                                // exception reading the endpoint is printed, and routing still
                                // continues to StartupFragment.
                                EndpointInfoDialogFragment.getInstance(this, mobileKeys.getEndpointInfo());
                            } catch (MobileKeysException e) {
                                e.printStackTrace();
                            }

                            replaceFragment(StartupFragment.class.getName(), "Start");
                        }
                        else{
                            // Any other provider value lands on the dashboard.
                            replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                        }

                    }
                    else{
                        if(TorlezaClass.Module.equals("Messaging")){
                            TorlezaClass.Module = "";
                            replaceFragment(MessageFragment.class.getName(), "Messages");
                        }
                        else
                        if(TorlezaClass.Module.equals("Deliveries")) {
                            TorlezaClass.Module = "";
                            replaceFragment(PackagesFragment.class.getName(), "Packages");
                        }
                        else
                        if(TorlezaClass.Module.equals("Visitors")) {
                            TorlezaClass.Module = "";
                            replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                        }
                    }
                } else {

                    // Without mobile keys the same three module names apply, and an empty module
                    // name means the dashboard.
                    if (TorlezaClass.Module.length()!=0) {

                        if(TorlezaClass.Module.equals("Messaging")){
                            TorlezaClass.Module = "";
                            replaceFragment(MessageFragment.class.getName(), "Messages");
                        }
                        else
                        if(TorlezaClass.Module.equals("Deliveries")) {
                            TorlezaClass.Module = "";
                            replaceFragment(PackagesFragment.class.getName(), "Packages");
                        }
                        else
                        if(TorlezaClass.Module.equals("Visitors")) {
                            TorlezaClass.Module = "";
                            replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                        }


                    }
                    else{
                        replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                    }

                }
            }
        }


        // Both callbacks pass reader and HCE events to this activity's listener methods. They are
        // registered before the early returns below, so those returns do not skip them, and
        // onDestroy unregisters them.
        readerConnectionCallback = new ReaderConnectionCallback(getApplicationContext());
        readerConnectionCallback.registerReceiver(this);
        hceConnectionCallback = new HceConnectionCallback(getApplicationContext());
        hceConnectionCallback.registerReceiver(this);
        // The receiver-export flag argument exists from API 33. RECEIVER_NOT_EXPORTED limits the
        // new-token receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newTokenReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_NEW_TOKEN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newTokenReceiver, new IntentFilter(MyFirebaseMessagingService.ACTION_NEW_TOKEN));
        }

        // Beacon start-up needs the location permission. If it is missing, a request is made and
        // the method returns, and prepareDetection then runs from onRequestPermissionsResult
        // instead of below. On API 33 and later a Yes/No explanation asks with code 101; older
        // versions use askForLocationPermissions with code 1.
        if (TorlezaClass.usesBeacons.equals("1")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Information");
                    String message = "<APP_NAME> uses Locations to enhance its beacons feature and its accuracy, either while in the background or while using the app. Beacons provide an interactive communication between you and your community";
                    // The placeholder "<APP_NAME>" in the message is replaced by the project name.
                    message = message.replace("<APP_NAME>", TorlezaClass.PROJECT_NAME);
                    builder.setMessage(message);
                    builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ExampleActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Only beacon start-up follows, so returning here skips nothing else.
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    askForLocationPermissions();
                    return;
                }
            }

            prepareDetection();
        }

    }

    /**
     * Explains why location is needed, then asks for ACCESS_FINE_LOCATION with code 1 from the
     * dismiss listener. OK has no click handler, so any way of closing the dialog (OK, back,
     * tapping outside) leads to the permission request.
     */
    private void askForLocationPermissions() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Information");
        String message = "<APP_NAME> uses Locations to enhance its beacons feature and its accuracy, either while in the background or while using the app. Beacons provide an interactive communication between you and your community";
        message = message.replace("<APP_NAME>", TorlezaClass.PROJECT_NAME);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION
                );

            }

        });


        builder.show();
    }

    /**
     * Checks the prerequisites for beacon ranging in order: Bluetooth connect permission (API
     * 31+), location permission, location services, a Bluetooth adapter, and Bluetooth being on. A
     * missing step is asked for and the method stops. The answer comes back through
     * onRequestPermissionsResult (codes 2 and 101) or onActivityResult, which call this method
     * again, so each pass gets one step further until startDetectingBeacons runs.
     */
    private void prepareDetection() {

        AlertDialog.Builder alertDialogBuilder;

        // BLUETOOTH_CONNECT is a runtime permission only from API 31, hence the SDK check. The
        // answer arrives as request code 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked here with code 101, which onRequestPermissionsResult sends back to this method
            // when granted.
            alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("You must activate location permissions to operate the door")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ExampleActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialogBuilder.create().show();
        } else if (!isLocationEnabled()) {
            // Location services are off, so the dialog offers the system location settings.
            askToTurnOnLocation();
        } else {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means the device has no Bluetooth radio, so ranging cannot start.
            if (bluetoothAdapter == null)
                // Device does not support Bluetooth
                mygaleclass.showalert(TorlezaClass.PROJECT_NAME, "not_support_bluetooth_msg");
            else if (!bluetoothAdapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                // onActivityResult restarts prepareDetection only when the user agrees and
                // RESULT_OK comes back.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);

            } else startDetectingBeacons();
        }

    }

    /**
     * Configures AltBeacon for 10-second foreground scans with a 2 ms gap between them, adds a
     * parser for the beacon layout used here, and binds. Once the service is ready the library
     * calls onBeaconServiceConnect. The usesBeacons check makes this do nothing when beacons are
     * off, whichever path reached it.
     */
    private void startDetectingBeacons() {
        if (TorlezaClass.usesBeacons.equals("1")) {
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.setForegroundScanPeriod(10000L);
            beaconManager.setForegroundBetweenScanPeriod(2L);
            // Register the beacon layout to parse
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            beaconManager.bind(this);
        }
    }

    /**
     * Location counts as on when either the network or the GPS provider is enabled. If the query
     * throws, both stay false and location is reported off.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.d(TAG, "Excepci\u00f3n al obtener informaci\u00f3n de localizaci\u00f3n");
        }
        return gps_enabled || network_enabled;
    }
    /**
     * Takes the mobile keys objects from the Application, which must implement
     * MobileKeysApiFactory or the cast throws. It then checks the launch intent for a notification
     * click action.
     */
    private void onCreated() {
        mobileKeysApiFactory = (MobileKeysApiFactory) getApplication();

        mobileKeys = mobileKeysApiFactory.getMobileKeys();
        readerConnectionController = mobileKeysApiFactory.getReaderConnectionController();
        scanConfiguration = mobileKeysApiFactory.getScanConfiguration();

        checkIntent(getIntent());//Check if activity was start from notification!
    }
    /**
     * isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS (0) when Play services can be
     * used. Any other code shows the library's error dialog with request code 1.
     */
    private void checkGoogleApiAvailability() {
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        final int googleApiAvailabilityResult = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (googleApiAvailabilityResult == 0 || googleApiAvailabilityResult == 0) {
            // good to go
        } else {
            googleApiAvailability.getErrorDialog(this, googleApiAvailabilityResult, 1).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * After an endpoint is unregistered, the dialog closes and the setup state is checked again,
     * which opens either the setup screen or onEndpointSetUpComplete. A confirmation is then
     * shown.
     */
    @Override
    public void didUnregister(DialogFragment dialog) {
        dialog.dismiss();
        showEndpointSetupFragmentIfNotSetup();

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.unregister_succesful_message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Facade callback for an endpoint that is not personalised yet: opens the setup screen under
     * the tag "endpointSetup".
     */
    @Override
    public void endpointNotPersonalized() {
        replaceFragment(EndpointSetupFragment.class.getName(), "endpointSetup");
    }

    /**
     * Also the target of setUpCompleteFailedRetryListener, so a retry repeats the whole setup
     * check.
     */
    @Override
    public void onStartUpComplete() {
        Log.d(TAG, "Application onStartUpComplete()");
        showEndpointSetupFragmentIfNotSetup();
    }

    /**
     * After a logoff, only the keys screen is shown. Otherwise it saves the endpoint, requests a
     * key when none is held and sets Complete, and Registro picks the next screen. True, set by
     * the "ekeysview" and logoff menu paths, shows the keys screen once and is reset; false shows
     * the dashboard.
     */
    @Override
    public void onEndpointSetUpComplete() {
        if(TorlezaClass.logOff) {
            replaceFragment( KeysFragment.class.getName(), "mobileKeys");
        }
        else{
            TorlezaClass.firstregister = true;
            TorlezaClass.firstregister = false;
            showEndpoint();

            mygaleclass.GuardarEndpointeKeyChain();

            if (!TorlezaClass.HaveKey) {
                mygaleclass.SolicitarLLave();
            }

            TorlezaClass.Complete = true;

            Log.e(TAG, "Application onEndpointSetUpComplete()");

            if (TorlezaClass.Registro) {
                replaceFragment(KeysFragment.class.getName(), "mobileKeys");
                TorlezaClass.Registro=false;
            }
            else {
                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
            }

        }

    }

    /**
     * HCE session events are received but need no action here.
     */
    @Override
    public void onHceSessionOpened() {
    }

    @Override
    public void onHceSessionInfo(final ReaderConnectionInfoType infoType) {
    }

    @Override
    public void onHceSessionClosed(final int reason) {
    }

    /**
     * Permission answers for codes 1, 101 and 2 all feed the beacon chain; other request codes are
     * ignored here.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {

                case PERMISSION_REQUEST_COARSE_LOCATION:
                case 101:
                case 2:
                    // RequestKey asks for code 101 too; only a beacon community detects beacons.
                    if (!TorlezaClass.usesBeacons.equals("1")) break;
                    // An empty grantResults array, from an interrupted request, is treated like a
                    // denial. A grant calls prepareDetection again, which moves on to its next
                    // check; for example, granting code 2 leads next to the location check.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        prepareDetection();
                    } else {
                        final androidx.appcompat.app.AlertDialog.Builder builder =
                                new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle("Funcionality limited");
                        builder.setMessage("Location not granted cannot discover beacons");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }

                        });
                        builder.show();
                    }
                    break;
            }
    }

    /**
     * Offers only a button to the system location settings; closing the dialog any other way
     * leaves location off.
     */
    private void askToTurnOnLocation() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Location Disable");
        builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        });

       builder.show();
    }

    /**
     * Only a Bluetooth-enable result with RESULT_OK resumes the detection chain; cancelling leaves
     * ranging off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            prepareDetection();
        }
    }

    /**
     * Unregisters the three receivers registered in onCreate. onCreate registers them ahead of its
     * early returns, so these calls match those registrations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        readerConnectionCallback.unregisterReceiver();
        hceConnectionCallback.unregisterReceiver();
        unregisterReceiver(newTokenReceiver);
    }

    /** A token that Firebase issues later is registered like the first one. */
    private final BroadcastReceiver newTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same guard as the first-token listener in onCreate: only a logged-in user's device
            // record is updated.
            if (Integer.valueOf(TorlezaClass.UserID) > 0) {
                updateDeviceInVLLDB();
            }
        }
    };

    /**
     * Posts {"userName", "newToken", "oldToken"} as UTF-8 JSON to the token URL resource and
     * blocks until the server answers or the 20-second connect or read timeout runs out. It
     * returns the response body on HTTP 200, and null for any other status or any exception.
     */
    public String sendPost(String usernameString, String newTokenString, String oldTokenString) {
        try {
            URL url = new URL(getString(R.string.firebase_token_url));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            //Create JSONObject here
            final JSONObject jsonParam = new JSONObject();
            jsonParam.put("userName", usernameString);
            jsonParam.put("newToken", newTokenString);
            jsonParam.put("oldToken", oldTokenString);

            Log.i("JSON", jsonParam.toString());
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode completes the request and reads the status, so a 201 or 204 counts
            // as failure here just like a 500.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Lines are joined without separators, so a body of "a\nb" comes back as "ab".
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                while ((line = br.readLine()) != null) {

                    sb.append(line);
                }

                br.close();
                return sb.toString();

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * AsyncTask wrapper holding a user name and the old and new tokens; updateDeviceInVLLDB
     * executes it when the token has changed.
     */
    public class CallAPI extends AsyncTask<String, String, String> {

        String userNameString, oldTokenString, newTokenString;

        /**
         * Argument order is user name, old token, new token — the reverse of sendPost's
         * new-then-old token order.
         */
        public CallAPI(String usernameString, String oldTokenString, String newTokenString) {
            this.userNameString = usernameString;
            this.oldTokenString = oldTokenString;
            this.newTokenString = newTokenString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();

            // Form-encodes the same three fields that sendPost sends as JSON, for the same URL
            // resource.
            FormBody body = new FormBody.Builder().add("userName", userNameString)
                    .add("oldToken", oldTokenString)
                    .add("newToken", newTokenString).build();

            Request req = new Request.Builder()
                    .url(getString(R.string.firebase_token_url))
                    .post(body)
                    .build();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Collects device details into TorlezaClass, builds the setMobileDevice URL and sends it with
     * Retrofit in the background. The method returns false at once, before any answer, so the
     * outcome shows only in TorlezaClass.deviceID and in the token calls made from the callback.
     */
    public boolean updateDeviceInVLLDB() {

        TorlezaClass.deviceName = mygaleclass.getDeviceName();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no phone radio (PHONE_TYPE_NONE) is reported as "Tablet", any other as
        // "Mobile".
        TorlezaClass.deviceType = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? "Tablet" : "Mobile";
        // ANDROID_ID serves as the device UUID sent to the server.
        TorlezaClass.deviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TorlezaClass.lastLogin = mygaleclass.getYear() + mygaleclass.getMonth() + mygaleclass.getDay() + mygaleclass.getHour() + mygaleclass.getMinutes();

        // deviceAPI is fixed at 2. deviceID is the last value stored by this callback, or its
        // starting value before the first success.
        String url = String.format("%ssystem/setMobileDevice.aspx?deviceID=%s&userID=%s&lastLogin=%s&deviceName=%s&deviceType=%s&deviceUUID=%s&deviceToken=%s&deviceAPI=2&firebaseProjectID=%s",


                TorlezaClass.PROJECT_URL,
                TorlezaClass.deviceID,
                TorlezaClass.UserID,
                TorlezaClass.lastLogin,
                TorlezaClass.deviceName,
                TorlezaClass.deviceType,
                TorlezaClass.deviceUUID,
                TorlezaClass.token, TorlezaClass.apppush);



        // enqueue runs the request on Retrofit's threads. Failures are ignored, so a failed
        // registration leaves deviceID and the stored tokens unchanged.
        Call<ResponseBody> call2 = Globals.restAPI.getUsers(url);

        try {
            call2.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            // Simple XML maps the XML body onto setMobileDevice, and the result is
                            // kept in Globals.mainMobileDevice.
                            StringReader strReader = new StringReader(response.body().string());

                            Serializer serializer = new Persister();
                            Globals.mainMobileDevice = serializer.read(setMobileDevice.class, strReader);
                            String success = Globals.mainMobileDevice.success;

                            // Only a success value of "1" continues; a null or any other value
                            // leaves everything as it was.
                            if(success != null && success.equals("1")) {
                                TorlezaClass.deviceID = Globals.mainMobileDevice.deviceID;
                                String uuid = mygaleclass.getUserDeviceUUIDFromVLL();

                                // Stores the previous and current tokens under prevDeviceToken and
                                // DeviceToken.
                                mygaleclass.guardarPush(new String[]{"prevDeviceToken", "DeviceToken"}, new String[]{TorlezaClass.myprevDeviceToken, TorlezaClass.token});

                                // sendPost runs on every successful registration, while CallAPI is
                                // executed only when the token changed and the user UUID is known.
                                // Example: previous "A" and current "B" with a UUID triggers both;
                                // previous and current both "B" triggers only sendPost.
                                sendPost(uuid, TorlezaClass.token, TorlezaClass.myprevDeviceToken);

                                if(!TorlezaClass.token.equals(TorlezaClass.myprevDeviceToken)) {
                                    if (uuid.length() > 0) {
                                        CallAPI callApi = new CallAPI(uuid, TorlezaClass.myprevDeviceToken, TorlezaClass.token);
                                        callApi.execute();
                                    }
                                }


                            }
                        }

                    } catch (Exception e) {
                        // Any failure in parsing or in the follow-up calls is printed and stops
                        // the remaining steps.
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Parses the beacon table directly from the server URL and appends one Beacons object per
     * <beacon> element. It returns false in every case, so success shows only in the beacons list.
     * The catch blocks sit outside the loop, so any exception stops the remaining beacons from
     * loading.
     */
    public boolean loadBeaconsData() {

        Node nodeAux = null;
        Node nodeLoc = null;

        final String strUrl = String.format("%smodules/beacons/getBeacons.aspx", TorlezaClass.PROJECT_URL);

        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(strUrl);


            Element element = doc.getDocumentElement();
            NodeList list = element.getElementsByTagName("beacon");


            for (int i = 0; i < list.getLength(); i++) {

                nodeAux = list.item(i);

                Beacons beaconitem = new Beacons();

                for (int y = 0; y < nodeAux.getChildNodes().getLength(); y++) {
                    nodeLoc = nodeAux.getChildNodes().item(y);

                    // The four required attributes are copied once per child node, with the same
                    // values each time. A <beacon> with no child nodes is still added but keeps ID
                    // 0 and an empty major and minor. A missing attribute throws
                    // NullPointerException and ends the load.
                    beaconitem.setBeaconId(Integer.parseInt(nodeAux.getAttributes().getNamedItem("beaconID").getNodeValue()));
                    beaconitem.setMajor(nodeAux.getAttributes().getNamedItem("major").getNodeValue());
                    beaconitem.setMinor(nodeAux.getAttributes().getNamedItem("minor").getNodeValue());
                    beaconitem.setPeriod(Integer.parseInt(nodeAux.getAttributes().getNamedItem("period").getNodeValue()));

                    // Whitespace text nodes between elements fail this check and are skipped.
                    if (nodeLoc.getNodeType() == Node.ELEMENT_NODE) {
                        if(nodeLoc.getNodeName().equalsIgnoreCase("area")) {
                            // An empty <area/> has no child, so item(0) is null and the call
                            // throws, ending the whole load.
                            beaconitem.setArea(nodeLoc.getChildNodes().item(0).getNodeValue());
                        }
                        else
                        if(nodeLoc.getNodeName().equalsIgnoreCase("farInbound")) {

                            // Zone data is read from the first descendant with this name inside
                            // the same <beacon>, which is nodeLoc itself when each zone appears
                            // once. Its "type" and "wait" attributes are required.
                            Element itemElement = (Element) list.item(i);

                            NodeList locationList = itemElement.getElementsByTagName("farInbound");

                            Element farInboundElement = (Element) locationList.item(0);

                            beaconitem.setTypefIb(farInboundElement.getAttributes().getNamedItem("type").getNodeValue());
                            beaconitem.setWaitfIb(farInboundElement.getAttributes().getNamedItem("wait").getNodeValue());

                            // Text of the zone element, or "" when its first child is not
                            // character data.
                            String farInbound = getCharacterDataFromElement(farInboundElement);

                            beaconitem.setFarInbound(farInbound);
                        }
                        else
                        if(nodeLoc.getNodeName().equalsIgnoreCase("farOutbound")) {

                            Element itemElement = (Element) list.item(i);

                            NodeList locationList = itemElement.getElementsByTagName("farOutbound");

                            Element farOutboundElement = (Element) locationList.item(0);

                            beaconitem.setTypefOb(farOutboundElement.getAttributes().getNamedItem("type").getNodeValue());
                            beaconitem.setWaitfOb(farOutboundElement.getAttributes().getNamedItem("wait").getNodeValue());

                            String farOutbound =  getCharacterDataFromElement(farOutboundElement);

                            beaconitem.setFarOutbound(farOutbound);

                        }
                        else
                        if(nodeLoc.getNodeName().equalsIgnoreCase("nearInbound")) {

                            Element itemElement = (Element) list.item(i);

                            NodeList locationList = itemElement.getElementsByTagName("nearInbound");

                            Element nearInboundElement = (Element) locationList.item(0);

                            beaconitem.setTypenIb(nearInboundElement.getAttributes().getNamedItem("type").getNodeValue());
                            beaconitem.setWaitnIb(nearInboundElement.getAttributes().getNamedItem("wait").getNodeValue());

                            String nearInbound =  getCharacterDataFromElement(nearInboundElement);

                            beaconitem.setNearInbound(nearInbound);

                        }
                        else
                        if(nodeLoc.getNodeName().equalsIgnoreCase("nearOutbound")) {

                            Element itemElement = (Element) list.item(i);

                            NodeList locationList = itemElement.getElementsByTagName("nearOutbound");

                            Element nearOutboundElement = (Element) locationList.item(0);

                            beaconitem.setTypenOb(nearOutboundElement.getAttributes().getNamedItem("type").getNodeValue());
                            beaconitem.setWaitnOb(nearOutboundElement.getAttributes().getNamedItem("wait").getNodeValue());

                            String nearOutbound =  getCharacterDataFromElement(nearOutboundElement);

                            beaconitem.setNearOutbound(nearOutbound);

                        }
                        else
                        if(nodeLoc.getNodeName().equalsIgnoreCase("immediate")) {

                            Element itemElement = (Element) list.item(i);

                            NodeList locationList = itemElement.getElementsByTagName("immediate");

                            Element immediateElement = (Element) locationList.item(0);

                            beaconitem.setTypei(immediateElement.getAttributes().getNamedItem("type").getNodeValue());
                            beaconitem.setWaiti(immediateElement.getAttributes().getNamedItem("wait").getNodeValue());

                            String immediate =  getCharacterDataFromElement(immediateElement);

                            beaconitem.setImmediate(immediate);

                        }
                    }

                }

                // Added after the child loop, so the beacon keeps whichever zones it had.
                beacons.add(beaconitem);

                }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }



        return false;
    }

    /**
     * Asks the server which action a beacon transition triggers and shows it; proximity is the
     * BEACONS_PROXIMITY constant chosen in the range callback. The content shown is
     * TorlezaClass.actionData, which the caller sets from the beacon table before calling; the
     * reply supplies only success and the action kind. It returns true unless a runtime exception
     * escapes.
     */
    public boolean getBeaconActionFromServer(String minor, Integer proximity){

        final String url = String.format("%smodules/beacons/beaconAction.aspx?minor=%s&proximity=%s&userID=%s", TorlezaClass.PROJECT_URL, minor,  proximity, TorlezaClass.UserID);

        try {


            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(url);

            // A missing BEACONACTION element or success attribute throws NullPointerException. The
            // checked-exception handlers below do not catch it, so it reaches the caller.
            String beaconfG = doc.getElementsByTagName("BEACONACTION").item(0).getAttributes().getNamedItem("success").getNodeValue();

            if(beaconfG.equals("1")) {

                TorlezaClass.action = doc.getElementsByTagName("BEACONACTION").item(0).getAttributes().getNamedItem("action").getNodeValue();

                // Action kinds are an image, text in an alert, or a URL opened in a browser; any
                // other action does nothing.
                if(TorlezaClass.action.equals(TorlezaClass.BEACONS_ACTION_IMAGE)){
                    mygaleclass.showImage(TorlezaClass.actionData);
                }else
                if(TorlezaClass.action.equals(TorlezaClass.BEACONS_ACTION_TEXT))
                    mygaleclass.showalert(TorlezaClass.PROJECT_NAME, TorlezaClass.actionData);
                else
                if(TorlezaClass.action.equals(TorlezaClass.BEACONS_ACTION_URL))
                    showaURLexterno(TorlezaClass.actionData);

            }else
            if(beaconfG.equals("0")){
                // Viene FALSE
            }


        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
    /**
     * Sends an in-app message by GET to setMessage.aspx and parses the XML reply. The subject is
     * resource text 4420 followed by the current user's name, e.g. "<text> <name>". Subject and
     * body are URL-encoded; the other values go in as given. It returns false in every case, so
     * callers cannot learn the outcome from it.
     */
    public boolean SendMessage(String UserId, String UnitId, String OwnerId, String Message){

        final String subject;

        subject =  String.format("%s %s", mygaleclass.consultaresource("4420"), TorlezaClass.NameUserID);

        // Arguments map as follows: unitID takes UnitId, userID and sentBy both take UserId, to
        // takes OwnerId, and the session ID comes last.
        final String strUrl = String.format("%smodules/infocenter/messaging/setMessage.aspx?unitID=%s&userID=%s&sentBy=%s&linkedResources=&to=%s&toUnit=&subject=%s&body=%s&requestProof=0&urgent=0&fromBO=1&visitorNotification=&sender=&attachments=&forwardMessage=0&emails=&voice=0&sms=0&htmlBody=&sessionID=%s&fromBO =1",
                TorlezaClass.PROJECT_URL,
                UnitId,
                UserId,
                UserId,
                OwnerId,
                Uri.encode(subject),
                Uri.encode(Message),
                 TorlezaClass.SessionId);

        try {


            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(strUrl);

            String setMessage = doc.getElementsByTagName("setMessage").item(0).getAttributes().getNamedItem("success").getNodeValue();

            if(setMessage.equals("0")) {

                String description = doc.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();

            }


        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }



        return false;
    }
    /**
     * Asks the server to open relay 5 for the current user and shows a toast for "1" or "0"; other
     * values show nothing. It returns true unless a runtime exception escapes.
     */
    public boolean OpenDoor(){

        int difticketid = 5;


        final String strUrl = String.format("%smodules/beacons/openDoor.aspx?relayID=%s&userID=%s", TorlezaClass.PROJECT_URL, difticketid, TorlezaClass.UserID);

        try {


            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(strUrl);

            String openDoor = doc.getElementsByTagName("openDoor").item(0).getAttributes().getNamedItem("success").getNodeValue();

            // "1" greets the user by project name; "0" points them to the office.
            if(openDoor.equals("1")) {

                mygaleclass.showtoastlong("Welcome to " + TorlezaClass.PROJECT_NAME);

            }else
            if(openDoor.equals("0")){

                mygaleclass.showtoastlong("Door cannot be opened at this time!  Please contact the Management Office for further information.");

            }


        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }



        return true;
    }

    /**
     * Parses "MM/dd/yyyy hh:mm" in the default locale and time zone. hh is the 1–12 hour field and
     * the pattern has no AM/PM marker, so times are read as morning, with hour 12 meaning 00.
     * Invalid text throws ParseException to the caller.
     */
    public Date formatStringToDateTime(String dueDate) throws ParseException {
        SimpleDateFormat  formatoDeFecha  = new SimpleDateFormat("MM/dd/yyyy hh:mm");
        Date da  = formatoDeFecha.parse(dueDate);


        return da;
    }

    /**
     * Date.toString output, "EEE MMM dd HH:mm:ss zzz yyyy" in the default time zone.
     */
    public String formatDateToString(Date date){
        String strDate=date.toString();
        return strDate;
    }

    /**
     * For a guest whose host ID is above 0, messages the host that the guest used a key, with the
     * current date-time and, when given, the opening result. The host ID is parsed as a double, so
     * an empty or non-numeric value throws NumberFormatException instead of skipping. It runs
     * synchronously through SendMessage.
     */
    private void notifyHostOfGuestUsingKey(String openResult1) throws ParseException {


        if(TorlezaClass.userType.equals(TorlezaClass.USER_TYPE_GUEST) && Double.valueOf(TorlezaClass.getGuestHostID) > 0){

            String hostID= TorlezaClass.getGuestHostID;
            Date date = mygaleclass.getDate();
            String msg =  mygaleclass.consultaresource("4449")
                    .replace("<GUEST>", TorlezaClass.NameUserID)
                            .replace("<DATETIME>", date.toString())
                    ;

            if(openResult1.length() != 0) {

                // Appends a second line with resource label 3034, e.g. "<message>\n<label>: Opened
                // successfuly".
                msg = String.format("%s\n%s: %s", msg, mygaleclass.consultaresource("3034"), openResult1);
            }

            // Argument order follows SendMessage(UserId, UnitId, OwnerId, Message): sender "1",
            // unit DEPARTMENT_ADMIN, recipient the host.
            this.SendMessage("1", TorlezaClass.DEPARTMENT_ADMIN, hostID, msg);
        }
    }
    /**
     * Fire-and-forget log of a key use: door, user, key label, result text and reason text. The
     * reason parameter gets whichever translation onReaderConnectionClosed produced, so after a
     * successful open it carries the unlock description, not a refusal reason.
     */
    private void logEKeyAction(String doorId, String keyDescription, String openResult, String detailedDidNotUnloclReason){



           String url = String.format("%smodules/assaabloy/setKeyLog.aspx?door=%s&userID=%s&keyDescription=%s&result=%s&reason=%s", TorlezaClass.PROJECT_URL,
                doorId,
                TorlezaClass.UserID,
                keyDescription,
                openResult,
                detailedDidNotUnloclReason);

        // Enqueued through the getReservationActivities interface method with the full URL.
        // Failures are ignored, and a successful reply overwrites
        // Globals.globalmainDirectoryFavority.
        Call<ResponseBody> call2 = Globals.restAPI.getReservationActivities(url);

        try {
            call2.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            StringReader strReader = new StringReader(response.body().string());

                            Serializer serializer = new Persister();
                            Globals.globalmainDirectoryFavority = serializer.read(mainDirectoryFavority.class, strReader);
                            int success = Globals.globalmainDirectoryFavority.success;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }


    /**
     * Back navigation by the current screen name in TorlezaClass.ModuloActivo. Child screens go to
     * their parent list, top-level screens go to the dashboard, and the dashboard asks before
     * logging off. super is not called, so the back key does not itself close the activity, and a
     * name not listed here does nothing.
     */
    @Override
    public void onBackPressed() {

        switch (TorlezaClass.ModuloActivo) {

            case "AddVisitorConnectFragment":
            case "AddVisitorFragment":

                TorlezaClass.EditMode=false;
                replaceFragment( VisitorsFragment.class.getName(), "Visitors");
                break;

            case "DashboardFragment":

                // Yes sets the logoff flags and, if mygaleclass.LogOff() reports success, moves to
                // the Login activity; No just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to leave?").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                TorlezaClass.Salir=true;
                                TorlezaClass.logOff=true;
                                TorlezaClass.Registro=false;
                                TorlezaClass.NoPhone=false;


                                if (mygaleclass.LogOff()) {
                                    TorlezaClass.logOff=false;
                                    TorlezaClass.Home=true;
                                    mygaleclass.LogOff();
                                    mygaleclass.steptoactivity(Login.class);
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();

                break;

            case "VisitorsFragment":
            case "PackagesFragment":
            case "MessageFragment":
            case "OpenDoor":
            case "ValetFragment":
            case "ChangePassFragment":
            case "DirectoryFragment":
            case "PetsFragment":
            case "MaintenanceFragment":
            case "ClassifiedFragment":
            case "ClickToCall":
            case "MarketFragment":
            case "ActivitiesFragment":
            case "StreamingCameras":
            case "ViolationsFragment":
            case "MyAccountFragment":
            case "ConciergeFragment":
            case "RequestKey":
            case "MyInformation":
            case "CommunityFragment":
            case "UserIDFragment":

                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                break;

            case "BrowserFragment":

                // The Browser screen returns to where it was opened from: Documents when Doc is
                // set, the message detail when Mes is set, and the dashboard otherwise. Each flag
                // is cleared when used.
                if (TorlezaClass.Doc) {
                    TorlezaClass.Doc = false;
                    replaceFragment(DocumentsFragment.class.getName(), "Documents");
                } else if (TorlezaClass.Mes) {
                    TorlezaClass.Mes = false;
                    replaceFragment(MessageDetailFragment.class.getName(), "MessageDetailFragment");
                } else {
                    replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                }
                break;

            case "ActivitiesDetailFragment":


                replaceFragment(ActivitiesFragment.class.getName(), "Activities");
                break;

            case "ActivitiesCalendarFragment":

                replaceFragment(ActivitiesDetailFragment.class.getName(), "ActivitiesDetail");
                break;

            case "ActivitiesRequestFragment":
                TorlezaClass.Slot = false;
                // With time-slot availability set to "1", the request screen goes back to the slot
                // picker, otherwise to the calendar; Slot is cleared either way.
                if(TorlezaClass.usesTimeSlotsAvailability.equals("1"))
                    replaceFragment(ActivitiesSlotFragment.class.getName(), "Slot");
                else
                    replaceFragment(ActivitiesCalendarFragment.class.getName(), "Calendar");
                break;

            case "DetailStreamingCameras":

                replaceFragment(StreamingCameras.class.getName(), "StreamingCameras");
                break;

            case "AddPetFragment":

                TorlezaClass.EditMode=false;
                replaceFragment(PetsFragment.class.getName(), "PetsFragment");
                break;
            case "RequestFragment":
            case "MaintenancePhotoFragment":
            case "RequestEditFragment":

                replaceFragment(MaintenanceFragment.class.getName(), "maintenance");
                break;

            case "MessageDetailFragment":

                replaceFragment(MessageFragment.class.getName(), "Messages");
                break;

            case "ClassifiedAdd":
            case "ClassifiedDetailFragment":
                // Resets the selected tag to "-1" before returning to the list.
                TorlezaClass.mytagID="-1";
                replaceFragment(ClassifiedFragment.class.getName(), "ClassifiedFragment");
                break;

            case "ClassifiedCommentsFragment":

                replaceFragment(ClassifiedAddFragment.class.getName(), "ClassifiedAddFragment");
                break;

            case "ViolationDetailFragment":

                replaceFragment(ViolationsFragment.class.getName(), "ViolationsFragment");
                break;

            case "DirectorySettingFragment":

                replaceFragment(DirectoryFragment.class.getName(), "Directory");
                break;

            case "DetailMarket":

                replaceFragment(MarketFragment.class.getName(), "Market");
                break;

            case "DocumentsFragment":

                // Deletes the downloaded file, if there is one, before leaving the documents
                // screen.
                if(TorlezaClass.fileDownload != null)
                    TorlezaClass.fileDownload.delete();

                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Licenses and endpoint details consume the event; emailing logs falls through to super, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_licenses:
                startActivity(new Intent(this, LicenseActivity.class));
                return true;
            case R.id.action_endpoint_details:
                showEndpointDetails();
                return true;
            case R.id.action_email_logs:
                LogFileEmailHelper.sendMailWithLogFiles(
                        this,
                        getString(R.string.email_text_field),
                        getString(R.string.email_subject));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A notification can carry "click_action", and the helper opens the screen it names using the
     * intent extras. onCreated calls this with the launch intent.
     */
    public void checkIntent(Intent intent) {

        if (intent.hasExtra("click_action")) {
            MyFirebaseMessagingService.ClickActionHelper.startActivity(intent.getStringExtra("click_action"), intent.getExtras(), this);
        }
    }

    /**
     * Builds the endpoint info dialog object without showing it; an SDK error is shown in a
     * snackbar with no retry action.
     */
    private void showEndpoint() {
        try {
            EndpointInfoDialogFragment.getInstance(this, mobileKeys.getEndpointInfo());
        } catch (final MobileKeysException e) {
            snackbarFactory.createAndShow(e, null);
        }
    }


    /**
     * Same as showEndpoint, but shows the dialog under the tag "endpointInfoDialog"; the options
     * menu uses it.
     */
    private void showEndpointDetails() {
        try {
            EndpointInfoDialogFragment.getInstance(this, mobileKeys.getEndpointInfo())
                    .show(getSupportFragmentManager(), "endpointInfoDialog");
        } catch (final MobileKeysException e) {
            snackbarFactory.createAndShow(e, null);
        }
    }

    /**
     * Routes by endpoint state: a completed setup goes to onEndpointSetUpComplete, an incomplete
     * one opens the setup screen. An SDK error is logged and shown, with a retry button only for
     * the error codes shouldRetry accepts.
     */
    private void showEndpointSetupFragmentIfNotSetup() {
        try {
            final boolean isEndpointSetupComplete = mobileKeys.isEndpointSetupComplete();
            if (isEndpointSetupComplete) {
                onEndpointSetUpComplete();
            } else {
                replaceFragment(EndpointSetupFragment.class.getName(), "endpointSetup");
            }
        } catch (final MobileKeysException e) {
            Log.e(TAG, "Application startup failed", e);
            snackbarFactory.createAndShow(e, shouldRetry(e) ? setUpCompleteFailedRetryListener : null);
        }
    }

    /**
     * Retry repeats the full start-up check through onStartUpComplete.
     */
    private final View.OnClickListener setUpCompleteFailedRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onStartUpComplete();
        }
    };

    /**
     * Shows a fragment by tag in the single container, reusing an existing fragment with that tag
     * or creating one from the class name, which needs a public no-argument constructor. For
     * example, tag "Dashboard" with none present creates DashboardFragment. commit schedules the
     * change instead of running it at once, and a commit after state has been saved throws
     * IllegalStateException.
     */
    public void replaceFragment(String fragmentStr, String tag) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, fragmentStr);
        }

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag)
                .commit();

    }

    /**
     * Posts to the UI thread, so it can be called from any thread; it shows a plain dialog with a
     * fixed message.
     */
    public void showDialog() {
        runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(ExampleActivity.this);


                builder.setTitle("");
                builder.setMessage("message");

                // Create the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Builds the navigation drawer and the two dashboard lists from the server menu XML,
     * translating captions when a non-default language is set. Items are parsed in document order.
     * Each becomes a drawer item whose ID equals its ordinal plus an entry in menudinamico. After
     * the loop every entry goes into lmenu2 and dashboard buttons also go into lmenu. It returns
     * false in every case; its results are the filled lists and menu.
     */
    public boolean RequestMenu() {


        String captionslang = "";
        Document captionsdoc = null;



        // Both shared lists are cleared first, so each call rebuilds them from the current menu
        // XML.
        TorlezaClass.lmenu.clear();
        TorlezaClass.lmenu2.clear();

                // Any language setting other than "0" and "1033" loads the captions file;
                // otherwise captionslang stays empty, which also decides below whether
                // captionselement is parsed.
                if (!TorlezaClass.PREF_USER_IDIOMA.equals("0") && !TorlezaClass.PREF_USER_IDIOMA.equals("1033"))
                    captionslang = String.format("%smobile/xml/menuCaptions.xml?flag=%s", TorlezaClass.PROJECT_URL, this.mygaleclass.getDateTime());




        String isr2 = String.format("%ssystem/getMainMenu.aspx?new=1",TorlezaClass.PROJECT_URL);

        System.out.println("urlRequestMenu :"+ isr2);



        try {


            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            NodeList list;

            final Document myxml = db.parse(isr2);
            Element element = myxml.getDocumentElement();

            Element captionselement = null;

            // The same language test decides both this parse and the translation blocks below, so
            // captionselement is set whenever those blocks run.
            if(!captionslang.equals("")){

                final DocumentBuilderFactory dbfcaptions = DocumentBuilderFactory.newInstance();
                final DocumentBuilder dbcaptions = dbfcaptions.newDocumentBuilder();
                captionsdoc = dbcaptions.parse(captionslang);

                captionselement = captionsdoc.getDocumentElement();
            }


            final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            final Menu menu =  navigationView.getMenu();





            list = element.getElementsByTagName("item");


            for (int i = 0; i < list.getLength(); i++) {



                Node nod1 = list.item(i);

                MenuDinamico menufinal = new MenuDinamico();

                // guestMenu is a required attribute; a missing one throws and, through the outer
                // catch, ends the whole menu build.
                String guestMenu = (nod1.getAttributes().getNamedItem("guestMenu").getNodeValue());

                // For profile "4", items with guestMenu "0" are left out. The index i still
                // advances, so the document-wide lookups below stay in step with list.
                if (TorlezaClass.ProfileID.equals("4") && guestMenu.equals("0")){
                    continue;
                }



                menufinal.setGuestMenu(guestMenu);

                Integer ordinal = (Integer.valueOf(nod1.getAttributes().getNamedItem("ordinal").getNodeValue()));

                menufinal.setOrdinal(ordinal);

                // dashboardButton, caption and target are looked up by index i in document-wide
                // lists. This assumes every <item> has exactly one <caption> and one <target>, in
                // the same order.
                String dashboardButton = (myxml.getElementsByTagName("item").item(i).getAttributes().getNamedItem("dashboardButton").getNodeValue());

                menufinal.setdashboardButton(dashboardButton);

                // An empty <caption> or <target> has no first child and throws here, outside the
                // inner try. The outer catch then ends the menu build, leaving lmenu and lmenu2
                // empty.
                String caption = (myxml.getElementsByTagName("caption").item(i).getFirstChild().getNodeValue());

                menufinal.setCaption(caption);
                String target = (myxml.getElementsByTagName("target").item(i).getFirstChild().getNodeValue());

                menufinal.setTarget(target);

                // The target's "type" attribute is the menu level that onNavigationItemSelected
                // uses.
                String typekndy = (myxml.getElementsByTagName("target").item(i).getAttributes().getNamedItem("type").getNodeValue());

                menufinal.setType(typekndy);

                // Text of this item's first <icon> element, or "" when it holds no text. The full
                // value is stored, and only the part after the first space names the file.
                String iconname2 = getCharacterDataFromElement((Element) ((Element)list.item(i)).getElementsByTagName("icon").item(0));

                menufinal.setIcon(iconname2);

                System.out.println("icon2..."+ i + iconname2);

                // Keeps what follows the first space: "fa home" gives "home". With no space,
                // indexOf returns -1, so the whole string is kept.
                iconname2 = iconname2.substring(iconname2.indexOf(" ") + 1);


                try {

                    // Fetches <PROJECT_URL>mobile/graphics/buttons_80x80/<name>.png?flag=now(). An
                    // I/O or runtime failure drops to the catch below, which adds the item without
                    // an icon.
                    final URL urlComplete = new URL(String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, iconname2 + ".png?flag=now()"));
                    InputStream str = urlComplete.openConnection().getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(str);
                    str.close();
                    final Resources res = ExampleActivity.this.getResources();
                    final BitmapDrawable bd = new BitmapDrawable(res, bitmap);

                    // Caption translation compares every child of every <language> element with
                    // this item, and a child named like the target replaces the caption. For
                    // "clicktocall" and names containing "http", the child's itemID must also
                    // equal the ordinal, because several items can share such a target. Matching
                    // continues through all children, so the last match wins. Example: target
                    // "messaging" with <messaging>Mensajes</messaging> gives caption "Mensajes".
                    if(!TorlezaClass.PREF_USER_IDIOMA.equals("0") && !TorlezaClass.PREF_USER_IDIOMA.equals("1033")){
                        String captionlangc="", otherlanguage="";
                        Node child;

                        NodeList list2 = captionselement.getElementsByTagName("language");

                        for(int ii=0; ii<list2.getLength(); ii++) {

                            Element yearElement = (Element)list2.item(ii);

                            NodeList languageList = yearElement.getChildNodes();

                            for (int iii=0; iii < languageList.getLength(); iii++) {

                                child = languageList.item(iii);

                                String nodename = languageList.item(iii).getNodeName();
                                // An empty element yields an empty caption.
                                if(child.getChildNodes().item(0) != null)
                                otherlanguage = child.getChildNodes().item(0).getNodeValue();
                                else
                                    otherlanguage = "";

                                if(nodename.equals("clicktocall") || nodename.contains("http")) {
                                    // itemID is required on these children; a missing one throws.
                                    captionlangc = child.getAttributes().getNamedItem("itemID").getNodeValue();

                                    if((nodename.equals(target) && captionlangc.equals(ordinal.toString()))) {

                                        caption = otherlanguage;
                                        menufinal.setCaption(caption);
                                        continue;
                                    }
                                    else
                                    if((nodename.contains("http") && ("htmlcontent").equals(nodename) && captionlangc.equals(ordinal.toString()))) {
                                        caption = otherlanguage;
                                        menufinal.setCaption(caption);
                                        continue;
                                    }

                                }
                                else
                                if(nodename.equals(target)) {

                                    caption=otherlanguage;
                                    menufinal.setCaption(caption);
                                    continue;
                                }


                            }

                        }

                    }

                    // Group i, item ID equal to the ordinal, order 1. Two items with the same
                    // ordinal share an ID, so a tap on either runs both entries in
                    // onNavigationItemSelected.
                    menu.add(i, ordinal, 1, caption).setIcon(bd);
                    menudinamico.add(menufinal);

                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();

                    if(!TorlezaClass.PREF_USER_IDIOMA.equals("0") && !TorlezaClass.PREF_USER_IDIOMA.equals("1033")){
                        String captionlangc="", otherlanguage="";
                        Node child;

                        NodeList list2 = captionselement.getElementsByTagName("language");

                        for(int ii=0; ii<list2.getLength(); ii++) {

                            Element yearElement = (Element)list2.item(ii);

                            NodeList languageList = yearElement.getChildNodes();

                            for (int iii=0; iii < languageList.getLength(); iii++) {

                                child = languageList.item(iii);

                                String nodename = languageList.item(iii).getNodeName();
                                if(child.getChildNodes().item(0) != null)
                                otherlanguage = child.getChildNodes().item(0).getNodeValue();
                                else
                                    otherlanguage = "";

                                if(nodename.equals("clicktocall") || nodename.contains("http")) {
                                    captionlangc = child.getAttributes().getNamedItem("itemID").getNodeValue();

                                    if((nodename.equals(target) && captionlangc.equals(ordinal.toString())) ) {

                                        caption = otherlanguage;
                                        menufinal.setCaption(caption);
                                        continue;
                                    }
                                    else
                                    if((nodename.contains("http") && ("htmlcontent").equals(nodename) && captionlangc.equals(ordinal.toString()))) {
                                        caption = otherlanguage;
                                        menufinal.setCaption(caption);
                                        continue;
                                    }
                                }
                                else
                                if(nodename.equals(target)) {

                                    caption=otherlanguage;
                                    menufinal.setCaption(caption);
                                    continue;
                                }


                            }

                        }

                    }

                    menu.add(i, ordinal, 1,  caption).setIcon(null); //Por si viene la imagen null
                    menudinamico.add(menufinal);
                }

            }

            // An empty item with ID 0 closes the list; tapping it matches only an entry whose
            // ordinal is 0.
            menu.add(0,0,1, "").setIcon(null);

            System.out.println("n... Resultados de los partidos de Futbol ...");


            // Copies every entry into lmenu2 and dashboard buttons into lmenu, each as a map with
            // the keys Caption, Target, Icon and Type.
            for (MenuDinamico menud : menudinamico) {

                HashMap<String, String> item2 = new HashMap<String, String>();
                HashMap<String, String> item3 = new HashMap<String, String>();
                item2.put("Caption", menud.getCaption());
                item2.put("Target", menud.getTarget());
                item2.put("Icon", menud.getIcon());
                item2.put("Type", menud.getType());
                TorlezaClass.lmenu2.add(item2);

                // Module_Info is set when any entry targets "myinformation"; it is not cleared
                // here when none does.
                if(menud.getTarget().equals("myinformation")){
                    TorlezaClass.Module_Info = true;
                }



                if(menud.getdashboardButton().equals("1")) {
                    item3.put("Caption", menud.getCaption());
                    item3.put("Target", menud.getTarget());
                    item3.put("Icon", menud.getIcon());
                    item3.put("Type", menud.getType());
                    TorlezaClass.lmenu.add(item3);
                }


                System.out.println("ordinal: " + menud.getOrdinal() + " GuestMenu: "+ menud.getGuestMenu() + " Caption: " + menud.getCaption()  + " Target: " + menud.getTarget() + " Typekndy: " + menud.getType() + " dashboardButton: " + menud.getdashboardButton() +  " Icon: " + menud.getIcon());



            }

        } catch (SAXException e) {
            // Parse or network failures are printed. Items added before the failure stay in the
            // drawer, and lmenu and lmenu2 hold only what was added up to that point.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void showaURLexterno(String url){
        Uri webpage = Uri.parse(url);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webpage = Uri.parse("http://" + url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }
    /**
     * Returns the data of the element's first child when it is character data (text, CDATA or a
     * comment), and "" otherwise. An empty element gives "", and a null element throws
     * NullPointerException.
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
     * Splits the gap between two dates into hours, minutes and seconds and writes them onto
     * today's calendar, keeping the current date and milliseconds. Whole days are dropped by the %
     * 24. Example: 3,725 seconds gives 1 h 2 min 5 s, and 25 hours gives 1 h 0 min 0 s.
     */
    public static Date getDifferenceBetwenDates(Date ini, Date fin) {

        long diffInSeconds = (fin.getTime() - ini.getTime()) / 1000;

        int segundos = (int) diffInSeconds % 60;
        int minutos = (int) (diffInSeconds / 60 % 60);
        int horas = (int) (diffInSeconds / 3600 % 24);

        Calendar cc = Calendar.getInstance();
        cc.set(Calendar.SECOND, segundos);
        cc.set(Calendar.MINUTE, minutos);
        cc.set(Calendar.HOUR_OF_DAY, horas);

        Date tm2 = cc.getTime();

        return tm2;
    }
    /**
     * Uses Calendar arithmetic, so crossing an hour or day boundary is handled, and a negative
     * count moves the time back.
     */
    private Date addMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }
    /**
     * Decides whether a beacon action may run again. An empty stamp means it never ran, so the
     * answer is true. Otherwise the stamp and the current time are parsed with the pattern the
     * range callback writes, and the whole minutes between them must reach Period. Example with
     * last run 10:00:00 and Period 5: at 10:04:59 the difference is 4 and the result false; at
     * 10:05:00 it is 5 and true. A stamp in any other format throws ParseException.
     */
    public boolean isItTimeToRunAction(String lastProbedString, Integer Period) throws ParseException {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        SimpleDateFormat dateFormat3 = new SimpleDateFormat("m", Locale.US);

        String date = dateFormat2.format(new Date());

        Date timeStart;
        Date timeEnd;
        Date dateTimeDiff;
        boolean runNow = true;

        if(!lastProbedString.equals("")) {

            timeStart = dateFormat.parse(lastProbedString);
            timeEnd = dateFormat.parse(dateFormat2.format(new Date()));

            Date lastProbe = dateFormat.parse(lastProbedString);
            Date nextProbe = addMinutes(lastProbe, Period);
            dateTimeDiff = this.getDifferenceBetwenDates(timeStart, timeEnd);


            // Integer division truncates toward zero, so partial minutes do not count. A stamp in
            // the future gives a negative difference and keeps the action blocked until the clock
            // passes it.
            Integer Diff = (int) ((timeEnd.getTime() - timeStart.getTime()) / 60000);

            if (Diff < Period) {
                runNow = false;
            }
        }

        return runNow;
    }
    /**
     * Called by AltBeacon once bind succeeds. It monitors one region (a fixed UUID with any major
     * and minor), starts ranging on entering it and stops on leaving. Each ranging result turns a
     * beacon's distance into a zone and compares it with that beacon's previous zone to pick a
     * transition. That transition's action then runs for matching configured beacons, subject to
     * the wait period.
     */
    @Override
    public void onBeaconServiceConnect() {

        final Region myRegion = new Region("UTG", Identifier.parse("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6"), null, null);


        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                try {
                    Log.d(TAG, "DidEnter");
                    // Ranging, which reports distances, runs only while the device is inside the
                    // region.
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    Log.d(TAG, "DidExit");

                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region) {

                for (Beacon iBeacon : iBeacons) {
                    // Zones by distance in meters: -1 is Unknown, under 1 is Immediate, under 3 is
                    // Near, anything else is Far. Example: 0.4 gives Immediate, 2.5 Near, 7 Far.
                    double d = iBeacon.getDistance();
                    String beaconKey = iBeacon.getId1() + " " + iBeacon.getId2() + " " + iBeacon.getId3();
                    // Previous zone from the map for this beacon; a first sighting compares
                    // against "Unknown".
                    PreviousProximity = previousProximities.containsKey(beaconKey) ? previousProximities.get(beaconKey) : "Unknown";

                    if (d == -1) {
                        CurrentProximity = "Unknown";

                    } else if (d < 1) {
                        CurrentProximity = "Immediate";

                    } else if (d < 3) {
                        CurrentProximity = "Near";

                    } else {

                        CurrentProximity = "Far";

                    }


                    String execute ="";

                    // Transition table, previous to current: Unknown→Far is farInbound, Near→Far
                    // farOutbound, Far→Near nearInbound, and Near→Immediate nearOutbound.
                    // Immediate or Unknown→Immediate is Immediate, and Unknown→Unknown is Unknown.
                    // Any other pair, such as Far→Far or Immediate→Near, leaves execute empty and
                    // keeps the last beaconProximity. Example walk: 7 m, 2.5 m, 0.4 m, 0.4 m gives
                    // farInbound, nearInbound, nearOutbound, Immediate.
                    if(CurrentProximity.equals("Far")
                            && PreviousProximity.equals("Unknown") ){
                        execute = "farInbound"; TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_FAR_INBOUND;

                    }
                    else
                    if(CurrentProximity.equals("Far")
                            && PreviousProximity.equals("Near") ){
                        execute = "farOutbound"; TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_FAR_OUTBOUND;
                    }
                    else
                    if(CurrentProximity.equals("Near")
                            && PreviousProximity.equals("Far") ){
                        execute = "nearInbound";TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_NEAR_INBOUND;

                    }
                    else
                    if(CurrentProximity.equals("Immediate")
                            && PreviousProximity.equals("Near") ){
                        execute = "nearOutbound";TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_NEAR_OUTBOUND;

                    }
                    else
                    if((CurrentProximity.equals("Immediate")
                            && PreviousProximity.equals("Immediate")) || (CurrentProximity.equals("Immediate")
                                    && PreviousProximity.equals("Unknown"))){
                        execute = "Immediate";TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_IMMEDIATE;

                    }
                    else
                    if(CurrentProximity.equals("Unknown")
                            && PreviousProximity.equals("Unknown") ){
                        execute = "Unknown";
                        TorlezaClass.beaconProximity=TorlezaClass.BEACONS_PROXIMITY_UNKNOWN;
                    }

                    // Saved after the choice, so the next reading of this beacon compares against
                    // this one.
                    PreviousProximity = CurrentProximity;
                    previousProximities.put(beaconKey, CurrentProximity);

                    // Same pattern that isItTimeToRunAction parses, so stamps written below can be
                    // read back there.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                     String date = dateFormat.format(new Date());
                     String iBeaconMajor = iBeacon.getId2().toString();
                     String iBeaconMinor = iBeacon.getId3().toString();
                     // A reading applies only when its major equals the trimmed project ID and its
                     // minor equals a configured beacon's minor; the minor comparison is not
                     // trimmed.
                     String VLLMajor=TorlezaClass.PROJECT_ID.trim();

                     boolean runNow = false;

                    for(Beacons beacon : beacons) {

                        String Minor = beacon.getMinor().toString();
                        String lastExecuted = "";

                        if (iBeaconMajor.trim().equals(VLLMajor)) {
                            if(iBeaconMinor.equals(Minor)) {

                                // Each transition block below follows the same steps. It skips
                                // when its type is "0", and uses Period, or the default when
                                // Period is 0. It then asks isItTimeToRunAction with that
                                // transition's stamp, and when the action is due it sets
                                // actionData, calls the server and stamps the time.
                                if (!execute.equals("") && execute.equals("farInbound")) {

                                    Log.d(TAG, "Recorrido beacons Entro farInbound: " + beacon.getTypefIb());

                                    // continue moves on to the next configured beacon, not the
                                    // next reading.
                                    if (beacon.getTypefIb().equals("0")) continue;

                                    Integer Period = beacon.getPeriod();
                                    // A Period of 0 means the default wait from TorlezaClass
                                    // applies.
                                    if(Period == 0)
                                        Period = TorlezaClass.defaultBeaconsWaitPeriod;

                                    lastExecuted = beacon.getLastExecutedfIb();

                                    try {
                                        runNow = isItTimeToRunAction(lastExecuted, Period);

                                        if(runNow) {
                                            // actionData must be set before the call, because
                                            // getBeaconActionFromServer shows this value and not
                                            // text from its reply.
                                            TorlezaClass.actionData = beacon.getFarInbound();
                                            getBeaconActionFromServer(Minor, TorlezaClass.beaconProximity);
                                            // Stamped after the call returns, whatever the server
                                            // answered, so the wait restarts from now. If the call
                                            // throws a runtime exception, the stamp is not
                                            // written.
                                            beacon.setLastExecutedfIb(dateFormat.format(new Date()));
                                        }

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Leaving the near zone outward: same steps, using the
                                // far-outbound fields.
                                if (!execute.equals("") && execute.equals("farOutbound")) {


                                    Log.d(TAG, "Recorrido beacons Entro farOutbound: " + beacon.getTypefOb());

                                    if (beacon.getTypefOb().equals("0")) {
                                        Log.d(TAG, "Recorrido beacons Entro FAR: open" + beacon.getTypefOb());
                                        continue;
                                    }

                                    Integer Period = beacon.getPeriod();
                                    if (Period == 0)
                                        Period = TorlezaClass.defaultBeaconsWaitPeriod;


                                    lastExecuted = beacon.getLastExecutedfOb();

                                    try {
                                        runNow = isItTimeToRunAction(lastExecuted, Period);

                                        if(runNow) {
                                            TorlezaClass.actionData = beacon.getFarOutbound();
                                            getBeaconActionFromServer(Minor, TorlezaClass.beaconProximity);
                                            beacon.setLastExecutedfOb(dateFormat.format(new Date()));
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                }

                                // Moving from far to near: same steps, using the near-inbound
                                // fields.
                                if (!execute.equals("") && execute.equals("nearInbound")) {

                                    Log.d(TAG, "Recorrido beacons Entro nearInbound: " + beacon.getTypenIb());

                                    if (beacon.getTypenIb().equals("0")) continue;



                                    Integer Period = beacon.getPeriod();
                                    if(Period == 0)
                                        Period = TorlezaClass.defaultBeaconsWaitPeriod;


                                    lastExecuted = beacon.getLastExecutednIb();

                                    try {
                                        runNow = isItTimeToRunAction(lastExecuted, Period);

                                        if(runNow) {
                                            TorlezaClass.actionData = beacon.getNearInbound();
                                            getBeaconActionFromServer(Minor, TorlezaClass.beaconProximity);
                                            beacon.setLastExecutednIb(dateFormat.format(new Date()));
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                }

                                // Moving from near to immediate: same steps, using the
                                // near-outbound fields.
                                if (!execute.equals("") && execute.equals("nearOutbound")) {

                                    Log.d(TAG, "Recorrido beacons Entro nearOutbound: " + beacon.getTypenOb());

                                    if (beacon.getTypenOb().equals("0")) continue;


                                    Integer Period = beacon.getPeriod();
                                    if(Period == 0)
                                        Period = TorlezaClass.defaultBeaconsWaitPeriod;

                                    lastExecuted = beacon.getLastExecutednOb();
                                    try {
                                        runNow = isItTimeToRunAction(lastExecuted, Period);

                                        if(runNow) {
                                            TorlezaClass.actionData = beacon.getNearOutbound();
                                            getBeaconActionFromServer(Minor, TorlezaClass.beaconProximity);
                                            beacon.setLastExecutednOb(dateFormat.format(new Date()));
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                }

                                // Staying in, or arriving straight into, the immediate zone: same
                                // steps, using the immediate fields.
                                if (!execute.equals("") && execute.equals("Immediate")) {

                                    Log.d(TAG, "Recorrido beacons Entro Immediate: " + beacon.getTypei());

                                    if (beacon.getTypei().equals("0")) continue;


                                    Integer Period = beacon.getPeriod();
                                    if(Period == 0)
                                        Period = TorlezaClass.defaultBeaconsWaitPeriod;

                                    lastExecuted = beacon.getLastExecutedi();
                                    try {
                                        runNow = isItTimeToRunAction(lastExecuted, Period);

                                        if(runNow) {
                                            TorlezaClass.actionData = beacon.getImmediate();
                                            getBeaconActionFromServer(Minor, TorlezaClass.beaconProximity);
                                            beacon.setLastExecutedi(dateFormat.format(new Date()));
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }


                                }

                            }
                        }
                    }
                }
            }

        });
        try {
            // Nothing is ranged until a region is entered. A RemoteException here is only printed
            // and leaves beacons idle.
            beaconManager.startMonitoringBeaconsInRegion(myRegion);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }

    }
    /**
     * Maps the SDK unlock reason name to display text. The labels must match the reason's toString
     * exactly, including case; "NotApplicable" and any unknown name give "Opened reason not
     * available".
     */
    public String translateUnlockReason(String unlockReason){

        String description="";

        switch (unlockReason) {
            case "OpeningByGuestInCommonRoom":

                description = "Opened with Common eKey";
                break;
            case "OpeningWithGuestCard":

                description = "Opened with eKey";
                break;
            case "StandOpenSet":
                description = "Opened Stand Open Set";

                break;
            case "OpeningWithOneTimeCard":
                description = "Opened with One Time eKey";

                break;
            case "OpeningByGuestInEntranceDoor":
                description = "Opened by User in Entrance Door";

                break;
            case "OpeningWithFutureArrivalCard":
                description = "Opened with Future Arrival eKey";

                break;
            case "OpeningWithGuestSuiteCard":
                description = "Opened with Suite eKey";

                break;
            case "OpeningWithStaffCard":
                description = "Opened with Staff eKey";

                break;
            case "NotApplicable":
            default:
                description = "Opened reason not available";


                break;
        }

        return description;
    }
    /**
     * Same mapping for the did-not-unlock reason names. Spellings such as
     * "KeyNotValidAtthisTimeOfDay" must match exactly, or the default text is used.
     */
    public String translateDidNotUnlockReason(String didNotUnlockReason) {

        String description = "";

        switch (didNotUnlockReason) {
            case "KeyBlockedBecauseOfDoorBatteryLevel":

                description = "Door battery level prevented from opening door";
                break;
            case "KeyGroupIsBlocked":
                description = "eKey user group blocked";

                break;
            case "KeyIsCancelled":
                description = "eKey cancelled";

                break;
            case "KeyRefusedDurToPINCode":
                description = "Wrong PIN";

                break;
            case "KeyHasNoAccessToThisRoom":
                description = "No access to this room";

                break;
            case "KeyBlockedByAccessRules":
                description = "Access Rules do not allow to open door";

                break;
            case "KeyIsNotValidYet":
                description = "eKey not valid yet";

            break;
            case "KeyHasExpired":
                description = "eKey has expired";

                break;
            case "KeyNotValidAtthisTimeOfDay":
                description = "eKey is not valid at this time of day";

                break;
            case "KeyRefusedBecauseDoorIsNotLocked":
                description = "Door not closed";

                break;
            case "KeyHasNoAccesstoThisFacility":
                description = "eKey has no access to this Amenity";

                break;
            case "KeyBlockedBecauseOfDeadBolt":
                description = "Door dead bolted";

                break;
            case "KeyBlockedBecauseOfRoomPrivacySetting":
                description = "Room Privacy Settings prevented from opening door";

                break;
            case "KeyBlockedByAntiPassbackFunction":
                description = "Anti Passback";

                break;
            case "KeyIsOverridden":
                description = "eKey Overridden";

                break;
            case "NotApplicable":
            default:
                description = "Did not unlock reason not available";
                break;
        }

        return description;
    }
    /**
     * Opening and failure events need no action here; results are handled when the connection
     * closes.
     */
    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType type) {

    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) {

    }

    /**
     * Decodes the status payload the reader returns after a key exchange. With data present, it
     * reads the door ID, sends and stores the lock battery level, and builds the result and reason
     * texts. It then finds the key label for the door, logs the use to the server and, for guests,
     * notifies the host. An empty payload does nothing.
     */
    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        byte[] st = openingResult.getStatusPayload();

        if(ByteArrayHelper.containsData(st)) {

            TorlezaClass.DoorId =ByteArrayHelper.DoorId(st);
            ReaderBatteryStatus readerbatteryStatus = ByteArrayHelper.ReaderBatteryStatus(st);
            // The battery level goes to the server for this door and is also saved in settings
            // under "battery".
            updateLockBatteryStatus(TorlezaClass.DoorId, readerbatteryStatus.getValueBatteryStatus());
            mygaleclass.guardarsettings(new String[]{"battery"}, new String[]{readerbatteryStatus.getValueBatteryStatus().toString()});


            String didNotUnloclReason="";
            String openResult="";
            String detailedUnlockReason = "";

            // On an unlock the reason comes from the unlock table, otherwise from the refusal
            // table; both end up in didNotUnloclReason.
            if (ByteArrayHelper.didUnlock(st)) {

                detailedUnlockReason = ByteArrayHelper.DetailedUnlockReason(st).toString();

                openResult = "Opened successfuly";

                didNotUnloclReason=translateUnlockReason(detailedUnlockReason);
            }
            else
            {
                detailedUnlockReason = ByteArrayHelper.DetailedDidNotUnlockReason(st).toString();


                openResult = "Failed to open!";

                didNotUnloclReason=translateDidNotUnlockReason(detailedUnlockReason);

            }

            // The log names the key of the door that opened (the reader tells only the door).
            TorlezaClass.keyDescription = "";
            // keyDescription is cleared just before, so a door with no matching key logs an empty
            // label instead of the previous door's. If several keys match, the last one wins. Door
            // IDs are compared as strings.
            try {
                for (MobileKey key : getMobileKeys().listMobileKeys()) {
                    if (TorlezaClass.DoorId.equals(String.valueOf(key.getDoorId()))) {
                        TorlezaClass.keyDescription = key.getLabel();
                    }
                }
            } catch (MobileKeysException e) {
                e.printStackTrace();
            }
            logEKeyAction(TorlezaClass.DoorId, TorlezaClass.keyDescription, openResult, didNotUnloclReason);

            try {
                // Acts only for guests; for residents it returns without sending anything.
                notifyHostOfGuestUsingKey(openResult);
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

    }
    /**
     * Fire-and-forget report of a lock's battery level. The value is formatted with %s, so a null
     * level appears as "null". A successful reply overwrites Globals.globalmainDirectoryFavority,
     * and failures are ignored.
     */
    private void updateLockBatteryStatus(String id, Integer value) {

       String url =  String.format("%smodules/assaabloy/updateBatteryStatus.aspx?door=%s&status=%s",
               TorlezaClass.PROJECT_URL,
                id,
                value);
        Call<ResponseBody> call2 = Globals.restAPI.getReservationActivities(url);

        try {
            call2.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            StringReader strReader = new StringReader(response.body().string());

                            Serializer serializer = new Persister();
                            Globals.globalmainDirectoryFavority = serializer.read(mainDirectoryFavority.class, strReader);
                            int success = Globals.globalmainDirectoryFavority.success;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    @Override
    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }

    @Override
    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    /**
     * Asks the factory on each call, whereas the controller and the scan configuration return the
     * objects cached in onCreated.
     */
    @Override
    public MobileKeys getMobileKeys() {
        return mobileKeysApiFactory.getMobileKeys();
    }

    /**
     * An SDK error is logged and reported as false, so callers cannot tell an error from an
     * endpoint that is not set up.
     */
    @Override
    public boolean isEndpointSetUpComplete() {
        try {
            return mobileKeys.isEndpointSetupComplete();
        } catch (final MobileKeysException e) {
            Log.e(TAG, "isEndpointSetUpComplete() error", e);
            return false;
        }
    }

    /**
     * Internal errors, an unreachable server and a busy SDK are worth retrying; every other error
     * code returns false.
     */
    public static boolean shouldRetry(final MobileKeysException e) {
        switch (e.getErrorCode()) {
            case INTERNAL_ERROR:
            case SERVER_UNREACHABLE:
            case SDK_BUSY:
                return true;
        }

        return false;
    }

    /**
     * Drawer tap: every entry whose ordinal equals the item ID is handled by its level. Levels "1"
     * and "3" cover logoff, pets, the account page and web pages in the Browser screen. Level "2"
     * maps known targets to native screens, and "4" opens the target in an external app.
     * Afterwards the drawer closes, and returning true marks the item selected, even when no entry
     * matched.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {


        // Handle navigation view item clicks here.
        int id = item.getItemId();

        for (MenuDinamico menud : menudinamico) {

            if(id == menud.getOrdinal()) {
                TorlezaClass.NivelMenu = menud.getType();

                if (TorlezaClass.NivelMenu.equals("1") || TorlezaClass.NivelMenu.equals("3")) {

                    // Logoff here, unlike the level "2" and back-key paths, does not go to the
                    // Login activity. It lands on the keys screen with Registro set, or reloads
                    // the keys screen if it is already visible.
                    if (menud.getTarget().equals("Log Off") || menud.getTarget().equals("LOG OFF") || menud.getTarget().equals("logoff")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ExampleActivity.this);
                        builder.setMessage("Are you sure you want to leave?").setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        TorlezaClass.logOff = true;
                                        TorlezaClass.NoPhone=false;
                                        TorlezaClass.Registro=false;
                                        TorlezaClass.firstregister=false;

                                        if (mygaleclass.LogOff()) {

                                            final Fragment fragment = getSupportFragmentManager().findFragmentByTag("mobileKeys");
                                            if (fragment != null && fragment.isVisible()) {

                                                final Fragment f = getSupportFragmentManager().findFragmentByTag("mobileKeys");
                                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                                mFragmentTransaction.detach(f);
                                                mFragmentTransaction.attach(f);
                                                mFragmentTransaction.commit();
                                            }
                                            else {
                                                TorlezaClass.Registro=true;
                                                replaceFragment(KeysFragment.class.getName(), "mobileKeys");
                                            }
                                        }

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();

                    } else
                    if (menud.getTarget().contains("editpet.asp")) {
                        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("PetsFragment");
                        if (fragment != null && fragment.isVisible()) {

                            final Fragment f = getSupportFragmentManager().findFragmentByTag("PetsFragment");
                            final FragmentManager mFragmentManager = getSupportFragmentManager();
                            final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.detach(f);
                            mFragmentTransaction.attach(f);
                            mFragmentTransaction.commit();
                        } else {
                            replaceFragment(PetsFragment.class.getName(), "PetsFragment");
                        }
                    } else {

                        switch (menud.getTarget()) {
                            case "accountInformation.aspx":
                                replaceFragment(AccountFragment.class.getName(), "AccountFragment");
                                break;
                            default:
                                // Target, caption and icon are stored in TorlezaClass and Home is
                                // cleared before the Browser screen is shown or reloaded.
                                TorlezaClass.SeleccionMenu = menud.getTarget();
                                TorlezaClass.Target = menud.getTarget();
                                TorlezaClass.Titulo = menud.getCaption();
                                TorlezaClass.Icon = menud.getIcon();


                                TorlezaClass.Home = false;

                                final Fragment fragment = getSupportFragmentManager().findFragmentByTag("Browser");
                                if (fragment != null && fragment.isVisible()) {

                                    final Fragment f = getSupportFragmentManager().findFragmentByTag("Browser");
                                    final FragmentManager mFragmentManager = getSupportFragmentManager();
                                    final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.detach(f);
                                    mFragmentTransaction.attach(f);
                                    mFragmentTransaction.commit();
                                } else {
                                    replaceFragment(BrowserFragment.class.getName(), "Browser");
                                }
                        }

                    }


                }

                if (TorlezaClass.NivelMenu.equals("2")) {

                    // Each known target reloads its screen when that screen is already visible
                    // (detach plus attach) and otherwise swaps it in by tag; an unknown target
                    // does nothing.
                    switch (menud.getTarget()) {
                        case "communitycalendar":
                            final Fragment f1 = getSupportFragmentManager().findFragmentByTag("CommunityCalendar");
                            if (f1 != null && f1.isVisible()) {
                                final Fragment f2 = getSupportFragmentManager().findFragmentByTag("CommunityCalendar");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f2);
                                mFragmentTransaction.attach(f2);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(CommunityCalendarFragment.class.getName(), "CommunityCalendar");
                            }
                            break;
                        case "concierge":
                            final Fragment fragment1 = getSupportFragmentManager().findFragmentByTag("ConciergeFragment");
                            if (fragment1 != null && fragment1.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("ConciergeFragment");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ConciergeFragment.class.getName(), "ConciergeFragment");
                            }
                            break;
                        case "pets":
                            final Fragment fragment2 = getSupportFragmentManager().findFragmentByTag("PetsFragment");
                            if (fragment2 != null && fragment2.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("PetsFragment");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(PetsFragment.class.getName(), "PetsFragment");
                            }
                            break;
                        case "violations":
                            final Fragment fragment3 = getSupportFragmentManager().findFragmentByTag("ViolationsFragment");
                            if (fragment3 != null && fragment3.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("ViolationsFragment");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ViolationsFragment.class.getName(), "ViolationsFragment");
                            }
                            break;
                        case "communityboard":
                            final Fragment fragment4 = getSupportFragmentManager().findFragmentByTag("ClassifiedFragment");
                            if (fragment4 != null && fragment4.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("ClassifiedFragment");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ClassifiedFragment.class.getName(), "ClassifiedFragment");
                            }
                            break;
                        case "myinformation":
                            final Fragment fragment5 = getSupportFragmentManager().findFragmentByTag("MyInformation");
                            if (fragment5 != null && fragment5.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("MyInformation");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(MyInformationFragment.class.getName(), "MyInformation");
                            }
                            break;
                        case "myaccount":
                            final Fragment fragment6 = getSupportFragmentManager().findFragmentByTag("AccountFragment");
                            if (fragment6 != null && fragment6.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("AccountFragment");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(AccountFragment.class.getName(), "AccountFragment");
                            }
                            break;
                        case "marketplace":
                            final Fragment fragment7 = getSupportFragmentManager().findFragmentByTag("market");
                            if (fragment7 != null && fragment7.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("market");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(MarketFragment.class.getName(), "market");
                            }
                            break;
                        case "residentsdirectory":
                            final Fragment fragment8 = getSupportFragmentManager().findFragmentByTag("Directory");
                            if (fragment8 != null && fragment8.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Directory");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(DirectoryFragment.class.getName(), "Directory");
                            }
                            break;
                        case "streamingcameras":
                            final Fragment fragment9 = getSupportFragmentManager().findFragmentByTag("Security");
                            if (fragment9 != null && fragment9.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Security");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(StreamingCameras.class.getName(), "Security");
                            }
                            break;
                        case "valetservices":
                            final Fragment fragment10 = getSupportFragmentManager().findFragmentByTag("valet");
                            if (fragment10 != null && fragment10.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("valet");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ValetFragment.class.getName(), "valet");
                            }
                            break;
                        case "maintenance":
                            final Fragment fragment11 = getSupportFragmentManager().findFragmentByTag("maintenance");
                            if (fragment11 != null && fragment11.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("maintenance");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(MaintenanceFragment.class.getName(), "maintenance");
                            }
                            break;
                        case "userid":
                            final Fragment fragment12 = getSupportFragmentManager().findFragmentByTag("User");
                            if (fragment12 != null && fragment12.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("User");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(UserFragment.class.getName(), "User");
                            }
                            break;
                        case "clicktocall":
                            // The contact screen takes its title from the menu caption.
                            TorlezaClass.Titulo = menud.getCaption();
                            final Fragment fragment13 = getSupportFragmentManager().findFragmentByTag("Contact");
                            if (fragment13 != null && fragment13.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Contact");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ContactsManager.class.getName(), "Contact");
                            }
                            break;
                        // Same provider split as at start-up. For the provider checked first, no
                        // key ("0") leads to the request screen and an existing key to the door
                        // screen. For "AAH-UTG", Registro is set so that onEndpointSetUpComplete
                        // shows the keys screen. Any other provider does nothing.
                        case "ekeysview":
                            if (TorlezaClass.provider.equals("SALTO")) {
                                if (TorlezaClass.mysmobileKeyID.equals("0")) {
                                    replaceFragment(RequestKey.class.getName(), "RequestKey");
                                } else {
                                    replaceFragment(OpenDoor.class.getName(), "OpenDoor");
                                }
                            } else if (TorlezaClass.provider.equals("AAH-UTG")) {
                                TorlezaClass.Registro = true;
                                replaceFragment(StartupFragment.class.getName(), "Start");
                            }
                            break;
                        case "documents":
                            final Fragment fragment14 = getSupportFragmentManager().findFragmentByTag("Documents");
                            if (fragment14 != null && fragment14.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Documents");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(DocumentsFragment.class.getName(), "Documents");
                            }
                            break;
                        case "messaging":
                            final Fragment fragment15 = getSupportFragmentManager().findFragmentByTag("Messages");
                            if (fragment15 != null && fragment15.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Messages");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(MessageFragment.class.getName(), "Messages");
                            }
                            break;
                        case "visitors":
                            final Fragment fragment16 = getSupportFragmentManager().findFragmentByTag("Visitors");
                            if (fragment16 != null && fragment16.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Visitors");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(VisitorsFragment.class.getName(), "Visitors");
                            }
                            break;
                        case "packages":
                            final Fragment fragment17 = getSupportFragmentManager().findFragmentByTag("Packages");
                            if (fragment17 != null && fragment17.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Packages");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(PackagesFragment.class.getName(), "Packages");
                            }
                            break;
                        case "changepassword":
                            final Fragment fragment18 = getSupportFragmentManager().findFragmentByTag("ChangePass");
                            if (fragment18 != null && fragment18.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("ChangePass");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ChangePassFragment.class.getName(), "ChangePass");
                            }
                            break;
                        case "activities":
                            final Fragment fragment19 = getSupportFragmentManager().findFragmentByTag("Activities");
                            if (fragment19 != null && fragment19.isVisible()) {
                                final Fragment f = getSupportFragmentManager().findFragmentByTag("Activities");
                                final FragmentManager mFragmentManager = getSupportFragmentManager();
                                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.detach(f);
                                mFragmentTransaction.attach(f);
                                mFragmentTransaction.commit();
                            } else {
                                replaceFragment(ActivitiesFragment.class.getName(), "Activities");
                            }
                            break;
                        // Logoff at level 2 asks for confirmation, then goes to the Login activity
                        // when LogOff() succeeds.
                        case "Log Off":
                        case "LOG OFF":
                        case "logoff":
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Are you sure you want to leave?").setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            TorlezaClass.Salir = true;
                                            TorlezaClass.logOff = true;
                                            TorlezaClass.Registro = false;
                                            TorlezaClass.NoPhone = false;

                                            if (mygaleclass.LogOff()) {
                                                TorlezaClass.logOff = false;
                                                TorlezaClass.Home = true;
                                                mygaleclass.steptoactivity(Login.class);
                                            }
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        default:

                            break;

                    }
                }

                if (TorlezaClass.NivelMenu.equals("4")) {
                    TorlezaClass.SeleccionMenu = menud.getTarget();
                    TorlezaClass.Target = menud.getTarget();
                    TorlezaClass.Titulo = menud.getCaption();
                    TorlezaClass.Icon = menud.getIcon();


                    showaURLexterno(TorlezaClass.Target);
                }

            }

        }

        // The drawer closes whether or not an entry matched.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

}
