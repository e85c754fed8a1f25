/*
 * Shows the reservation form for the facility and date chosen earlier and checks the entered times
 * against each other and against the allowed maximum. It then sends the booking to the server's
 * setReservation page. onCreateView fills the form from TorlezaClass static fields. reserve, run
 * by the save button, reads the times back, builds the request URL and handles the XML answer. On
 * success the booked month is reloaded and the screen goes back.
 */
package com.torleza.vertilincres.residences.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torleza.vertilincres.residences.app.data.Globals;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reservation request form, opened after ConsultaLimites() passes. Back navigation returns to
 * the slot or calendar screen through ModuloActivo. Its inputs are the TorlezaClass fields the
 * calendar and slot screens set: facility, facilityID, notes, selectedDate, and for a time slot
 * (Slot) MyHour and ShiftCourt.
 */
public class ActivitiesRequestFragment extends Fragment {

    View view;
    EditText edt_from, edt_to, edt_note;
    private TorlezaClass myTorlezaClass = new TorlezaClass();

    public ActivitiesRequestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.activitiesrequest_fragment, container, false);
        TorlezaClass.ModuloActivo = "ActivitiesRequestFragment";

        myTorlezaClass.setupTitulo((TextView) view.findViewById(R.id.lbltitulo), TorlezaClass.facility + " - " + TorlezaClass.selectedDate);
        myTorlezaClass.setupTexto((TextView) view.findViewById(R.id.txt_notes), TorlezaClass.notes);
        TextView acknowledgement = view.findViewById(R.id.txt_acknowledgement);
        myTorlezaClass.setupTexto(acknowledgement, TorlezaClass.acknowledgement);
        // The acknowledgement text shows only when myusesAcknowledgement is set; otherwise it
        // takes no space.
        acknowledgement.setVisibility(TorlezaClass.myusesAcknowledgement ? View.VISIBLE : View.GONE);
        edt_from = view.findViewById(R.id.edt_from);
        edt_to = view.findViewById(R.id.edt_to);
        edt_note = view.findViewById(R.id.edt_note);
        // A time slot is the hour that was tapped.
        if (TorlezaClass.Slot) {
            // Example: MyHour 9 gives "9:00" to "10:00"; both boxes are disabled so the one-hour
            // slot cannot be changed.
            edt_from.setText(TorlezaClass.MyHour + ":00");
            // %02d pads only the end hour, so MyHour 7 gives a start of "7:00" and an end of
            // "08:00"; minutes() accepts both forms.
            edt_to.setText(String.format("%02d:00", Integer.valueOf(TorlezaClass.MyHour) + 1));
            edt_from.setEnabled(false);
            edt_to.setEnabled(false);
        }

        Button btn_save = view.findViewById(R.id.btn_save);
        myTorlezaClass.setupButton(btn_save, myTorlezaClass.consultaresource("4444"));
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reserve();
            }
        });
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        myTorlezaClass.setupButton(btn_cancel, myTorlezaClass.consultaresource("187"));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    /** "HH:mm" as minutes of the day; -1 when it is not a time. */
    private static int minutes(String time) {
        // One- or two-digit hours up to 24 and exactly two minute digits pass: "9:05" gives 545,
        // while "9:5" or "25:00" give -1.
        if (!time.trim().matches("([01]?\\d|2[0-4]):[0-5]\\d")) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        return Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);
    }

    private void reserve() {
        int from = minutes(edt_from.getText().toString());
        int to = minutes(edt_to.getText().toString());
        // A zero-length or reversed range is refused, for example 10:00 to 10:00.
        if (from < 0 || to <= from) {
            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "Please enter the start and end times as hh:mm, the end after the start");
            return;
        }
        // ConsultaLimites(facilityID) of the calendar or slot screen set the longest time allowed.
        if (TorlezaClass.maxTimePermitted > 0 && to - from > TorlezaClass.maxTimePermitted) {
            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "A reservation can last up to " + TorlezaClass.maxTimePermitted + " minutes");
            return;
        }
        // day is kept so the same value serves both the query and the month reload on success.
        final String day = myTorlezaClass.formatDateToXMLFormat(TorlezaClass.selectedDate);
        // from and to are sent as day followed by HHmm, so 540 minutes gives day + "0900"; the
        // note is URL-encoded so that spaces or & do not break the query.
        String url = String.format("%smodules/activities/setReservation.aspx?userID=%s&unitID=%s&activityID=%s&facilityID=%s&shiftID=%s&from=%s%02d%02d&to=%s%02d%02d&note=%s",
                TorlezaClass.PROJECT_URL, TorlezaClass.UserID, TorlezaClass.unitID, TorlezaClass.ActivityID, TorlezaClass.facilityID,
                TorlezaClass.ShiftCourt, day, from / 60, from % 60, day, to / 60, to % 60, Uri.encode(edt_note.getText().toString()));
        Globals.restAPI.getSetReservation(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is parsed as XML whose root carries success and description
                    // attributes; a missing body or unparsable XML ends in the catch and shows the
                    // server alert.
                    Element answer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(response.body().string()))).getDocumentElement();
                    // Any answer other than success="1" is shown to the user with the server's
                    // description, and the form stays open.
                    if (!answer.getAttribute("success").equals("1")) {
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, answer.getAttribute("description"));
                        return;
                    }
                    // The booked month is reloaded, so the calendar and the time slots show the reservation.
                    TorlezaClass.dateReservation = day.substring(0, 6) + "000000";
                    myTorlezaClass.ConsultaFacilities();
                    myTorlezaClass.showtoastlong("Your reservation was made");
                    // The answer can arrive after the user has left this screen, and a detached
                    // fragment has no activity to go back on.
                    if (isAdded()) {
                        getActivity().onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "The server could not be reached. Please try again.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "The server could not be reached. Please try again.");
            }
        });
    }
}
