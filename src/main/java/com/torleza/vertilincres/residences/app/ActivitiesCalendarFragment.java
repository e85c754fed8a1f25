/*
 * Shows a month calendar for one activity with two lists: the facilities that can be reserved, and
 * the reservations stored for the selected day. onCreateView binds the views and titles, then
 * calls Consultafac. Consultafac fetches a month of reservations as XML through Retrofit and
 * rewrites the local FACILITIES table. When the response arrives it rebuilds both lists by calling
 * reservaciones, onlistviewreservationsall and onlistviewreservations in that order. A day click
 * stores the chosen date in static TorlezaClass fields and runs the same three calls; state is
 * shared mainly through those statics, above all the cursor TorlezaClass.myrs, which backs the
 * reservation list and is also read for capacity totals and for cancelling. The reserve button
 * runs ConsultaLimites before swapping in ActivitiesRequestFragment, and the cancel button deletes
 * a reservation and reloads the month.
 */
package com.torleza.vertilincres.residences.app;

import com.applandeo.materialcalendarview.listeners.OnCalendarPageChangeListener;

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

import com.applandeo.materialcalendarview.CalendarView;
import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemReservation;
import com.torleza.vertilincres.residences.app.entities.mainReservationActivities;
import com.torleza.vertilincres.residences.app.util.DrawableUtils;

import okhttp3.ResponseBody;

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

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.applandeo.materialcalendarview.EventDay;

/**
 * Fragment whose fields hold the views found in onCreateView and the month last loaded. The lists
 * and limit checks read and write static fields of TorlezaClass, so any two instances of this
 * fragment share that data.
 */
public class ActivitiesCalendarFragment extends Fragment {

    private ProgressDialog dialog;
    private Handler handler;

    ListView lv;
    ListView lvfacilities;
    /**
     * Helper instance used for resources, styling, alerts and database access. mesactual and
     * anoactual read it while the fragment is constructed, which works because Java runs field
     * initialisers in textual order.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Month and year currently treated as loaded. onDayClick compares them as strings with its
     * two-digit Month and its Year; on a mismatch it requests the new month and moves both fields
     * to it.
     */
    String mesactual = myTorlezaClass.getMonth();
    String anoactual = myTorlezaClass.getYear();
    Button btn_reservation, btn_documents;
    /**
     * Gate checked by the reserve button. Every assignment in this class, the initial value
     * included, sets it to true.
     */
    Boolean inicio = true;
    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;
    /**
     * Row position of the last long-pressed reservation row, kept static so it outlives this
     * instance.
     */
    public static int mypos = -1;
    /**
     * Root view returned by onCreateView; the long-click handler registers and opens the context
     * menu on this view rather than on the pressed row.
     */
    View view;
    TextView date_view,txtTituloReservaciones,lbltitulo;

    /**
     * Callback contract for a card tap and two row buttons, each receiving the tapped view and its
     * list position.
     */
    public interface OnItemTouchListener {
        public void onCardViewTap(View view, int position);

        public void onButton1Click(View view, int position);

        public void onButton2Click(View view, int position);
    }

    /**
     * Long-press handler. It stores the position in mypos and, through fijarposition, in
     * TorlezaClass.mypos, then shows the context menu. Returning true consumes the press, so no
     * ordinary item click follows it.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
            mypos = position;
            fijarposition(position);
            // Registering first makes onCreateContextMenu below fill the menu when openContextMenu
            // shows it for the same root view.
            registerForContextMenu(ActivitiesCalendarFragment.this.view);
            getActivity().openContextMenu(ActivitiesCalendarFragment.this.view);
            return true;
        }
    };




    /**
     * Fills the menu opened by the long-click handler from R.menu.context_menu, using the
     * activity's inflater.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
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
     * Positions the shared cursor TorlezaClass.myrs on a list row and copies that row's ids and
     * start time into the globals read by the cancel flow. A position of -1 selects the first row.
     * The cursor must have rows, or the getString calls fail.
     */
    private void fijarpositionreserv(int position) {
        if (position == -1) {
            TorlezaClass.myrs.moveToFirst();
        } else {
            TorlezaClass.myrs.moveToPosition(position);
        }
        // Column indexes follow the query in onlistviewreservationsall: 0 is _id (the
        // reservationID), 1 is recurrenceID and 10 is fromm, the start as yyyyMMddHHmm text that
        // the cancel check slices.
        TorlezaClass.pcli = TorlezaClass.myrs.getPosition();
        TorlezaClass.reservationID = TorlezaClass.myrs.getString(0);
        TorlezaClass.reservation_recurrenceID = TorlezaClass.myrs.getString(1);
        TorlezaClass.reserfrom = TorlezaClass.myrs.getString(10);
    }

    /**
     * Returns a new Calendar for the same day at 00:00:00.000 in the default time zone, so
     * comparisons built on it ignore the time of day.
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
     * Wraps a Date in a Calendar in the default time zone, time of day unchanged.
     */
    public static Calendar toCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Counts whole days by stepping the truncated first date forward one day at a time until it is
     * no longer before the truncated second date. The result is never negative: a second date on
     * or before the first gives 0. Example: 03/30 23:00 and 04/02 01:00 truncate to 03/30 and
     * 04/02, so the loop runs three times and returns 3.
     */
    public static long daysBetween(Date one, Date two) {
        long difference2=0;
        Calendar cd1 = getDatePart(one);
        Calendar cd2 = getDatePart(two);
        while (cd1.before(cd2)) {
            cd1.add(Calendar.DAY_OF_MONTH, 1);
            difference2++;
        }

        return difference2;
    }

    /**
     * Takes a 1-based month. The day is set to 1 first, so a current date such as the 31st cannot
     * spill into the following month once the month changes. Example: mes 2 with year 2024 gives
     * 29, and mes 4 gives 30.
     */
    public static  int getDiasEnMes(int mes,int year) {
        int dias=0;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH,mes - 1);
        dias = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        return dias;
    }

    /**
     * Builds the screen in a set order. Views and titles are bound, Consultafac queues the month
     * load, and then today is stored as the selected date and the calendar is configured. The
     * lists therefore fill only when the response arrives, after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myTorlezaClass.miact=getActivity();
        // TorlezaClass.dashboard must be "0" to "3": the first three share the default layout and
        // "3" uses the white one. Any other value inflates nothing and leaves view as it was
        // before the lookups below.
        switch (TorlezaClass.dashboard) {
            case "0":
            case "1":
            case "2":
                view = inflater.inflate(R.layout.activitiescalendar_fragment, container, false);
                break;
            case "3":
                view = inflater.inflate(R.layout.activitiescalendar_fragmentwhite, container, false);
                break;
        }
        lv = view.findViewById(R.id.lv_reservation);
        lvfacilities = view.findViewById(R.id.lv_facilities);

        // Records this screen as the active module in shared state.
        TorlezaClass.ModuloActivo="ActivitiesCalendarFragment";

        ImageView backimage=new ImageView(getContext());

        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        txtTituloReservaciones = (TextView) view.findViewById(R.id.txtTituloReservaciones);
        lbltitulo=(TextView) view.findViewById(R.id.lbltitulo);
        try
        {
            // Downloads the background from PROJECT_URL plus mobile/graphics/backgrounds/ and
            // background3Content, blocking until the stream is read. On an IOException the trace
            // is printed and the layout keeps its own background.
            InputStream is = new URL(String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL, TorlezaClass.background3Content)).openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            BitmapDrawable bit=new BitmapDrawable(getResources(),bitmap);
            mConstraintLayout.setBackgroundDrawable(bit);

        }
        catch(java.io.IOException e) {
            e.printStackTrace();
        }

        // Titles come from consultaresource codes. Type "1" is treated as reservations and every
        // other type as requests. The date shown is TorlezaClass.selectedDate as it stands here,
        // before the assignment further down sets it to today.
        myTorlezaClass.setupTitulo(lbltitulo,myTorlezaClass.consultaresource("22105"));
        if (TorlezaClass.activityTypeID.equals("1")) //reservations
        {
            myTorlezaClass.setupTitulo(txtTituloReservaciones,myTorlezaClass.consultaresource("1611")+" for "+TorlezaClass.selectedDate);
        }
        else // request
        {
            myTorlezaClass.setupTitulo(txtTituloReservaciones,myTorlezaClass.consultaresource("4400")+" on "+TorlezaClass.selectedDate);
        }

        velo=(ConstraintLayout) view.findViewById(R.id.velo);
        // The velo overlay is hidden only when velo3Content is exactly "0"; any other value shows
        // it.
        if(TorlezaClass.velo3Content.equals("0"))
        {
            velo.setVisibility(View.GONE);
        }
        else
        {
            velo.setVisibility(View.VISIBLE);
        }

        // Queues the load of the month in dateReservation. Its callback fills FACILITIES and
        // rebuilds both lists later, on the main thread where Retrofit delivers callbacks on
        // Android.
        Consultafac();

        date_view = (TextView) view.findViewById(R.id.date_view);

        // Today is the starting selection. SelectDate keeps the current time of day, and
        // selectedDate is the helper's month/day/year text.
        TorlezaClass.SelectDate=getDate();
        TorlezaClass.selectedDate = myTorlezaClass.getMonth()+"/"+ myTorlezaClass.getDay()+"/"+ myTorlezaClass.getYear();
        // mydate is today at midnight. GregorianCalendar months are 0-based, so month 3 from
        // getMes becomes index 2.
        final Calendar mydate = new GregorianCalendar(myTorlezaClass.getAno(), myTorlezaClass.getMes()-1, myTorlezaClass.getDia());

        final CalendarView calendarView = view.findViewById(R.id.calendarView);
        // After paging forward, shift-based activities (type "6") with shifts loaded get their
        // disabled days rebuilt. The page date is copied into a fresh GregorianCalendar and passed
        // to getDisabledDays as the cutoff.
        calendarView.setOnForwardPageChangeListener(new OnCalendarPageChangeListener() {
            @Override public void onChange() {
                if(TorlezaClass.activityTypeID.equals("6"))
                {
                    if(TorlezaClass.lshifts.size()>0)
                    {
                        calendarView.setDisabledDays(getDisabledDays(new GregorianCalendar(calendarView.getCurrentPageDate().get(Calendar.YEAR),
                                calendarView.getCurrentPageDate().get(Calendar.MONTH),calendarView.getCurrentPageDate().get(Calendar.DAY_OF_MONTH))));
                    }
                }
            }
        });

        // Same rebuild when paging back, so both directions keep the disabled days in step with
        // the month on screen.
        calendarView.setOnPreviousPageChangeListener(new OnCalendarPageChangeListener() {
            @Override public void onChange() {
                if(TorlezaClass.activityTypeID.equals("6"))
                {
                    if(TorlezaClass.lshifts.size()>0)
                    {
                        calendarView.setDisabledDays(getDisabledDays(new GregorianCalendar(calendarView.getCurrentPageDate().get(Calendar.YEAR),
                                calendarView.getCurrentPageDate().get(Calendar.MONTH),calendarView.getCurrentPageDate().get(Calendar.DAY_OF_MONTH))));
                    }
                }
            }
        });
        // Puts the three-dot indicator on today.
        List<EventDay> events = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Add events to calendar
        events.add(new EventDay(calendar, DrawableUtils.getThreeDots(getContext())));
        calendarView.setEvents(events);
        // Unlike the page listeners, this first setup disables days whenever shifts are loaded,
        // whatever the activity type. It passes today as the cutoff, so the earlier days of this
        // month are disabled.
        if(TorlezaClass.lshifts.size()>0)
        {
            calendarView.setDisabledDays(getDisabledDays(mydate));
        }
        // Day click: stores the new selection in TorlezaClass, refreshes the title and lists, and
        // updates the date used by the limits query. Example for 5 March 2024: Day "05", Month
        // "03", selectedDate "03/05/2024", the local text "5-3-2024" for date_view, and
        // dateSeleccionada "202403050000".
        calendarView.setOnDayClickListener(new com.applandeo.materialcalendarview.listeners.OnDayClickListener() {
            @Override public void onDayClick(EventDay dayClicked) {

                Calendar clickedDayCalendar = dayClicked.getCalendar();
                // A new single-item list replaces every earlier indicator, so only the clicked day
                // shows the dots.
                List<EventDay> events = new ArrayList<>();
                Calendar mydate = dayClicked.getCalendar();
                events.add(new EventDay(mydate, DrawableUtils.getThreeDots(getContext())));
                calendarView.setEvents(events);
                // Re-arms the reserve button's gate after each selection.
                inicio=true;
                String Day = String.format("%02d",clickedDayCalendar.get(Calendar.DAY_OF_MONTH));
                String Month = String.format("%02d",(clickedDayCalendar.get(Calendar.MONTH)+1));
                String Year = String.valueOf(clickedDayCalendar.get(Calendar.YEAR));
                // Local, unpadded day-month-year text used only for date_view. The shared
                // selectedDate below is padded month/day/year.
                String selectedDate = (clickedDayCalendar.get(Calendar.DAY_OF_MONTH)) + "-" +(clickedDayCalendar.get(Calendar.MONTH)+1) + "-" + Year;
                TorlezaClass.selectedDate = Month + "/"+Day + "/" + Year;
                // ConsultaLimites measures the days from today to this value with daysBetween,
                // which truncates both dates to midnight.
                TorlezaClass.SelectDate=clickedDayCalendar.getTime();
                // SelectDay is the Calendar.DAY_OF_WEEK number as text, from Sunday "1" to
                // Saturday "7". getCapacity matches it against each shift's dayNum; a Wednesday,
                // for example, stores "4".
                switch(clickedDayCalendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        myTorlezaClass.showtoastshort("Monday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(2);
                        break;
                    case Calendar.TUESDAY:
                        myTorlezaClass.showtoastshort("Tuesday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(3);
                        break;
                    case Calendar.WEDNESDAY:
                        myTorlezaClass.showtoastshort("Wednesday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(4);
                        break;
                    case Calendar.THURSDAY:
                        myTorlezaClass.showtoastshort("Thursday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(5);
                        break;
                    case Calendar.FRIDAY:
                        myTorlezaClass.showtoastshort("Friday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(6);
                        break;
                    case Calendar.SATURDAY:
                        myTorlezaClass.showtoastshort("Saturday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(7);
                        break;
                    case Calendar.SUNDAY:
                        myTorlezaClass.showtoastshort("Sunday "+TorlezaClass.selectedDate);
                        TorlezaClass.SelectDay=String.valueOf(1);
                        break;
                }

                // Unlike onCreateView, these titles are fixed English strings rather than resource
                // lookups.
                if (TorlezaClass.activityTypeID.equals("1")) //reservations
                {
                    myTorlezaClass.setupTexto(txtTituloReservaciones,"Reservations for "+TorlezaClass.selectedDate);
                }
                else // request
                {
                    myTorlezaClass.setupTexto(txtTituloReservaciones,"My Reservations on "+TorlezaClass.selectedDate);
                }

                // Same month and year as loaded: the day's rows are queried again from FACILITIES
                // without reloading the month. The three calls must keep this order. reservaciones
                // sets the Reservas count, onlistviewreservationsall replaces myrs with the list
                // cursor, and onlistviewreservations then reads both while building facility rows.
                if (mesactual.equals(Month) && anoactual.equals(String.valueOf(Year))) {
                        reservaciones(String.valueOf(Year),Month,Day);
                        onlistviewreservationsall(String.valueOf(Year),Month,Day);
                        onlistviewreservations();
                }
                else
                {
                    // Another month: dateReservation becomes year and month followed by six zeros,
                    // for example "202404000000" for April 2024. ConsultaFacilities is run, and
                    // mesactual and anoactual move to the new month before the same three list
                    // calls.
                    TorlezaClass.dateReservation=Year+Month+"000000";
                    myTorlezaClass.ConsultaFacilities();
                    mesactual=Month;
                    anoactual=String.valueOf(Year);
                    reservaciones(String.valueOf(Year),Month,Day);
                    onlistviewreservationsall(String.valueOf(Year),Month,Day);
                    onlistviewreservations();
                }
                // dateSeleccionada is yyyyMMdd plus "0000". The ConsultaLimites called here is the
                // helper's no-argument method, not this class's one-argument check.
                TorlezaClass.dateSeleccionada= Year+Month+Day+"0000";
                myTorlezaClass.ConsultaLimites();
                date_view.setText(selectedDate);
            }

        });
        // The helper's ConsultaLimites runs here, before dateSeleccionada is set for today, and
        // again after that assignment.
        myTorlezaClass.ConsultaLimites();

        // Same weekday mapping as in onDayClick, applied to today so that SelectDay is valid
        // before any click.
        switch(mydate.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                myTorlezaClass.showtoastshort("Monday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(2);
                break;
            case Calendar.TUESDAY:
                myTorlezaClass.showtoastshort("Tuesday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(3);
                break;
            case Calendar.WEDNESDAY:
                myTorlezaClass.showtoastshort("Wednesday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(4);
                break;
            case Calendar.THURSDAY:
                myTorlezaClass.showtoastshort("Thursday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(5);
                break;
            case Calendar.FRIDAY:
                myTorlezaClass.showtoastshort("Friday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(6);
                break;
            case Calendar.SATURDAY:
                myTorlezaClass.showtoastshort("Saturday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(7);
                break;
            case Calendar.SUNDAY:
                myTorlezaClass.showtoastshort("Sunday "+TorlezaClass.selectedDate);
                TorlezaClass.SelectDay=String.valueOf(1);
                break;
        }
        TorlezaClass.dateSeleccionada=myTorlezaClass.getYear()+myTorlezaClass.getMonth()+myTorlezaClass.getDay()+("0000");
        myTorlezaClass.ConsultaLimites();
        return view;
    }

    /**
     * Checks the reservation rules for one facility against the counts in TorlezaClass.llimites
     * and the date in TorlezaClass.SelectDate. Returns true when every rule passes, or when no
     * Activitie row has this facilityID. Integer.valueOf throws if any limit field is missing or
     * not numeric. maxTimePermitted is stored as a side effect even when the check passes.
     */
    public boolean ConsultaLimites(String myfacilityID)
    {
        boolean resp=true;
        String msj = "";
        // Every Activitie row whose facilityID matches is checked. resp is not reset between rows,
        // so one failure keeps the result false.
        for (int i = 0; i < TorlezaClass.Activitie.size(); i++) { // limites de facility
            if (TorlezaClass.Activitie.get(i).get("facilityID").equals(myfacilityID))
            {
                // Four caps read from the activity row, where 0 means no cap. A count that equals
                // or passes a cap fails it: a cap of 2 with 2 active reservations fails.
                Integer Limite1=Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumReservationsByUnit"));
                Integer Limite2=Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumDailyReservationsByUnit"));
                Integer Limite3=Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumReservationsByUser"));
                Integer Limite4=Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxNumDailyReservationsByUser"));
                TorlezaClass.maxTimePermitted=Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxTimePermitted"));

                // Current counts are looked up only when at least one cap is set.
                if ((!(Limite1 == 0)) || (!(Limite2 == 0)) || (!(Limite3 == 0))||(!(Limite4 ==0))) // existe un series de limites, consulte limites
                {
                    int Limite1rs=0;
                    int Limite2rs=0;
                    int Limite3rs=0;
                    int Limite4rs=0;
                    // Counts come from each llimites row of the facility. Within a row, checks
                    // after a failure are skipped, so the message names the first cap hit in the
                    // order unit total, unit daily, user total, user daily.
                    for (int j = 0; j < TorlezaClass.llimites.size(); j++) { // limites de acttivity
                        if (TorlezaClass.llimites.get(j).get("facilityID").equals(myfacilityID)) {
                            Limite1rs=Integer.valueOf(TorlezaClass.llimites.get(j).get("activeReservationsByUnit"));
                            Limite2rs=Integer.valueOf(TorlezaClass.llimites.get(j).get("todayReservationsByUnit"));
                            Limite3rs=Integer.valueOf(TorlezaClass.llimites.get(j).get("activeReservationsByUser"));
                            Limite4rs=Integer.valueOf(TorlezaClass.llimites.get(j).get("todayReservationsByUser"));
                            if (Limite1 > 0)
                            {
                                if (Limite1 <= Limite1rs)
                                {
                                    msj=myTorlezaClass.consultaresource("4898");
                                    resp=false;

                                }
                            }
                            if (resp)
                            {
                                if (Limite2 > 0)
                                {
                                    if (Limite2 <= Limite2rs)
                                    {
                                        msj=myTorlezaClass.consultaresource("4899");
                                        resp=false;
                                    }
                                }
                            }
                            if (resp)
                            {
                                if (Limite3 > 0)
                                {
                                    if (Limite3 <= Limite3rs)
                                    {
                                        msj=myTorlezaClass.consultaresource("4900");
                                        resp=false;
                                    }
                                }
                            }
                            if (resp)
                            {
                                if (Limite4 > 0)
                                {
                                    if (Limite4 <= Limite4rs)
                                    {
                                        msj=myTorlezaClass.consultaresource("4901");
                                        resp=false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (resp)
                {
                    // minDaysInTheFuture: the selected day must be at least this many whole days
                    // after today. Example: minimum 3, today the 10th and selection the 12th gives
                    // daysBetween 2, so the check fails and the message shows the 13th, which is
                    // today plus 3.
                    int diasminf= Integer.valueOf(TorlezaClass.Activitie.get(i).get("minDaysInTheFuture"));

                    Date mydate2=getDate();
                    sumarRestarDiasFecha(mydate2,diasminf);
                    if ((diasminf > 0)&&(daysBetween(mydate2,TorlezaClass.SelectDate)<diasminf)) // minDaysInTheFuture
                    {
                        mydate2=sumarRestarDiasFecha(mydate2,diasminf);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        String strDate = dateFormat.format(mydate2);
                        // Resource 4614 is a template. <NEWLINE>, <DAYS> and <DATE> are replaced
                        // with a line break, the minimum and the earliest allowed date.
                        msj=myTorlezaClass.consultaresource("4614").replace("<NEWLINE>","\n").replace("<DAYS>",String.valueOf(diasminf)).replace("<DATE>",strDate);
                        resp=false;

                    }
                    if (resp)
                    {
                        // maxUntilDays: the selection may be at most this many days ahead.
                        // Example: with a maximum of 30, a day 31 days ahead fails and today plus
                        // 30 is shown as the last allowed date. mydate2 is still today here,
                        // because the minimum branch reassigns it only when it fails.
                        int diasmax= Integer.valueOf(TorlezaClass.Activitie.get(i).get("maxUntilDays"));
                        if ((diasmax > 0) && (daysBetween(mydate2,TorlezaClass.SelectDate) > diasmax)) // maxUntilDays
                        {
                            mydate2=sumarRestarDiasFecha(mydate2,diasmax);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            String strDate = dateFormat.format(mydate2);
                            msj=myTorlezaClass.consultaresource("4615").replace("<NEWLINE>","\n").replace("<DAYS>",String.valueOf(diasmax)).replace("<DATE>",strDate);
                            resp=false;

                        }
                    }
                }
                // Shows one alert for each matching row that ends false, using the message stored
                // most recently.
                if (!resp)
                {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, msj);
                }
            }
        }

        return resp;
    }

    /**
     * Adds dias days, or subtracts them when dias is negative, and lets Calendar roll over months
     * and years: 12/30/2023 plus 3 gives 01/02/2024. The time of day is kept.
     */
    public Date sumarRestarDiasFecha(Date fecha, int dias){

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.add(Calendar.DAY_OF_YEAR, dias); //minus number would decrement the days

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date strDate=calendar.getTime();
        return strDate;
    }

    /**
     * Returns the current date and time, neither formatted nor truncated.
     */
    public Date getDate()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date;
        return date=new Date();
    }

    /**
     * Loads one month of reservations for TorlezaClass.ActivityID into the local FACILITIES table,
     * then rebuilds the lists. It only queues the request and returns false at once; all the work
     * happens in the callback.
     */
    boolean Consultafac()
    {
        // An empty dateReservation defaults to the current month: year and month followed by six
        // zeros, the same form onDayClick uses.
        if (TorlezaClass.dateReservation.equals("")) // fecha de hoy
        {
            TorlezaClass.dateReservation=myTorlezaClass.getYear()+myTorlezaClass.getMonth()+"000000";
        }

        // Cleared as the request is queued, whatever the outcome of the request.
        TorlezaClass.lallreservation_facility.clear();
        // The query string sends userID=0. Each returned row carries its own userID, which later
        // decides who may cancel it.
        String url = String.format("%smodules/activities/getReservationsForApp.aspx?userID=0&date=%s&activityID=%s", TorlezaClass.PROJECT_URL,TorlezaClass.dateReservation, TorlezaClass.ActivityID);
        Call<ResponseBody> result=Globals.restAPI.getReservationActivities(url);
        result.enqueue(new Callback<ResponseBody>() {
            // Any exception, such as a null body from an error response or XML that cannot be
            // read, is printed and ends the callback before the lists are rebuilt.
            @Override
            public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
                try
                {
                    StringReader xml=new StringReader(r.body().string());
                    Serializer serializer = new Persister();
                    myTorlezaClass.opendb();
                    // The table is emptied before the XML is read, so a response that fails to
                    // parse leaves FACILITIES empty.
                    myTorlezaClass.db2.execSQL("DELETE FROM FACILITIES");

                    mainReservationActivities myresact=serializer.read(mainReservationActivities.class, xml, false);
                    // The parsed result is stored in Globals whatever its success flag.
                    Globals.globalMainReservationActivities=myresact;
                    // Rows are written only when success is 1 and items are present. Otherwise the
                    // table stays empty and the lists below are rebuilt with no rows.
                    if(myresact.success==1)
                    {
                        if (myresact.item!=null)
                        {
                            for(itemReservation myitem : myresact.item)
                            {
                                ContentValues newRow = new ContentValues();
                                newRow.put("reservationID",String.valueOf(myitem.reservationID));
                                newRow.put("recurrenceID",String.valueOf(myitem.recurrenceID));
                                newRow.put("activityID",String.valueOf(myitem.activityID));
                                newRow.put("facilityID",String.valueOf(myitem.facilityID));
                                newRow.put("userID",String.valueOf(myitem.userID));
                                // The activity column takes the description of the lliterales
                                // entry whose code matches. With several matches the last one
                                // wins, and with none the column is left out of the row.
                                for (int i = 0; i < TorlezaClass.lliterales.size(); i++) {
                                    if (TorlezaClass.lliterales.get(i).get("code").equals(String.valueOf(myitem.activity)))
                                    {
                                        newRow.put("activity", TorlezaClass.lliterales.get(i).get("description"));
                                    }
                                }
                                // from and to must be yyyyMMddHHmm text, or a substring or parse
                                // throws and stops the loop, leaving earlier rows inserted. horas
                                // is the length in minutes: "202403051430" to "202403051600" gives
                                // 16*60+0 - (14*60+30) = 90.
                                String from =String.valueOf(myitem.from);
                                String to =String.valueOf(myitem.to);
                                String vano = from.substring(0, 4);
                                String vmes = from.substring(4, 6);
                                String vdia = from.substring(6, 8);
                                Integer hhfrom = Integer.valueOf(from.substring(8, 10));
                                Integer hhto = Integer.valueOf(to.substring(8, 10));
                                Integer mmfrom = Integer.valueOf(from.substring(10, 12));
                                Integer mmto = Integer.valueOf(to.substring(10, 12));
                                String horas=String.valueOf(hhto*60+mmto-(hhfrom*60+mmfrom));
                                String vfrom,vto;
                                // Builds a 12-hour label by testing whether each hour is above 12.
                                // Hour 12 falls into the lower branches, where it is labelled PM.
                                // Example: 14:30 to 16:00 gives "From 02:30 PM until 04:00 PM",
                                // and 12:00 to 13:00 gives "From 12:00 PM until 01:00 PM".
                                if ((Double.valueOf(from.substring(8, 10)) > 12))
                                {
                                    if (Double.valueOf(to.substring(8, 10)) > 12)
                                    {
                                        vfrom="From "+ String.format("%02d",(hhfrom==12)?hhfrom:hhfrom-12)+":"+from.substring(10, 12)+" PM until "+ String.format("%02d",(hhto==12)?hhto:hhto-12)+":"+to.substring(10, 12)+" PM";
                                        // The date label is always taken from the start, as "On
                                        // MM/dd/yyyy"; for example "On 03/05/2024".
                                        vto="On "+from.substring(4, 6)+"/"+from.substring(6, 8)+"/"+from.substring(0, 4);
                                    }
                                    else
                                    {
                                        vfrom="From "+ String.format("%02d",Integer.valueOf(from.substring(8, 10))-12)+":"+from.substring(10, 12)+" PM until "+to.substring(8, 10)+":"+to.substring(10, 12)+" AM";
                                        vto="On "+from.substring(4, 6)+"/"+from.substring(6, 8)+"/"+from.substring(0, 4);
                                    }
                                }
                                else
                                {
                                    if (Double.valueOf(to.substring(8, 10)) > 12)
                                    {
                                        vfrom="From " +hhfrom+ ":"+from.substring(10, 12)+((hhfrom==12)?" PM":" AM")+" until " +String.format("%02d",(hhto==12)?hhto:hhto-12)+ ":"+to.substring(10, 12)+" PM";
                                        vto="On "+from.substring(4, 6)+"/"+from.substring(6, 8)+"/"+from.substring(0, 4);
                                    }
                                    else
                                    {
                                        vfrom="From "+ from.substring(8, 10)+":"+from.substring(10, 12)+((hhfrom==12)?" PM":" AM") +" until "+to.substring(8, 10)+":"+to.substring(10, 12)+ ((hhto==12)?" PM":" AM");
                                        vto="On "+from.substring(4, 6)+"/"+from.substring(6, 8)+"/"+from.substring(0, 4);
                                    }
                                }
                                newRow.put("year",vano);
                                newRow.put("month",vmes);
                                newRow.put("day",vdia);
                                newRow.put("facility",String.valueOf(myitem.facility));
                                // fromm and too keep the raw start and end strings. fromm sets the
                                // order of the list and gives the cancel check its start hour.
                                newRow.put("fromm",String.valueOf(myitem.from));
                                newRow.put("too",String.valueOf(myitem.to));
                                // from_ stores the date label and to_ stores the time range; the
                                // reservation list binds to_ into txt_until.
                                newRow.put("from_",vto);
                                newRow.put("to_",vfrom);
                                newRow.put("note",String.valueOf(myitem.note));
                                newRow.put("horas",horas);
                                myTorlezaClass.db2.insert("FACILITIES", null, newRow);
                                newRow.clear();
                            }
                        }
                    }
                    // The lists are rebuilt for the current date, not for
                    // TorlezaClass.selectedDate.
                    reservaciones(String.valueOf(myTorlezaClass.getYear()),myTorlezaClass.getMonth(),myTorlezaClass.getDay());
                    onlistviewreservationsall(myTorlezaClass.getYear(),myTorlezaClass.getMonth(),myTorlezaClass.getDay());
                    onlistviewreservations();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
            }
        });
        return false;
    }

    /**
     * Queries FACILITIES for a month and day, in any year and for any user, newest start first.
     * Only the row count is kept, in TorlezaClass.Reservas, for the capacity test of
     * non-reservation activities. onlistviewreservationsall must follow, because it closes and
     * replaces the cursor left in myrs.
     */
    public void reservaciones(String Year,String Month,String Day)
    {
        String sql = "";
        sql = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? order by fromm desc";

        myTorlezaClass.opendb();
        // changeCursor(null) detaches the list's current cursor and closes it, so the list stops
        // reading a cursor that is about to be replaced.
        if (lv.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) lv.getAdapter()).changeCursor(null);
        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sql, new String[]{String.valueOf(Month), String.valueOf(Day)});
        TorlezaClass.Reservas=TorlezaClass.myrs.getCount();
        myTorlezaClass.closedb();

    }

    /**
     * Facility rows backed by TorlezaClass.Activitie, so a list position is also an Activitie
     * index.
     */
    public class SpecialAdapter5 extends SimpleAdapter{
        public SpecialAdapter5(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to){
            super(context, items, resource, from, to);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Integer finalPos = position;
            View v = super.getView(position, convertView, parent);

            if(convertView == null){
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_facilities, null, true);
            }

                TextView txt_facility;
                TextView txt_facilityID;
                Button btn_reserve;
                TextView txtReserva;

                txt_facility = v.findViewById(R.id.txt_facility);
                txt_facilityID = v.findViewById(R.id.txt_facilityID);
                txtReserva = v.findViewById(R.id.txtReserva);
                btn_reserve = v.findViewById(R.id.btn_reserve);

                myTorlezaClass.setupTexto(txt_facility,txt_facility.getText().toString());
                myTorlezaClass.setupButton(btn_reserve,myTorlezaClass.consultaresource("4444"));

                // These calls write Capacity, TotalHoras and HorasOcupadas into shared fields that
                // the next lines read at once, so each row's totals hold only until the next
                // getView call.
                getCapacity(txt_facilityID.getText().toString());
                getCapacityHour(txt_facilityID.getText().toString());

                // Reservation activities compare HorasOcupadas, the sum of horas in myrs for this
                // facility, with TotalHoras from the shifts. For example, 120 available and 90
                // booked keeps the button.
                if  (TorlezaClass.activityTypeID.equals("1"))
                {
                    if (TorlezaClass.HorasOcupadas < TorlezaClass.TotalHoras) // disponibilidad
                    {
                        btn_reserve.setVisibility(View.VISIBLE);
                        txtReserva.setVisibility(View.GONE);
                    }
                    else
                    {
                        btn_reserve.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        myTorlezaClass.setupTexto(txtReserva,"No Availability on "+TorlezaClass.selectedDate);
                    }
                }
                else
                {
                    // Other activities are full when Capacity is 0, or when Reservas, the count of
                    // the day's rows across all facilities, has reached it: a capacity of 8 with 8
                    // rows hides the button.
                    if (TorlezaClass.Capacity==0) // sin disponibilidad
                    {
                        btn_reserve.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        myTorlezaClass.setupTexto(txtReserva,"No Availability on "+TorlezaClass.selectedDate);
                    }
                    else{
                        if (TorlezaClass.Reservas < TorlezaClass.Capacity) // disponibilidad
                        {
                            btn_reserve.setVisibility(View.VISIBLE);
                            txtReserva.setVisibility(View.GONE);
                        }
                        else
                        {
                            btn_reserve.setVisibility(View.GONE);
                            txtReserva.setVisibility(View.VISIBLE);
                            myTorlezaClass.setupTexto(txtReserva,"No Availability on "+TorlezaClass.selectedDate);
                        }
                    }
                }

                LinearLayout lyfondo = v.findViewById(R.id.lyfondo);

                // Tries the facility picture F-<facilityID>.jpg first. On an IOException it tries
                // the activity picture A-<ActivityID>.jpg. If both fail, the row keeps its layout
                // background. Each download runs inside getView and blocks until it finishes.
                String url = String.format("%sgraphics/activities/F-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, txt_facilityID.getText().toString());
                System.out.println("myUrl :"+url);
                try
                {
                    InputStream is = new URL(url).openConnection().getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    BitmapDrawable drawable=new BitmapDrawable(getResources(),TorlezaClass.getRoundBitmap(bitmap));
                    lyfondo.setBackgroundDrawable(drawable);
                }
                catch(java.io.IOException e) {
                    e.printStackTrace();
                    url = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);
                    try
                    {
                        InputStream is = new URL(url).openConnection().getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        BitmapDrawable drawable=new BitmapDrawable(getResources(),TorlezaClass.getRoundBitmap(bitmap));
                        lyfondo.setBackgroundDrawable(drawable);
                    }
                    catch(java.io.IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // finalPos indexes TorlezaClass.Activitie because this adapter's data list is that
                // same list. facility and facilityID are stored before the check, so they hold
                // this row even when it fails. notes is set and the screen changes only when every
                // limit passes; on a failure ConsultaLimites has already shown its alert.
                btn_reserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(inicio)
                        {
                            TorlezaClass.facility=TorlezaClass.Activitie.get(finalPos).get("facility");
                            TorlezaClass.facilityID=TorlezaClass.Activitie.get(finalPos).get("facilityID");
                            if(ConsultaLimites(TorlezaClass.facilityID))
                            {
                                TorlezaClass.notes=TorlezaClass.Activitie.get(finalPos).get("notes");
                                replaceFragment(ActivitiesRequestFragment.class.getName(),"ActivitiesRequest");
                            }
                        }
                        else
                        {
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,"Please select the day you want to reserve");
                        }
                    }
                });
            return v;
        }
    }

    /**
     * Reservation rows backed by TorlezaClass.myrs. A list position is a cursor row.
     */
    public class SpecialAdapterall extends SimpleCursorAdapter {

        public SpecialAdapterall(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Integer finalPos = position;
            View v = super.getView(position, convertView, parent);

            if(convertView == null){
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.list_reservationsxday, null,true);
            }

                TextView txt_userID;
                TextView txt_requestID;
                TextView txt_activity;
                TextView txt_facility;
                ImageButton btn_cancel;
                TextView txt_undo;
                FrameLayout cont;

                txt_userID = v.findViewById(R.id.txt_userID);
                txt_requestID = v.findViewById(R.id.txt_requestID);
                txt_activity = v.findViewById(R.id.txt_activity);
                txt_facility = v.findViewById(R.id.txt_facility);
                btn_cancel = v.findViewById(R.id.imageButton);
                txt_undo = v.findViewById(R.id.txt_undo);
                cont = v.findViewById(R.id.lyt_container);

                String val = txt_activity.getText().toString();
                myTorlezaClass.setupTexto(txt_facility,txt_activity.getText().toString());
                String facilityText = txt_facility.getText().toString();
                myTorlezaClass.setupTexto(txt_activity,val + " - "+ facilityText);

                // Ownership compares the row's userID text with TorlezaClass.UserID. INVISIBLE
                // keeps the button's space, so rows keep the same layout.
                if (txt_userID.getText().toString().equals(TorlezaClass.UserID))
                {
                    btn_cancel.setVisibility(View.VISIBLE);
                    cont.setBackgroundResource(R.drawable.esquinas_redondeadas_white);
                }
                else
                {
                    btn_cancel.setVisibility(View.INVISIBLE);
                }

                // Cancelling asks for confirmation first. setCancelable(false) means the dialog
                // closes only through its Yes or No button.
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Are you sure you wish to remove this reservation?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    // fijarpositionreserv moves myrs to this row, which matches
                                    // only while myrs is the cursor behind this list. A
                                    // reservation that starts today in an hour earlier than the
                                    // current one is refused: at 15 o'clock a 14:30 start is
                                    // refused and a 15:10 start is not. Only today's date is
                                    // compared.
                                    public void onClick(DialogInterface dialog, int id) {
                                        //cancel reservation
                                        fijarpositionreserv(finalPos);
                                        Integer horaactual=Integer.valueOf(myTorlezaClass.getHour());
                                        String parte1=TorlezaClass.reserfrom.substring(0,8);
                                        Integer parte2= Integer.valueOf(TorlezaClass.reserfrom.substring(8,10));
                                        if ((parte1.equals(myTorlezaClass.getYear()+myTorlezaClass.getMonth()+myTorlezaClass.getDay())&&(parte2<horaactual)))
                                        {
                                            myTorlezaClass.showalert("Reservations",myTorlezaClass.consultaresource("4497"));
                                        }
                                        else
                                        {
                                            // DeleteReservations2 runs after the globals for this
                                            // row have been set. Consultafac then reloads the
                                            // month and rebuilds both lists.
                                            myTorlezaClass.DeleteReservations2();
                                            Consultafac();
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
                });
            return v;
        }
    }

    /**
     * Returning false leaves every column to the adapter's default binding, so each text view just
     * receives its column's text.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View v, Cursor c, int columnIndex) {
            return false;
        }
    };

    /**
     * Reservation activities (type "1") list every user's rows for the exact day. Other types list
     * only the signed-in user's rows, matched on month, day and userID with no year.
     */
    public void onlistviewreservationsall(String Year,String Month,String Day)
    {
        String sql = "";
        String[] args;

        if(TorlezaClass.activityTypeID.equals("1")) //reservations
        {
            // CursorAdapter requires the _id alias. fromm is fixed-width yyyyMMddHHmm text, so
            // descending text order puts the latest start first.
            sql = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? and year=? order by fromm desc";
            args = new String[]{String.valueOf(Month), String.valueOf(Day), String.valueOf(Year)};
        }
        else //request
        {
            sql = "Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month=? and day=? and userID=? order by fromm desc";
            args = new String[]{String.valueOf(Month), String.valueOf(Day), String.valueOf(TorlezaClass.UserID)};
        }

        myTorlezaClass.opendb();
        // This replaces TorlezaClass.myrs, so after the calls in onDayClick and Consultafac the
        // shared cursor is the one behind lv. fijarpositionreserv() and getCapacityHour() rely on
        // this, so list position N is cursor row N.
        if (TorlezaClass.myrs != null) TorlezaClass.myrs.close();
        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sql, args);

        // The from columns map in order to the row views. userID lands in txt_userID, which
        // SpecialAdapterall reads for its ownership test.
        SimpleCursorAdapter adapter3 = new SpecialAdapterall(this.getContext(),R.layout.list_reservationsxday, TorlezaClass.myrs,
                new String[]{"_id","activity","facility","to_","activityID","userID"},
                new int[]{R.id.txt_reservationID,R.id.txt_activity,R.id.txt_facility,R.id.txt_until,R.id.txt_activityID,R.id.txt_userID}
        );

        adapter3.setViewBinder(myViewBinder2);
        lv.setAdapter(adapter3);
        myTorlezaClass.closedb();
    }

    /**
     * Builds the facility list directly over TorlezaClass.Activitie. It must run after
     * reservaciones and onlistviewreservationsall, because its rows read Reservas and myrs.
     */
    public void onlistviewreservations()
    {
        int[] to2 = { R.id.txt_facilityID,R.id.txt_facility};
        String[] from2 = { "facilityID","facility"};

        SimpleAdapter adapter2=new SpecialAdapter5(getContext(),TorlezaClass.Activitie,R.layout.list_facilities,from2,to2);

        adapter2.setViewBinder(myViewBinder);
        lvfacilities.setAdapter(adapter2);
    }

    /**
     * Same pass-through as myViewBinder2: returning false leaves every value to SimpleAdapter's
     * default binding.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View v, Object data, String textRepresentation) {
            return false;
        }

    };

    /**
     * Capacity becomes the sum of the capacity of every lshifts row of the facility whose dayNum
     * equals SelectDay.
     * For example, rows of 5 and 3 give 8. TotalHoras takes the horas of the last matching row
     * rather than a sum, and stays 0 when no row matches.
     */
    public  void getCapacity(String myfacilityID)
    {
        Integer prueba=0;
        TorlezaClass.TotalHoras=prueba;
        for (int i = 0; i < TorlezaClass.lshifts.size(); i++) {
            String Horas=TorlezaClass.lshifts.get(i).get("horas");
            String Capacity=TorlezaClass.lshifts.get(i).get("capacity");
            // A shift counts only when both dayNum and facilityID match. Integer.valueOf throws on
            // capacity or horas text that is not a number.
            if (TorlezaClass.lshifts.get(i).get("dayNum").equals(TorlezaClass.SelectDay)) {
                if (TorlezaClass.lshifts.get(i).get("facilityID").equals(myfacilityID))
                {
                    prueba=prueba+ Integer.valueOf(Capacity);
                    TorlezaClass.TotalHoras=Integer.valueOf(Horas);
                }
            }
        }
        TorlezaClass.Capacity=prueba;
    }

    /**
     * Sums column 15 (horas, the reservation length in minutes) of every row in
     * TorlezaClass.myrs whose column 3 (facilityID) matches. With no rows the result stays 0.
     * The loop leaves the cursor moved, so readers must position it again.
     */
    public  void getCapacityHour(String myfacilityID)
    {
        TorlezaClass.HorasOcupadas=0;
        if (TorlezaClass.myrs.getCount()>0)
        {
            if( TorlezaClass.myrs.moveToFirst())
            {
                do
                {
                    if ( TorlezaClass.myrs.getString(3).equals(myfacilityID))
                    {
                        TorlezaClass.HorasOcupadas=TorlezaClass.HorasOcupadas+TorlezaClass.myrs.getInt(15);
                    }
                }while(TorlezaClass.myrs.moveToNext());
            }
        }
    }

    /**
     * Lists the days of inicio's month that the calendar should disable. A day is disabled when
     * its weekday flag, Domingo for Sunday through Sabado for Saturday, is false, or when it falls
     * before inicio. Today is never disabled. Example: inicio of 15 March 2024 with Martes false
     * disables 1 to 14 March and every Tuesday, except today if it lies in that month.
     */
    private List<Calendar> getDisabledDays(Calendar inicio) {
        // Today at midnight, built the same way as each loop day, so equals matches exactly on
        // today's date.
        Calendar mydate = new GregorianCalendar(myTorlezaClass.getAno(), myTorlezaClass.getMes() - 1, myTorlezaClass.getDia());

        Calendar startDate = new GregorianCalendar(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH)+1, inicio.get(Calendar.DAY_OF_MONTH));
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        Calendar endDate = new GregorianCalendar(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH)+1, inicio.get(Calendar.DAY_OF_MONTH));
        endDate.set(Calendar.MONTH, endDate.get(Calendar.MONTH));
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.DAY_OF_YEAR,-1);
        List<Calendar> dias = new ArrayList<>();
        int inidia=startDate.get(Calendar.DAY_OF_YEAR);
        int findia=endDate.get(Calendar.DAY_OF_YEAR);

        int k=1;
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        int cantdias=getDiasEnMes(inicio.get(Calendar.MONTH),inicio.get(Calendar.YEAR));
        // cantdias is the length of inicio's month. Calendar.MONTH is 0-based and getDiasEnMes
        // takes 1-based months, hence the +1.
        cantdias=getDiasEnMes(inicio.get(Calendar.MONTH)+1,inicio.get(Calendar.YEAR));

        for (int i = k; i <=cantdias ; i++) {
            // Each loop day is built at midnight in inicio's year and month, with i running from 1
            // to the length of the month.
            Calendar mydate2 = new GregorianCalendar(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH), i);
            int mydia= mydate2.get(Calendar.DAY_OF_WEEK);
            System.out.println("Fecha:"+i+": "+fmt.format(mydate2.getTime()) + " Dia "+mydia);

            if (mydate2.equals(mydate))
            {
                //fecha actual
            }
            else
            {
                // The chain alternates weekday tests with the same before-inicio test. Taken
                // together, a day is added when its weekday flag is false or when it lies before
                // inicio's exact time.
                if ( (mydia == 1) && (!TorlezaClass.Domingo))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 2) && (!TorlezaClass.Lunes))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 3) && (!TorlezaClass.Martes))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 4) && (!TorlezaClass.Miercoles))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 5) && (!TorlezaClass.Jueves))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 6) && (!TorlezaClass.Viernes))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
                else if ( (mydia == 7) && (!TorlezaClass.Sabado))
                {
                    dias.add( mydate2);
                }
                else if (mydate2.getTime().before(inicio.getTime()))
                {
                    dias.add( mydate2);
                }
            }
        }

        return dias;
    }


    /**
     * Shows the fragment registered under tag in fragment_container, creating it by class name
     * when none exists. No back-stack entry is added, so Back does not undo this replacement.
     */
    private void replaceFragment(String fragmentSimpleName, String tag) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment container = fm.findFragmentByTag(tag);

        if (container == null) {
            container = Fragment.instantiate(getActivity(), fragmentSimpleName);
        }

        fm.beginTransaction()
                .replace(R.id.fragment_container, container, tag)
                .commit();
    }

}
