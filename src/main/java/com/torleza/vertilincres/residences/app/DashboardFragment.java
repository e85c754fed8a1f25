/*
 * Builds the home dashboard from settings held in the shared TorlezaClass statics. It picks a
 * layout from TorlezaClass.dashboard, fills up to twelve menu slots from TorlezaClass.lmenu, and
 * shows optional call, battery, inbox and temperature panels, downloading icons and backgrounds
 * from PROJECT_URL. Each slot keeps its entry's Type, Caption and Target in per-slot text views.
 * The slot's click listener copies those into shared statics, then Accion routes the tap through
 * replaceFragment to a native fragment, to BrowserFragment, or to an outside app. With an empty
 * menu a welcome panel appears instead; getDashboardData fills its message, package and
 * reservation panels from flags set while the view was built, and onlistviewmessage binds the
 * message-board list through SpecialAdapter15. A Retrofit callback stores the server's XML reply
 * to a battery-status update in Globals.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.mainDirectoryFavority;
import com.torleza.vertilincres.residences.app.util.NotificationHandler;
import com.torleza.vertilincres.residences.app.views.Login;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;

/**
 * Dashboard screen that loads the menus.
 */
public class DashboardFragment extends Fragment {

    /**
     * Instance helper for the calls below. Settings are read from TorlezaClass statics, which
     * are shared with other screens.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    /**
     * Panels found in onCreateView. lymessage, lypackage, lyreservation, lydashboard, layout1 and
     * layout2 are looked up for every layout; the rest only for layouts "0", "1" and "3". Code
     * that touches a field the chosen layout never looked up meets null.
     */
    LinearLayout lynest,lybattery, lyinbox, layout1, layout2, LCall, LI, LD, lyall, lydashboard, lymessage,lypackage, lyreservation, lyCount;
    /**
     * Root view inflated by onCreateView and returned from it; every findViewById in that method
     * searches this view.
     */
    View view;
    TextView txtunit, txtname, txtMessage, txtPackages, txtResservation, txtCount, txtHome;

    LinearLayout fila1, fila2, fila3, sep1, sep2, sep3, sep4, sep5, sep6;
    LinearLayout sep7, sep8, sep9, sep10, sep11, sep12;
    /**
     * L1 to L12 wrap the twelve menu slots and are looked up only for layouts "0", "1" and "3".
     * L1L and L1R are the same LI and LD views that the call bar code shows or hides.
     */
    LinearLayout L1,  L1L, L1R, L2, L3, L4;
    LinearLayout L5, L6, L7, L8, L9, L10;
    LinearLayout L11, L12;
    /**
     * lyCountN and txtCountN are slot N's badge container and number; the fill loop shows the
     * badge only when the slot's notification count is above zero.
     */
    LinearLayout lyCount1, lyCount2, lyCount3, lyCount4, lyCount5, lyCount6;
    LinearLayout lyCount7, lyCount8, lyCount9, lyCount10, lyCount11, lyCount12;
    CardView cardview,cardUp;

    //linearLayout
    LinearLayout linea1, linea2, linea3,linea4,linea5,linea6;
    static int numBotones = 5;


    // TextView
    TextView textView1, textView2, textView3, textView4;
    TextView textView5, textView6, textView7, textView8;
    TextView textView9, textView10, textView11, textView12;

    /**
     * nmenuN, textViewN and clickN act as per-slot storage. nmenuN holds the menu entry's "Type",
     * textViewN its formatted "Caption" and clickN its "Target". Slot N's click listener reads all
     * three back, so tapping a slot uses whatever the fill loop last wrote there.
     */
    TextView nmenu1, nmenu2, nmenu3, nmenu4;
    TextView nmenu5, nmenu6, nmenu7, nmenu8;
    TextView nmenu9, nmenu10, nmenu11, nmenu12;

    /**
     * txtfont carries the battery glyph and its status color, txtfont2 the dial glyph; both get
     * their text through setupTexto, and txtCall gets the call caption.
     */
    TextView txtcoment,txtCall,txtbattery,txtfont,txtfont2;
    TextView click1, click2, click3, click4, click5, click6,
            click7, click8, click9, click10, click11, click12;

    TextView txtCount1, txtCount2, txtCount3, txtCount4, txtCount5, txtCount6;
    TextView txtCount7, txtCount8, txtCount9, txtCount10, txtCount11, txtCount12;

    /**
     * Message-board list, looked up from R.id.lvmessageBoarding in onCreateView and given a fresh
     * adapter by each onlistviewmessage call.
     */
    ListView mylvreng_ped, lv;
    /**
     * Created only while building layouts "0", "1" and "3", just before the notification service
     * is started; for layout "2" it stays null.
     */
    private NotificationHandler notificationHandler;

    /**
     * Summary-panel switches read by getDashboardData. They start at "0" and become "1" only while
     * onCreateView builds layout "2" with an empty menu and finds a matching lmenu2 entry; no code
     * in this class sets them back to "0".
     */
    String ismessage = "0";
    String ispackages = "0";
    String isreservation = "0";

    /**
     * Icon file names for the three summary panels, kept as the icon text after its first space.
     * getDashboardData and the inbox downloads append ".png?flag=now()" to them. They stay empty
     * until the lmenu2 scan fills them.
     */
    String urliconmessage = "";
    String urliconpackages = "";
    String urliconreservation = "";

    String totalmessage = "";
    String totalpackages = "";
    String totalreservation = "";
    String type = "0";
    public String categoryID;
    LinearLayout filaUp, filaDown;
    ImageView btnTempDown, btnTempUp, imgHumidity, imgOutsideTemperature,imgResservation, imgPackages, imgHome, imgMessage, imgm,imgp,imgr;
    TextView lblTemperature, lblHumidity, lblOutsideTemperature, lblTemperatureUnit;
    Button btnRefreshTemp ,btn_packages;

    private Handler handler;
    private ConstraintLayout velo;
    private CoordinatorLayout mConstraintLayout;
    private ProgressDialog dialog;

    /**
     * setViewValue returns false for every view, which tells SimpleAdapter to use its default
     * binding, so the "title" text still lands in R.id.txtMessage.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            return false;
        }
    };

    /**
     * Routes a tapped menu action. The outer switch tests TorlezaClass.NivelMenu, which the button
     * listener sets from the slot's "Type" just before this call. Types "1" and "3" open web
     * pages, type "4" opens a URL outside the app, and any other type maps the Action keyword to a
     * native screen. Every screen change goes through replaceFragment with a fixed tag, so a
     * screen already registered under that tag is reused rather than created again.
     */
    private void Accion(String Action) {
        String screen = "";

        switch (TorlezaClass.NivelMenu) {
            case "1":
            case "3":
                // The account page is the one web target shown natively on this path. Any other
                // action is stored as the browser's Target, with a home icon and Home set to
                // false, in the shared statics before BrowserFragment is created.
                if (Action.equals("accountInformation.aspx")) {
                    screen = AccountFragment.class.getName();
                    replaceFragment(screen, "AccountFragment");
                } else {
                    TorlezaClass.Target = Action;
                    TorlezaClass.Icon = "fal fa-home";
                    TorlezaClass.Home = false;
                    screen = BrowserFragment.class.getName();
                    replaceFragment(screen, "Browser");
                }
                // This test runs after the if/else above. An action containing "editpet" therefore
                // first commits the browser fragment, then a second replace into the same
                // container with PetsFragment; the later transaction decides what is shown.
                if (Action.contains("editpet")) {
                    screen = PetsFragment.class.getName();
                    replaceFragment(screen, "PetsFragment");
                }
                break;

            // Type "4" ignores Action and opens whatever URL TorlezaClass.Target already holds.
            // Nothing on this path writes Target, so it must have been stored before the tap.
            case "4":
                showaURLexterno(TorlezaClass.Target);
                break;

            // Native screens keyed by the exact action text. Matching is case-sensitive, so
            // "Messaging" reaches the default branch and the tap does nothing.
            default:
                switch (Action){
                    case "streamingcameras":
                        screen = StreamingCameras.class.getName();
                        replaceFragment(screen, "StreamingCameras");
                        break;
                    case "myinformation":
                        screen = MyInformationFragment.class.getName();
                        replaceFragment(screen, "MyInformation");
                        break;
                    case "changepassword":
                        screen = ChangePassFragment.class.getName();
                        replaceFragment(screen, "ChangePass");
                        break;
                    case "documents":
                        screen = DocumentsFragment.class.getName();
                        replaceFragment(screen, "Documents");
                        break;
                    case "activities":
                        screen = ActivitiesFragment.class.getName();
                        replaceFragment(screen, "Activities");
                        break;
                    case "communitycalendar":
                        screen = CommunityCalendarFragment.class.getName();
                        replaceFragment(screen, "CommunityCalendar");
                        break;
                    case "communityboard":
                        screen = ClassifiedFragment.class.getName();
                        replaceFragment(screen, "ClassifiedFragment");
                        break;
                    case "residentsdirectory":
                        screen = DirectoryFragment.class.getName();
                        replaceFragment(screen, "Directory");
                        break;
                    // The keyword and the web page name both open the account screen. Returning
                    // here has the same effect as break, because no statement follows the outer
                    // switch.
                    case "myaccount":
                    case "accountInformation.aspx":
                        screen = AccountFragment.class.getName();
                        replaceFragment(screen, "AccountFragment");
                        return;
                    case "messaging":
                        screen = MessageFragment.class.getName();
                        replaceFragment(screen, "Messages");
                        break;
                    case "packages":
                        screen = PackagesFragment.class.getName();
                        replaceFragment(screen, "Packages");
                        break;
                    case "userid":
                        screen = UserFragment.class.getName();
                        replaceFragment(screen, "User");
                        break;
                    case "maintenance":
                        screen = MaintenanceFragment.class.getName();
                        replaceFragment(screen, "maintenance");
                        break;
                    // Dining is the one keyword shown as a web page. It fixes the menu selection,
                    // target, title and icon in the shared statics, replacing the caption the
                    // button listener put in Titulo, then opens BrowserFragment.
                    case "restaurant":
                        TorlezaClass.SeleccionMenu = "dining.aspx";
                        TorlezaClass.Target = "dining.aspx";
                        TorlezaClass.Titulo = "Dining";
                        TorlezaClass.Icon = "fal fa-utensils";
                        TorlezaClass.Home = false;
                        screen = BrowserFragment.class.getName();
                        replaceFragment(screen, "Browser");
                        break;
                    case "clicktocall":
                        screen = ContactsManager.class.getName();
                        replaceFragment(screen, "Contacts");
                        break;
                    case "marketplace":
                        screen = MarketFragment.class.getName();
                        replaceFragment(screen, "market");
                        break;
                    case "valetservices":
                        screen = ValetFragment.class.getName();
                        replaceFragment(screen, "valet");
                        break;
                    case "concierge":
                        screen = ConciergeFragment.class.getName();
                        replaceFragment(screen, "ConciergeFragment");
                        break;
                    case "pets":
                        screen = PetsFragment.class.getName();
                        replaceFragment(screen, "Pets");
                        break;
                    case "visitors":
                        screen = VisitorsFragment.class.getName();
                        replaceFragment(screen, "Visitors");
                        break;
                    case "violations":
                        screen = ViolationsFragment.class.getName();
                        replaceFragment(screen, "ViolationsFragment");
                        break;
                    // The key screen depends on TorlezaClass.provider. For the first provider
                    // value, a mobile key id of "0" opens RequestKey and any other id opens
                    // OpenDoor. The second provider value sets Registro and opens StartupFragment.
                    // Any other provider leaves the current screen in place.
                    case "ekeysview":
                        if (TorlezaClass.provider.equals("SALTO")) {
                            if (TorlezaClass.mysmobileKeyID.equals("0")) {
                                screen = RequestKey.class.getName();
                                replaceFragment(screen, "RequestKey");
                            } else {
                                screen = OpenDoor.class.getName();
                                replaceFragment(screen, "OpenDoor");
                            }
                        } else if (TorlezaClass.provider.equals("AAH-UTG")) {
                            TorlezaClass.Registro = true;
                            screen = StartupFragment.class.getName();
                            replaceFragment(screen, "Start");
                        }
                        break;
                    // Log-off asks for confirmation first and returns at once; nothing changes
                    // until the user taps Yes, and No only cancels the dialog.
                    case "logoff":
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Are you sure you want to leave?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //CloseSession
                                            TorlezaClass.Salir = true;
                                            TorlezaClass.logOff = true;
                                            TorlezaClass.Registro = false;
                                            TorlezaClass.NoPhone = false;
                                            // The session flags above are set before LogOff is
                                            // called. Only when it returns true are logOff
                                            // cleared, Home set and the Login activity started; a
                                            // false result leaves the user on this screen with
                                            // Salir and logOff still set.
                                            if (myTorlezaClass.LogOff()) {
                                                TorlezaClass.logOff = false;
                                                TorlezaClass.Home = true;
                                                myTorlezaClass.LogOff();
                                                myTorlezaClass.steptoactivity(Login.class);
                                            }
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
                        return;
                    // Any action keyword not listed above does nothing.
                    default:
                        return;
                }
                break;
        }
    }

    /**
     * Stores the lock battery status answer returned by the server.
     */
    private Callback<ResponseBody> onGetLockBatteryStatus = new Callback<ResponseBody>() {

        // On Android, Retrofit delivers this on the main thread after the enqueue in
        // updateLockBatteryStatus. Only a 2xx response is read. Its body is parsed as XML by the
        // Simple XML Persister into a mainDirectoryFavority, which replaces
        // Globals.globalmainDirectoryFavority. A non-2xx response changes nothing, and a read or
        // parse error is printed and also leaves the stored value alone.
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                if (response.isSuccessful()) {
                    // string() reads the whole body once and closes it, so the text is kept in ret
                    // and the body cannot be read a second time.
                    String ret = response.body().string();
                    Persister serializer = new Persister();

                    Reader reader = new StringReader(ret);

                    Globals.globalmainDirectoryFavority = serializer.read(mainDirectoryFavority.class, reader);

                    int rettt = Globals.globalmainDirectoryFavority.success;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A transport failure is dropped: no retry, no message, and the stored result stays as it
        // was.
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
        }

    };

    /**
     * Callback contract for rows with two buttons and a tappable card; each method receives the
     * touched view and the row's adapter position.
     */
    public interface OnItemTouchListener {
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);
        void onCardViewTap(View view, int position);
    }

    /**
     * Shows a fragment in R.id.fragment_container. The tag also serves as a cache key: a fragment
     * already registered under it is reused, and otherwise a new one is created from the class
     * name in screen, which needs a public no-argument constructor. getActivity() is called first,
     * so the fragment must still be attached.
     */
    private void replaceFragment(String screen, String fragment){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(fragment);
        if (f == null) {
            f = Fragment.instantiate(getActivity(),screen);
        }
        // commit() only schedules the transaction, so the new screen appears after the current
        // click handler returns; the tag passed here is what findFragmentByTag matches on the next
        // call.
        fm.beginTransaction().replace(R.id.fragment_container, f,fragment)
                .commit();
    }

    /**
     * Reports a door's lock battery status to the server. Both values are inserted with %s, so
     * door "12" and status 1 give a query of door=12&status=1 on the updateBatteryStatus.aspx page
     * under PROJECT_URL. A null status becomes the text "null". door is inserted as given, so it
     * must already be fit for a query string.
     */
    private void updateLockBatteryStatus(String door,Integer status) {
        String url = String.format("%smodules/assaabloy/updateBatteryStatus.aspx?door=%s&status=%s",
                TorlezaClass.PROJECT_URL,door, status);
        Call<ResponseBody> push = Globals.restAPI.getReservationActivities(url);
        try {
            // enqueue returns at once; the reply arrives later in onGetLockBatteryStatus, not in
            // this method.
            push.enqueue(onGetLockBatteryStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message, package and reservation panels. A flag of "1" shows and fills a panel,
     * "0" hides it, and any other value leaves it as it is. Must run after onCreateView, which
     * looks these panels up. Always returns true.
     */
    public boolean getDashboardData() {

        // Only the exact text "1" shows a panel and fills it. The count is compared as text, so
        // only "0" gives the no-messages wording; "3" yields "You have 3 new messages".
        if (ismessage.equals("1") ) {
            lymessage.setVisibility(View.VISIBLE);

            if (TorlezaClass.totalNewMessages.equals("0")) {
                this.txtMessage.setText("You have no new messages");
            } else {
                this.txtMessage.setText("You have " + TorlezaClass.totalNewMessages + " new messages");
            }
            String url="";
            try {
                // The icon name gets ".png?flag=now()" appended, so "fa-envelope" requests
                // mobile/graphics/buttons_80x80/fa-envelope.png?flag=now(). On a failed download the
                // panel keeps its current background.
                url = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, this.urliconmessage + ".png?flag=now()");
                URL newurl = new URL(url);

                // The image is read with a blocking call on the thread that runs getDashboardData,
                // and that thread waits until the download finishes or fails.
                InputStream is = newurl.openConnection().getInputStream();
                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                is.close();
                Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                this.imgMessage.setBackgroundDrawable(drawable);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        } else if (ismessage.equals("0")) {
            lymessage.setVisibility(View.GONE);
        }


        // Same rule as the message panel, using totalNewPackages and urliconpackages; for example
        // "2" shows "You have 2 pending packages".
        if (ispackages.equals("1")) {
            lypackage.setVisibility(View.VISIBLE);

            if (TorlezaClass.totalNewPackages.equals("0")) {
                this.txtPackages.setText("You have no pending packages");
            } else {
                this.txtPackages.setText("You have " + TorlezaClass.totalNewPackages + " pending packages");
            }
            String url = "";
            try {
                url = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, this.urliconpackages + ".png?flag=now()");
                URL newurl = new URL(url);

                InputStream is = newurl.openConnection().getInputStream();
                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                is.close();
                Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                this.imgPackages.setBackgroundDrawable(drawable);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        } else if (ispackages.equals("0")){
            lypackage.setVisibility(View.GONE);
        }


        // Same rule again with totalReservations and urliconreservation. The zero wording here is
        // "There are no pending reservations".
        if (isreservation.equals("1")) {
            lyreservation.setVisibility(View.VISIBLE);

            if (TorlezaClass.totalReservations.equals("0")) {
                this.txtResservation.setText("There are no pending reservations");
            } else {
                this.txtResservation.setText("You have " + TorlezaClass.totalReservations + " pending reservations");
            }
            String url = "";
            try {
                url = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, this.urliconreservation + ".png?flag=now()");
                URL newurl = new URL(url);

                InputStream is = newurl.openConnection().getInputStream();
                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                is.close();
                Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                this.imgResservation.setBackgroundDrawable(drawable);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        } else if (isreservation.equals("0")) {
            lyreservation.setVisibility(View.GONE);
        }
        // The message-board list is rebound on every call, after the three panels and whatever
        // their flags; this needs mylvreng_ped from onCreateView.
        onlistviewmessage();
        return true;
    }

    /**
     * Builds the whole screen in one pass each time the view is created. It inflates the layout
     * chosen by TorlezaClass.dashboard, looks up the slot views both layouts share, hides the
     * twelve buttons and wires their clicks, and sets the background. It then runs layout-specific
     * setup: call bar, cards, battery, inbox and temperature panels for "0", "1" and "3", and row
     * tiers plus a name header for "2". Finally it fills one slot per lmenu entry. Some images
     * load on background threads that post to their views; others load inline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The helper is given the hosting activity before any of its methods are called below.
        myTorlezaClass.miact = getActivity();
        String url;

        // Only "0", "1", "3" and "2" inflate a layout; every lookup that follows needs one of
        // these values, because view is not set otherwise.
        switch (TorlezaClass.dashboard) {
            case "0":
            case "1":
            case "3":
                view = inflater.inflate(R.layout.dashboard1_fragment, container, false);
                break;
            case "2":
                view = inflater.inflate(R.layout.dashboard2_fragment, container, false);
                break;
        }

        // These lookups run for both layouts, so each id must exist in dashboard1_fragment and
        // dashboard2_fragment; findViewById returns null for a missing id, and the slot code later
        // fails on it.
        this.txtCount1 = (TextView) view.findViewById(R.id.txtCount1);
        this.txtCount2 = (TextView) view.findViewById(R.id.txtCount2);
        this.txtCount3 = (TextView) view.findViewById(R.id.txtCount3);
        this.txtCount4 = (TextView) view.findViewById(R.id.txtCount4);
        this.txtCount5 = (TextView) view.findViewById(R.id.txtCount5);
        this.txtCount6 = (TextView) view.findViewById(R.id.txtCount6);
        this.txtCount7 = (TextView) view.findViewById(R.id.txtCount7);
        this.txtCount8 = (TextView) view.findViewById(R.id.txtCount8);
        this.txtCount9 = (TextView) view.findViewById(R.id.txtCount9);
        this.txtCount10 = (TextView) view.findViewById(R.id.txtCount10);
        this.txtCount11 = (TextView) view.findViewById(R.id.txtCount11);
        this.txtCount12 = (TextView) view.findViewById(R.id.txtCount12);
        this.lyCount1 = (LinearLayout) view.findViewById(R.id.lyCount1);
        this.lyCount2 = (LinearLayout) view.findViewById(R.id.lyCount2);
        this.lyCount3 = (LinearLayout) view.findViewById(R.id.lyCount3);
        this.lyCount4 = (LinearLayout) view.findViewById(R.id.lyCount4);
        this.lyCount5 = (LinearLayout) view.findViewById(R.id.lyCount5);
        this.lyCount6 = (LinearLayout) view.findViewById(R.id.lyCount6);
        this.lyCount7 = (LinearLayout) view.findViewById(R.id.lyCount7);
        this.lyCount8 = (LinearLayout) view.findViewById(R.id.lyCount8);
        this.lyCount9 = (LinearLayout) view.findViewById(R.id.lyCount9);
        this.lyCount10 = (LinearLayout) view.findViewById(R.id.lyCount10);
        this.lyCount11 = (LinearLayout) view.findViewById(R.id.lyCount11);
        this.lyCount12 = (LinearLayout) view.findViewById(R.id.lyCount12);
        mylvreng_ped = view.findViewById(R.id.lvmessageBoarding);
        textView1 = (TextView) view.findViewById(R.id.textView1);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        textView3 = (TextView) view.findViewById(R.id.textView3);
        textView4 = (TextView) view.findViewById(R.id.textView4);
        textView5 = (TextView) view.findViewById(R.id.textView5);
        textView6 = (TextView) view.findViewById(R.id.textView6);
        textView7 = (TextView) view.findViewById(R.id.textView7);
        textView8 = (TextView) view.findViewById(R.id.textView8);
        textView9 = (TextView) view.findViewById(R.id.textView9);
        textView10 = (TextView) view.findViewById(R.id.textView10);
        textView11 = (TextView) view.findViewById(R.id.textView11);
        textView12 = (TextView) view.findViewById(R.id.textView12);
        click1 = (TextView) view.findViewById(R.id.click1);
        click2 = (TextView) view.findViewById(R.id.click2);
        click3 = (TextView) view.findViewById(R.id.click3);
        click4 = (TextView) view.findViewById(R.id.click4);
        click5 = (TextView) view.findViewById(R.id.click5);
        click6 = (TextView) view.findViewById(R.id.click6);
        click7 = (TextView) view.findViewById(R.id.click7);
        click8 = (TextView) view.findViewById(R.id.click8);
        click9 = (TextView) view.findViewById(R.id.click9);
        click10 = (TextView) view.findViewById(R.id.click10);
        click11 = (TextView) view.findViewById(R.id.click11);
        click12 = (TextView) view.findViewById(R.id.click12);
        nmenu1 = (TextView) view.findViewById(R.id.nmenu1);
        nmenu2 = (TextView) view.findViewById(R.id.nmenu2);
        nmenu3 = (TextView) view.findViewById(R.id.nmenu3);
        nmenu4 = (TextView) view.findViewById(R.id.nmenu4);
        nmenu5 = (TextView) view.findViewById(R.id.nmenu5);
        nmenu6 = (TextView) view.findViewById(R.id.nmenu6);
        nmenu7 = (TextView) view.findViewById(R.id.nmenu7);
        nmenu8 = (TextView) view.findViewById(R.id.nmenu8);
        nmenu9 = (TextView) view.findViewById(R.id.nmenu9);
        nmenu10 = (TextView) view.findViewById(R.id.nmenu10);
        nmenu11 = (TextView) view.findViewById(R.id.nmenu11);
        nmenu12 = (TextView) view.findViewById(R.id.nmenu12);
        txtname = (TextView) view.findViewById(R.id.txtname);
        txtunit = (TextView) view.findViewById(R.id.txtunit);
        // The active module name goes into the shared statics before cargaPush is called.
        TorlezaClass.ModuloActivo="DashboardFragment";
        myTorlezaClass.cargaPush();


        /* Borrar archivo de descarga */
        if (TorlezaClass.fileDownload != null) {
            // Removes the file left by an earlier download each time this view is built;
            // fileDownload keeps its reference afterwards.
            TorlezaClass.fileDownload.delete();
        }

        /* Object buttons */
        View btn1 = (ImageButton) view.findViewById(R.id.imageButton1);
        // The casts throw ClassCastException if a layout declares these ids with another view
        // type; after that the buttons are used only through View methods.
        View btn2 = (ImageButton) view.findViewById(R.id.imageButton2);
        View btn3 = (ImageButton) view.findViewById(R.id.imageButton3);
        View btn4 = (ImageButton) view.findViewById(R.id.imageButton4);
        View btn5 = (ImageButton) view.findViewById(R.id.imageButton5);
        View btn6 = (ImageButton) view.findViewById(R.id.imageButton6);
        View btn7 = (ImageButton) view.findViewById(R.id.imageButton7);
        View btn8 = (ImageButton) view.findViewById(R.id.imageButton8);
        View btn9 = (ImageButton) view.findViewById(R.id.imageButton9);
        View btn10 = (ImageButton) view.findViewById(R.id.imageButton10);
        View btn11 = (ImageButton) view.findViewById(R.id.imageButton11);
        View btn12 = (ImageButton) view.findViewById(R.id.imageButton12);
        // btn31 is the inbox shortcut. Its icon comes from the downloads further down, and it
        // opens MessageFragment when the inbox or temperature panel is enabled.
        ImageView btn31 = (ImageView) view.findViewById(R.id.imageButton31);
        ImageView btn32 = new ImageView(getContext());
        ImageView btn33 = new ImageView(getContext());
        ImageView btn34 = new ImageView(getContext());
        ImageView btn35 = new ImageView(getContext());
        ImageView btn36 = new ImageView(getContext());
        ImageView btn37 = new ImageView(getContext());
        ImageView btn38 = new ImageView(getContext());
        ImageView btn39 = new ImageView(getContext());
        ImageView btn40 = new ImageView(getContext());
        ImageView btn41 = new ImageView(getContext());
        ImageView btn42 = new ImageView(getContext());
        ImageView btn43 = new ImageView(getContext());
        ImageView btn44 = new ImageView(getContext());

        // Every slot starts hidden, and the lmenu loop at the end shows one button per entry. With
        // five entries, btn1 to btn5 show and btn6 to btn12 stay gone.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);
        btn9.setVisibility(View.GONE);
        btn10.setVisibility(View.GONE);
        btn11.setVisibility(View.GONE);
        btn12.setVisibility(View.GONE);


        // Copies this slot's stored Type and caption into the shared NivelMenu and Titulo before
        // calling Accion, which switches on NivelMenu; reversing the order would route the tap by
        // the previous tap's type.
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu1.getText().toString();
                TorlezaClass.Titulo = textView1.getText().toString();
                String Action = click1.getText().toString();
                Accion(Action);
            }
        });
        // Each remaining listener reads only its own slot's nmenu, textView and click fields, so
        // slot N always acts on the entry stored from index N-1 of lmenu.
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu2.getText().toString();
                TorlezaClass.Titulo = textView2.getText().toString();
                String Action = click2.getText().toString();
                Accion(Action);
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu3.getText().toString();
                TorlezaClass.Titulo = textView3.getText().toString();
                String Action = click3.getText().toString();
                Accion(Action);
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu4.getText().toString();
                TorlezaClass.Titulo = textView4.getText().toString();
                String Action = click4.getText().toString();
                Accion(Action);
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu5.getText().toString();
                TorlezaClass.Titulo = textView5.getText().toString();
                String Action = click5.getText().toString();
                Accion(Action);
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu6.getText().toString();
                TorlezaClass.Titulo = textView6.getText().toString();
                String Action = click6.getText().toString();
                Accion(Action);
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu7.getText().toString();
                TorlezaClass.Titulo = textView7.getText().toString();
                String Action = click7.getText().toString();
                Accion(Action);
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu8.getText().toString();
                TorlezaClass.Titulo = textView8.getText().toString();
                String Action = click8.getText().toString();
                Accion(Action);
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu9.getText().toString();
                TorlezaClass.Titulo = textView9.getText().toString();
                String Action = click9.getText().toString();
                Accion(Action);
            }
        });
        btn10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu10.getText().toString();
                TorlezaClass.Titulo = textView10.getText().toString();
                String Action = click10.getText().toString();
                Accion(Action);
            }
        });
        btn11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu11.getText().toString();
                TorlezaClass.Titulo = textView11.getText().toString();
                String Action = click11.getText().toString();
                Accion(Action);
            }
        });
        // Entries after the twelfth get no button: there are twelve slots, and the fill loop has
        // no case past index 11.
        btn12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TorlezaClass.NivelMenu = nmenu12.getText().toString();
                TorlezaClass.Titulo = textView12.getText().toString();
                String Action = click12.getText().toString();
                Accion(Action);
            }
        });

        // The root container receives the background image or color; velo is a separate tint layer
        // controlled by velo2Dashboard.
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        velo= view.findViewById(R.id.velo);

        /* Seleccionar el fondo que se debe mostrar */
        if (TorlezaClass.background2Dashboard.equals("")) {
            // An empty dashboard background falls back to the content screen's background and tint
            // switch. The copy is written into the shared statics, so the checks below and later
            // builds see the filled values.
            TorlezaClass.background2Dashboard = TorlezaClass.background3Content;
            TorlezaClass.velo2Dashboard = TorlezaClass.velo3Content;

        }
        // A tint switch of "0" hides the layer. Any other value shows it with "#" + vail_Alpha +
        // vail_HEX_Color, which Color.parseColor reads as #AARRGGBB; alpha "80" and color "000000"
        // give half-transparent black. A malformed value makes parseColor throw
        // IllegalArgumentException at this point.
        if (TorlezaClass.velo2Dashboard.equals("0")) {
            velo.setVisibility(View.GONE);
        }else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        // Downloads the image named by background2Dashboard from the backgrounds folder. On any
        // I/O or runtime failure the container gets the solid BG_HEX_Color instead, so a missing
        // image still leaves a plain background.
        try {
            url = String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background2Dashboard);
            URL newurl = new URL(url);
            InputStream is = newurl.openConnection().getInputStream();
            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
            is.close();
            Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
            mConstraintLayout.setBackgroundDrawable(drawable);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor((Color.parseColor("#" + TorlezaClass.BG_HEX_Color)));
            e.printStackTrace();
        }


        // A second switch on the same setting looks up and configures the views that exist only in
        // the chosen layout.
        switch (TorlezaClass.dashboard){
            case "0":
            case "1":
            case "3":
                // Call bar row and its two sides; LCall, LI and LD are shown or hidden by makeCall
                // below.
                LCall = (LinearLayout) view.findViewById(R.id.filaCall);
                LD = (LinearLayout) view.findViewById(R.id.LD);
                LI = (LinearLayout) view.findViewById(R.id.LI);
                lyall = (LinearLayout) view.findViewById(R.id.lyall);
                cardview = (CardView) view.findViewById(R.id.cardview);


                lybattery = (LinearLayout) view.findViewById(R.id.lybattery);
                lyinbox = (LinearLayout) view.findViewById(R.id.lyinbox);
                lynest = (LinearLayout) view.findViewById(R.id.lyNest);
                txtbattery = (TextView) view.findViewById(R.id.txtbattery);
                txtcoment = (TextView) view.findViewById(R.id.txtcoment);
                txtfont = (TextView) view.findViewById(R.id.txtfont);
                txtCount = (TextView) view.findViewById(R.id.txtCount);
                lyCount = (LinearLayout) view.findViewById(R.id.lyCount);
                txtCall=(TextView)view.findViewById(R.id.txtCall);
                txtfont2=(TextView)view.findViewById(R.id.txtfont2);

                filaUp = (LinearLayout) view.findViewById(R.id.filaUp);
                filaDown = (LinearLayout) view.findViewById(R.id.filaDown);

                lblTemperature = (TextView) view.findViewById(R.id.lblTemperature);
                lblHumidity = (TextView) view.findViewById(R.id.lblHumidity);
                lblOutsideTemperature = (TextView) view.findViewById(R.id.lblOutsideTemperature);
                btnRefreshTemp = (Button) view.findViewById(R.id.btnRefreshTemp);
                btnTempDown = (ImageView)  view.findViewById(R.id.btnTempDown);
                btnTempUp = (ImageView)  view.findViewById(R.id.btnTempUp);
                imgHumidity = (ImageView) view.findViewById(R.id.imgHumidity);
                cardUp=(CardView) view.findViewById(R.id.cardUp);

                imgOutsideTemperature = (ImageView) view.findViewById(R.id.imgOutsideTemperature);
                lblTemperatureUnit = (TextView) view.findViewById(R.id.lblTemperatureUnit);

                // Welcome and summary panels; getDashboardData and the empty-menu branch decide
                // their visibility later.
                lydashboard=(LinearLayout)view.findViewById(R.id.lydashboard);
                lymessage=(LinearLayout)view.findViewById(R.id.lymessage);
                lypackage=(LinearLayout)view.findViewById(R.id.lypackage);
                lyreservation=(LinearLayout)view.findViewById(R.id.lyreservation);

                layout1 = (LinearLayout) view.findViewById(R.id.layout1);
                layout2 = (LinearLayout) view.findViewById(R.id.layout2);

                txtMessage= (TextView) view.findViewById(R.id.txtMessage);
                txtResservation= (TextView) view.findViewById(R.id.txtResservation);
                txtPackages=(TextView)  view.findViewById(R.id.txtPackages);

                txtHome=(TextView)  view.findViewById(R.id.txtHome);

                // The notification helper, the ServiceNotification service and cargaSettings run
                // only for these layouts. Calling startService for a service that is already
                // running just delivers another start request.
                this.notificationHandler = new NotificationHandler(getContext());
                getContext().startService(new Intent(getContext(), ServiceNotification.class));
                myTorlezaClass.cargaSettings();

                imgResservation=(ImageView) view.findViewById(R.id.imgResservation);
                imgPackages=(ImageView) view.findViewById(R.id.imgPackages);
                imgHome=(ImageView) view.findViewById(R.id.imgHome);
                imgMessage=(ImageView) view.findViewById(R.id.imgMessage);

                imgm=new ImageView(getContext());
                imgp=new ImageView(getContext());
                imgr=new ImageView(getContext());


                // Raises the set point by one. The label is compared as a Double with
                // unitMaxTemperature, then read as an Integer for the new value. Label "72" with
                // maximum "75" stores NewTemperature 73 and shows "73" only when
                // setUnitTemperature returns "1"; any other result keeps "72" and shows the
                // consultaresource text as an alert. At the maximum, the alert names the limit and
                // scale instead.
                btnTempUp.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        /* Incrementar temperatura */
                        if ( Double.valueOf( lblTemperature.getText().toString() ) < Double.valueOf( TorlezaClass.unitMaxTemperature ) ) {
                            // The flag and NewTemperature are written to the shared statics before
                            // setUnitTemperature is called; the label changes only after a "1"
                            // result.
                            TorlezaClass.blnChagingTemperature = true;
                            TorlezaClass.NewTemperature = Integer.valueOf( lblTemperature.getText().toString() ) + 1;

                            try {
                                if ( myTorlezaClass.setUnitTemperature().equals( "1" ) ) {
                                    lblTemperature.setText( TorlezaClass.NewTemperature.toString() );
                                }
                                else {
                                    // Each blank-line break in the alert text gets a space before
                                    // it before the alert is shown.
                                    myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource( "4345" ).replace( "\n\n" , " \n\n") );
                                }

                            } catch ( ParserConfigurationException | IOException | SAXException e ) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME, TorlezaClass.unitMaxTemperature + " " + TorlezaClass.temperatureScale + " is the maximum temperature" );
                        }
                    }
                } );

                // Mirror of the up button using unitMinTemperature. Label "61" with minimum "60"
                // requests 60, while label "60" is not above the minimum and only shows the
                // minimum alert.
                btnTempDown.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        /* Disminuir temperatura*/
                        if ( Double.valueOf( lblTemperature.getText().toString() ) > Double.valueOf( TorlezaClass.unitMinTemperature ) ) {
                            TorlezaClass.blnChagingTemperature = true;
                            TorlezaClass.NewTemperature = Integer.valueOf( lblTemperature.getText().toString() ) - 1;

                            try {
                                if ( myTorlezaClass.setUnitTemperature().equals( "1" ) ) {
                                    lblTemperature.setText( TorlezaClass.NewTemperature.toString() );
                                }
                                else {
                                    myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4345"));
                                }

                            } catch ( ParserConfigurationException | IOException | SAXException e ) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME, TorlezaClass.unitMinTemperature + " " + TorlezaClass.temperatureScale + " is the minimum temperature" );
                        }
                    }
                } );

                // ACTION_DIAL only opens the dialer with makeCallNumber filled in; the user still
                // places the call, so no call permission is involved.
                txtfont2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        String makeCall = TorlezaClass.makeCallNumber;
                        callIntent.setData(Uri.parse("tel: " + makeCall));

                        startActivity(callIntent);
                    }
                });
                myTorlezaClass.setupTexto(txtfont2, "\uf095" );

                // With includeCall "1", the caption is the consultaresource text, a space and the
                // legend; otherwise it is the legend alone.
                if ( TorlezaClass.includeCall.equals( "1" ) ) {
                    myTorlezaClass.setupTexto(txtCall, myTorlezaClass.consultaresource("4297") + " " + TorlezaClass.makeCall_Legend);
                }
                else {
                    myTorlezaClass.setupTexto(txtCall, TorlezaClass.makeCall_Legend);
                }



                // The call bar is hidden when makeCall is empty, or when the mode is "LC", "L1" or
                // "L2" and there is no number. Otherwise it shows: "LC" and "L2" hide LI and LD,
                // "L1" shows both, and any other mode leaves them as inflated. Example: mode "L1"
                // with an empty number hides the bar, while "L1" with a number shows the bar and
                // both sides.
                if ( ( TorlezaClass.makeCall.equals( "" ) ) || ( ( TorlezaClass.makeCallNumber.length() == 0 ) && ( TorlezaClass.makeCall.equals( "LC" ) || TorlezaClass.makeCall.equals( "L1" ) || TorlezaClass.makeCall.equals( "L2" ) ) ) ) {
                    LCall.setVisibility( View.GONE );
                }
                else {
                    LCall.setVisibility( View.VISIBLE );

                    if ( TorlezaClass.makeCall.equals( "LC" ) ) {
                        LI.setVisibility( View.GONE);
                        LD.setVisibility( View.GONE );
                    } else if ( TorlezaClass.makeCall.equals( "L1" ) ) {
                        LI.setVisibility( View.VISIBLE);
                        LD.setVisibility( View.VISIBLE );
                    }

                    if ( TorlezaClass.makeCall.equals( "L2" ) ) {
                        LI.setVisibility( View.GONE);
                        LD.setVisibility( View.GONE );
                    }
                }

                // "VC" shows lyall with both rows, "VB" hides filaDown, "VT" hides filaUp, and an
                // empty value hides lyall entirely. Any other value keeps the inflated visibility.
                if ( TorlezaClass.dashboard_align.equals( "VC" ) ) {
                    lyall.setVisibility( View.VISIBLE);
                    filaUp.setVisibility( View.VISIBLE );
                    filaDown.setVisibility( View.VISIBLE );
                }
                else if ( TorlezaClass.dashboard_align.equals( "VB" ) ) {
                    lyall.setVisibility( View.VISIBLE);
                    filaDown.setVisibility( View.GONE );
                }
                else if ( TorlezaClass.dashboard_align.equals( "VT" ) ) {
                    lyall.setVisibility( View.VISIBLE);
                    filaUp.setVisibility( View.GONE );
                }
                else if(TorlezaClass.dashboard_align.equals("")){
                    lyall.setVisibility( View.GONE);
                }

                //Cards
                if(TorlezaClass.PROJECT_ID.equals("59104") || ! TorlezaClass.icons_vail.equals("1")){
                    // For one specific PROJECT_ID, or when icons_vail is not "1", both cards
                    // become fully transparent, because "#00FFFFFF" has alpha 00. cardview also
                    // loses its corner radius and shadow. Otherwise both cards take the tint
                    // color.
                    cardview.setCardBackgroundColor(Color.parseColor("#00FFFFFF"));

                    cardview.setRadius(0);
                    cardview.setElevation(0);

                    cardUp.setCardBackgroundColor(Color.parseColor("#00FFFFFF"));
                }else{
                    cardview.setCardBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
                    cardview.setRadius(8);
                    cardUp.setCardBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color));
                }
                // cardUp's radius is set to 8 on both branches, while cardview's radius depends on
                // the branch above.
                cardUp.setRadius(8);

                //linearLayout
                this.linea1 = (LinearLayout) view.findViewById(R.id.fila1);
                // Grid rows fila1 to fila4 hold three slots each; the size tiers below hide the
                // rows a short menu does not need.
                this.linea2 = (LinearLayout) view.findViewById(R.id.fila2);
                this.linea3 = (LinearLayout) view.findViewById(R.id.fila3);
                this.linea4 = (LinearLayout) view.findViewById(R.id.fila4);

                // L1R and L1L point to the same LD and LI views that the call bar code handles, so
                // showing L1R in the inbox branch changes LD as well.
                this.L1 = (LinearLayout) view.findViewById(R.id.L1);
                this.L1R = (LinearLayout) view.findViewById(R.id.LD);
                this.L1L = (LinearLayout) view.findViewById(R.id.LI);
                this.L2 = (LinearLayout) view.findViewById(R.id.L2);
                this.L3 = (LinearLayout) view.findViewById(R.id.L3);
                this.L4 = (LinearLayout) view.findViewById(R.id.L4);
                this.L5 = (LinearLayout) view.findViewById(R.id.L5);
                this.L6 = (LinearLayout) view.findViewById(R.id.L6);
                this.L7 = (LinearLayout) view.findViewById(R.id.L7);
                this.L8 = (LinearLayout) view.findViewById(R.id.L8);
                this.L9 = (LinearLayout) view.findViewById(R.id.L9);
                this.L10 = (LinearLayout) view.findViewById(R.id.L10);
                this.L11 = (LinearLayout) view.findViewById(R.id.L11);
                this.L12 = (LinearLayout) view.findViewById(R.id.L12);

                // Skipped for one specific PROJECT_ID. The request runs on its own thread, and the
                // view setup below does not wait for it; its parser and I/O errors are only
                // printed.
                if (!TorlezaClass.PROJECT_ID.equals("58961")) {
                    Thread threadg = new Thread() {
                        public void run() {
                            try {
                                myTorlezaClass.RequestMessageDashboard();
                            } catch (ParserConfigurationException | IOException | SAXException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    threadg.start();
                }



                // Fetches the envelope icon off the main thread and posts it to btn31. The inbox
                // and temperature branches also set btn31's background, so whichever assignment
                // runs last decides the icon shown.
                new Thread() {
                    public void run() {


                        String url = String.format("%smobile/graphics/buttons_80x80/fa-envelope.png?flag=now()", TorlezaClass.PROJECT_URL);


                        try {
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                            btn31.post(() -> btn31.setBackgroundDrawable(drawable));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Mode "LC" hides the upper card and the battery panel whatever the view flags
                // say. Otherwise the card shows only when at least one of the battery, inbox or
                // temperature views is enabled.
                if ( TorlezaClass.makeCall.equals( "LC" ) ) {
                    cardUp.setVisibility((View.GONE));
                    lybattery.setVisibility( View.GONE );
                }
                else {
                    if ( TorlezaClass.viewbatteryLevel || TorlezaClass.viewinbox || TorlezaClass.viewnest ) {
                        cardUp.setVisibility((View.VISIBLE));
                    } else {
                        cardUp.setVisibility((View.GONE));
                    }
                }


                // Battery panel: "1R" and "1L" set right or left gravity, and other values keep
                // the layout's gravity. The label uses the consultaresource text when it is not
                // empty, otherwise "Door Lock Battery".
                if ( TorlezaClass.viewbatteryLevel ) {
                    if ( TorlezaClass.battery.equals( "1R" ) ) {
                        lybattery.setGravity( Gravity.RIGHT );
                    } else if ( TorlezaClass.battery.equals( "1L" ) ) {
                        lybattery.setGravity( Gravity.LEFT );
                    }

                    if ( myTorlezaClass.consultaresource("4553").length() > 0 ) {
                        myTorlezaClass.setupTexto( txtbattery, myTorlezaClass.consultaresource("4553") );
                    } else {
                        myTorlezaClass.setupTexto( txtbattery, "Door Lock Battery" );
                    }
                    // An empty batteryLevel and any level other than 0, 1 or 2 both show grey with
                    // the same text. Level 0 shows green, 1 yellow and 2 red, each with its own
                    // consultaresource text. The level is parsed as a Double, so "1" and "1.0"
                    // both pick yellow, and non-numeric text throws NumberFormatException here.
                    if ( TorlezaClass.batteryLevel.length() == 0 ) {
                        myTorlezaClass.setupTexto( txtcoment, myTorlezaClass.consultaresource("2394"));
                        txtcoment.setText(myTorlezaClass.consultaresource("2394"));
                        myTorlezaClass.setupTexto( txtfont, "\uf244" );
                        txtfont.setTextColor(Color.GRAY);
                    }
                    else {
                        if ( Double.valueOf( TorlezaClass.batteryLevel ) == 0 ) {
                            myTorlezaClass.setupTexto( txtcoment, myTorlezaClass.consultaresource("4537"));
                            myTorlezaClass.setupTexto( txtfont, "\uf240" );
                            txtfont.setTextColor(Color.GREEN);
                        }
                        else  if ( Double.valueOf( TorlezaClass.batteryLevel ) == 1 ) {
                            myTorlezaClass.setupTexto( txtcoment, myTorlezaClass.consultaresource("4538"));
                            myTorlezaClass.setupTexto( txtfont, "\uf242" );
                            txtfont.setTextColor(Color.YELLOW);
                        }
                        else  if ( Double.valueOf( TorlezaClass.batteryLevel ) == 2 ) {
                            myTorlezaClass.setupTexto( txtcoment, myTorlezaClass.consultaresource("4539"));
                            myTorlezaClass.setupTexto( txtfont, "\uf243" );
                            txtfont.setTextColor(Color.RED);
                        }
                        else  {
                            myTorlezaClass.setupTexto( txtcoment, myTorlezaClass.consultaresource("2394"));
                            myTorlezaClass.setupTexto( txtfont, "\uf244" );
                            txtfont.setTextColor(Color.GRAY);
                        }
                    }
                }
                else {
                    lybattery.setVisibility(View.GONE);
                }

                /* Activar y/o ocultar la bandeja de mensajes */

                if ( TorlezaClass.viewinbox ) {
                    // Inbox panel: gravity follows the same "1R"/"1L" rule. The badge is visible
                    // only when TotMsj is above zero, but its number is written either way.
                    if ( TorlezaClass.inbox.equals( "1R" ) ) {
                        lyinbox.setGravity(Gravity.RIGHT);
                    } else if (TorlezaClass.inbox.equals("1L")) {
                        lyinbox.setGravity(Gravity.LEFT);
                    }

                    if ( TorlezaClass.TotMsj > 0 ) {
                        lyCount.setVisibility( View.VISIBLE);
                    }
                    else{
                        lyCount.setVisibility( View.GONE);
                    }

                    txtCount.setText(TorlezaClass.TotMsj.toString());

                    // The inbox icon named by urliconmessage is downloaded on a new thread and
                    // posted to btn31, so the screen builds without waiting for it.
                    new Thread() {
                        public void run() {
                            String url;
                            try {
                                url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, urliconmessage + ".png?flag=now()");
                                URL newurl = new URL(url);
                                InputStream is = newurl.openConnection().getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                                is.close();
                                Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                                btn31.post(() -> btn31.setBackgroundDrawable(drawable1));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    // Makes L1R (the LD view) visible and points btn31 at the message screen.
                    L1R.setVisibility(View.VISIBLE);
                    btn31.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen ;
                            screen = MessageFragment.class.getName();
                            replaceFragment(screen,"Messages");
                        }
                    });
                }
                else {
                    lyinbox.setVisibility( View.GONE);
                }

                // Temperature panel. One background thread first loads the data through the
                // helper, then posts the label texts to the UI thread, picks a day or night
                // outside icon, and downloads five 30x30 icons, posting each to its view. A
                // JSONException from the data load is printed, and the labels still show whatever
                // the shared statics hold.
                if ( TorlezaClass.viewnest ) {
                    new Thread() {
                        public void run() {
                            try {
                                myTorlezaClass.getNestData();
                            } catch ( JSONException e1 ) {
                                e1.printStackTrace();
                            }

                            // Views may be changed only on the UI thread, so the labels are set there.
                            lynest.post(() -> {
                                myTorlezaClass.setupTexto( lblTemperature, TorlezaClass.unitTemperature );
                                myTorlezaClass.setupTexto( lblHumidity, TorlezaClass.outsideHumidity + "%" );
                                myTorlezaClass.setupTexto( lblOutsideTemperature, TorlezaClass.outsideTemperature + "º" );
                                myTorlezaClass.setupTexto( lblTemperatureUnit, TorlezaClass.temperatureScale );

                                if ( TorlezaClass.nest.equals( "1R" ) ) {
                                    lynest.setGravity(Gravity.RIGHT);
                                } else if ( TorlezaClass.nest.equals( "1L" ) ) {
                                    lynest.setGravity(Gravity.LEFT);
                                }
                            });

                            // Get hour to decide if icon should be day or night
                            String defaultDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                            // The hour comes from the default-locale date-time text: the two
                            // characters that sit eight to six places from its end, with spaces
                            // dropped. Text ending in " 7:45:12" gives 7, below 18, so
                            // "Light-Outside-Day"; text ending in "19:45:12" gives 19 and
                            // "Light-Outside-Night".
                            String nestIcon = ( Integer.valueOf( defaultDate.substring( defaultDate.length() - 8, defaultDate.length() - 6 ).replace( " ", "" ) ) < 18 ) ?  "Light-Outside-Day" : "Light-Outside-Night";

                            // Cargar iconos

                            try {
                                // Each icon has its own try, so one missing image does not stop
                                // the others; a failed one leaves its view's background unchanged.
                                InputStream is =
                                        new URL( String.format( "%smobile/graphics/buttons_30x30/%s", TorlezaClass.PROJECT_URL, "Light-Refresh.png?flag=now()" ) )
                                                .openConnection()
                                                .getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream( is );
                                is.close();
                                Drawable drawable = new BitmapDrawable( getResources(), mIcon_val );
                                btnRefreshTemp.post(() -> btnRefreshTemp.setBackgroundDrawable( drawable ));
                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }

                            try {
                                InputStream is =
                                        new URL( String.format( "%smobile/graphics/buttons_30x30/%s", TorlezaClass.PROJECT_URL, "Light-Up.png?flag=now()" ) )
                                                .openConnection()
                                                .getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream( is );
                                is.close();
                                Drawable drawable = new BitmapDrawable( getResources(), mIcon_val );
                                btnTempUp.post(() -> btnTempUp.setBackgroundDrawable( drawable ));
                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }

                            try {
                                InputStream is =
                                        new URL( String.format( "%smobile/graphics/buttons_30x30/%s", TorlezaClass.PROJECT_URL, "Light-Down.png?flag=now()" ) )
                                                .openConnection()
                                                .getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream( is );
                                is.close();
                                Drawable drawable = new BitmapDrawable( getResources(), mIcon_val );
                                btnTempDown.post(() -> btnTempDown.setBackgroundDrawable( drawable ));

                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }

                            try {
                                InputStream is =
                                        new URL( String.format( "%smobile/graphics/buttons_30x30/%s", TorlezaClass.PROJECT_URL, nestIcon + ".png?flag=now()" ) )
                                                .openConnection()
                                                .getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream( is );
                                is.close();
                                Drawable drawable = new BitmapDrawable( getResources(), mIcon_val );
                                imgOutsideTemperature.post(() -> imgOutsideTemperature.setBackgroundDrawable( drawable ));

                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }

                            try {
                                InputStream is =
                                        new URL( String.format( "%smobile/graphics/buttons_30x30/%s", TorlezaClass.PROJECT_URL, "Light-Humidity.png?flag=now()" ) )
                                                .openConnection()
                                                .getInputStream();
                                Bitmap mIcon_val = BitmapFactory.decodeStream( is );
                                is.close();
                                Drawable drawable = new BitmapDrawable( getResources(), mIcon_val );
                                imgHumidity.post(() -> imgHumidity.setBackgroundDrawable( drawable ));

                            } catch ( IOException e ) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    // The badge and btn31 are also set here on the main thread, so btn31 gets an
                    // icon and opens messages even when viewinbox is false.
                    if ( TorlezaClass.TotMsj > 0 ) {
                        lyCount.setVisibility( View.VISIBLE);
                    }
                    else{
                        lyCount.setVisibility( View.GONE);
                    }

                    txtCount.setText(TorlezaClass.TotMsj.toString());

                    try {
                        url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, urliconmessage + ".png?flag=now()");
                        URL newurl = new URL(url);
                        InputStream is = newurl.openConnection().getInputStream();
                        Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                        is.close();
                        Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                        btn31.setBackgroundDrawable(drawable1);

                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                    // The temperature panel is shown here, after its labels were queued for
                    // posting from the background thread.
                    lynest.setVisibility(View.VISIBLE);

                    btn31.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = MessageFragment.class.getName();
                            replaceFragment(screen,"Messages");
                        }
                    });
                }
                else {
                    lynest.setVisibility(View.GONE);
                }



                // An empty menu replaces the grid with the welcome panel. The rows and summary
                // panels are hidden, the three summary panels get click targets (messages,
                // packages, activities) for when getDashboardData shows them, and lydashboard
                // greets NameUserID with the home icon.
                if (TorlezaClass.lmenu.size() == 0){
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.GONE);

                    linea1.setVisibility(View.GONE);
                    linea2.setVisibility(View.GONE);
                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);

                    lymessage.setVisibility(View.GONE);

                    lyreservation.setVisibility(View.GONE);
                    lypackage.setVisibility(View.GONE);

                    lymessage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = MessageFragment.class.getName();
                            replaceFragment(screen,"Messages");
                        }
                    });

                    lypackage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = PackagesFragment.class.getName();
                            replaceFragment(screen,"Packages");
                        }
                    });

                    lyreservation.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = ActivitiesFragment.class.getName();
                            replaceFragment(screen,"Activities");
                        }
                    });

                    lydashboard.setVisibility(View.VISIBLE);
                    txtHome.setText("Welcome "+ TorlezaClass.NameUserID+"!");

                    try {
                        String url2 =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, "fa-home.png?flag=now()");
                        URL newurl = new URL(url2);
                        InputStream is = newurl.openConnection().getInputStream();
                        Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                        is.close();
                        Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                        imgHome.setBackgroundDrawable(drawable);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                }



                // Row tiers hold three slots per row. Up to 3 entries keep fila1, up to 6 keep two
                // rows, up to 9 keep three, and up to 12 keep all four; 5 entries, for example,
                // hide linea3 and linea4. With more than 12 entries no branch matches, and the
                // inflated visibility stays.
                if (TorlezaClass.lmenu.size() == 0){
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.GONE);

                    linea1.setVisibility(View.GONE);
                    linea2.setVisibility(View.GONE);
                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);

                    lymessage.setVisibility(View.GONE);

                    lyreservation.setVisibility(View.GONE);
                    lypackage.setVisibility(View.GONE);

                    lymessage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = MessageFragment.class.getName();
                            replaceFragment(screen,"Messages");
                        }
                    });

                    lypackage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = PackagesFragment.class.getName();
                            replaceFragment(screen,"Packages");
                        }
                    });

                    lyreservation.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = ActivitiesFragment.class.getName();
                            replaceFragment(screen,"Activities");
                        }
                    });

                    lydashboard.setVisibility(View.VISIBLE);
                    txtHome.setText("Welcome "+ TorlezaClass.NameUserID+"!");

                    try {
                        String url2 =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, "fa-home.png?flag=now()");
                        URL newurl = new URL(url2);
                        InputStream is = newurl.openConnection().getInputStream();
                        Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                        is.close();
                        Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                        imgHome.setBackgroundDrawable(drawable);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                }
                else if (TorlezaClass.lmenu.size() <= 3) {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);

                    lydashboard.setVisibility(View.GONE);


                    linea2.setVisibility(View.GONE);
                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);

                } else if (TorlezaClass.lmenu.size() <= 6 && TorlezaClass.lmenu.size() > 3) {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);

                    lydashboard.setVisibility(View.GONE);

                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);

                } else if (TorlezaClass.lmenu.size() <= 9 && TorlezaClass.lmenu.size() > 6) {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);

                    lydashboard.setVisibility(View.GONE);

                    linea4.setVisibility(View.GONE);

                } else if (TorlezaClass.lmenu.size() <= 12 && TorlezaClass.lmenu.size() > 9) {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);

                    lydashboard.setVisibility(View.GONE);

                }


                // All twelve slot containers are hidden here, and the fill loop shows L1 to L12
                // again, one per entry; the L fields exist only for layouts looked up in this
                // branch.
                L1.setVisibility(View.GONE);
                L2.setVisibility(View.GONE);
                L3.setVisibility(View.GONE);
                L4.setVisibility(View.GONE);
                L5.setVisibility(View.GONE);
                L6.setVisibility(View.GONE);
                L7.setVisibility(View.GONE);
                L8.setVisibility(View.GONE);
                L9.setVisibility(View.GONE);
                L10.setVisibility(View.GONE);
                L11.setVisibility(View.GONE);
                L12.setVisibility(View.GONE);
                break;

            // Layout "2" has its own lookups for the summary panels, rows fila1 to fila6 and
            // separators. The battery, inbox, call and temperature panels are not set up for it.
            case "2":
                lydashboard = (LinearLayout) view.findViewById(R.id.lydashboard);
                lymessage=(LinearLayout)view.findViewById(R.id.lymessage);
                lypackage=(LinearLayout)view.findViewById(R.id.lypackage);
                lyreservation=(LinearLayout)view.findViewById(R.id.lyreservation);
                layout1 = (LinearLayout) view.findViewById(R.id.layout1);
                layout2 = (LinearLayout) view.findViewById(R.id.layout2);
                txtMessage= (TextView) view.findViewById(R.id.txtMessage);
                txtResservation= (TextView) view.findViewById(R.id.txtResservation);
                txtPackages=(TextView)  view.findViewById(R.id.txtPackages);
                txtHome=(TextView)  view.findViewById(R.id.txtHome);
                imgResservation=(ImageView) view.findViewById(R.id.imgResservation);
                imgPackages=(ImageView) view.findViewById(R.id.imgPackages);
                imgHome=(ImageView) view.findViewById(R.id.imgHome);
                imgMessage=(ImageView) view.findViewById(R.id.imgMessage);

                // Separators sep1 to sep12 are looked up for this layout only; the layout decides
                // their visibility.
                sep1 = (LinearLayout) view.findViewById(R.id.sep1);
                sep2 = (LinearLayout) view.findViewById(R.id.sep2);
                sep3 = (LinearLayout) view.findViewById(R.id.sep3);
                sep4 = (LinearLayout) view.findViewById(R.id.sep4);
                sep5 = (LinearLayout) view.findViewById(R.id.sep5);
                sep6 = (LinearLayout) view.findViewById(R.id.sep6);
                sep7 = (LinearLayout) view.findViewById(R.id.sep7);
                sep8 = (LinearLayout) view.findViewById(R.id.sep8);
                sep9 = (LinearLayout) view.findViewById(R.id.sep9);
                sep10 = (LinearLayout) view.findViewById(R.id.sep10);
                sep11 = (LinearLayout) view.findViewById(R.id.sep11);
                sep12 = (LinearLayout) view.findViewById(R.id.sep12);

                //linearLayout
                this.linea1 = (LinearLayout) view.findViewById(R.id.fila1);
                this.linea2 = (LinearLayout) view.findViewById(R.id.fila2);
                this.linea3 = (LinearLayout) view.findViewById(R.id.fila3);
                this.linea4 = (LinearLayout) view.findViewById(R.id.fila4);
                this.linea5 = (LinearLayout) view.findViewById(R.id.fila5);
                this.linea6 = (LinearLayout) view.findViewById(R.id.fila6);

                // An empty menu shows the same welcome panel and scans lmenu2 to decide which
                // summary panels getDashboardData may show. Otherwise rows hold two slots: up to 2
                // entries keep fila1, up to 4 keep two rows, and so on to 12, which keeps all six.
                // Seven entries, for example, fall in the up-to-8 branch and hide linea5 and
                // linea6. lydashboard is hidden for any non-empty menu of 12 or fewer.
                if (TorlezaClass.lmenu.size() == 0) {
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.GONE);

                    lymessage.setVisibility(View.GONE);
                    lyreservation.setVisibility(View.GONE);
                    lypackage.setVisibility(View.GONE);

                    lymessage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = MessageFragment.class.getName();
                            replaceFragment(screen,"Messages");
                        }
                    });

                    lypackage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = PackagesFragment.class.getName();
                            replaceFragment(screen,"Packages");
                        }
                    });

                    lyreservation.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            String screen;
                            screen = ActivitiesFragment.class.getName();
                            replaceFragment(screen,"Activities");
                        }
                    });

                    lydashboard.setVisibility(View.VISIBLE);
                    txtHome.setText("Welcome "+ TorlezaClass.NameUserID+"!");

                    try {
                        String url2 =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, "fa-home.png?flag=now()");
                        URL newurl = new URL(url2);
                        InputStream is = newurl.openConnection().getInputStream();
                        Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                        is.close();
                        Drawable drawable = new BitmapDrawable(getResources(), mIcon_val);
                        imgHome.setBackgroundDrawable(drawable);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }

                    // Remember which dashboard summaries are available and their icons
                    for (int item = 0; item < TorlezaClass.lmenu2.size(); item++) {
                        // A target of "messaging", "packages", or either "activities" or
                        // "reservations.aspx" sets the matching flag to "1" and keeps the icon
                        // text after its first space, so "fal fa-envelope" becomes "fa-envelope".
                        // An icon with no space is kept whole, because indexOf gives -1 and
                        // substring(0) returns everything. A later matching entry overwrites an
                        // earlier one's icon.
                        String target = TorlezaClass.lmenu2.get(item).get("Target");
                        if (target.equals("messaging")) {
                            ismessage = "1";
                            String icon = TorlezaClass.lmenu2.get(item).get("Icon");
                            urliconmessage = icon;
                            urliconmessage = icon.substring(icon.indexOf(" ") + 1);
                        } else if (target.equals("packages")) {
                            ispackages = "1";
                            String icon = TorlezaClass.lmenu2.get(item).get("Icon");
                            urliconpackages = icon;
                            urliconpackages = icon.substring(icon.indexOf(" ") + 1);
                        } else if (target.equals("activities") || target.equals("reservations.aspx")) {
                            isreservation = "1";
                            String icon = TorlezaClass.lmenu2.get(item).get("Icon");
                            urliconreservation = icon;
                            urliconreservation = icon.substring(icon.indexOf(" ") + 1);
                        }
                    }
                }
                else if (TorlezaClass.lmenu.size() <= 2) {
                    linea2.setVisibility(View.GONE);
                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);
                    linea5.setVisibility(View.GONE);
                    linea6.setVisibility(View.GONE);
                    lydashboard.setVisibility(View.GONE);
                } else if (TorlezaClass.lmenu.size() <= 4) {
                    linea3.setVisibility(View.GONE);
                    linea4.setVisibility(View.GONE);
                    linea5.setVisibility(View.GONE);
                    linea6.setVisibility(View.GONE);
                    lydashboard.setVisibility(View.GONE);
                } else if (TorlezaClass.lmenu.size() <= 6) {
                    linea4.setVisibility(View.GONE);
                    linea5.setVisibility(View.GONE);
                    linea6.setVisibility(View.GONE);
                    lydashboard.setVisibility(View.GONE);
                } else if (TorlezaClass.lmenu.size() <= 8) {
                    linea5.setVisibility(View.GONE);
                    linea6.setVisibility(View.GONE);
                    lydashboard.setVisibility(View.GONE);
                } else if (TorlezaClass.lmenu.size() <= 10) {
                    linea6.setVisibility(View.GONE);
                    lydashboard.setVisibility(View.GONE);
                } else if (TorlezaClass.lmenu.size() <= 12) {
                    lydashboard.setVisibility(View.GONE);
                }

                txtname = (TextView) view.findViewById(R.id.txtname);
                txtunit = (TextView) view.findViewById(R.id.txtunit);
                // The header shows the name and "RESIDENCE " + upper-cased unit + " - " +
                // PROJECT_NAME. Both go through Capi with titulo_capitalization and are colored
                // with TEXT_Color.
                txtname.setText(myTorlezaClass.Capi(TorlezaClass.NameUserID, TorlezaClass.titulo_capitalization));
                txtunit.setText(myTorlezaClass.Capi("RESIDENCE " + TorlezaClass.unit.toUpperCase() + " - " + TorlezaClass.PROJECT_NAME, TorlezaClass.titulo_capitalization));
                txtname.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
                txtunit.setTextColor(Color.parseColor("#" + TorlezaClass.TEXT_Color));
                break;

            default:
                break;
        }

        // Fills one slot per lmenu entry: index 0 into slot 1, and so on up to index 11. One try
        // wraps the whole loop, so the first exception ends the filling and later entries stay
        // hidden; a non-numeric notification count is one such case. Each icon download has its
        // own inner try, so a failed image does not stop the loop.
        try{

            for (int numeros = 0; numeros < TorlezaClass.lmenu.size(); numeros++) {
                switch (numeros) {
                    case 0:
                        // Slot containers exist only for layouts "0", "1" and "3"; for "2" only
                        // the button itself is shown.
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L1.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn1.setVisibility(View.VISIBLE);
                        // The icon is upper-cased and cut after its first space, and parsing the
                        // index's own string form gives back the same number. "fal fa-home"
                        // becomes "FAL FA-HOME", then "FA-HOME", and the request goes to
                        // PROJECT_URL + "mobile/graphics/buttons_80x80/FA-HOME.png?flag=now()".
                        String Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        String caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView1.setText(myTorlezaClass.Capi(caption, TorlezaClass.titulo_capitalization));

                        // Layout "3" uses a fixed grey caption color; the other layouts use
                        // TEXT_Color.
                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView1.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView1.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        nmenu1.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        // The count for this Target is parsed as an Integer. "4" shows a badge
                        // reading 4, zero or a negative number hides it, and non-numeric text
                        // throws and ends the loop. In slots 1 to 4 the count is parsed before
                        // clickN is written, so a throw there leaves a visible button without its
                        // Target.
                        Integer totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if (totnotificacion > 0 ) {
                            txtCount1.setText(totnotificacion.toString());
                            lyCount1.setVisibility(View.VISIBLE);
                        } else {
                            lyCount1.setVisibility(View.GONE);
                        }

                        click1.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        // A failed icon download is printed and leaves the button with its
                        // inflated background, still visible and clickable.
                        try {
                            url = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn1.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }

                        break;
                    // Slot 2 repeats slot 1 with btn2, L2 and the second set of views; each slot's
                    // fields change only from its own case.
                    case 1:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L2.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn2.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption = TorlezaClass.lmenu.get(numeros).get("Caption");

                        textView2.setText(myTorlezaClass.Capi(caption, TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView2.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView2.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if (totnotificacion > 0 ) {
                            txtCount2.setText(totnotificacion.toString());
                            lyCount2.setVisibility(View.VISIBLE);
                        } else {
                            lyCount2.setVisibility(View.GONE);
                        }

                        click2.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu2.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        try {
                            url = String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn2.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L3.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn3.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView3.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView3.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView3.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount3.setText(totnotificacion.toString());
                            lyCount3.setVisibility(View.VISIBLE);
                        }else{
                            lyCount3.setVisibility(View.GONE);
                        }

                        click3.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu3.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn3.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L4.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn4.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView4.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView4.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView4.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount4.setText(totnotificacion.toString());
                            lyCount4.setVisibility(View.VISIBLE);
                        }else{
                            lyCount4.setVisibility(View.GONE);
                        }

                        click4.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu4.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn4.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L5.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn5.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView5.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView5.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView5.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        // From slot 5 on, Target and Type are stored before the count is parsed,
                        // so a bad count still leaves this button able to route a tap.
                        click5.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu5.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount5.setText(totnotificacion.toString());
                            lyCount5.setVisibility(View.VISIBLE);
                        }else{
                            lyCount5.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn5.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L6.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn6.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption = TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView6.setText(myTorlezaClass.Capi(caption, TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView6.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView6.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click6.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu6.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if (totnotificacion > 0) {
                            txtCount6.setText(totnotificacion.toString());
                            lyCount6.setVisibility(View.VISIBLE);
                        } else {
                            lyCount6.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format( "%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn6.setBackgroundDrawable(drawable1);
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L7.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn7.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView7.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView7.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView7.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click7.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu7.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount7.setText(totnotificacion.toString());
                            lyCount7.setVisibility(View.VISIBLE);
                        }else{
                            lyCount7.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn7.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L8.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn8.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView8.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView8.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView8.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click8.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu8.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount8.setText(totnotificacion.toString());
                            lyCount8.setVisibility(View.VISIBLE);
                        }else{
                            lyCount8.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn8.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L9.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn9.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView9.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView9.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView9.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click9.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu9.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount9.setText(totnotificacion.toString());
                            lyCount9.setVisibility(View.VISIBLE);
                        }else{
                            lyCount9.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn9.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 9:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L10.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn10.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView10.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView10.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView10.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click10.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu10.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount10.setText(totnotificacion.toString());
                            lyCount10.setVisibility(View.VISIBLE);
                        }else{
                            lyCount10.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn10.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 10:
                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L11.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn11.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView11.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView11.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView11.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click11.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu11.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount11.setText(totnotificacion.toString());
                            lyCount11.setVisibility(View.VISIBLE);
                        }else{
                            lyCount11.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn11.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Index 11 fills the twelfth and last slot; later indexes match no case and
                    // are skipped.
                    case 11:

                        switch (TorlezaClass.dashboard) {
                            case "0":
                            case "1":
                            case "3":
                                L12.setVisibility(View.VISIBLE);
                                break;
                        }
                        btn12.setVisibility(View.VISIBLE);
                        Icons = TorlezaClass.lmenu.get(numeros).get("Icon").toUpperCase();
                        Icons = Icons.substring(Integer.parseInt(String.valueOf((Icons.indexOf(" ") + 1))));

                        caption =TorlezaClass.lmenu.get(numeros).get("Caption");


                        textView12.setText(myTorlezaClass.Capi(caption,TorlezaClass.titulo_capitalization));

                        if ( TorlezaClass.dashboard.equals( "3" ) ) {
                            textView12.setTextColor( Color.parseColor( "#686868" ) );
                        }
                        else {
                            textView12.setTextColor( Color.parseColor( "#" + TorlezaClass.TEXT_Color ) );
                        }

                        click12.setText(TorlezaClass.lmenu.get(numeros).get("Target"));

                        nmenu12.setText(TorlezaClass.lmenu.get(numeros).get("Type"));

                        totnotificacion = Integer.valueOf(myTorlezaClass.consultarnotificacion(TorlezaClass.lmenu.get(numeros).get("Target")));

                        if(totnotificacion>0) {
                            txtCount12.setText(totnotificacion.toString());
                            lyCount12.setVisibility(View.VISIBLE);
                        }else{
                            lyCount12.setVisibility(View.GONE);
                        }

                        try {
                            url =  String.format("%smobile/graphics/buttons_80x80/%s", TorlezaClass.PROJECT_URL, Icons + ".png?flag=now()");
                            URL newurl = new URL(url);
                            InputStream is = newurl.openConnection().getInputStream();
                            Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                            is.close();
                            Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);
                            btn12.setBackgroundDrawable(drawable1);

                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                }
            }
        }catch(Exception e){
            // Any error from the loop ends up here as one printed line. The view is still
            // returned, with the slots filled so far.
            System.out.println(e.toString());
        }

        return view;
    }

    /**
     * Binds TorlezaClass.lDashboardData to the message-board list. Each row uses
     * list_messageboards and shows the entry's "title" in R.id.txtMessage. A new adapter is made
     * on every call, so the rows reflect the list at that moment; mylvreng_ped must already have
     * been looked up.
     */
    public void onlistviewmessage() {
        SimpleAdapter adapter = new SpecialAdapter15(getContext(), TorlezaClass.lDashboardData, R.layout.list_messageboards,
                new String[]{"title"}, new int[]{R.id.txtMessage});

        adapter.setViewBinder(myViewBinder);

        mylvreng_ped.setAdapter(adapter);
    }

    /**
     * Passes url to whatever app handles ACTION_VIEW for it. If none is installed, startActivity
     * throws ActivityNotFoundException to the caller.
     */
    public void showaURLexterno(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * SimpleAdapter subclass that adds a documents icon and a tap action to each row, taken from
     * the row's entry in TorlezaClass.lDashboardData. It uses the fragment's activity and
     * resources, so it works only while the fragment is attached.
     */
    public class SpecialAdapter15 extends SimpleAdapter {

        public SpecialAdapter15(Context context, List<HashMap<String, String>> data,
                                int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // SimpleAdapter first builds or recycles the row and binds "title"; the icon and click
            // handler are then added to that same row view.
            View v = super.getView(position,convertView, parent);
            final Integer finalPos = position;


            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View item = infalInflater.inflate(R.layout.list_messageboards, null, true);
            }

                LinearLayout lyMessage = (LinearLayout) v.findViewById(R.id.lymessage);
                TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
                ImageView imgMessage = (ImageView) v.findViewById(R.id.imgMessage);

                final String action;

                // The listener below reads the row's entry again when tapped, so it sees the
                // list's value at that position at click time.
                action = TorlezaClass.lDashboardData.get(finalPos).get("InAppMessage");

                // An empty IconDocuments is replaced with "fa-folder-open" in the shared statics,
                // so that default stays for later rows.
                if (TorlezaClass.IconDocuments.length() <= 0) {
                    TorlezaClass.IconDocuments = "fa-folder-open";
                }

                // The same icon name serves every row, and the image is downloaded again each time
                // a row is bound.
                String url =  String.format("%smobile/graphics/buttons_80x80/%s.png?flag=now", TorlezaClass.PROJECT_URL, TorlezaClass.IconDocuments);

                ImageView messageboard = new ImageView(getContext());

                try {
                    URL newurl = new URL(url);

                    InputStream is = newurl.openConnection().getInputStream();
                    Bitmap mIcon_val = BitmapFactory.decodeStream(is);
                    is.close();
                    Drawable drawable1 = new BitmapDrawable(getResources(), mIcon_val);

                    imgMessage.setBackgroundDrawable(drawable1);
                }catch (IOException | RuntimeException ioex) {
                    ioex.printStackTrace();
                }

                // A non-empty "InAppMessage" must contain "^". The text before the first "^", with
                // every "../" removed, is appended to PROJECT_URL and opened outside the app. For
                // example, "../docs/rules.aspx^1^fal fa-bell" opens PROJECT_URL +
                // "docs/rules.aspx". An empty value shows the entry's "synopsis" in a dialog
                // instead.
                lyMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String action = TorlezaClass.lDashboardData.get(finalPos).get("InAppMessage");
                        if (action.length() > 0) {
                            String taction = action.substring(0, action.indexOf("^"));
                            String nnotificacion = action.substring(action.lastIndexOf("^") + 1);
                            String snotificacion = nnotificacion.substring(Integer.parseInt(String.valueOf((nnotificacion.indexOf(" ") + 1))));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String url = taction.replace("../", "");
                            intent.setData(Uri.parse(TorlezaClass.PROJECT_URL + url));
                            startActivity(intent);

                        } else {
                            // The dialog takes its title from the entry's "title" and its body
                            // from "synopsis". It can be dismissed with back or CANCEL and only
                            // displays text.
                            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                            View promptView = layoutInflater.inflate(R.layout.message_board, null);
                            TextView txtmessage = (TextView) promptView.findViewById(R.id.txtmessage);
                            txtmessage.setText(TorlezaClass.lDashboardData.get(finalPos).get("synopsis"));

                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
                            alertDialogBuilder.setTitle(TorlezaClass.lDashboardData.get(finalPos).get("title"));
                            alertDialogBuilder.setView(promptView);
                            // setup a dialog window
                            alertDialogBuilder.setCancelable(true)
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // create an alert dialog
                            android.app.AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        }
                    }
                });
            return v;
        }
    }

}
