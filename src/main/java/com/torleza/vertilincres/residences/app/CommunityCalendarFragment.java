/*
 * Fetches the building's events as XML from the project server, stores them in the local EVENTOS
 * table and shows them in a month calendar and a list of one day's events. onCreateView starts
 * Consultaeventos, and its response callback fills the table and calls onlistviewreservationsall,
 * which adds a red marker per event and lists today's events; tapping a day reruns the list query
 * through onlistview. List rows and the detail dialog pass data through TorlezaClass static
 * fields: fijarpos positions the shared cursor myrs and copies the row into the CC_ fields that
 * showInfo displays. A facility adapter shows or hides a reserve button from totals that
 * getCapacity and getCapacityHour write into TorlezaClass. Background, row and dialog images are
 * downloaded with decodeUrl, and most of them try a second URL when the first fails.
 */
package com.torleza.vertilincres.residences.app;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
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
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.torleza.vertilincres.residences.app.data.Globals;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Month calendar of community events. It marks every event day and lists the events of the chosen
 * day, sharing the current cursor and the selected event through TorlezaClass static fields.
 */
public class CommunityCalendarFragment extends Fragment  {

    /**
     * Helper instance for database, resource text, alerts and text styling; onCreateView hands it
     * the hosting activity through miact before anything else uses it.
     */
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    CalendarView calender;
    TextView date_view;
    private ProgressDialog dialog;
    private Handler handler;

    TextView lbltitulo2;
    ListView lv;
    TextView txtTituloReservaciones,lbltitulo;
    LinearLayout lycal;
    Button btn_documents,btn_reservation;
    View view;
    ListView lvfacilities;
    private CoordinatorLayout mConstraintLayout;
    private ConstraintLayout velo;



    private CalendarView mCalendarView;
    /**
     * Captured once when the fragment object is built, so these keep the month and year of
     * construction even if the fragment lives past midnight.
     */
    String mesactual = myTorlezaClass.getMonth();
    String anoactual = myTorlezaClass.getYear();
    public static int mypos = -1;
    Boolean inicio = true;
    private List<com.applandeo.materialcalendarview.EventDay> mEventDays = new ArrayList<>();
    /**
     * Only dateFormatMonth gets a formatter here; dateFormatForMonth stays null until onCreateView
     * assigns the English "MMMM yyyy" formatter used for the month title.
     */
    private SimpleDateFormat dateFormatForMonth,dateFormatMonth   = new SimpleDateFormat("MMMM- yyyy", Locale.getDefault());


    CompactCalendarView compactCalendar;
    private SimpleDateFormat dateFormatForDisplaying =
            new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.getDefault());

     /**
      * Counts whole calendar days by stepping a midnight-truncated start forward one day at a time
      * until it is no longer before the truncated end. For example, Mar 1 23:00 to Mar 3 01:00
      * gives 2, because times are dropped first. If the start is on or after the end, the loop
      * never runs and the result is 0; the cost grows linearly with the gap.
      */
     public static long daysBetween(Date dateInicial, Date dateFinal)
    {
        Calendar startCal = getDatePart(dateInicial);
        Calendar endCal = getDatePart(dateFinal);

        long daysBetween = 0;
        // Calendar.add rolls month and year boundaries, so Jan 31 plus one day becomes Feb 1
        // without special handling.
        while (startCal.before(endCal)) {
            startCal.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Positions the shared cursor and copies the row into the CC_ fields that showInfo reads, so
     * it must run before showInfo. A position of -1 means the first row. The column indexes follow
     * the select lists in onlistview and onlistviewreservationsall: 0 is _id, 1
     * confirmedAssistance, 2 RSVP, 7 userID, 11 fecha, 12 recurrenceID, 13 buildingEvent and 14
     * Description.
     */
    private void fijarpos(int pos) {

        if (pos==-1)
            TorlezaClass.myrs.moveToFirst();
        else
            TorlezaClass.myrs.moveToPosition(pos);


        // Column 2 is RSVP in both list queries, so this value is the RSVP flag of the row.
        String xresidentEvent = TorlezaClass.myrs.getString(2);
        String cconfirmedAssistance = TorlezaClass.myrs.getString(1);
        // These exact strings are compared in showInfo; "NO RSVP need" hides the confirm button
        // there, so changing the text here means changing that check too.
        TorlezaClass.CC_RSVP = (xresidentEvent.equals("0"))?"NO RSVP need" : "RSVP need";
        TorlezaClass.CC_RSVP_text = (xresidentEvent.equals("0"))? myTorlezaClass.consultaresource("4727"):myTorlezaClass.consultaresource("4726")   ;

        // An empty CC_Confirmacion is what showInfo treats as not yet confirmed, which is why "0"
        // maps to "" and not to some other text.
        TorlezaClass.CC_Confirmacion = (cconfirmedAssistance.equals("0"))? "" : myTorlezaClass.consultaresource("4723");
        // Column 11 is the "Starts on ... at ..." text built during the XML import, so the dialog
        // shows the formatted start and end rather than the raw date.
        TorlezaClass.CC_Titulo = TorlezaClass.myrs.getString(13);
        TorlezaClass.CC_ID = TorlezaClass.myrs.getString(0);
        TorlezaClass.CC_Fecha = TorlezaClass.myrs.getString(11);
        TorlezaClass.CC_Descripcion = TorlezaClass.myrs.getString(14);
        TorlezaClass.CC_recurrenceID = TorlezaClass.myrs.getString(12);
        TorlezaClass.CC_UserID = TorlezaClass.myrs.getString(7);
    }

    /**
     * Returns a Calendar in the default time zone set to the start of the given date's day;
     * daysBetween relies on this so that hours do not affect the count.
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
     * Opens a blocking connection to the URL and decodes the stream into a Bitmap. The stream is
     * closed in finally, whether decoding works or throws. Connection and IO errors are passed up
     * as IOException, and every caller catches them together with RuntimeException.
     */
    private static Bitmap decodeUrl(String url) throws IOException {
        InputStream in = new URL(url).openConnection().getInputStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }




    /**
     * Reuses a fragment already registered under the tag, or else creates one from the class name,
     * then swaps it into fragment_container. The fragment must be attached, because getActivity()
     * is dereferenced directly.
     */
    private void replaceFragment(String strResId, String tag) {
        final FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        Fragment listFragment = supportFragmentManager.findFragmentByTag(tag);

        // Looking the fragment up by tag first keeps a second instance from being created when the
        // tagged fragment already exists.
        if (listFragment == null) {
            listFragment = Fragment.instantiate(getActivity(), strResId);
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, listFragment, tag)
                .commit();
    }


    //OBTENER LA LISTA DE ACTIVIDADES
    boolean Consultaeventos()
    {

        // The request URL asks for resident events of the current user; PROJECT_URL has to end
        // with a separator, because the path is appended directly.
        String queryuser = String.format("%ssystem/getBuildingEvents.aspx?residentEvent=1&userID=%s",TorlezaClass.PROJECT_URL,TorlezaClass.UserID);
        System.out.println("urlcommunitycalendar :"+queryuser);


        // The table is emptied before the request is sent, so until a response is parsed, and
        // after a failed call whose onFailure does nothing, EVENTOS has no rows.
        myTorlezaClass.opendb();
        myTorlezaClass.db2.execSQL("DELETE FROM EVENTOS");

        // enqueue returns at once; the parsing, inserts and list refresh below all happen later,
        // in onResponse.
        Call<ResponseBody> call =
                Globals.restAPI.getActivities(queryuser);
        try {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {

                        // The whole body is read into memory as one string before it is parsed.
                        StringReader sr = new StringReader(response.body().string());

                        org.simpleframework.xml.Serializer serializer = new Persister();

                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                                .newInstance();

                        // keep the parser from loading external entities
                        try {
                            // Each feature is set separately, but both calls share one try; if the
                            // first is rejected, the second is not attempted.
                            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException e) {
                            // features not supported by this parser
                        }

                        DocumentBuilder dBuilder;

                        try {

                            // Wrapping the reader in an InputSource lets the DOM parser read the
                            // string directly, without bytes or a file.
                            InputSource is = new InputSource();
                            is.setCharacterStream(sr);
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(is);


                            String tagname = "event";
                            Element root = doc.getDocumentElement();

                            // Every event element anywhere below the root is matched in document
                            // order, including nested ones.
                            NodeList listOfElements = root.getElementsByTagName(tagname);

                            // One ContentValues is reused for every insert; each pass puts the
                            // same set of keys, so no value carries over from the previous event.
                            final ContentValues values = new ContentValues();

                            for (int s = 0; s < listOfElements.getLength(); s++) {
                                Node node = listOfElements.item(s);

                                // getNamedItem gives null for an absent attribute, so an event
                                // missing any of these throws; the outer catch then shows the
                                // error alert, rows already inserted stay, and the list is not
                                // refreshed.
                                final String confirmedAssistance = node.getAttributes().getNamedItem("confirmedAssistance").getNodeValue();
                                final String RSVP = node.getAttributes().getNamedItem("RSVP").getNodeValue();
                                final String residentEvent = node.getAttributes().getNamedItem("residentEvent").getNodeValue();
                                final String recurrenceUntil = node.getAttributes().getNamedItem("recurrenceUntil").getNodeValue();
                                final String whenn = node.getAttributes().getNamedItem("when").getNodeValue();
                                final String recurrence = node.getAttributes().getNamedItem("recurrence").getNodeValue();
                                final String userID = node.getAttributes().getNamedItem("userID").getNodeValue();
                                final String datePosted = node.getAttributes().getNamedItem("datePosted").getNodeValue();
                                final String until = node.getAttributes().getNamedItem("until").getNodeValue();
                                final String date11 = node.getAttributes().getNamedItem("date").getNodeValue();

                                final String str1    = node.getAttributes().getNamedItem("until").getNodeValue();
                                final String str2    =node.getAttributes().getNamedItem("date").getNodeValue();
                                String ss = node.getAttributes().getNamedItem("date").getNodeValue();
                                // The date attribute is read as yyyyMMddHHmm..., with characters
                                // 8-10 as the hour. For example, "202403151430" becomes
                                // "03/15/2024 02:30 PM", and hour 12 stays "12:xx PM". Hour 00 is
                                // shown as "12:xx AM". A value shorter than 12 characters throws,
                                // and the outer catch ends the whole loop.
                                double a1 = Double.valueOf(ss.substring(8, 10));
                                // hora1 holds the formatted start from the date attribute and
                                // hora2 the formatted end from until; both use the same 12-hour
                                // conversion.
                                String hora1 = "";
                                String hora2 = "";

                                // Hours 13 to 23 take 12 off and show PM, so hour 14 becomes 02.
                                if (a1>12)
                                {

                                    hora1 = str2.substring(4,6) +"/"+str2.substring(6,8) +"/"+
                                            str2.substring(0,4) + " " +
                                            String.format("%02d", (Integer.valueOf(str2.substring(8,10))-12)) + ":" +
                                            str2.substring(10,12) + " PM";
                                }

                                else if( Double.valueOf(ss.substring(8, 10))==12)
                                {
                                    ss = String.valueOf(Double.valueOf(ss.substring(8,10))-12);

                                    hora1 = str2.substring(4,6) +"/"+str2.substring(6,8) +"/"+str2.substring(0,4) + " "+
                                            String.format("%02d",( Integer.valueOf(str2.substring(8,10)))) + ":" +
                                            str2.substring(10,12) + " PM";
                                }

                                else
                                {
                                    // Hours 00 to 11 show AM, and 00 is printed as 12, so "0930"
                                    // becomes 09:30 AM.
                                    hora1 = str2.substring(4,6) +"/"+str2.substring(6,8) +"/"+str2.substring(0,4) + " " +
                                            String.format("%02d",(Integer.valueOf(str2.substring(8,10)) == 0 ? 12 : Integer.valueOf(str2.substring(8,10)))) + ":" +
                                            str2.substring(10,12) + " AM";
                                }

                                // The same rules apply to until; for example "202403151600"
                                // becomes "03/15/2024 04:00 PM".
                                if(Double.valueOf(str1.substring(8,10))>12)
                                {
                                    hora2 = str1.substring(4,6) +"/"+str1.substring(6,8) +"/"+str1.substring(0,4) + " " +String.format("%02d",(Integer.valueOf(str1.substring(8,10))-12)) + ":" + str1.substring(10,12) + " PM";
                                }
                                else if (Double.valueOf(str1.substring(8, 10)) == 12) {

                                    hora2 = str1.substring(4,6) +"/"+str1.substring(6,8) +"/"+str1.substring(0,4) + " "+  String.format("%02d",(Integer.valueOf(str1.substring(8,10)))) + ":" +
                                            str1.substring(10,12) + " PM";

                                }


                                else {

                                    hora2 = str1.substring(4,6) +"/"+str1.substring(6,8) +"/"+str1.substring(0,4) + " "+   String.format("%02d",(Integer.valueOf(str1.substring(8,10)) == 0 ? 12 : Integer.valueOf(str1.substring(8,10))))+ ":" + str1.substring(10,12) + " AM";
                                }


                                // recurrenceID and buildingEventID are read the same way as the
                                // attributes above and also throw if absent.
                                final String recurrenceID = node.getAttributes().getNamedItem("recurrenceID").getNodeValue();
                                final String buildingEventID = node.getAttributes().getNamedItem("buildingEventID").getNodeValue();
                                // The title is taken by index over the whole document, so it
                                // matches this event only if each event has exactly one
                                // buildingEvent element and they appear in the same order.
                                final String buildingEvent = doc.getElementsByTagName("buildingEvent").item(s).getFirstChild().getNodeValue();
                                final Element fstElmntlnk = (Element) listOfElements.item(s);


                                // Only the first description element inside this event is used; if
                                // there is none, item(0) is null and that null goes to
                                // getCharacterDataFromElement.
                                final Element fstElmnt = (Element) fstElmntlnk.getElementsByTagName("description").item(0);

                                final String Description = TorlezaClass.getCharacterDataFromElement(fstElmnt);


                                // Estado is "Confirmed" only when confirmedAssistance is exactly
                                // "1"; any other value leaves it empty, and that is what the list
                                // row shows.
                                values.put("Estado", (confirmedAssistance.equals("1"))?"Confirmed":"");
                                values.put("confirmedAssistance", confirmedAssistance);
                                values.put("RSVP", RSVP);
                                values.put("residentEvent", residentEvent);
                                values.put("recurrenceUntil", recurrenceUntil);
                                values.put("whenn",whenn );
                                values.put("recurrence", recurrence);
                                values.put("userID", userID);
                                values.put("datePosted", datePosted);
                                values.put("until", until);
                                values.put("date", date11);

                                // With the examples above this stores "Starts on 03/15/2024 02:30
                                // PM at 03/15/2024 04:00 PM", the text the list and the dialog
                                // show.
                                values.put("fecha", "Starts on " + hora1 + " at " + hora2);
                                values.put("recurrenceID", recurrenceID);
                                values.put("buildingEventID", buildingEventID);
                                values.put("buildingEvent", buildingEvent);


                                values.put("Description", Description );
                               // SQLiteDatabase.insert returns -1 instead of throwing when a row
                               // cannot be inserted, so a failed insert does not stop the loop.
                               myTorlezaClass.db2.insert("EVENTOS", null, values);
                            }
                            // Runs only after every event was inserted; it redraws the markers and
                            // today's list from the freshly filled table.
                            onlistviewreservationsall();
                        } catch (SAXException e) {
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "The events could not be loaded");
                        } catch (IOException e) {
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "The events could not be loaded");
                        }
                    } catch (Exception e) {

                        // Catches what the narrower handlers miss, such as a missing attribute, a
                        // short date string or a null response body.
                        e.printStackTrace();
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "The events could not be loaded");
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }

        catch (Exception ex)

        {
            ex.printStackTrace();
        }

        // The result says nothing about the load, which finishes later in onResponse.
        return false;

    }

    /**
     * Returns a new Date for the current instant, time of day included.
     */
    public Date getDate()
    {
        SimpleDateFormat sdf= new SimpleDateFormat("MM/dd/yyyy");
        return (new Date());
    }

    /**
     * Shifts a date by a signed number of days; a negative count goes back.
     */
    public Date sumarRestarDiasFecha(Date fecha, int dias){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);  // Configuramos la fecha que se recibe
        // Adding to DAY_OF_YEAR carries into the year, so Dec 30 plus 3 days gives Jan 2 of the
        // next year.
        calendar.add(Calendar.DAY_OF_YEAR, dias);  // numero de días a añadir, o restar en caso de días<0
        SimpleDateFormat sdf= new SimpleDateFormat("MM/dd/yyyy");
        return calendar.getTime();  // Devuelve el objeto Date con los nuevos días añadidos
    }

    /**
     * Builds the view, starts the event download, sets the calendar titles and background, and
     * wires the day, row and overlay behaviour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myTorlezaClass.miact = getActivity();


        // Skins "3" and "4" use the light layout; every other value, including an unknown one,
        // gets the default layout.
        view = (TorlezaClass.skin.equals("3") || TorlezaClass.skin.equals("4"))?inflater.inflate(R.layout.communitycalendar_fragmentlight, container, false):
                inflater.inflate(R.layout.communitycalendar_fragment, container, false);

       lv = (ListView) view.findViewById(R.id.lv_facilities);
        lbltitulo2 = (TextView) view.findViewById(R.id.lbltitulo2);

        lycal = (LinearLayout) view.findViewById(R.id.lycal);

        // Recorded in shared state so other code can tell which module is on screen.
        TorlezaClass.ModuloActivo = "CommunityFragment";
        ImageView fondos = new ImageView(getContext());
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

        txtTituloReservaciones = (TextView) view.findViewById(R.id.txtTituloReservaciones);
        lbltitulo = (TextView) view.findViewById(R.id.lbltitulo);

        ArrayList<String> facility = new ArrayList<>();

        // onlistviewreservationsall, which runs from the response callback, uses compactCalendar
        // and lv, both assigned in this method.
        boolean creada = Consultaeventos();


        // Fixed to English, so the month title stays in English whatever the device locale.
        dateFormatForMonth = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);

        compactCalendar = (CompactCalendarView) view.findViewById(R.id.compactcalendar_view);

        // The calendar uses the device time zone, the same one getDatePart uses for day
        // boundaries.
        compactCalendar.setLocale(TimeZone.getDefault(), Locale.ENGLISH);

        lbltitulo.setText("Events on " + myTorlezaClass.getMonth() + "/" + myTorlezaClass.getDay() + "/" + myTorlezaClass.getYear());
        lbltitulo2.setText(dateFormatForMonth.format(compactCalendar.getFirstDayOfCurrentMonth()).toUpperCase());




        Bitmap bitmap;

        try {

            // A background that cannot be fetched or decoded is only logged, and the layout keeps
            // its default background.
            bitmap = decodeUrl(String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));

            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(ob);

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }




            // The listener is attached once per view creation; a day tap drives onlistview, and a
            // month scroll only changes the title.
            compactCalendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {

                    // Two renderings of the tapped day: the yyyyMMdd key that matches stored
                    // dates, and an MM/dd/yyyy label. March 15, 2024 gives "20240315" and
                    // "03/15/2024".
                    String currentDateString = new SimpleDateFormat("yyyyMMdd").format(dateClicked);
                    String currentDate = new SimpleDateFormat("MM/dd/yyyy").format(dateClicked);
                    lbltitulo.setText("Events on " + currentDate);
                    myTorlezaClass.showtoastshort("Events on " + currentDate);

                    onlistview(currentDateString);

                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {
                    // Shows the new month upper-cased, for example "APRIL 2024".
                    lbltitulo2.setText(dateFormatForMonth.format(firstDayOfNewMonth).toUpperCase());
                }

            });

        // A row tap and a tap on a row's info area both run fijarpos and then showInfo with the
        // same position.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fijarpos(position);
                showInfo();
            }
        });

        velo = (ConstraintLayout) view.findViewById(R.id.velo);

        // The overlay is hidden only for the exact value "0"; any other value shows it.
        if(TorlezaClass.velo3Content.equals("0"))
            velo.setVisibility(View.GONE);
        else
            velo.setVisibility(View.VISIBLE);

        calender = (CalendarView) view.findViewById(R.id.calendarView);
        date_view = (TextView) view.findViewById(R.id.date_view);

        return  view;

    }

    /**
     * Lists the events whose stored date starts with the given yyyyMMdd key, newest first.
     */
    public void onlistview(String mydia) {

        myTorlezaClass.opendb();

        String query;

        // SQLite's substr with start 0 returns one character fewer than the length, so
        // substr(date, 0, 9) gives the first 8 characters, "20240315" for "202403151430".
        query = String.format("Select buildingEventID as _id, confirmedAssistance,  RSVP ,residentEvent ,recurrenceUntil ,whenn ,recurrence ,userID ,datePosted ,until ,date ,fecha ,recurrenceID  ,buildingEvent ,Description , Estado from EVENTOS where substr(date, 0, 9)='%s' order by date desc", mydia);

                    // This replaces the shared cursor. fijarpos and getCapacityHour read
                    // TorlezaClass.myrs, so list positions map to rows of this query.
                    Cursor anterior = TorlezaClass.myrs;
                    TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(query, null);

                    // Each entry of the from array is bound to the view at the same index of the
                    // to array, so both arrays must keep the same order and length.
                    SimpleCursorAdapter adapter2 = new SpecialAdapterall(getContext(), R.layout.list_community, TorlezaClass.myrs, new String[]{"_id", "buildingEvent", "confirmedAssistance", "fecha", "Estado"}, new int[]{R.id.txt_buildingEventID, R.id.txt_evento, R.id.txt_confirmedAssistance, R.id.txtFecha, R.id.txtEstado});

                    adapter2.setViewBinder(myViewBinder2);

                    lv.setAdapter(adapter2);
                    // The old cursor is closed only after the new adapter is set, so the list
                    // never holds a closed cursor.
                    if (anterior != null) anterior.close();
                    myTorlezaClass.closedb();


    }

    /**
     * Binds the facility list in TorlezaClass.Activitie to lvfacilities; each row works out its
     * own availability in SpecialAdapter5.getView.
     */
    public void onlistviewreservations() {


        // The keys facilityID and facility must be present in every map of Activitie, or the row
        // shows no value for them.
        SimpleAdapter adapter = new SpecialAdapter5(getContext(), TorlezaClass.Activitie, R.layout.list_facilities, new String[] { "facilityID" ,"facility"},       new int[] {R.id.txt_facilityID, R.id.txt_facility} );

        adapter.setViewBinder(myViewBinder);

        lvfacilities.setAdapter(adapter);
    }

    /**
     * Called after each import: it adds a calendar marker for every stored event, then lists the
     * events dated today.
     */
    public void onlistviewreservationsall() {

        String mydia;
        // The day key is the plain concatenation of getYear, getMonth and getDay, so it matches
        // stored dates only if those give the same digits as the yyyyMMdd prefix.
        mydia = myTorlezaClass.getYear()+ myTorlezaClass.getMonth() + myTorlezaClass.getDay() ;


        String query;


        // The key argument is not used by this query, which returns every row; fecha is re-aliased
        // to the 8-character day prefix.
        query = String.format("Select buildingEventID as _id, confirmedAssistance,  RSVP ,residentEvent ,recurrenceUntil ,whenn ,recurrence ,userID ,datePosted ,until ,date ,fecha as fecha2 ,recurrenceID  ,buildingEvent ,Description , Estado, substr(date, 0, 9) as fecha from EVENTOS  order by date desc",mydia);

        myTorlezaClass.opendb();

        // The shared cursor is replaced here without closing the previous one.
        TorlezaClass.myrs =  myTorlezaClass.db2.rawQuery(query, null);

        if (TorlezaClass.myrs.getCount() > 0)
        {
            if (TorlezaClass.myrs.getCount() > 0)
            {
                // The do-while is the body of this if, so the loop runs only when there is a first
                // row to read.
                if( TorlezaClass.myrs.moveToFirst() )

                do {

                    String fechatripla = TorlezaClass.myrs.getString(10 );

                    // Column 10 is the raw date; "202403151430" becomes "03/15/2024", the form
                    // milliseconds receives.
                    String fechacompleta =  fechatripla.substring(4,6)+ "/" + fechatripla.substring(6,8)+"/"+fechatripla.substring(0,4);

                    // Every event adds a marker, so several events on one day add several markers
                    // for that day.
                    Event ev1 = new Event(Color.RED, myTorlezaClass.milliseconds(fechacompleta));

                    compactCalendar.addEvent(ev1);

                }while (TorlezaClass.myrs.moveToNext() );
            }
        }

        query = String.format("Select buildingEventID as _id, confirmedAssistance,  RSVP ,residentEvent ,recurrenceUntil ,whenn ,recurrence ,userID ,datePosted ,until ,date ,fecha ,recurrenceID  ,buildingEvent ,Description , Estado from EVENTOS where substr(date, 0, 9)='%s' order by date desc",mydia);

        // The marker cursor is closed before the day query replaces it, so only one of the two is
        // open at a time.
        TorlezaClass.myrs.close();

        TorlezaClass.myrs = myTorlezaClass.db2.rawQuery(query, null);

        // Same column and view mapping as onlistview, so fijarpos reads the same indexes whichever
        // method filled the list.
        SimpleCursorAdapter adapter2 = new SpecialAdapterall(getContext(), R.layout.list_community, TorlezaClass.myrs, new String[]{"_id", "buildingEvent","confirmedAssistance","fecha", "Estado"},       new int[] {R.id.txt_buildingEventID, R.id.txt_evento, R.id.txt_confirmedAssistance, R.id.txtFecha, R.id.txtEstado});


        adapter2.setViewBinder(myViewBinder2);

        // The database is closed right after the adapter is set, while the adapter still reads the
        // cursor.
        lv.setAdapter(adapter2);
        myTorlezaClass.closedb();


    }

    //THOSE CLASSES ARE TO PAINTING THE LISTVIEW
    public class SpecialAdapterall extends SimpleCursorAdapter {


        /**
         * Uses the cursor adapter's default binding of the named columns; getView below adds
         * images and click handling.
         */
        public SpecialAdapterall(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }


        /**
         * The image, text setup and click handler are attached each time a row is drawn, so a
         * reused view gets this row's data.
         */
        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {
            // The base class binds the row's columns first, so the views read below already hold
            // this row's ID, title, date and status.
            View v = super.getView(pos, inView, parent);
            final Integer finalPos = pos;
            if (inView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.list_community, null,true);
            }


                TextView tvconfirmedAssistance = (TextView) v.findViewById(R.id.txt_confirmedAssistance);
                TextView tvbuildingEventID = (TextView) v.findViewById(R.id.txt_buildingEventID);
                TextView txtevento = (TextView) v.findViewById(R.id.txt_evento);

                LinearLayout myinfo = (LinearLayout) v.findViewById(R.id.lyinfo);
                LinearLayout mifoto = (LinearLayout) v.findViewById(R.id.lyfoto);

                TextView txtFecha = (TextView) v.findViewById(R.id.txtFecha);
                TextView txtEstado = (TextView) v.findViewById(R.id.txtEstado);

                txtFecha.setSelected(true);

                LinearLayout lyfondo = (LinearLayout) v.findViewById(R.id.lyfondo);

                // Applies the helper's text setup to each bound view, using the text that binding
                // just put there.
                myTorlezaClass.setupTexto(txtevento, txtevento.getText().toString());
                myTorlezaClass.setupTexto(txtFecha, txtFecha.getText().toString());
                myTorlezaClass.setupTexto(txtEstado, txtEstado.getText().toString());


                // The event image URL is built from the event ID the base binding placed in
                // txt_buildingEventID.
                String url4 = String.format("%sgraphics/events/%s.jpg?flag=now()", TorlezaClass.PROJECT_URL,tvbuildingEventID.getText().toString());


                try {

                    Bitmap bitmap4;


                    // Each row downloads its image again every time it is drawn, on the thread
                    // that calls getView.
                    bitmap4 = decodeUrl(url4);

                     // The image is passed through getRoundBitmap before it becomes the row
                     // background.
                     Bitmap resizedBitmap = TorlezaClass.getRoundBitmap(bitmap4);

                    BitmapDrawable ob2 = new BitmapDrawable(getResources(), resizedBitmap);

                    lyfondo.setBackgroundDrawable(ob2);


                    mifoto.setVisibility(View.VISIBLE);



                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();

                    // If the event's own image fails, the shared imagena image is tried next.
                    String url5 = String.format("%sgraphics/events/imagena.jpg?flag=now()", TorlezaClass.PROJECT_URL);

                    try {

                        Bitmap bitmap5;

                        bitmap5 = decodeUrl(url5);

                        Bitmap resizedBitmap = TorlezaClass.getRoundBitmap(bitmap5);

                        BitmapDrawable ob2 = new BitmapDrawable(getResources(), resizedBitmap);

                        lyfondo.setBackgroundDrawable(ob2);


                        mifoto.setVisibility(View.VISIBLE);
                         } catch (IOException | RuntimeException ef) {
                        ef.printStackTrace();
                        // With no image at all, the photo area is hidden rather than left empty.
                        mifoto.setVisibility(View.GONE);
                    }
                }



                // A new listener is attached every time the row is drawn, so a reused view
                // captures this row's position.
                myinfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is also the cursor row, because the adapter is built on
                        // TorlezaClass.myrs.
                        fijarpos(finalPos);
                        showInfo();

                     }
                });
            return v;
        }


    }
    //THOSE CLASSES ARE TO PAINTING THE LISTVIEW
    public class SpecialAdapter5 extends SimpleAdapter {


        /**
         * Binds facility maps to rows and adds a reserve button that depends on availability.
         */
        public SpecialAdapter5(Context context, List<HashMap<String, String>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {
            // After base binding, txt_facilityID holds this row's facility ID, which the
            // availability totals and image URL use.
            View v = super.getView(pos, inView, parent);
            final Integer finalPos = pos;
            if (inView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.list_facilities, null, true);
            }

                TextView tvFecha = (TextView) v.findViewById(R.id.txt_facility);
                TextView tvFecha_id = (TextView) v.findViewById(R.id.txt_facilityID);
                TextView txtReserva = (TextView) v.findViewById(R.id.txtReserva);

                Button btnreservacion = (Button) v.findViewById(R.id.btn_reserve);

                myTorlezaClass.setupTexto(tvFecha, tvFecha.getText().toString());


                // The button label comes from a resource looked up by its number.
                myTorlezaClass.setupButton(btnreservacion, myTorlezaClass.consultaresource("4444"));


                // Both totals are written to shared TorlezaClass fields and read right after, so
                // they apply only to the row now being drawn.
                getCapacity(tvFecha_id.getText().toString());


                getCapacityHour(tvFecha_id.getText().toString());


                // Type "1" compares booked hours with total hours, for example 3 of 6 shows the
                // button and 6 of 6 shows "No Availability". Other types hide the button when
                // Capacity is 0, show it while Reservas is under Capacity (4 of 13), and hide it
                // once Reservas reaches Capacity.
                if (TorlezaClass.activityTypeID.equals("1")) {
                    if (TorlezaClass.HorasOcupadas < TorlezaClass.TotalHoras) {
                        btnreservacion.setVisibility(View.VISIBLE);
                        txtReserva.setVisibility(View.GONE);
                    } else {
                        btnreservacion.setVisibility(View.GONE);
                        txtReserva.setVisibility(View.VISIBLE);
                        myTorlezaClass.setupTexto(txtReserva, "No Availability on " + TorlezaClass.selectedDate);

                    }
                }
                else
                if (TorlezaClass.Capacity == 0) {
                    btnreservacion.setVisibility(View.GONE);
                    txtReserva.setVisibility(View.VISIBLE);
                    myTorlezaClass.setupTexto(txtReserva, "No Availability on " + TorlezaClass.selectedDate);
                }
                else
                if (TorlezaClass.Reservas < TorlezaClass.Capacity) {
                    btnreservacion.setVisibility(View.VISIBLE);
                    txtReserva.setVisibility(View.GONE);
                }
                else {
                    btnreservacion.setVisibility(View.GONE);
                    txtReserva.setVisibility(View.VISIBLE);
                    myTorlezaClass.setupTexto(txtReserva, "No Availability on " + TorlezaClass.selectedDate);

                }


                LinearLayout lyfondo = (LinearLayout) v.findViewById(R.id.lyfondo);

                // The first image is keyed by the row's facility ID with an "F-" prefix.
                String url4 = String.format("%sgraphics/activities/F-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, tvFecha_id.getText().toString());

                try {

                    Bitmap bitmap4;

                    bitmap4 = decodeUrl(url4);


                    Bitmap resizedBitmap = TorlezaClass.getRoundBitmap(bitmap4);

                    BitmapDrawable ob2 = new BitmapDrawable(getResources(), resizedBitmap);

                    lyfondo.setBackgroundDrawable(ob2);



                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();

                    // Fallback image keyed by TorlezaClass.ActivityID rather than by this row's
                    // facility ID. If it also fails, the background is left unchanged.
                    String url5 = String.format("%sgraphics/activities/A-%s.jpg?flag=now()", TorlezaClass.PROJECT_URL, TorlezaClass.ActivityID);

                    try {

                        Bitmap bitmap5;

                        bitmap5 = decodeUrl(url5);

                        Bitmap resizedBitmap = TorlezaClass.getRoundBitmap(bitmap5);

                        BitmapDrawable ob2 = new BitmapDrawable(getResources(), resizedBitmap);

                        lyfondo.setBackgroundDrawable(ob2);




                    } catch (IOException | RuntimeException ef) {
                        ef.printStackTrace();
                    }
                }


                // Only a tap with inicio true changes anything; the listener is rebuilt on every
                // draw so it captures this row's position.
                btnreservacion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {



                        // When inicio is false, the user is asked to pick a day first and nothing
                        // is stored.
                        if (inicio)
                        {
                            // The selected facility's name and ID are copied from Activitie at the
                            // tapped position.
                            TorlezaClass.facility = TorlezaClass.Activitie.get(finalPos).get("facility");
                            TorlezaClass.facilityID =  TorlezaClass.Activitie.get(finalPos).get("facilityID");

                        }
                        else
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "Please select the day you want to reserve");





                    }
                });



            return v;
        }

    }

    /**
     * Sums the capacity of every shift of the facility whose dayNum equals SelectDay. TotalHoras
     * is overwritten, not summed, so it ends as the horas of the last matching shift. For example, shifts with
     * capacity 5 and 8 and horas 4 and 6 give Capacity 13 and TotalHoras 6. With no match, both
     * stay 0.
     */
    public void getCapacity(String pFacilityID) {

        int mytotal = 0;


        TorlezaClass.TotalHoras = mytotal;

        // Shifts are matched on dayNum first and facilityID second; Integer.valueOf throws on a
        // capacity or horas value that is not a number.
        for (int i = 0; i < TorlezaClass.lshifts.size(); i++) {
            String total = TorlezaClass.lshifts.get(i).get("horas");
            String y = TorlezaClass.lshifts.get(i).get("capacity");

            // A shift without dayNum throws here, because equals is called on the map's value.
            if (TorlezaClass.lshifts.get(i).get("dayNum").equals(TorlezaClass.SelectDay)) {
                if (TorlezaClass.lshifts.get(i).get("facilityID").equals(pFacilityID)) {
                    mytotal = mytotal + Integer.valueOf(y);
                    TorlezaClass.TotalHoras = Integer.valueOf(total);
                }

            }
        }

        TorlezaClass.Capacity = mytotal;

    }

    /**
     * Resets HorasOcupadas to 0, then walks the shared cursor from its first row and adds the
     * integer in column 15 for each row whose column 3 text equals the facility ID. For example,
     * two matching rows holding 2 and 3 give 5. With no rows or no match it stays 0.
     */
    public void getCapacityHour(String pFacilityID) {

        int mytotal = 0;

        // The field is reset before the loop, so an empty cursor still clears the total left by
        // the previous row.
        TorlezaClass.HorasOcupadas = mytotal;

        if (TorlezaClass.myrs.getCount() > 0)
            if (TorlezaClass.myrs.moveToFirst())

                do {
                    // The loop leaves the cursor past its last row; fijarpos repositions it
                    // explicitly, so later detail reads do not depend on this.
                    if (TorlezaClass.myrs.getString(3).equals(pFacilityID)) {
                        mytotal = mytotal + TorlezaClass.myrs.getInt(15);
                        TorlezaClass.HorasOcupadas = mytotal;
                    }

                } while (TorlezaClass.myrs.moveToNext());

    }

    /**
     * Returning false leaves each view to the adapter's default binding.
     */
    private SimpleCursorAdapter.ViewBinder myViewBinder2 = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }
    };

    /**
     * Returning false leaves each view to SimpleAdapter's default binding.
     */
    private SimpleAdapter.ViewBinder myViewBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            return false;
        }
    };

    /**
     * Shows the event chosen by the last fijarpos call. It fills the dialog from the CC_ fields,
     * picks whether to show the confirm button or the confirmed label, and loads the event image
     * with one fallback.
     */
    public void showInfo() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        final View view2 = factory.inflate(R.layout.dialogcommunity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(view2);
        builder.setCancelable(true);


        ImageView img = (ImageView) view2.findViewById(R.id.imageView2);
        TextView t = (TextView) view2.findViewById(R.id.lbltitulo );
        TextView tr = (TextView) view2.findViewById(R.id.lblRSVP );
        TextView tf = (TextView) view2.findViewById(R.id.lblFecha );
         TextView td = (TextView) view2.findViewById(R.id.lblDescription);
        TextView td2 = (TextView) view2.findViewById(R.id.lblConfirmado);

        Button btnc = (Button) view2.findViewById(R.id.btnCancel);
        // The cancel button label comes from a resource looked up by its number.
        myTorlezaClass.setupButton(btnc,myTorlezaClass.consultaresource("235"));


        td.setText(TorlezaClass.CC_Descripcion);
        tf.setText(TorlezaClass.CC_Fecha);
        t.setText(TorlezaClass.CC_Titulo);
        tr.setText(TorlezaClass.CC_RSVP_text);
        td2.setText(TorlezaClass.CC_Confirmacion);

        Button btn_confirmar = (Button) view2.findViewById(R.id.btn_confirmed);

        // Without RSVP the confirm button is hidden and the confirmed label keeps its layout
        // visibility; with RSVP, an empty confirmation shows the button, and any confirmation text
        // shows the label instead.
        if  (TorlezaClass.CC_RSVP.equals("NO RSVP need")) {
            btn_confirmar.setVisibility(View.GONE);
        }
        else
        if (TorlezaClass.CC_Confirmacion.equals(""))
        {
            btn_confirmar.setVisibility(View.VISIBLE);
            td2.setVisibility(View.GONE);
        }
            else {
            btn_confirmar.setVisibility(View.GONE);
            td2.setVisibility(View.VISIBLE);
        }



        // This URL puts a slash after PROJECT_URL, unlike the list rows' image URL.
        String url = String.format("%s/graphics/events/%s.jpg?flag=now()",TorlezaClass.PROJECT_URL,TorlezaClass.CC_ID);
        Bitmap bitmap;
        try {
            bitmap = decodeUrl(url);
            BitmapDrawable ob = new BitmapDrawable(getActivity().getResources(), bitmap);
            img.setBackgroundDrawable(ob);
            img.setVisibility(View.VISIBLE);
        } catch (IOException | RuntimeException e2) {
            e2.printStackTrace();

            // The shared imagena image is tried when the event's own image cannot be loaded.
            String url3 = String.format("%s/graphics/events/imagena.jpg?flag=now()",TorlezaClass.PROJECT_URL);
            try {
                bitmap = decodeUrl(url3);
                BitmapDrawable ob = new BitmapDrawable(getActivity().getResources(), bitmap);
                img.setBackgroundDrawable(ob);
                img.setVisibility(View.VISIBLE);
            } catch (IOException | RuntimeException e3) {
                e3.printStackTrace();
                // With neither image, the image view is hidden.
                img.setVisibility(View.GONE);
            }

        }

        // The dialog is created before the listeners so both buttons can dismiss it.
        AlertDialog ad = builder.create();

        btnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ad.dismiss();

            }
        });

        // Confirming asks a second, non-cancelable question before anything runs.
        btn_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());

                // Only "Yes" starts the process and closes the event dialog.
                alertbox.setMessage("Are you sure you wish to confirmed this event?")
                        .setCancelable(false).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The process is started by its number, and the event dialog is
                                // dismissed right after.
                                myTorlezaClass.iniciarproceso(55);
                                ad.dismiss();

                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // "No" closes only the question; the event dialog stays open.
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });
                AlertDialog alert = alertbox.create();
                alert.show();

            }
        });
        ad.show();


    }
    /**
     * Callbacks that carry the tapped view and its adapter position for a card tap and two
     * buttons.
     */
    public interface OnItemTouchListener {

        void onCardViewTap(View view, int position);
        void onButton1Click(View view, int position);
        void onButton2Click(View view, int position);

    }



}
