/*
 * Loads one month of reservations from the server into the local FACILITIES table, then rebuilds
 * two lists from it: the reservations of a chosen day, and the facilities with their availability
 * and reserve buttons. Consultafac sends the request asynchronously, parses the XML and rewrites
 * the table before refreshing. A date tap either rereads the table or, for another month, asks
 * TorlezaClass.ConsultaFacilities to reload. reservaciones and onlistviewreservationsall must run
 * before onlistviewreservations, because facility rows read the shared cursor TorlezaClass.myrs
 * and the count Reservas. The reserve button checks ConsultaLimites before replacing this fragment
 * with ActivitiesRequestFragment.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemReservation;
import com.torleza.vertilincres.residences.app.entities.mainReservationActivities;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Shows a month calendar, the reservations on the chosen day, and the facilities with their
 * reserve buttons. Most state lives in static fields of TorlezaClass that other screens also
 * read and set.
 */
public class ActivitiesCalendar2Fragment extends Fragment {

    /**
     * lv lists the reservations of the chosen day, built from the FACILITIES table. lvfacilities
     * lists the TorlezaClass.Activitie entries with their availability.
     */
    ListView lv, lvfacilities;
    CalendarView calender;
    TextView date_view;
    Button btn_reservation, btn_documents;
    TextView txtTituloReservaciones;
    TextView lbltitulo, lbltitulo2;
    private ConstraintLayout velo;
    /**
     * Helper instance used for database access, resource texts, alerts and date parts.
     * onCreateView sets its miact to the host activity before any other call uses it.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Row index of the last long-pressed item. The long-click listener below writes it together
     * with TorlezaClass.mypos.
     */
    public static int mypos = -1;
    /**
     * mesactual and anoactual hold the month and year whose reservations are loaded in FACILITIES.
     * They start at the current month and year when the fragment is constructed. The date listener
     * compares them with a zero-padded month such as "04" and a four-digit year, so getMonth must
     * return the same form for a tap in the loaded month to match.
     */
    String mesactual = myTorlezaClass.getMonth();
    String anoactual = myTorlezaClass.getYear();
    /**
     * Gates the reserve button. A click only goes on to the limit check and the request screen
     * while this is true. The date listener sets it to true on every tap.
     */
    Boolean inicio = true;
    View view;
    private CoordinatorLayout mConstraintLayout;
    private Handler handler;
    private ProgressDialog dialog;
    /**
     * Month calendar widget. Its first visible month gives the title in lbltitulo2 through
     * dateFormatForMonth.
     */
    CompactCalendarView compactCalendar;
    private SimpleDateFormat dateFormatForMonth;
    private SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MMMM- yyyy", Locale.getDefault());

    /**
     * On a long press, stores the row position in both static mypos fields, registers the
     * fragment's root view for a context menu and opens it. onCreateContextMenu then fills the
     * menu. Returning true consumes the press, so no ordinary click follows it.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            ActivitiesCalendar2Fragment.mypos = position;
            fijarposition(position);
            registerForContextMenu(view);
            getActivity().openContextMenu(view);
            return true;
        }
    };

    // Counts the whole days from one to two; 0 when two is not after one
    public static long daysBetween(Date one, Date two) {

        // Both ends are cut to midnight first, so the time of day never counts. For example, 23:00
        // on one day to 01:00 on the next gives 1, not 0. The loop steps one day at a time, so its
        // cost grows with the gap, and a start on or after the end returns 0 without looping.
        Calendar start = getDatePart(one);
        Calendar end = getDatePart(two);
        long daysBetween = 0;
        while (start.before(end)) {
            start.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Returns a new Calendar in the default time zone, set to the first instant of the day that
     * holds date. daysBetween depends on this so that it counts only whole days.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Fills the menu with R.menu.context_menu for any view registered for context menus, such as
     * the root view registered by the long-click listener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    /**
     * Returns true when the user may reserve facilityID on TorlezaClass.SelectDate. Otherwise it
     * alerts with the first broken rule and returns false. Rules are checked in this order: active
     * per unit, daily per unit, active per user, daily per user, minimum days ahead, then maximum
     * days ahead. A limit of 0 means no limit. A facilityID not found in Activitie returns true
     * with no alert, and a missing or non-numeric limit makes Integer.valueOf throw.
     */
    public boolean ConsultaLimites(String facilityID) {

        boolean res = true;
        String mensaje = "";

        // Every Activitie entry with this facilityID is checked in turn, and res is carried from
        // one to the next. Only a matching entry reads its limits, so an unknown facilityID leaves
        // res true.
        for (int i = 0; i < TorlezaClass.Activitie.size(); i++) { // aqui voy por facilities
            if (TorlezaClass.Activitie.get(i).get("facilityID").equals(facilityID)) {
                Integer maxNumReservationsByUnit = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumReservationsByUnit"));
                Integer maxNumDailyReservationsByUnit = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumDailyReservationsByUnit"));
                Integer maxNumReservationsByUser = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumReservationsByUser"));
                Integer maxNumDailyReservationsByUser = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumDailyReservationsByUser"));
                // maxTimePermitted is written to the shared static on every matching entry, before
                // any rule is tested. It is set even when the check later fails.
                TorlezaClass.maxTimePermitted = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxTimePermitted"));

                // The per-unit and per-user counts are only read when at least one count limit is
                // non-zero. They come from every llimites row for the same facility.
                if (maxNumReservationsByUnit != 0 || maxNumDailyReservationsByUnit != 0 || maxNumReservationsByUser != 0 || maxNumDailyReservationsByUser != 0) {
                    for (int k = 0; k < TorlezaClass.llimites.size(); k++) {

                        if (TorlezaClass.llimites.get(k).get("facilityID").equals(facilityID)) {

                            Integer activeReservationsByUnit = Integer.valueOf(TorlezaClass.llimites.get(k).get("activeReservationsByUnit"));
                            Integer todayReservationsByUnit = Integer.valueOf(TorlezaClass.llimites.get(k).get("todayReservationsByUnit"));
                            Integer activeReservationsByUser = Integer.valueOf(TorlezaClass.llimites.get(k).get("activeReservationsByUser"));
                            Integer todayReservationsByUser = Integer.valueOf(TorlezaClass.llimites.get(k).get("todayReservationsByUser"));

                            // A limit counts as reached when the count equals it. With
                            // maxNumReservationsByUnit 2 and 2 active reservations the check
                            // fails, and with 1 active it passes. Each later rule is guarded by
                            // res, so only the message of the first broken rule is kept.
                            if ((maxNumReservationsByUnit > 0) && (maxNumReservationsByUnit <= activeReservationsByUnit)) {
                                mensaje = myTorlezaClass.consultaresource("4898");
                                res = false;
                            }

                            if (res) {
                                if ((maxNumDailyReservationsByUnit > 0) && (maxNumDailyReservationsByUnit <= todayReservationsByUnit)) {
                                    mensaje = myTorlezaClass.consultaresource("4899");
                                    res = false;
                                }
                            }

                            if (res) {
                                if ((maxNumReservationsByUser > 0) && (maxNumReservationsByUser <= activeReservationsByUser)) {
                                    mensaje = myTorlezaClass.consultaresource("4900");
                                    res = false;
                                }
                            }

                            if (res) {
                                if ((maxNumDailyReservationsByUser > 0) && (maxNumDailyReservationsByUser <= todayReservationsByUser)) {
                                    mensaje = myTorlezaClass.consultaresource("4901");
                                    res = false;
                                }
                            }
                        }
                    }
                }

                if (res) {
                    // The day rules run only when the count rules passed. They measure whole days
                    // from now to TorlezaClass.SelectDate, which the date listener sets to
                    // midnight of the tapped day.
                    int minDaysInTheFuture = Integer.valueOf(TorlezaClass.Activitie.get(i).get("minDaysInTheFuture"));
                    Date fecha = getDate();
                    Date Nuevafecha = sumarRestarDiasFecha(fecha, minDaysInTheFuture);
                    long dias = daysBetween(fecha, TorlezaClass.SelectDate);
                    // Example: minDaysInTheFuture 3, with the selected day 1 day ahead, gives dias
                    // 1 < 3, so the check fails. The message names the earliest allowed day, which
                    // is today plus 3 days. The selected day 3 days ahead passes.
                    if ((minDaysInTheFuture > 0) && (dias < minDaysInTheFuture)) {
                        Nuevafecha = sumarRestarDiasFecha(fecha, minDaysInTheFuture);
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                        String fechaFormateada = sdf.format(Nuevafecha);
                        // The resource text carries placeholders. <NEWLINE> becomes a line break,
                        // <DAYS> the limit and <DATE> the earliest allowed day as MM/dd/yyyy.
                        mensaje = myTorlezaClass.consultaresource("4614").replace("<NEWLINE>", "\n").replace("<DAYS>", String.valueOf(minDaysInTheFuture)).replace("<DATE>", fechaFormateada);
                        res = false;
                    }
                    if (res) {
                        // Example: maxUntilDays 30 lets a day exactly 30 days ahead pass, while 31
                        // days ahead fails. The message then shows today plus 30 days. A value of
                        // 0 skips this rule.
                        int maxUntilDays = Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxUntilDays"));
                        if (maxUntilDays > 0) {
                            dias = daysBetween(fecha, TorlezaClass.SelectDate);

                            if (dias > maxUntilDays) {
                                Nuevafecha = sumarRestarDiasFecha(fecha, maxUntilDays);
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                String fechaFormateada = sdf.format(Nuevafecha);
                                mensaje = myTorlezaClass.consultaresource("4615").replace("<NEWLINE>", "\n").replace("<DAYS>", String.valueOf(maxUntilDays)).replace("<DATE>", fechaFormateada);
                                res = false;
                            }
                        }
                    }
                }

                // The alert is raised inside the loop, once for each matching entry that ends with
                // res false.
                if (!res) {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, mensaje);
                }
            }
        }

        return res;
    }

    /**
     * Starts the reservation request for the month in dateReservation and returns false at once.
     * The table rewrite and list refresh happen later in onResponse, which Retrofit runs on the
     * main thread on Android.
     */
    boolean Consultafac() {

        // With no month chosen yet, this defaults to the current year and two-digit month followed
        // by "000000", the same form the date listener writes for other months.
        if (TorlezaClass.dateReservation.equals("")) {
            TorlezaClass.dateReservation = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + "000000";
        }

        // The shared list lallreservation_facility is emptied before the request is sent.
        TorlezaClass.lallreservation_facility.clear();
        String url_cas2;

        // The request carries userID=0, so the query is not narrowed to the signed-in user.
        // Narrowing by user happens later, in onlistviewreservationsall.
        url_cas2 = String.format("%smodules/activities/getReservationsForApp.aspx?userID=0&date=%s&activityID=%s",
                TorlezaClass.PROJECT_URL, TorlezaClass.dateReservation, TorlezaClass.ActivityID
        );

        Call<ResponseBody> mensajeCall = Globals.restAPI.getReservationActivities(url_cas2);
        mensajeCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String TextoXML;
                    // The body is read before the table is touched. A null body, as on an HTTP
                    // error status, throws here and is caught below, leaving FACILITIES as it was.
                    TextoXML = response.body().string();
                    StringReader sr = new StringReader(TextoXML);
                    Serializer serializer = new Persister();
                    myTorlezaClass.opendb();
                    // The old rows are deleted before the XML is parsed. A parse failure is caught
                    // below and returns, so the table stays empty and the lists are not refreshed.
                    myTorlezaClass.db2.execSQL("DELETE FROM FACILITIES");

                    // Passing false reads in non-strict mode, so XML elements and attributes that
                    // the entity classes do not declare are ignored and do not cause a failure.
                    mainReservationActivities reservation = serializer.read(mainReservationActivities.class, sr, false);
                    Globals.globalMainReservationActivities = reservation;

                    // Rows are only written when the response reports success 1 and has items. Any
                    // other response leaves the table empty, but the lists are still refreshed.
                    if (reservation.success == 1) {
                        if (reservation.item != null) {

                            for (itemReservation movie : reservation.item) {
                                ContentValues cv = new ContentValues();

                                cv.put("reservationID", String.valueOf(movie.reservationID));
                                cv.put("recurrenceID", String.valueOf(movie.recurrenceID));
                                cv.put("activityID", String.valueOf(movie.activityID));
                                cv.put("facilityID", String.valueOf(movie.facilityID));
                                cv.put("userID", String.valueOf(movie.userID));

                                // The activity code is replaced by its description from
                                // lliterales, and the last matching entry wins. Without a match
                                // the activity column stays null, and SQLite's || then yields null
                                // for the combined activity text in the list queries.
                                for (int j = 0; j < TorlezaClass.lliterales.size(); j++) {
                                    if (TorlezaClass.lliterales.get(j).get("code").equals(String.valueOf(movie.activity))) {
                                        cv.put("activity", TorlezaClass.lliterales.get(j).get("description"));

                                    }
                                }

                                // from and to are expected as digit strings of at least 12
                                // characters: year 0-4, month 4-6, day 6-8, hour 8-10, minute
                                // 10-12. A shorter value throws from substring, which the outer
                                // catch handles, so that row and all later rows are not written.
                                String ffrom = String.valueOf(movie.from);
                                String too = String.valueOf(movie.to);
                                String aanio = ffrom.substring(0, 4);
                                String mmes = ffrom.substring(4, 6);
                                String ddia = ffrom.substring(6, 8);
                                Integer hora1 = Integer.valueOf(ffrom.substring(8, 10));
                                Integer hora2 = Integer.valueOf(too.substring(8, 10));
                                Integer mmin1 = Integer.valueOf(ffrom.substring(10, 12));
                                Integer mmin2 = Integer.valueOf(too.substring(10, 12));

                                // Length in minutes. Example: a start of 0930 and an end of 1115
                                // give 11*60+15 - (9*60+30) = 675 - 570 = 105. An end earlier than
                                // the start gives a negative value.
                                String minutes = String.valueOf(hora2 * 60 + mmin2 - (hora1 * 60 + mmin1));
                                Double aux = Double.valueOf(ffrom.substring(8, 10));

                                String horario;
                                String fechaTexto;
                                try {
                                    // An hour above 12 is shown as PM with 12 taken off, and hour
                                    // 12 is shown as 12 PM. Example: 1400 to 1630 gives "From
                                    // 02:00 PM until 04:30 PM". A start of 0905 with an end of
                                    // 1200 goes to the last branch and gives "From 09:05 AM until
                                    // 12:00 PM".
                                    if ((aux > 12)) {
                                        if (Double.valueOf(too.substring(8, 10)) > 12) {
                                            horario = "From " + String.format("%02d", hora1 == 12 ? hora1 : hora1 - 12) + ":" + ffrom.substring(10, 12) + " PM until " + String.format("%02d", hora2 == 12 ? hora2 : hora2 - 12) + ":" + too.substring(10, 12) + " PM";
                                            fechaTexto = "On " + ffrom.substring(4, 6) + "/" + ffrom.substring(6, 8) + "/" + ffrom.substring(0, 4);
                                        } else {
                                            // A start after 12 with an end at 12 or before, as
                                            // when a reservation crosses midnight, shows the end
                                            // as AM with its two digits unchanged.
                                            horario = "From " + String.format("%02d", hora1 - 12) + ":" + ffrom.substring(10, 12) + " PM until " + too.substring(8, 10) + ":" + too.substring(10, 12) + " AM";
                                            fechaTexto = "On " + ffrom.substring(4, 6) + "/" + ffrom.substring(6, 8) + "/" + ffrom.substring(0, 4);
                                        }

                                    } else {
                                        if (Double.valueOf(too.substring(8, 10)) > 12) {
                                            // A morning start with an afternoon end prints the
                                            // start hour without padding. Example: 0900 to 1330
                                            // gives "From 9:00 AM until 01:30 PM".
                                            horario = "From " + hora1 + ":" + ffrom.substring(10, 12) + (hora1 == 12 ? " PM" : " AM") + " until " + String.format("%02d", hora2 == 12 ? hora2 : hora2 - 12) + ":" + too.substring(10, 12) + " PM";
                                            fechaTexto = "On " + ffrom.substring(4, 6) + "/" + ffrom.substring(6, 8) + "/" + ffrom.substring(0, 4);
                                        } else {
                                            horario = "From " + ffrom.substring(8, 10) + ":" + ffrom.substring(10, 12) + (hora1 == 12 ? " PM" : " AM") + " until " + too.substring(8, 10) + ":" + too.substring(10, 12) + (hora2 == 12 ? " PM" : " AM");
                                            fechaTexto = "On " + ffrom.substring(4, 6) + "/" + ffrom.substring(6, 8) + "/" + ffrom.substring(0, 4);
                                        }
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // The return leaves onResponse altogether. Rows inserted so
                                    // far stay in the table, and the list refresh below is
                                    // skipped.
                                    return;
                                }
                                cv.put("year", aanio);
                                cv.put("month", mmes);
                                cv.put("day", ddia);
                                cv.put("facility", String.valueOf(movie.facility));
                                // fromm keeps the raw fixed-width start value. Ordering by fromm
                                // desc then puts the latest start first, because equal-length
                                // digit strings sort in time order.
                                cv.put("fromm", String.valueOf(movie.from));
                                cv.put("too", String.valueOf(movie.to));
                                cv.put("from_", fechaTexto);
                                cv.put("to_", horario);
                                cv.put("note", String.valueOf(movie.note));
                                cv.put("horas", minutes);

                                // The insert writes to the connection opened above. from_ holds
                                // the "On MM/dd/yyyy" text and to_ holds the time range, which the
                                // reservation list shows in txt_until.
                                myTorlezaClass.db2.insert("FACILITIES", null, cv);

                                cv.clear();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                try {
                    // The refresh uses the current day from TorlezaClass, not the day picked in
                    // the calendar.
                    reservaciones(String.valueOf(myTorlezaClass.getYear()), myTorlezaClass.getMonth(), myTorlezaClass.getDay());
                    // The order matters: reservaciones sets Reservas, onlistviewreservationsall
                    // replaces the shared cursor, and then the facility rows read both.
                    onlistviewreservationsall(myTorlezaClass.getYear(), myTorlezaClass.getMonth(), myTorlezaClass.getDay());
                    onlistviewreservations();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        // The return value is constant and says nothing about the request, which is still in
        // flight at this point.
        return false;
    }

    /**
     * Reuses a fragment already registered under tag and otherwise creates one from the class
     * name, then puts it in fragment_container. commit schedules the swap; it does not run it at
     * once.
     */
    private void replaceFragment(String fragmentClass, String tag) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment frgToReplace = fragmentManager.findFragmentByTag(tag);
        if (frgToReplace == null) {
            frgToReplace = Fragment.instantiate(getActivity(), fragmentClass);
        }

        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, frgToReplace, tag)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Set first, because the TorlezaClass helpers called below use this activity.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.activitiescalendar2_fragment, container, false);

        lv = (ListView) view.findViewById(R.id.lv_reservation);
        lvfacilities = (ListView) view.findViewById(R.id.lv_facilities);
        // Records this screen as the active module in shared state that other screens read.
        TorlezaClass.ModuloActivo = "ActivitiesCalendarFragment";

        ImageView mImage = new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        this.txtTituloReservaciones = (TextView) view.findViewById(R.id.txtTituloReservaciones);
        this.lbltitulo = (TextView) view.findViewById(R.id.lbltitulo);

        // English month names for the title, shown in upper case.
        dateFormatForMonth = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        compactCalendar = (CompactCalendarView) view.findViewById(R.id.compactcalendar_view);
        List<com.github.sundeepk.compactcalendarview.domain.Event> events = new ArrayList<>();
        compactCalendar.setLocale(TimeZone.getDefault(), Locale.ENGLISH);
        com.github.sundeepk.compactcalendarview.domain.Event ev2 = new com.github.sundeepk.compactcalendarview.domain.Event(Color.RED, myTorlezaClass.milliseconds("04/05/2023"));
        compactCalendar.addEvent(ev2);

        events = new ArrayList<>();

        lbltitulo.setText("Events on " + myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear());

        this.lbltitulo2 = (TextView) view.findViewById(R.id.lbltitulo2);
        // Shows the month of the compact calendar's first visible day, in "MONTH YYYY" form.
        this.lbltitulo2.setText(dateFormatForMonth.format(compactCalendar.getFirstDayOfCurrentMonth()).toUpperCase());

        try {
            // The screen background is fetched from PROJECT_URL. A failed download is only logged,
            // leaving the layout's own background.
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            InputStream is = url.openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable background = new BitmapDrawable(getResources(), bmp);
            mConstraintLayout.setBackgroundDrawable(background);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        myTorlezaClass.setupTitulo(lbltitulo, myTorlezaClass.consultaresource("22105"));
        // Activity type "1" is the type whose lists show every user's reservations. Other types
        // show only the user's own, so the title uses a different resource text.
        if (TorlezaClass.activityTypeID.equals("1")) {
            myTorlezaClass.setupTitulo(txtTituloReservaciones, myTorlezaClass.consultaresource("1611") + " for " + TorlezaClass.selectedDate);
        } else {
            myTorlezaClass.setupTitulo(txtTituloReservaciones, myTorlezaClass.consultaresource("4400") + " on " + TorlezaClass.selectedDate);
        }

        velo = (ConstraintLayout) view.findViewById(R.id.velo);

        // The overlay layout velo is hidden when velo3Content is "0" and shown for any other
        // value.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
        }

        // The load is asynchronous, so its callback can finish after the date listener below is
        // attached. It refreshes the lists for today's month and day.
        Consultafac();  // esto me trae los detalles del mes actual

        calender = (CalendarView) view.findViewById(R.id.calendarView);
        date_view = (TextView) view.findViewById(R.id.date_view);
        // The earliest selectable day is the calendar's date when the view is created, so earlier
        // days cannot be tapped.
        long currentDate = calender.getDate();
        calender.setMinDate(currentDate);

        // SelectDate is the current moment including its time, and ConsultaLimites truncates it
        // when it counts days. selectedDate is built as month/day/year from the TorlezaClass date
        // parts.
        TorlezaClass.SelectDate = getDate();
        String day = "1";

        TorlezaClass.selectedDate = myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear();

        // Day of week of the current date
        Calendar cal = new GregorianCalendar(myTorlezaClass.getAno(), myTorlezaClass.getMes() - 1, myTorlezaClass.getDia());
        // This is TorlezaClass's no-argument ConsultaLimites, not this fragment's method. It is
        // called again once dateSeleccionada is set below.
        myTorlezaClass.ConsultaLimites();

        // Maps the day of the week to "1" for Sunday through "7" for Saturday, the same numbering
        // as Calendar's constants. getCapacity compares SelectDay with each shift's dayNum.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                myTorlezaClass.showtoastshort("Sunday " + TorlezaClass.selectedDate);
                day = String.valueOf(1);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.MONDAY:
                myTorlezaClass.showtoastshort("Monday " + TorlezaClass.selectedDate);
                day = String.valueOf(2);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.TUESDAY:
                myTorlezaClass.showtoastshort("Tuesday " + TorlezaClass.selectedDate);
                day = String.valueOf(3);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.WEDNESDAY:
                myTorlezaClass.showtoastshort("Wednesday " + TorlezaClass.selectedDate);
                day = String.valueOf(4);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.THURSDAY:
                myTorlezaClass.showtoastshort("Thursday " + TorlezaClass.selectedDate);
                day = String.valueOf(5);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.FRIDAY:
                myTorlezaClass.showtoastshort("Friday " + TorlezaClass.selectedDate);
                day = String.valueOf(6);
                TorlezaClass.SelectDay = day;
                break;
            case Calendar.SATURDAY:
                myTorlezaClass.showtoastshort("Saturday " + TorlezaClass.selectedDate);
                day = String.valueOf(7);
                TorlezaClass.SelectDay = day;
                break;
        }

        // dateSeleccionada is year, month and day followed by "0000", the form that
        // TorlezaClass.ConsultaLimites reads.
        TorlezaClass.dateSeleccionada = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
        myTorlezaClass.ConsultaLimites();

        // The lambda's view parameter hides the field of the same name. The fields used inside it
        // still refer to this fragment.
        calender.setOnDateChangeListener((view, year, month, dayOfMonth) -> {

            inicio = true;
            // CalendarView months start at 0, hence month + 1. Example: dayOfMonth 5 and month 3
            // give diaX "05" and mesX "04", while date_view later shows the unpadded "5-4-"
            // followed by the year.
            String diaX = String.format("%02d", dayOfMonth);
            String mesX = String.format("%02d", month + 1);
            String date = dayOfMonth + "-" + (month + 1) + "-" + year;
            TorlezaClass.selectedDate = String.valueOf(mesX + "/" + diaX + "/" + year);
            String day1 = String.valueOf(dayOfMonth);

            // Day of week of the selected date
            Calendar cal1 = new GregorianCalendar(year, month, dayOfMonth);
            // SelectDate becomes midnight of the tapped day, so daysBetween in ConsultaLimites
            // counts whole days to it.
            TorlezaClass.SelectDate = cal1.getTime();

            // Same day-of-week numbering as in onCreateView, so getCapacity matches shifts for the
            // tapped day.
            switch (cal1.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    myTorlezaClass.showtoastshort("Sunday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(1);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.MONDAY:
                    myTorlezaClass.showtoastshort("Monday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(2);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.TUESDAY:
                    myTorlezaClass.showtoastshort("Tuesday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(3);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.WEDNESDAY:
                    myTorlezaClass.showtoastshort("Wednesday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(4);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.THURSDAY:
                    myTorlezaClass.showtoastshort("Thursday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(5);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.FRIDAY:
                    myTorlezaClass.showtoastshort("Friday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(6);
                    TorlezaClass.SelectDay = day1;
                    break;
                case Calendar.SATURDAY:
                    myTorlezaClass.showtoastshort("Saturday " + TorlezaClass.selectedDate);
                    day1 = String.valueOf(7);
                    TorlezaClass.SelectDay = day1;
                    break;
            }

            if (TorlezaClass.activityTypeID.equals("1")) {
                myTorlezaClass.setupTexto(txtTituloReservaciones, "Reservations for " + TorlezaClass.selectedDate);
            } else {
                myTorlezaClass.setupTexto(txtTituloReservaciones, "My Reservations on " + TorlezaClass.selectedDate);
            }

            // When the month and year match what is loaded, the lists are rebuilt from the local
            // table. A different month sets dateReservation to that month and asks
            // TorlezaClass.ConsultaFacilities to reload. mesactual and anoactual are then
            // updated, so later taps in that month read locally.
            if (mesactual.equals(mesX) && anoactual.equals(String.valueOf(year))) {

                    reservaciones(String.valueOf(year), mesX, diaX);
                    onlistviewreservationsall(String.valueOf(year), mesX, diaX);
                    onlistviewreservations();
            } else {
                TorlezaClass.dateReservation = String.valueOf(year) + mesX + "000000";
                // The lists are rebuilt right after this call from whatever FACILITIES holds at
                // that moment.
                myTorlezaClass.ConsultaFacilities();
                mesactual = mesX;
                anoactual = String.valueOf(year);
                reservaciones(String.valueOf(year), mesX, diaX);
                onlistviewreservationsall(String.valueOf(year), mesX, diaX);
                onlistviewreservations();
            }
            // Set after the lists are rebuilt, and just before TorlezaClass.ConsultaLimites reads
            // it for the tapped day.
            TorlezaClass.dateSeleccionada = String.valueOf(year) + mesX + diaX + "0000";
            myTorlezaClass.ConsultaLimites();
            date_view.setText(date);
        });

        return view;
    }

    /**
     * Negative positions are ignored, so TorlezaClass.mypos keeps its previous value.
     */
    private void fijarposition(int position) {

        if (position > -1) {
            TorlezaClass.mypos = position;
        }
    }

    /**
     * Moves the shared cursor TorlezaClass.myrs to the tapped row (-1 means the first row) and
     * copies its reservation fields into statics. The column indexes follow the select list in
     * onlistviewreservationsall: 0 is reservationID, 1 recurrenceID and 10 fromm, so reordering
     * that list breaks this method. If the move fails, the getString calls throw.
     */
    private void fijarpositionreserv(int position) {

        if (position==-1) {
            TorlezaClass.myrs.moveToFirst();
        } else {
            TorlezaClass.myrs.moveToPosition(position);
        }

        Cursor myrs = TorlezaClass.myrs;
        // pcli records the row the cursor actually sits on after the move.
        TorlezaClass.pcli = myrs.getPosition();
        TorlezaClass.reservationID = myrs.getString(0);
        TorlezaClass.reservation_recurrenceID = myrs.getString(1);
        TorlezaClass.reserfrom=myrs.getString(10);

    }

    /**
     * Adds up the capacity of every lshifts entry of the facility whose dayNum equals SelectDay.
     * TotalHoras ends up with the horas of the last matching shift, not a sum. With no match, both Capacity and
     * TotalHoras stay 0. A non-numeric capacity or horas makes Integer.valueOf throw.
     */
    public void getCapacity(String facilityID) {

        Integer Capacidad = 0;
        TorlezaClass.TotalHoras=0;

        for (int x = 0; x < TorlezaClass.lshifts.size(); x++) {
            String horas = TorlezaClass.lshifts.get(x).get("horas");
            String capacity = TorlezaClass.lshifts.get(x).get("capacity");
            // dayNum is compared as a string with SelectDay, for example "2" for Monday. Example:
            // two Monday shifts of the facility with capacity 4 and 6 give Capacity 10, and
            // TotalHoras takes the horas of whichever of them comes later in lshifts.
            if (TorlezaClass.lshifts.get(x).get("dayNum").equals(TorlezaClass.SelectDay)) {
                if (TorlezaClass.lshifts.get(x).get("facilityID").equals(facilityID)) {
                    Capacidad += Integer.valueOf(capacity);
                    TorlezaClass.TotalHoras = Integer.valueOf(horas);
                }
            }
        }

        TorlezaClass.Capacity= Capacidad;
    }

    /**
     * Sums column 15 (horas, the minutes stored per reservation) over the rows of
     * TorlezaClass.myrs whose column 3 (facilityID) matches. An empty cursor leaves
     * HorasOcupadas at 0. The cursor is left past its last row, so any caller that needs a
     * particular row must move it again, as fijarpositionreserv does.
     */
    public void getCapacityHour(String facilityID) {

        TorlezaClass.HorasOcupadas =0;

        if (TorlezaClass.myrs.getCount() > 0) {
            if (TorlezaClass.myrs.moveToFirst()) {
                do {

                    if (TorlezaClass.myrs.getString(3).equals(facilityID)) {
                        // Example: two rows of the facility with horas 60 and 90 give
                        // HorasOcupadas 150. The cursor holds only the rows chosen by the last
                        // onlistviewreservationsall call.
                        TorlezaClass.HorasOcupadas = TorlezaClass.HorasOcupadas + TorlezaClass.myrs.getInt(15);
                    }
                } while (TorlezaClass.myrs.moveToNext());
            }
        }

    }

    /**
     * Returns the current moment with its time of day. Callers that count days pass it through
     * daysBetween, which truncates it.
     */
    public Date getDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        Date currentTime = Calendar.getInstance().getTime();

        return  currentTime;
    }

    /**
     * Counts the reservations on the given month and day, without a year condition and for every
     * user, into Reservas. The facility list compares that count with capacity.
     */
    public void reservaciones(String ano, String mes, String dia) {

        String sqldb = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? order by fromm desc";
        myTorlezaClass.opendb();
        // changeCursor(null) detaches the list from the shared cursor and closes it, before myrs
        // is pointed at a new cursor.
        if (lv.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);
        // This cursor is used here only for its count. The next onlistviewreservationsall call
        // closes it and replaces myrs.
        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sqldb, new String[]{String.valueOf(mes), String.valueOf(dia)});
        TorlezaClass.Reservas = TorlezaClass.myrs.getCount();
        myTorlezaClass.closedb();
    }

    /**
     * Adds dias days, or subtracts them when dias is negative, and keeps the time of day.
     * DAY_OF_YEAR rolls across month and year ends. Example: 3 days after the 29th of a 30-day
     * month gives the 2nd of the next month.
     */
    public Date sumarRestarDiasFecha(Date fecha, int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.add(Calendar.DAY_OF_YEAR, dias);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        return calendar.getTime();
    }

    /**
     * For activity type "1", this lists every reservation on that month, day and year. Other types
     * list only the current user's on that month and day. The newest start time comes first. The
     * adapter and fijarpositionreserv share TorlezaClass.myrs, so list positions are cursor
     * positions.
     */
    public void onlistviewreservationsall(String ano, String mes, String dia) {

        String sqlc = "";
        String[] args;

        if (TorlezaClass.activityTypeID.equals("1")) {
            sqlc = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? and year=? order by fromm desc";
            args = new String[]{String.valueOf(mes), String.valueOf(dia), String.valueOf(ano)};
        } else {
            sqlc = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? and userID=? order by fromm desc";
            args = new String[]{String.valueOf(mes), String.valueOf(dia), String.valueOf(TorlezaClass.UserID)};
        }

        myTorlezaClass.opendb();
        // Closes the previous shared cursor, including the one reservaciones opened, before
        // replacing it. The new cursor stays open after closedb, because the adapter reads from
        // it.
        if (TorlezaClass.myrs != null) TorlezaClass.myrs.close();
        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sqlc, args);

        // Binds _id (reservationID), activity, facility, to_ (the time range text), activityID and
        // userID to the row's text views. from_ is not shown.
        SimpleCursorAdapter adapter = new SpecialAdapterall(
                getContext(),
                R.layout.list_reservationsxday,
                TorlezaClass.myrs,
                new String[]{"_id", "activity", "facility", "to_", "activityID", "userID"},
                new int[]{R.id.txt_reservationID, R.id.txt_activity, R.id.txt_facility, R.id.txt_until, R.id.txt_activityID, R.id.txt_userID}
        );

        // Because this binder returns false for every column, SimpleCursorAdapter's default text
        // binding applies throughout.
        adapter.setViewBinder(myViewBinder2);
        lv.setAdapter(adapter);
        myTorlezaClass.closedb();
    }

    /**
     * Extra setup runs for every row, new or recycled, so a recycled row gets the text,
     * delete-button visibility and click handler of the row it now shows.
     */
    public class SpecialAdapterall extends SimpleCursorAdapter {

        public SpecialAdapterall(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // super binds the cursor row at this position into a new or recycled view. The code
            // below reads the texts it has just set.
            View v = super.getView(position, convertView, parent);
            final Integer finalPos=position;

            if(convertView==null){

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_reservationsxday, null, true);
            }
                TextView lblUserID = (TextView) v.findViewById(R.id.txt_userID);
                TextView lblFechaHora= (TextView) v.findViewById(R.id.txt_requestID);
                TextView lblActivity = (TextView) v.findViewById(R.id.txt_activity);
                TextView lblFacility = (TextView) v.findViewById(R.id.txt_facility);
                ImageButton imageButton = (ImageButton) v.findViewById(R.id.imageButton);
                TextView txtUndo = (TextView) v.findViewById(R.id.txt_undo);
                final FrameLayout  lytContainer = (FrameLayout) v.findViewById(R.id.lyt_container);

                String activity=lblActivity.getText().toString();

                myTorlezaClass.setupTexto(lblFacility, lblActivity.getText().toString());
                String facility=lblFacility.getText().toString();
                String texto=activity + " - " + facility;

                myTorlezaClass.setupTexto(lblActivity, texto);

                // The delete button is shown only on rows whose userID text equals the signed-in
                // UserID, and hidden on all others.
                if(lblUserID.getText().toString().equals(TorlezaClass.UserID)){
                    imageButton.setVisibility(View.VISIBLE);
                    lytContainer.setBackgroundColor(R.drawable.esquinas_redondeadas_white);

                } else{
                    imageButton.setVisibility(View.INVISIBLE);
                }


                // The handler is attached on every bind, so a recycled row deletes the reservation
                // it currently shows, not the one it showed before.
                imageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder vertilertbuilder;
                        vertilertbuilder = new AlertDialog.Builder(getContext());
                        vertilertbuilder.setMessage("Are you sure you wish to remove this reservation?")
                                .setCancelable(false)
                                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Moves the shared cursor to this row and copies
                                        // reservationID, recurrenceID and the raw start time into
                                        // statics before they are read below.
                                        fijarpositionreserv(finalPos);

                                        // The first 8 characters of the start are its year, month
                                        // and day, and characters 8-10 are its hour. Example: a
                                        // reservation today starting at hour 9 is refused when the
                                        // current hour is 10, while one starting at hour 10 is
                                        // allowed because the test is strict.
                                        Integer horaActual=Integer.valueOf(myTorlezaClass.getHour());
                                        String reser=TorlezaClass.reserfrom;
                                        String FechaReservation= reser.substring(0,8);
                                        Integer horafrom = Integer.valueOf(reser.substring(8,10));
                                        String ahoraa= String.valueOf(myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay());

                                        // Reservations of today whose start hour has passed cannot be removed
                                        if ((FechaReservation.equals(ahoraa))&&(horafrom<horaActual)){

                                            myTorlezaClass.showalert("Reservations", myTorlezaClass.consultaresource("4497"));
                                        }else {

                                            // Runs after fijarpositionreserv has set the
                                            // reservation statics. Consultafac then reloads the
                                            // month so that both lists reflect the change.
                                            myTorlezaClass.DeleteReservations2();
                                            Consultafac();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }

                                });
                        // The dialog cannot be dismissed by tapping outside it or pressing back;
                        // only Yes or No closes it.
                        final AlertDialog alert = vertilertbuilder.create();
                        alert.show();

                    }
                });

            return v;

        }
    }

    /**
     * Returning false leaves every column to SimpleCursorAdapter's default binding.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
            return false;
        }
    };

    /**
     * Returning false leaves every value to SimpleAdapter's default binding.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String arg2) {
            return false;
        }


    };

    /**
     * Shows one row per TorlezaClass.Activitie entry, mapping facilityID and facility to the row's
     * text views. Its rows read TorlezaClass.myrs and Reservas, which must already hold the chosen
     * day.
     */
    public void onlistviewreservations() {

        SimpleAdapter adapter = new SpecialAdapter5(
                getContext(),
                TorlezaClass.Activitie,
                R.layout.list_facilities,
                new String[] {"facilityID","facility"},
                new int[] {R.id.txt_facilityID, R.id.txt_facility }
        );

        adapter.setViewBinder(myViewBinder);
        lvfacilities.setAdapter(adapter);
    }

    /**
     * Builds one row per Activitie entry, so a row's position is its index in Activitie, which the
     * reserve click relies on. Availability is worked out each time a row is bound.
     */
    public class SpecialAdapter5 extends SimpleAdapter {
        public SpecialAdapter5(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {



            // super binds the facilityID and facility of the Activitie entry at this position. The
            // code below reads the facilityID back from the view.
            View v = super.getView(position, convertView, parent);
            final Integer finalPos=position;

            if(convertView==null){

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_facilities, null, true);
            }

                TextView lblFacility = (TextView) v.findViewById(R.id.txt_facility);
                TextView lblFacilityID = (TextView) v.findViewById(R.id.txt_facilityID);
                TextView txtReserva = (TextView) v.findViewById(R.id.txtReserva);
                Button btn = (Button)v.findViewById(R.id.btn_reserve);

                myTorlezaClass.setupTexto(lblFacility, lblFacility.getText().toString());
                myTorlezaClass.setupButton(btn, myTorlezaClass.consultaresource("4444"));

                // Both calls overwrite the shared statics Capacity, TotalHoras and HorasOcupadas
                // for this row, so after the list has drawn they hold the values of the last bound
                // row. getCapacityHour also leaves the shared cursor past its last row.
                getCapacity(lblFacilityID.getText().toString());
                getCapacityHour(lblFacilityID.getText().toString());

                // Type "1" compares booked minutes with the shift's minutes. Example: TotalHoras
                // 120 with HorasOcupadas 105 shows the button, and 120 hides it. With no shift for
                // that day TotalHoras is 0, so no booking fits.
                if (TorlezaClass.activityTypeID.equals("1")){
                    if (TorlezaClass.HorasOcupadas < TorlezaClass.TotalHoras) {
                        btn.setVisibility(View.VISIBLE);
                        txtReserva.setVisibility(View.GONE);

                    } else {
                        btn.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        myTorlezaClass.setupTexto(txtReserva,"No Availability on " + TorlezaClass.selectedDate);
                    }

                } else {
                    // Other types compare Reservas, which counts every reservation on that month
                    // and day across all facilities, with this facility's capacity. Example:
                    // Capacity 10 with Reservas 9 shows the button, and Reservas 10 hides it.
                    if (TorlezaClass.Capacity == 0) {
                        btn.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        myTorlezaClass.setupTexto(txtReserva,"No Availability on " + TorlezaClass.selectedDate);
                    } else {
                        if (TorlezaClass.Reservas < TorlezaClass.Capacity) {
                            btn.setVisibility(View.VISIBLE);
                            txtReserva.setVisibility(View.GONE);
                        } else {
                            btn.setVisibility(View.GONE);
                            txtReserva.setVisibility(View.VISIBLE);
                            myTorlezaClass.setupTexto(txtReserva,"No Availability on " + TorlezaClass.selectedDate);
                        }
                    }
                }

                final LinearLayout lyfondo = (LinearLayout) v.findViewById(R.id.lyfondo);

                // Facility picture, falling back to the activity picture
                String url = String.format("%sgraphics/activities/F-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, lblFacilityID.getText().toString());
                // Each try-with-resources closes its stream. Any IOException or RuntimeException
                // on the facility picture falls back to the activity picture, and if both fail the
                // layout's own background stays. The download runs every time a row is bound.
                try (InputStream is = new URL(url).openConnection().getInputStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    lyfondo.setBackgroundDrawable(new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(bmp)));
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    String url2 = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);
                    try (InputStream is2 = new URL(url2).openConnection().getInputStream()) {
                        Bitmap bmp2 = BitmapFactory.decodeStream(is2);
                        lyfondo.setBackgroundDrawable(new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(bmp2)));
                    } catch (IOException | RuntimeException e2) {
                        e2.printStackTrace();
                    }
                }


                // The click reads the Activitie entry at this row's position, which works because
                // the adapter was built from that same list in that order.
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (inicio) {
                            TorlezaClass.facility = TorlezaClass.Activitie.get(finalPos).get("facility");
                            TorlezaClass.facilityID = TorlezaClass.Activitie.get(finalPos).get("facilityID");

                            // The limits are checked for the tapped facility on the selected day.
                            // notes is copied and the request screen opened only when every rule
                            // passes; otherwise ConsultaLimites has already shown an alert.
                            if (ConsultaLimites(TorlezaClass.facilityID)) {
                                TorlezaClass.notes = TorlezaClass.Activitie.get(finalPos).get("notes");
                                replaceFragment(ActivitiesRequestFragment.class.getName(), "ActivitiesRequest");
                            }

                        } else {
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "Please select the day you want to reserve");
                        }

                    }
                });

            return v;
        }
    }

    public interface OnItemTouchListener {
        /**
         * handle CardView taps.
         *
         * @param view     View that was tapped
         * @param position position in Adapter
         */
        void onCardViewTap(View view, int position);

        /**
         * handle CardView button one taps.
         *
         * @param view     View that was tapped
         * @param position position in Adapter
         */
        void onButton1Click(View view, int position);

        /**
         * handle CardView button two taps.
         *
         * @param view     View that was tapped
         * @param position position in Adapter
         */
        void onButton2Click(View view, int position);
    }

}
