/*
 * Shows an activity's hourly time slots for one day and, after a slot is tapped, the facilities
 * still free at that hour, then passes the chosen facility on to the reservation request screen.
 * The day lives in the MM/dd/yyyy text of edt_dateblock and is copied into
 * TorlezaClass.SelectDate, selectedDate and SelectDay (weekday 1 to 7) by the previous-day,
 * next-day and date-picker handlers, which then call onlistviewSlots. That method and
 * onlistviewFacility query the local SHIFTS and RESERVATIONS tables for remaining capacity, and
 * their adapters keep the cursors and the tapped hour in TorlezaClass static fields that later
 * steps read. A reserve tap runs ConsultaLimites against cached limit lists before moving on.
 * Consultafac separately reloads the FACILITIES table from the server without blocking, then
 * refreshes the day's reservation count and the facility list.
 */
package com.torleza.vertilincres.residences.app;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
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

import com.torleza.vertilincres.residences.app.data.Globals;
import com.torleza.vertilincres.residences.app.entities.itemReservation;
import com.torleza.vertilincres.residences.app.entities.mainReservationActivities;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Most selection state is held in static fields of TorlezaClass rather than here, so every
 * instance of this fragment reads and overwrites the same day, cursors and hour.
 */
public class ActivitiesSlotFragment extends Fragment {
    /**
     * Last long-pressed list position, or -1 before any press. Being static, it outlives any one
     * instance of the fragment.
     */
    public static int mypos = -1;
    /**
     * Zero-padded day and month picked in the date dialog. They start as "0", and in this class
     * only the dialog's accept button writes them.
     */
    public static String tmpdia = "0";
    public static String tmpmes = "0";
    /**
     * Root view inflated in onCreateView. The long-press handler registers the context menu on
     * this view and opens it there, not on the pressed row.
     */
    View view;
    GridView gvActivities;
    Button btn_reservation, btn_documents;
    CalendarView calender;
    LinearLayout lymensaje, lyfacility;
    TextView date_view;
    EditText edt_dateblock;
    ListView lv, lvfacilities;
    TextView txtantes, txtdespues, lbltitulo, txtTituloReservaciones, txtTituloReservaciones2;
    private ProgressDialog dialog;
    /**
     * Helper used for database, text, alert and date calls. It must stay declared above mesactual
     * and anoactual: field initializers run in textual order, and those two call it while the
     * fragment is being constructed.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ConstraintLayout velo;
    private CoordinatorLayout mConstraintLayout;
    private Handler handler;
    String mesactual = myTorlezaClass.getMonth();
    String anoactual = myTorlezaClass.getYear();
    /**
     * Reserve buttons act only while this is true; otherwise they show an alert asking the user to
     * pick a day.
     */
    Boolean inicio = true;

    /**
     * Counts calendar days from startDate to endDate by moving a midnight-truncated start forward
     * one day at a time until it is no longer before the truncated end. Returns 0 when the end
     * falls on or before the start's day. Example: a start at 15:00 and an end three days later at
     * 08:00 truncate to midnights three days apart, so the loop runs three times and returns 3.
     * The work grows with the number of days between the two dates.
     */
    public static long daysBetween(final Date startDate, final Date endDate) {
        //Asegurarse que las fechas no tenga tiempo (hora, minuto, segundo, milisegundo)
        final Calendar sDate = getDatePart(startDate);
        final Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Negative positions leave TorlezaClass.mypos unchanged.
     */
    private void fijarposition(int botonpos) {
        int pos = botonpos;
        if (botonpos > -1) {
            TorlezaClass.mypos = pos;
        }
    }

    /**
     * Moves the shared slot cursor to the tapped row, or to its first row for -1, and copies
     * column 1 (hourFrom) and column 2 (remaining capacity) from the onlistviewSlots query into
     * ADHour/ADCap and MyHour/MyCap. The result of the move is not checked, so the position must
     * be a valid row of TorlezaClass.myrsSlot. The slot click handlers call this before reading
     * MyHour.
     */
    private void fijarpositionSlot(int botonpos) {
        int pos = botonpos;
        if (botonpos == -1) {
            TorlezaClass.myrsSlot.moveToFirst();
        } else TorlezaClass.myrsSlot.moveToPosition(pos);
        TorlezaClass.ADHour = TorlezaClass.myrsSlot.getString(1);
        TorlezaClass.ADCap = TorlezaClass.myrsSlot.getString(2);
        TorlezaClass.MyHour = TorlezaClass.myrsSlot.getString(1);
        TorlezaClass.MyCap = TorlezaClass.myrsSlot.getString(2);
    }

    /**
     * Points the reservation cursor built by reservaciones at a row, the first row for -1, and
     * copies that row's position, reservationID (column 0), recurrenceID (column 1) and raw start
     * timestamp fromm (column 10) into TorlezaClass. These indexes follow the column order of the
     * reservaciones query.
     */
    private void fijarpositionreserv(int botonpos) {
        int pos = botonpos;
        if (botonpos == -1) TorlezaClass.myrs.moveToFirst();
        else TorlezaClass.myrs.moveToPosition(pos);

        TorlezaClass.pcli = TorlezaClass.myrs.getPosition();
        TorlezaClass.reservationID = TorlezaClass.myrs.getString(0);
        TorlezaClass.reservation_recurrenceID = TorlezaClass.myrs.getString(1);
        TorlezaClass.reserfrom = TorlezaClass.myrs.getString(10);
    }

    /**
     * The tapped position goes to both the static mypos and TorlezaClass.mypos. The menu is
     * attached to the fragment's root view.
     */
    private AdapterView.OnItemLongClickListener listContentOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {

            mypos = position;
            fijarposition(position);

            registerForContextMenu(view);
            // openContextMenu leads to onCreateContextMenu below, which inflates
            // R.menu.context_menu into the menu.
            getActivity().openContextMenu(view);
            return true;
        }
    };
    /**
     * Returning false for every column leaves binding to SimpleCursorAdapter's default, which
     * writes each mapped column's text into its TextView; the subclassed adapters then read that
     * text back in getView.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }

    };
    /**
     * Returning false leaves SimpleAdapter to set each mapped HashMap value as text on its view.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            return false;
        }
    };

    /**
     * Uses Calendar.getInstance, so the result is midnight in the default time zone. daysBetween
     * relies on both of its dates being cut this way so that it compares whole days.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                            // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Reuses a fragment already registered under fmtTag, or else creates one from the class name,
     * and puts it into R.id.fragment_container. No addToBackStack call is made, so the transaction
     * is not recorded on the back stack, and commit only schedules the change.
     */
    private void replaceFragment(String fmt, String fmtTag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fmtTag);
        if (fragment == null) fragment = Fragment.instantiate(getActivity(), fmt);
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fmtTag).commit();
    }

    /**
     * Returns false and shows one alert when a facility limit blocks a new reservation. A limit of
     * 0 means no limit. Checks run in this order and the first failure wins: unit total, unit
     * daily, user total, user daily, minimum days ahead, maximum days ahead. As a side effect it
     * sets TorlezaClass.maxTimePermitted. A missing or non-numeric field makes Integer.valueOf
     * throw.
     */
    public boolean ConsultaLimites(String facilityID) {
        boolean Success = true;
        String Msg = "";
        Integer maxReservationsByUnit, maxNumDailyReservationsByUnit;
        Integer maxReservationByUser, maxDailyReservationByUser, minDaysInTheFuture, maxUtilDays;
        // Every Activitie row whose facilityID matches is processed. If none matches, no check
        // runs and the method returns true.
        for (int j = 0; j < TorlezaClass.Activitie.size(); j++) {
            if (TorlezaClass.Activitie.get(j).get("facilityID").equals(facilityID)) {
                maxReservationsByUnit = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxNumReservationsByUnit"));
                maxNumDailyReservationsByUnit = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxNumDailyReservationsByUnit"));
                maxReservationByUser = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxNumReservationsByUser"));
                maxDailyReservationByUser = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxNumDailyReservationsByUser"));
                TorlezaClass.maxTimePermitted = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxTimePermitted"));
                // The per-facility counters in llimites are read only when at least one count
                // limit is set. If llimites has no entry for the facility, all four count checks
                // pass.
                if (maxReservationsByUnit != 0 || maxNumDailyReservationsByUnit != 0 || maxReservationByUser != 0 || maxDailyReservationByUser != 0) {
                    for (int k = 0; k < TorlezaClass.llimites.size(); k++) {
                        if (TorlezaClass.llimites.get(k).get("facilityID").equals(facilityID)) {
                            Integer activeReservationsByUnit = Integer.valueOf(TorlezaClass.llimites.get(k).get("activeReservationsByUnit"));
                            Integer todayReservationsByUnit = Integer.valueOf(TorlezaClass.llimites.get(k).get("todayReservationsByUnit"));
                            Integer activeReservationsByUser = Integer.valueOf(TorlezaClass.llimites.get(k).get("activeReservationsByUser"));
                            Integer todayReservationsByUser = Integer.valueOf(TorlezaClass.llimites.get(k).get("todayReservationsByUser"));

                            // Example: a unit limit of 3 with 3 active reservations blocks, since
                            // 3 <= 3. With 2 active reservations the check passes.
                            if (maxReservationsByUnit > 0) {
                                if (maxReservationsByUnit <= activeReservationsByUnit) {
                                    Msg = myTorlezaClass.consultaresource("4898");
                                    Success = false;
                                }
                            }
                            if (Success) {
                                if (maxNumDailyReservationsByUnit > 0) {
                                    if (maxNumDailyReservationsByUnit <= todayReservationsByUnit) {
                                        Msg = myTorlezaClass.consultaresource("4899");
                                        Success = false;
                                    }

                                }
                            }
                            if (Success) {
                                if (maxReservationByUser > 0) {
                                    if (maxReservationByUser <= activeReservationsByUser) {
                                        Msg = myTorlezaClass.consultaresource("4900");
                                        Success = false;
                                    }
                                }
                            }
                            if (Success) {
                                if (maxDailyReservationByUser > 0) {
                                    if (maxDailyReservationByUser <= todayReservationsByUser) {
                                        Msg = myTorlezaClass.consultaresource("4901");
                                        Success = false;
                                    }
                                }
                            }
                        }
                    }
                }
                if (Success) {
                    //--Si tiene una fecha de inicio
                    minDaysInTheFuture = Integer.valueOf(TorlezaClass.Activitie.get(j).get("minDaysInTheFuture"));
                    // date1 is the current moment, time of day included; daysBetween cuts it to
                    // midnight. The date2 computed here is replaced before it is shown.
                    Date date1 = getDate();
                    Date date2 = sumarRestarDiasFecha(date1, minDaysInTheFuture);
                    if (minDaysInTheFuture > 0) {
                        // Example: with a minimum of 3 days, today a Monday and the selected day
                        // the Wednesday after it, daysBetween gives 2, which is less than 3, so
                        // the booking is blocked. The message date is then today plus 3, the
                        // Thursday. TorlezaClass.SelectDate must already hold the chosen day.
                        if (daysBetween(date1, TorlezaClass.SelectDate) < minDaysInTheFuture) {
                            // date1 moves only when this check fails, and a failure skips the
                            // maximum check, so the maximum check always counts from today.
                            date1 = sumarRestarDiasFecha(date1, minDaysInTheFuture);
                            SimpleDateFormat objSDF = new SimpleDateFormat("MM/dd/yyyy");
                            String newDate1 = objSDF.format(date1);

                            Msg = myTorlezaClass.consultaresource("4614").replace("<NEWLINE>", "\n").replace("<DAYS>", String.valueOf(minDaysInTheFuture)).replace("<DATE>", newDate1);
                            Success = false;
                        }
                    }
                    //-- si se tiene una fecha final
                    if (Success) {
                        // Example: with a maximum of 30 days and a selected day 35 days after
                        // today, 35 > 30 blocks the booking, and the message shows the date 30
                        // days after today.
                        maxUtilDays = Integer.valueOf(TorlezaClass.Activitie.get(j).get("maxUntilDays"));
                        if (maxUtilDays > 0) {
                            date2 = sumarRestarDiasFecha(date1, maxUtilDays);
                            if (daysBetween(date1, TorlezaClass.SelectDate) > maxUtilDays) {
                                SimpleDateFormat objSDF = new SimpleDateFormat("MM/dd/yyyy");
                                String newDate2 = objSDF.format(date2);

                                Msg = myTorlezaClass.consultaresource("4615").replace("<NEWLINE>", "\n").replace("<DAYS>", String.valueOf(maxUtilDays)).replace("<DATE>", newDate2);
                                Success = false;

                            }

                        }
                    }
                }
                // The alert is raised inside the loop, so if several Activitie rows match the
                // facility it can appear once for each matching row after a failure.
                if (!Success) {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, Msg);
                }
            }
        }
        return Success;
    }

    /**
     * Reloads the FACILITIES table with the reservations the server returns for
     * TorlezaClass.dateReservation and ActivityID. If dateReservation is empty it becomes the
     * helper's year and month followed by "000000". The request is queued and runs in the
     * background; the table rewrite and the list refresh happen later in the callback.
     */
    boolean Consultafac() {
        if (TorlezaClass.dateReservation.equals("")) {
            TorlezaClass.dateReservation = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + "000000";
        }
        TorlezaClass.lallreservation_facility.clear();

        // The query string always sends userID=0, together with the date key and the current
        // ActivityID.
        final String myurl = String.format("%smodules/activities/getReservationsForApp.aspx?userID=0&date=%s&activityID=%s", TorlezaClass.PROJECT_URL, TorlezaClass.dateReservation, TorlezaClass.ActivityID);
        Call<ResponseBody> mryCall = Globals.restAPI.getReservationActivities(myurl);
        // Retrofit runs these callbacks on the Android main thread, so the database writes and
        // adapter changes below happen there.
        mryCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Integer horas;
                String mydia, mymes, myano, FromTime, ToTime;
                try {
                    Serializer serializer = new Persister();
                    // For an error response, body() returns null; the resulting exception is
                    // caught by the outer catch, which returns before any refresh.
                    StringReader stringReader = new StringReader(response.body().string());
                    ContentValues cv;

                    myTorlezaClass.opendb();
                    //Limpiamos Base de datos
                    String sql1 = "DELETE FROM FACILITIES";
                    myTorlezaClass.db2.execSQL(sql1);

                    // The false flag makes the Simple XML read non-strict, so elements the entity
                    // classes do not map are skipped rather than causing a failure. The parsed
                    // result is also kept in Globals.
                    mainReservationActivities mainActivity = serializer.read(mainReservationActivities.class, stringReader, false);


                    Globals.globalMainReservationActivities = mainActivity;
                    // Rows are written only when the server reports success 1 and sends at least
                    // an item element; otherwise the table stays empty.
                    if (mainActivity.success == 1 && mainActivity.item != null) {
                        for (itemReservation item1 : mainActivity.item) {
                            cv = new ContentValues();
                            cv.put("reservationID", String.valueOf(item1.reservationID));
                            cv.put("recurrenceID", String.valueOf(item1.recurrenceID));
                            cv.put("activityID", String.valueOf(item1.activityID));
                            cv.put("facilityID", String.valueOf(item1.facilityID));
                            cv.put("userID", String.valueOf(item1.userID));
                            // The activity's display name is the description of the lliterales
                            // entry whose code equals the item's activity value. With no match the
                            // column stays unset, and with several matches the last one wins.
                            for (int i = 0; i < TorlezaClass.lliterales.size(); i++) {
                                if (TorlezaClass.lliterales.get(i).get("code").equals(String.valueOf(item1.activity))) {
                                    cv.put("activity", TorlezaClass.lliterales.get(i).get("description"));
                                }
                            }

                            // Both timestamps are read as yyyyMMddHHmm by position: characters 0-4
                            // year, 4-6 month, 6-8 day, 8-10 hour and 10-12 minute. A value
                            // shorter than 12 characters or with non-digits makes substring or
                            // Integer.valueOf throw, which ends the whole loop through the outer
                            // catch.
                            FromTime = String.valueOf(item1.from);
                            ToTime = String.valueOf(item1.to);
                            myano = FromTime.substring(0, 4);
                            mymes = FromTime.substring(4, 6);
                            mydia = FromTime.substring(6, 8);

                            Integer myhour = Integer.valueOf(FromTime.substring(8, 10));
                            Integer hourto = Integer.valueOf(ToTime.substring(8, 10));
                            Integer minutefrom = Integer.valueOf(FromTime.substring(10, 12));
                            Integer minuteto = Integer.valueOf(ToTime.substring(10, 12));
                            // duracion en minutos
                            horas = (hourto * 60) + minuteto - ((myhour * 60) + minutefrom);
                            double value = Double.valueOf(FromTime.substring(8, 10));

                            String myrange;
                            // Builds a 12-hour label. Hours above 12 lose 12 and are marked PM,
                            // hour 12 is marked PM, and hours 00 to 11 are marked AM as written.
                            // Example: 14:00 to 16:30 gives "From 02:00 PM until 04:30 PM".
                            if (value > 12) {
                                if (Double.valueOf(ToTime.substring(8, 10)) > 12) {
                                    myrange = "From " + String.format("%02d", myhour == 12 ? myhour : myhour - 12) + ":" + FromTime.substring(10, 12) + " PM until " + String.format("%02d", hourto == 12 ? hourto : hourto - 12) + ":" + ToTime.substring(10, 12) + " PM";
                                } else {
                                    // Start after noon, end at or before 12. Example: 22:00 to
                                    // 00:30 gives "From 10:00 PM until 00:30 AM".
                                    myrange = "From " + String.format("%02d", Double.valueOf(FromTime.substring(8, 10)).intValue() - 12) + ":" + FromTime.substring(10, 12) + " PM" + " until " + ToTime.substring(8, 10) + ":" + ToTime.substring(10, 12) + " AM";
                                }
                            } else {

                                if (Double.valueOf(ToTime.substring(8, 10)) > 12) {
                                    // The start hour is printed from the Integer, so it has no
                                    // leading zero. Example: 09:00 to 13:00 gives "From 9:00 AM
                                    // until 01:00 PM".
                                    myrange = "From " + myhour + ":" + FromTime.substring(10, 12) + (myhour == 12 ? " PM" :" AM") + " until " + String.format("%02d", hourto == 12 ? hourto : hourto - 12) + ":" + ToTime.substring(10, 12) + " PM";
                                } else {
                                    // Both hours are printed as stored. Example: 09:00 to 12:00
                                    // gives "From 09:00 AM until 12:00 PM".
                                    myrange = "From " + FromTime.substring(8, 10) + ":" + FromTime.substring(10, 12) + (myhour == 12 ? " PM" :" AM") + " until " + ToTime.substring(8, 10) + ":" + ToTime.substring(10, 12) + (hourto == 12 ? " PM" :" AM");
                                }
                            }
                            // Display date in month/day/year order, taken from the start
                            // timestamp.
                            String myon = "On " + FromTime.substring(4, 6) + "/" + FromTime.substring(6, 8) + "/" + FromTime.substring(0, 4);
                            cv.put("year", myano);
                            cv.put("month", mymes);
                            cv.put("day", mydia);
                            cv.put("facility", String.valueOf(item1.facility));
                            // The raw timestamps are kept as well, because reservaciones sorts by
                            // fromm and fijarpositionreserv reads it back.
                            cv.put("fromm", String.valueOf(item1.from));
                            cv.put("too", String.valueOf(item1.to));
                            cv.put("from_", myon);
                            cv.put("to_", myrange);
                            cv.put("note", String.valueOf(item1.note));
                            cv.put("horas", String.valueOf(horas));
                            try {
                                myTorlezaClass.db2.insert("FACILITIES", null, cv);
                                // The values object is emptied after each insert; a new one is
                                // created for every item anyway. An exception here returns at
                                // once, so later items are not written and the list is not
                                // refreshed.
                                cv.clear();
                            } catch (Exception insertError) {
                                insertError.printStackTrace();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // The reservation count is recomputed for the helper's current day, not for
                // SelectDate, and then the facility list is rebuilt from Activitie so its
                // availability uses the new count.
                try {
                    reservaciones(String.valueOf(myTorlezaClass.getYear()), myTorlezaClass.getMonth(), myTorlezaClass.getDay());
                    onlistviewreservations();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // On a network failure nothing changes: FACILITIES keeps its earlier rows and no list
            // is rebuilt.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
        // Always returns false; the outcome is handled later in the callback.
        return false;
    }

    /**
     * Takes month, day and year as numeric strings and stores that date, at midnight, in
     * TorlezaClass.SelectDate as a side effect. It returns the weekday as "1" for Sunday through
     * "7" for Saturday, the same numbering that the dayNum and daynum comparisons against
     * SelectDay expect. Non-numeric input makes Integer.valueOf throw.
     */
    public String calculadiasemana(String month, String day, String year) {
        Integer diames = Integer.valueOf(month);
        final Integer dia = Integer.valueOf(day);
        Integer mes = Integer.valueOf(year);
        // GregorianCalendar months start at 0, so month "02" becomes index 1. The calendar is
        // lenient, so an out-of-range day rolls into the next month instead of failing.
        final Calendar calendar = new GregorianCalendar(mes, diames - 1, dia);
        TorlezaClass.SelectDate = calendar.getTime();

        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return String.valueOf(1);  //domingo

            case Calendar.MONDAY:
                return String.valueOf(2);  //lunes

            case Calendar.TUESDAY:
                return String.valueOf(3);  //Martes

            case Calendar.WEDNESDAY:
                return String.valueOf(4);  //Miercoles

            case Calendar.THURSDAY:
                return String.valueOf(5);  //Jueves

            case Calendar.FRIDAY:
                return String.valueOf(6);  //Viernes

            case Calendar.SATURDAY:
                return String.valueOf(7);  //Sabado

        }
        // Java needs a return after the switch; DAY_OF_WEEK always yields one of the seven cases
        // above.
        return "";
    }

    /**
     * Adds the capacity of every shift of the facility whose dayNum equals SelectDay. TotalHoras
     * is not a sum; it ends up holding the horas of the last matching shift.
     */
    public void getCapacity(String FacilityID) {
        Integer SumCapacity = 0;
        TorlezaClass.TotalHoras = 0;
        for (int i = 0; i < TorlezaClass.lshifts.size(); i++) {
            String horas = TorlezaClass.lshifts.get(i).get("horas");
            String capacity = TorlezaClass.lshifts.get(i).get("capacity");

            // dayNum is compared as text with SelectDay, so both must use the same "1" to "7"
            // form. Example: two shifts of the facility on that weekday with capacities 4 and 6
            // give Capacity 10.
            if (TorlezaClass.lshifts.get(i).get("dayNum").equals(TorlezaClass.SelectDay)) {
                if (TorlezaClass.lshifts.get(i).get("facilityID").equals(FacilityID)) {
                    SumCapacity += Integer.valueOf(capacity);
                    TorlezaClass.TotalHoras = Integer.valueOf(horas);
                }
            }
        }
        TorlezaClass.Capacity = SumCapacity;

    }

    /**
     * Adds up column 15 (horas, the reservation length in minutes written by Consultafac) over
     * every row of the reservation cursor whose column 3 (facilityID) matches, and stores the
     * total in HorasOcupadas. Example: reservations of 60 and 90 minutes give 150.
     * TorlezaClass.myrs must already be set by reservaciones. The loop leaves the cursor past its
     * last row, so callers that need a row must move it again.
     */
    public void getCapacityHour(String FacilityID) {
        TorlezaClass.HorasOcupadas = 0;
        if (TorlezaClass.myrs.getCount() > 0) {
            if (TorlezaClass.myrs.moveToFirst()) {
                do {
                    if (TorlezaClass.myrs.getString(3).equals(FacilityID)) {
                        TorlezaClass.HorasOcupadas = TorlezaClass.HorasOcupadas + TorlezaClass.myrs.getInt(15);
                    }
                } while (TorlezaClass.myrs.moveToNext());
            }
        }
    }

    /**
     * Returns the current moment with its time of day. Code that compares days goes through
     * daysBetween, and onlistviewSlots takes only its hour.
     */
    public Date getDate() {
        SimpleDateFormat formato = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();

        return date;
    }

    /**
     * Builds the menu opened by the long-press handler from R.menu.context_menu.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    /**
     * Inflates the layout, wires the previous-day, next-day and date-picker controls, sets the
     * selection to today, loads the background and overlay, and fills the slot grid for today
     * before returning the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The helper object gets the hosting activity before any of its other methods are called
        // here.
        myTorlezaClass.miact = getActivity();

        view = inflater.inflate(R.layout.activitiesslot_fragment, container, false);
        gvActivities = view.findViewById(R.id.gridActivities);
        lvfacilities = view.findViewById(R.id.lv_facilities);

        // Intanciamos el contexto de la pantalla de hoy
        TorlezaClass.ModuloActivo = "ActivitiesCalendarFragment";
        ImageView imgView = new ImageView(getContext());


        edt_dateblock = view.findViewById(R.id.edt_dateblock);
        txtantes = view.findViewById(R.id.txtantes);
        txtdespues = view.findViewById(R.id.txtdespues);
        lbltitulo = view.findViewById(R.id.lbltitulo);
        txtTituloReservaciones2 = view.findViewById(R.id.txtTituloReservaciones2);
        myTorlezaClass.setupTexto(txtantes, "\uf33a");
        myTorlezaClass.setupTexto(txtdespues, "\uf33b");
        myTorlezaClass.setupTitulo(lbltitulo, "Time Slot");
        myTorlezaClass.setupTitulo(txtTituloReservaciones2, myTorlezaClass.consultaresource("4691"));
        lymensaje = view.findViewById(R.id.lymensaje);
        lyfacility = view.findViewById(R.id.lyfacility);

        // The facility list stays hidden, with the message panel shown instead, until a slot is
        // tapped. Every date change returns to this state because the facility list belongs to the
        // hour tapped earlier.
        lymensaje.setVisibility(View.VISIBLE);
        lyfacility.setVisibility(View.GONE);
        // Moves the selection one day back, unless the field already shows today's date, in which
        // case an alert is shown and nothing changes. Both dates are parsed with the same pattern,
        // so each is at midnight and equals compares whole days. An unparsable field is printed
        // and ignored.
        txtantes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    Date date = formatter.parse(edt_dateblock.getText().toString());
                    Date datehoy = formatter.parse(myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear());

                    if (!date.equals(datehoy)) {
                        TorlezaClass.SelectDate = myTorlezaClass.sumarDias(date, -1);
                        SimpleDateFormat objSDF = new SimpleDateFormat("MM/dd/yyyy");
                        TorlezaClass.selectedDate = objSDF.format(TorlezaClass.SelectDate);
                        edt_dateblock.setText(TorlezaClass.selectedDate);
                        // These fixed substring positions rely on the zero-padded MM/dd/yyyy text
                        // that objSDF just wrote into the field.
                        String month = edt_dateblock.getText().toString().substring(0, 2);
                        String day = edt_dateblock.getText().toString().substring(3, 5);
                        String year = edt_dateblock.getText().toString().substring(6, 10);
                        // calculadiasemana also sets SelectDate again, to the same day at
                        // midnight.
                        TorlezaClass.SelectDay = calculadiasemana(month, day, year);
                        // SelectDay must be set before this call because the slot query filters
                        // SHIFTS by it.
                        onlistviewSlots();
                        lyfacility.setVisibility(View.GONE);
                        lymensaje.setVisibility(View.VISIBLE);
                    } else{
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,"Cannot select past date");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        //--despues
        txtdespues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    Date date = formatter.parse(edt_dateblock.getText().toString());
                    TorlezaClass.SelectDate = myTorlezaClass.sumarDias(date, 1);
                    SimpleDateFormat objSDF = new SimpleDateFormat("MM/dd/yyyy");
                    TorlezaClass.selectedDate = objSDF.format(TorlezaClass.SelectDate);
                    edt_dateblock.setText(TorlezaClass.selectedDate);
                    String month = edt_dateblock.getText().toString().substring(0, 2);
                    String day = edt_dateblock.getText().toString().substring(3, 5);
                    String year = edt_dateblock.getText().toString().substring(6, 10);
                    TorlezaClass.SelectDay = calculadiasemana(month, day, year);
                    onlistviewSlots();
                    lyfacility.setVisibility(View.GONE);
                    lymensaje.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens a custom dialog with a DatePicker. Accepting writes the picked day into the field
        // and the TorlezaClass selection fields and reloads the slots; cancelling only closes the
        // dialog.
        edt_dateblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initialize a new instance of LayoutInflater service
                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getActivity());

                // Inflate the custom layout/view
                View customView = inflater.inflate(R.layout.dialogdate, null);

                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setView(customView);
                ab.setCancelable(true);

                LinearLayout lytop = (LinearLayout) customView.findViewById(R.id.lytop);

                Button myBtnCancelar = (Button) customView.findViewById(R.id.btnCancel);
                Button myBtnAceptar = (Button) customView.findViewById(R.id.btnSubmit);
                myTorlezaClass.setupButton(myBtnAceptar, myTorlezaClass.consultaresource("4282"));
                myTorlezaClass.setupButton(myBtnCancelar, myTorlezaClass.consultaresource("187"));
                final DatePicker datePicker = customView.findViewById(R.id.datePicker1);

                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // The picker starts at the day in the field. If that text cannot be parsed, the
                // exception is printed and init is not called.
                if (edt_dateblock.getText().toString().length() > 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = null;
                    try {
                        date = formatter.parse(edt_dateblock.getText().toString());
                        c.setTime(date);
                        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    datePicker.init(year, month, day, null);
                }
                // Create the alert dialog
                final AlertDialog dialog = ab.create();
                myBtnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { //Cancel button
                        dialog.dismiss();
                    }
                });

                myBtnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // DatePicker months start at 0, hence the +1. Both parts are zero-padded
                        // so the field keeps the MM/dd/yyyy form that the day buttons parse and
                        // cut by position.
                        String mes = String.format("%02d", datePicker.getMonth() + 1);
                        String dia = String.format("%02d", datePicker.getDayOfMonth());

                        edt_dateblock.setText(mes + "/" + dia + "/" + datePicker.getYear());
                        tmpmes = mes;
                        tmpdia = dia;

                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        // The picked day at midnight goes into SelectDate directly, and the
                        // weekday switch below uses the same 1 to 7 mapping as calculadiasemana.
                        // Unlike the previous-day button, no past-date check is made here.
                        Date date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()).getTime();
                        TorlezaClass.selectedDate = formatter.format(date);
                        TorlezaClass.SelectDate = date;
                        final Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        switch (calendar.get(Calendar.DAY_OF_WEEK)) {

                            case Calendar.SUNDAY:
                                TorlezaClass.SelectDay = String.valueOf(1);  //domingo
                                break;

                            case Calendar.MONDAY:
                                TorlezaClass.SelectDay = String.valueOf(2);  //lunes
                                break;

                            case Calendar.TUESDAY:
                                TorlezaClass.SelectDay = String.valueOf(3);  //Martes
                                break;

                            case Calendar.WEDNESDAY:
                                TorlezaClass.SelectDay = String.valueOf(4);  //Miercoles
                                break;

                            case Calendar.THURSDAY:
                                TorlezaClass.SelectDay = String.valueOf(5);  //Jueves
                                break;

                            case Calendar.FRIDAY:
                                TorlezaClass.SelectDay = String.valueOf(6);  //Viernes
                                break;

                            case Calendar.SATURDAY:
                                TorlezaClass.SelectDay = String.valueOf(7);  //Sabado
                                break;

                        }

                        // SelectDay is set just above, as the slot query requires, before the grid
                        // is rebuilt.
                        onlistviewSlots();
                        lyfacility.setVisibility(View.GONE);
                        lymensaje.setVisibility(View.VISIBLE);
                        dialog.dismiss();

                    }
                });
                // Display the alert dialog on interface
                dialog.show();

            }
        });

        ///Dia de hoy
        TorlezaClass.SelectDate = getDate();
        TorlezaClass.selectedDate = myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear();
        // Reservation key for Consultafac: the helper's year and month followed by six zeros.
        TorlezaClass.dateReservation = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + "000000";
        // getMes is reduced by 1 because GregorianCalendar months start at 0. Each case shows the
        // weekday name with the date and sets SelectDay from 1 for Sunday to 7 for Saturday.
        final Calendar calendar = new GregorianCalendar(myTorlezaClass.getAno(), myTorlezaClass.getMes() - 1, myTorlezaClass.getDia());
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                myTorlezaClass.showtoastshort("Sunday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(1);
                break;
            case Calendar.MONDAY:
                myTorlezaClass.showtoastshort("Monday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(2);
                break;
            case Calendar.TUESDAY:
                myTorlezaClass.showtoastshort("Tuesday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(3);
                break;
            case Calendar.WEDNESDAY:
                myTorlezaClass.showtoastshort("Wednesday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(4);
                break;
            case Calendar.THURSDAY:
                myTorlezaClass.showtoastshort("Thursday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(5);
                break;
            case Calendar.FRIDAY:
                myTorlezaClass.showtoastshort("Friday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(6);
                break;
            case Calendar.SATURDAY:
                myTorlezaClass.showtoastshort("Saturday " + TorlezaClass.selectedDate);
                TorlezaClass.SelectDay = String.valueOf(7);
                break;
        }

        // onlistviewSlots and both day buttons parse this text, so it must be set before the first
        // slot load at the end of this method.
        edt_dateblock.setText(TorlezaClass.selectedDate);

        mConstraintLayout = view.findViewById(R.id.container);
        txtTituloReservaciones = view.findViewById(R.id.txtTituloReservaciones);
        lbltitulo = view.findViewById(R.id.lbltitulo);

        Bitmap bitmap;
        try {
            // The background image name comes from TorlezaClass.background3Content under the
            // project URL. Any IOException or RuntimeException while fetching or decoding is
            // printed and the container keeps its default background.
            InputStream is = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content)).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(d);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Replaces the text given to this title during setup earlier in this method.
        lbltitulo.setText("TIME SLOTS");
        velo = view.findViewById(R.id.velo);
        // The overlay view is hidden only when velo3Content is exactly "0"; any other value shows
        // it.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
        }

        // Fills the slot grid for today, using the SelectDay and field text set above.
        onlistviewSlots();

        return view;

    }

    /**
     * Lists each facility that has a shift on weekday MyDay starting at hour MyHour, with its
     * capacity minus the reservations at that hour on the field's date. The date test sits inside
     * the LEFT JOIN condition, so facilities with no reservation that day still appear. Example: a
     * shift of capacity 4 with no matching reservation shows 4; with one matching reservation it
     * shows 3. The date matches only when formatDateToXMLFormat yields the same eight-character
     * form as the start of fromm.
     */
    public void onlistviewFacility(String MyHour, String MyDay) {
        String sql = String.format("        Select SHIFTS.facilityID as _id, SHIFTS.shiftsID, SHIFTS.facility , (sum(capacity)-ifnull(count(reservationID),0)) as capacity \n" +
                "       from SHIFTS  left  JOIN RESERVATIONS ON\n" +
                "       SHIFTS.facilityID = RESERVATIONS.facilityID and\n" +
                "       SHIFTS.daynum = RESERVATIONS.daynum AND\n" +
                "       SHIFTS.hourFrom =RESERVATIONS.hourFrom and\n" +
                "       substr(RESERVATIONS.fromm,1,8)= '%s'\n" +
                "       where SHIFTS.daynum= %s and SHIFTS.hourFrom='%s' group by SHIFTS.facilityID, SHIFTS.hourFrom ,SHIFTS.shiftsID, SHIFTS.facility", myTorlezaClass.formatDateToXMLFormat(edt_dateblock.getText().toString()), MyDay, MyHour);
        myTorlezaClass.opendb();

        // changeCursor(null) closes the cursor of the previous list before a new one is stored in
        // myrsshifts.
        if (lvfacilities.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) lvfacilities.getAdapter()).changeCursor(null);
        TorlezaClass.myrsshifts = myTorlezaClass.db2.rawQuery(sql, null);

        // CursorAdapter needs a column named _id, so facilityID is returned under that alias and
        // shown in txt_facilityID. SpecialAdapterall later reads facility, ID, shift and capacity
        // back from these text views.
        final SimpleCursorAdapter adapter = new SpecialAdapterall(

                getContext(),
                R.layout.list_facilities_shifts,
                TorlezaClass.myrsshifts,
                new String[]{"_id", "shiftsID", "facility", "capacity"},
                new int[]{R.id.txt_facilityID, R.id.txt_ShiftID, R.id.txt_facility, R.id.txt_Capacity});
        adapter.setViewBinder(myViewBinder2);

        lvfacilities.setAdapter(adapter);
        myTorlezaClass.closedb();
    }

    /**
     * Fills the slot grid with one cell per start hour of SHIFTS on weekday SelectDay, each
     * showing the summed capacity minus the reservations on the field's date. For today the query
     * keeps only hours after the current one; for other days all hours are listed. If the field
     * cannot be parsed, the exception is printed and sql stays "".
     */
    public void onlistviewSlots() {
        int mydos;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        String sql = "";
        try {
            Date dateselect = formatter.parse(edt_dateblock.getText().toString());
            Date datehoy = formatter.parse(myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear());
            // Current local hour, 0 to 23. Example: at 14:20 the query keeps hourFrom above 14, so
            // the first slot offered is 15.
            mydos = getDate().getHours();
            // Both dates come from the same pattern at midnight, so equals is a same-day test.
            if (dateselect.equals(datehoy)) {
                sql = String.format("Select SHIFTS.daynum as _id, SHIFTS.hourFrom, (sum(SHIFTS.capacity)-ifnull(count(RESERVATIONS.reservationID),0)) as capacity \n" +
                        "       from SHIFTS  left JOIN RESERVATIONS ON SHIFTS.facilityID = RESERVATIONS.facilityID and SHIFTS.daynum = RESERVATIONS.daynum AND  SHIFTS.hourFrom =RESERVATIONS.hourFrom and substr(RESERVATIONS.fromm,1,8)= '%s'        where SHIFTS.daynum= %s  and SHIFTS.hourFrom>%s group by SHIFTS.daynum, SHIFTS.hourFrom", myTorlezaClass.formatDateToXMLFormat(edt_dateblock.getText().toString()), TorlezaClass.SelectDay, mydos);

            } else {
                sql = String.format("Select SHIFTS.daynum as _id, SHIFTS.hourFrom, (sum(SHIFTS.capacity)-ifnull(count(RESERVATIONS.reservationID),0)) as capacity \n" +
                        "       from SHIFTS  left JOIN RESERVATIONS ON SHIFTS.facilityID = RESERVATIONS.facilityID and SHIFTS.daynum = RESERVATIONS.daynum AND  SHIFTS.hourFrom =RESERVATIONS.hourFrom and substr(RESERVATIONS.fromm,1,8)= '%s'        where SHIFTS.daynum= %s  group by SHIFTS.daynum, SHIFTS.hourFrom", myTorlezaClass.formatDateToXMLFormat(edt_dateblock.getText().toString()), TorlezaClass.SelectDay);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        myTorlezaClass.opendb();

        // Closes the cursor of the previous grid before myrsSlot is replaced.
        if (gvActivities.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) gvActivities.getAdapter()).changeCursor(null);
        // Other code reads this shared cursor by row position and by column index (0 daynum, 1
        // hourFrom, 2 capacity): fijarpositionSlot and the grid adapters. Changing the select list
        // shifts those indexes.
        TorlezaClass.myrsSlot = myTorlezaClass.db2.rawQuery(sql, null);

        final SimpleCursorAdapter adapter = new SpecialAdapterSlots(

                getContext(),
                R.layout.list_item_slots,
                TorlezaClass.myrsSlot,
                new String[]{"hourFrom", "capacity"},
                new int[]{R.id.txtHour, R.id.txtCapacity});
        adapter.setViewBinder(myViewBinder2);

        gvActivities.setAdapter(adapter);
    }

    /**
     * Shows the in-memory Activitie list of facilities. SpecialAdapter5 then decides, row by row,
     * whether the reserve button or a no-availability note appears, from Capacity, TotalHoras,
     * HorasOcupadas and Reservas.
     */
    public void onlistviewreservations() {

        final SimpleAdapter adapter = new SpecialAdapter5(getContext(), TorlezaClass.Activitie, R.layout.list_facilities,
                new String[]{"facilityID", "facility"},
                new int[]{R.id.txt_facilityID, R.id.txt_facility});

        adapter.setViewBinder(myViewBinder);
        lvfacilities.setAdapter(adapter);
    }

    /**
     * Loads the FACILITIES rows for the given month and day, newest start first, into
     * TorlezaClass.myrs, and stores their number in Reservas, counted across all facilities.
     * Column order matters: getCapacityHour reads facilityID at index 3 and horas at 15, and
     * fijarpositionreserv reads indexes 0, 1 and 10. In SQLite a NULL activity or facility makes
     * the joined activity text NULL.
     */
    public void reservaciones(String ano, String mes, String dia) {
        String sql;

        sql = String.format("Select reservationID as _id, recurrenceID, activityID, facilityID, userID, activity || ' - ' || rtrim(facility) as activity, facility, month, day, year, fromm, too, from_, to_, note, horas from FACILITIES where month='%s' and day='%s' order by fromm desc", mes, dia);

        myTorlezaClass.opendb();
        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(sql, null);
        TorlezaClass.Reservas = TorlezaClass.myrs.getCount();
        myTorlezaClass.closedb();
    }

    /**
     * Grid adapter drawn straight from TorlezaClass.myrsSlot, with one cell per cursor row. Each
     * getView moves that shared cursor and overwrites ADHour, ADCap, MyHour and MyCap, so after
     * drawing those fields describe the last cell drawn, not the one the user taps.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;


        public GridAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // The count follows the shared cursor, so myrsSlot must be set by onlistviewSlots
            // before this adapter is attached.
            return TorlezaClass.myrsSlot.getCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                // sets a grid view item
                convertView = inflater.inflate(R.layout.list_item_slots, null);
            }


            TextView txtHour = (TextView) convertView.findViewById(R.id.txtHour);
            TextView txtCapacity = (TextView) convertView.findViewById(R.id.txtCapacity);
            Button btnSlot = (Button) convertView.findViewById(R.id.btnSlot);


            // getView is only given positions from 0, so the first branch applies only when -1 is
            // passed in.
            if (position == -1) {
                TorlezaClass.myrsSlot.moveToFirst();
            } else TorlezaClass.myrsSlot.moveToPosition(position);
            TorlezaClass.ADHour = TorlezaClass.myrsSlot.getString(1);
            TorlezaClass.ADCap = TorlezaClass.myrsSlot.getString(2);
            TorlezaClass.MyHour = TorlezaClass.myrsSlot.getString(1);
            TorlezaClass.MyCap = TorlezaClass.myrsSlot.getString(2);

            txtHour.setText(TorlezaClass.ADHour);
            txtCapacity.setText(TorlezaClass.ADCap);


            // 12-hour label from the hour number. Example: 13 gives "01:00 PM", 12 gives "12:00
            // PM", 9 gives "09:00 AM" and 0 gives "00:00 AM". A non-numeric hour makes
            // Integer.valueOf throw.
            String mytime = String.format("%02d", (Integer.valueOf(TorlezaClass.ADHour) > 12 ? (Integer.valueOf(TorlezaClass.ADHour) - 12) : Integer.valueOf(TorlezaClass.ADHour))) + ":00 " + (Integer.valueOf(TorlezaClass.ADHour) < 12 ? "AM" : "PM");
            // Capacity above 0 enables the button; 0 or a negative remainder disables it and shows
            // N/A.
            if (Integer.valueOf(TorlezaClass.ADCap) > 0) {
                btnSlot.setText(mytime + " \n " + "AVAILABLE");
                btnSlot.setClickable(true);
                btnSlot.setEnabled(true);
            } else {
                btnSlot.setText(mytime + " \n " + "N/A");
                btnSlot.setClickable(false);
                btnSlot.setEnabled(false);
            }

            btnSlot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The cell's own position is used to read the cursor again, because the shared
                    // hour fields may have been overwritten while later cells were drawn.
                    fijarpositionSlot(position);
                    onlistviewFacility(TorlezaClass.MyHour, TorlezaClass.SelectDay);
                    String mytime = String.format("%02d", (Integer.valueOf(TorlezaClass.MyHour) > 12 ? (Integer.valueOf(TorlezaClass.MyHour) - 12) : Integer.valueOf(TorlezaClass.MyHour))) + ":00 " + (Integer.valueOf(TorlezaClass.MyHour) < 12 ? "AM" : "PM");
                    txtTituloReservaciones.setText("Courts Availables At " + mytime);

                }
            });

            return convertView;
        }
    }

    /**
     * Availability, image and click handling are set up for every row, new or recycled, after
     * super.getView has rebound the text columns.
     */
    @SuppressLint("ViewHolder")
    public class SpecialAdapter5 extends SimpleAdapter {
        // EXTENSION DEL ADAPTADOR
        public SpecialAdapter5(Context activitiescalendarFragment, List<HashMap<String, String>> activitie, int list_activities, String[] strings, int[] ints) {
            super(activitiescalendarFragment, activitie, list_activities, strings, ints);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            // super.getView creates or reuses the row and binds facilityID and facility from the
            // Activitie entry at this position; the text read below comes from that binding.
            View row = super.getView(position, convertView, parent);
            String url = "";

            final int finalPos = position;

            if (convertView == null) {

                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                inflater.inflate(R.layout.list_facilities, null, true);
            }

                TextView txtFacilityID = (TextView) row.findViewById(R.id.txt_facilityID);
                TextView txtReserva = (TextView) row.findViewById(R.id.txtReserva);
                Button btnReserva = (Button) row.findViewById(R.id.btn_reserve);

                // Both helpers write shared TorlezaClass fields that the checks below read, so
                // they must run first and in this row's pass.
                getCapacity(txtFacilityID.getText().toString());
                getCapacityHour(txtFacilityID.getText().toString());

                // Activity type "1" is judged by booked minutes against the shift's horas; every
                // other type by the day's reservation count against capacity. Example: with
                // TotalHoras 120 and HorasOcupadas 90 the button shows; with 120 booked it is
                // hidden.
                if (TorlezaClass.activityTypeID.equals("1")) {

                    if (TorlezaClass.HorasOcupadas < TorlezaClass.TotalHoras) {
                        btnReserva.setVisibility(View.VISIBLE);
                        txtReserva.setVisibility(View.GONE);
                    } else {
                        btnReserva.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        txtReserva.setText("No Availability on " + TorlezaClass.selectedDate);
                    }

                } else{
                    // A facility without any shift on the selected weekday has Capacity 0 and is
                    // shown as unavailable.
                    if (TorlezaClass.Capacity == 0) {
                        btnReserva.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        txtReserva.setText("No Availability on " + TorlezaClass.selectedDate);
                    } else {
                        // Reservas is the day's total from reservaciones across all facilities.
                        // Example: Capacity 10 with 9 reservations shows the button; with 10 it
                        // shows the note.
                        if (TorlezaClass.Reservas < TorlezaClass.Capacity) {
                            btnReserva.setVisibility(View.VISIBLE);
                            txtReserva.setVisibility(View.GONE);
                        } else {
                            btnReserva.setVisibility(View.GONE);
                            txtReserva.setVisibility(View.VISIBLE);
                            txtReserva.setText("No Availability on " + TorlezaClass.selectedDate);
                        }
                    }
                }

                LinearLayout lyfondo = (LinearLayout) row.findViewById(R.id.lyfondo);

                // The facility image F-<facilityID> is tried first. If that fails the activity
                // image A-<ActivityID> is used, and if that also fails the row keeps its default
                // background.
                url = String.format("%sgraphics/activities/F-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, txtFacilityID.getText().toString());

                // The image is fetched every time the row is drawn, including rows that are
                // reused.
                try (InputStream is = new URL(url).openConnection().getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    final Bitmap finalBitmap = bitmap;
                    Drawable d = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(finalBitmap));
                    lyfondo.setBackgroundDrawable(d);
                } catch (IOException | RuntimeException e1) {
                    e1.printStackTrace();
                    // imagen de la actividad si la instalacion no tiene
                    String path = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);
                    try (InputStream is = new URL(path).openConnection().getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        final Bitmap finalBitmap = bitmap;
                        Drawable d = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(finalBitmap));
                        lyfondo.setBackgroundDrawable(d);
                    } catch (IOException | RuntimeException e2) {
                        e2.printStackTrace();
                    }
                }

                btnReserva.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (inicio) {
                            TorlezaClass.Slot = true;
                            // finalPos indexes Activitie, the same list this adapter was built on,
                            // so facility and facilityID are those of the tapped row.
                            TorlezaClass.facility = TorlezaClass.Activitie.get(finalPos).get("facility");
                            TorlezaClass.facilityID = TorlezaClass.Activitie.get(finalPos).get("facilityID");
                            // ConsultaLimites shows its own alert on failure, so a blocked tap
                            // only leaves the facility fields and the Slot flag set; notes are set
                            // and the request screen opens only when all limits pass.
                            if(ConsultaLimites(TorlezaClass.facilityID)) {
                                TorlezaClass.notes = TorlezaClass.Activitie.get(finalPos).get("notes");
                                replaceFragment(ActivitiesRequestFragment.class.getName(), "ActivitiesRequest");
                            }
                        } //inicio
                        else{
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,"Please select the day you want to reserve");
                        }
                    }
                });

            return row;
        } // getview
    }

    /**
     * Hour and capacity are read back from the text that super.getView just bound. Both must be
     * numeric, or Integer.valueOf throws. Setup runs for every row, new or recycled.
     */
    @SuppressLint("ViewHolder")
    public class SpecialAdapterSlots extends SimpleCursorAdapter {
        // EXTENSION DEL ADAPTADOR
        public SpecialAdapterSlots(Context activitiescalendarFragment, int list_activities, Cursor myrsSlot, String[] strings, int[] ints) {
            super(activitiescalendarFragment, list_activities, myrsSlot, strings, ints);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            // super.getView binds hourFrom and capacity from the cursor row at this position, and
            // the code below reads both back from those views.
            View row = super.getView(position, convertView, parent);


            if (convertView == null) {

                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.list_item_slots, null, true);
            }

                TextView txtHour = (TextView) row.findViewById(R.id.txtHour);
                TextView txtCapacity = (TextView) row.findViewById(R.id.txtCapacity);
                Button btnSlot = (Button) row.findViewById(R.id.btnSlot);

                String txtHora = txtHour.getText().toString();
                String mycapacity = txtCapacity.getText().toString();

                // Same 12-hour labelling as GridAdapter: 15 gives "03:00 PM", 12 gives "12:00 PM",
                // 8 gives "08:00 AM".
                String mytime = String.format("%02d", (Integer.valueOf(txtHora) > 12 ? (Integer.valueOf(txtHora) - 12) : Integer.valueOf(txtHora))) + ":00 " + (Integer.valueOf(txtHora) < 12 ? "AM" : "PM");
                if (Integer.valueOf(mycapacity) > 0) {
                    btnSlot.setText(mytime + " \n " + "AVAILABLE");
                    btnSlot.setClickable(true);
                    btnSlot.setEnabled(true);
                } else {
                    btnSlot.setText(mytime + " \n " + "N/A");
                    btnSlot.setClickable(false);
                    btnSlot.setEnabled(false);
                }

                btnSlot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This adapter was built on TorlezaClass.myrsSlot, so the row position
                        // also selects the right cursor row and sets MyHour before
                        // onlistviewFacility reads it.
                        fijarpositionSlot(position);
                        // The facility list is rebuilt for the tapped hour on the same weekday,
                        // and then the layouts swap to show it.
                        onlistviewFacility(TorlezaClass.MyHour, TorlezaClass.SelectDay);
                        String mytime = String.format("%02d", (Integer.valueOf(TorlezaClass.MyHour) > 12 ? (Integer.valueOf(TorlezaClass.MyHour) - 12) : Integer.valueOf(TorlezaClass.MyHour))) + ":00 " + (Integer.valueOf(TorlezaClass.MyHour) < 12 ? "AM" : "PM");
                        txtTituloReservaciones.setText("Availables At " + mytime);
                        lyfacility.setVisibility(View.VISIBLE);
                        lymensaje.setVisibility(View.GONE);
                    } //onClick
                });


            return row;
        } // getview
    }

    /**
     * Row adapter for the facilities free at the tapped hour, built on the onlistviewFacility
     * cursor. Each row loads its image, shows the reserve button unless its remaining capacity
     * reads "0", and on reserve stores the row's facility and shift before checking limits.
     */
    public class SpecialAdapterall extends SimpleCursorAdapter {
        public SpecialAdapterall(Context activities, int list_facility_shift, Cursor myrsshifts, String[] strings, int[] ints) {
            super(activities, list_facility_shift, myrsshifts, strings, ints);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            // super.getView binds _id, shiftsID, facility and capacity into the row's text views;
            // everything below reads those texts.
            View row = super.getView(position, convertView, parent);

            if (convertView == null) {

                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                inflater.inflate(R.layout.list_facilities_shifts, null, true);
            }

                TextView txt_facility = (TextView) row.findViewById(R.id.txt_facility);
                TextView txt_facilityID = (TextView) row.findViewById(R.id.txt_facilityID);
                TextView txtReserva = (TextView) row.findViewById(R.id.txtReserva);
                TextView txt_ShiftID = (TextView) row.findViewById(R.id.txt_ShiftID);
                TextView txtCapacity = (TextView) row.findViewById(R.id.txt_Capacity);

                Button btnReserva = (Button) row.findViewById(R.id.btn_reserve);
                String capacidad = txtCapacity.getText().toString();
                LinearLayout lyfondo = (LinearLayout) row.findViewById(R.id.lyfondo);

                // The facility text is passed back through setupTexto with its current value, so
                // the helper's text setup is applied to it.
                myTorlezaClass.setupTexto(txt_facility, txt_facility.getText().toString());
                myTorlezaClass.setupButton(btnReserva, myTorlezaClass.consultaresource("4444"));

                String url = String.format("%sgraphics/activities/F-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, txt_facilityID.getText().toString());

                try (InputStream is = new URL(url).openConnection().getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    final Bitmap finalBitmap = bitmap;
                    Drawable d = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(finalBitmap));
                    lyfondo.setBackgroundDrawable(d);
                } catch (IOException | RuntimeException e1) {
                    e1.printStackTrace();
                    // imagen de la actividad si la instalacion no tiene
                    url = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);
                    try (InputStream is = new URL(url).openConnection().getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        final Bitmap finalBitmap = bitmap;
                        Drawable d = new BitmapDrawable(getResources(), TorlezaClass.getRoundBitmap(finalBitmap));
                        lyfondo.setBackgroundDrawable(d);
                    } catch (IOException | RuntimeException e2) {
                        e2.printStackTrace();
                    }
                }

                // Only the exact text "0" hides the button and shows the note; any other capacity
                // text shows the button.
                if (capacidad.equals("0")) {
                    btnReserva.setVisibility(View.GONE);
                    txtReserva.setVisibility(View.VISIBLE);
                } else {
                    btnReserva.setVisibility(View.VISIBLE);
                    txtReserva.setVisibility(View.GONE);
                }

                btnReserva.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (inicio) {
                            // Values come from the row's views, not from a cursor, so they are
                            // the ones bound to this row.
                            TorlezaClass.facility = txt_facility.getText().toString();
                            TorlezaClass.facilityID = txt_facilityID.getText().toString();
                            TorlezaClass.Slot = true;
                            // Stores the shiftsID of this row so the request screen has the
                            // specific shift along with the facility.
                            TorlezaClass.ShiftCourt = txt_ShiftID.getText().toString();   // shiftsID

                            // The request screen opens only when ConsultaLimites passes; otherwise
                            // its alert has already been shown.
                            if (ConsultaLimites(TorlezaClass.facilityID)) {
                                replaceFragment(ActivitiesRequestFragment.class.getName(), "ActivitiesRequest");
                            }
                        }//inicio
                        else{
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,"Please select the day you want to reserve");

                        }
                    }
                });


            return row;
        } // getview
    } //SpecialAdapterall

    /**
     * Callback contract for a card tap and two button taps, each receiving the tapped view and the
     * item position.
     */
    public interface OnItemTouchListener {
        void onCardViewTap(View view, int pos);

        void onButton1Click(View view, int position);

        void onButton2Click(View view, int position);
    }


    /**
     * Returns fecha moved by dias days, keeping its time of day; a negative dias moves it back.
     * Calendar.add carries into the month and year, so adding 3 to the last day of a month gives
     * the third day of the next month. ConsultaLimites uses it for the earliest and latest dates
     * shown in its messages.
     */
    public Date sumarRestarDiasFecha(Date fecha, int dias) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha); // Configuramos la fecha que se recibe
        calendar.add(Calendar.DAY_OF_YEAR, dias);  // numero de días a añadir, o restar en caso de días<0
        SimpleDateFormat formato = new SimpleDateFormat("MM/dd/yyyy");

        return calendar.getTime(); // Devuelve el objeto Date con los nuevos días añadidos

    }
}
