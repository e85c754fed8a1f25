/*
 * Shows one existing request, described by the TorlezaClass Edit* values, together with a
 * chat-style message thread and a box for posting a new message. onCreateView fills the labels
 * from those shared statics and picks which sections show from server settings. It also starts a
 * background download of the screen background and calls ConsultarMessage. ConsultarMessage
 * empties the local REQUESTMESSAGES table, fetches the thread as XML, inserts each message and
 * binds the table to lvmes through SpecialAdapterClasP; postMessage sends the typed text and, on
 * success, calls ConsultarMessage again. Camera and gallery photos are recorded in the shared
 * TorlezaClass.lphotos list, which GridAdapter displays and onActivityResult hands to process 40.
 */
package com.torleza.vertilincres.residences.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torleza.vertilincres.residences.app.data.Globals;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the camera intent started in TomarFoto; onActivityResult tells camera
     * results from gallery results by this value, so it must differ from PICK_IMAGE.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Matched in onRequestPermissionsResult to resume TomarFoto after the user answers the
     * permission prompt.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;

    public static CompoundButton.OnCheckedChangeListener lightListener;

    private ConstraintLayout velo;
    View view;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private EditText edt_name;
    private EditText edt_lastname;
    private EditText edt_email;
    private EditText edt_phone;
    private EditText edt_from;
    private EditText edt_until;
    private TextView txtservice;
    private TextView txtautorize;
    private TextView txtdate;
    private TextView textView4;
    private TextView textView5;
    private TextView textView6;
    private TextView txtcomentario;

    private Button btnSubmit;
    private Button btnCancel;
    private Button btnUpload;
    private ImageView photo1;

    private GridView gridview1;
    /**
     * Running count used as the "Photo" label of each new lphotos entry; it only grows, so after
     * removals the labels can skip numbers.
     */
    int cantidadfotos = 0;
    Uri fileUri;
    File file;
    private CoordinatorLayout mConstraintLayout;
    /**
     * Request code for openGallery; must differ from CAMERA_REQUEST because onActivityResult
     * checks both against the same requestCode.
     */
    private static final int PICK_IMAGE = 1889;


    private static final String[] phoneProjection = new String[] { ContactsContract.Data.DATA1 };
    private ContactsManager contacts;
    private static Spinner sp_servicios;

    public String serviceID;
    private EditText edt_message;
    private EditText edt_OneTime;

    ListView lvmes;
    /**
     * Holds the last camera file name built by TomarFoto, such as "JPEG_" plus the capture
     * timestamp plus ".jpg".
     */
    String name = "";
    View LayoutTempory;
    View LayoutAllow;
    View LayoutOneTime;
    Switch SwitcheAllow;
    LinearLayout lymessage;
    LinearLayout lyfecha;
    LinearLayout lyallow;
    /**
     * Removes entry i from the shared photo list and rebuilds the grid adapter so the grid redraws
     * from the shortened list; an i outside the list throws IndexOutOfBoundsException.
     */
    private void eliminaritem(int i) {
        TorlezaClass.lphotos.remove(i);
        GridAdapter adapter = new GridAdapter(getContext());
        gridview1.setAdapter(adapter);
    }

    /**
     * Grid adapter that reads TorlezaClass.lphotos directly on every call, so it always reflects
     * the shared list rather than a copy; getItem and getItemId carry no data.
     */
    public class GridAdapter extends BaseAdapter {
        private Context mContext;
        public GridAdapter(Context c) {
            mContext = c;
        }
        public int getCount() {
            return TorlezaClass.lphotos.size();
        }
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates list_item only when no recycled view is passed in; a recycled view is
            // reused and only its text and image are reset below.
            LayoutInflater mInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.listitemTextView1);
            ImageView iv = (ImageView) convertView.findViewById(R.id.listitemImageView1);
            // The label shown is the "Photo" counter value stored by TomarFoto or
            // onActivityResult.
            tv.setText(TorlezaClass.lphotos.get(position).get("Photo"));
            String origen = TorlezaClass.lphotos.get(position).get("Origen");
            String photoUri = "";
            // Camera entries store only a file name, so the path is rebuilt from the public
            // Pictures directory where TomarFoto told the camera to save it; gallery entries
            // already hold the full path returned by getPath.
            if (origen.equals("Camera")) {
                photoUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + TorlezaClass.lphotos.get(position).get("File");
            } else {
                photoUri = (TorlezaClass.lphotos.get(position).get("File"));
            }
            // Decodes the full file on the UI thread for each bound cell; decodeFile returns null
            // when the file is missing or unreadable, which leaves the ImageView empty.
            Bitmap myBitmap = BitmapFactory.decodeFile(photoUri);
            iv.setImageBitmap(myBitmap);
            return convertView;
        }
    }

    /**
     * Date picker dialog that reads and writes its date in MM/dd/yyyy form through the EditText
     * given to it; setEditText must run before the dialog is shown, or onCreateDialog throws on
     * the null field.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private EditText editText;

        /**
         * Builds AddVisitorFragment's DatePickerFragment, not this nested class, and attaches the
         * target EditText to it.
         */
        public static AddVisitorFragment.DatePickerFragment newInstance(EditText editText) {
            AddVisitorFragment.DatePickerFragment fragment = new AddVisitorFragment.DatePickerFragment();
            fragment.setEditText(editText);
            return fragment;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Start from the date already in the field, if any
            if (editText.getText().toString().length()>0) {
                // SimpleDateFormat is lenient by default, so out-of-range parts such as month 13
                // roll over into the next year instead of failing.
                DateFormat originalFormat = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    Date thisdate = originalFormat.parse(editText.getText().toString());
                    c.setTime(thisdate);
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePicker months are zero-based, hence month + 1; month index 2 and day 9 produce
         * "03/09/" followed by the year padded to four digits.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String strmonth= "", strday="";
            strmonth = String.format("%02d",(month + 1));
            strday = String.format("%02d",(day));
            final String selectedDate = strmonth + "/" + strday + "/" + String.format("%04d",(year));
            editText.setText(selectedDate);
        }
        public void setEditText(EditText editText) {
            this.editText = editText;
        }
    }


    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState)
    {
        // Sets the shared activity reference on myTorlezaClass before any of its helpers
        // (setupTexto, showalert, iniciarproceso) are used.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.fragment_edit_request, container, false);
        myTorlezaClass.miact = getActivity();
        mConstraintLayout = view.findViewById(R.id.container);
        ImageView imageview = new ImageView(getContext());
        // Fetches the background image off the UI thread, since network I/O on the main thread is
        // not allowed on Android; the resulting view changes are posted back to the layout's
        // thread.
        new Thread(() -> {
            try {
                // The URL is PROJECT_URL plus "mobile/graphics/backgrounds/" plus the configured
                // file name, so PROJECT_URL must end with a slash.
                URL newurl = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
                InputStream in = newurl.openConnection().getInputStream();
                final Bitmap mIcon_val;
                try {
                    mIcon_val = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                mConstraintLayout.post(() -> {
                    BitmapDrawable ob = new BitmapDrawable(mConstraintLayout.getResources(), mIcon_val);
                    mConstraintLayout.setBackgroundDrawable(ob);
                });
            } catch (IOException e) {
                // When the download fails, the background falls back to the configured hex color;
                // parseColor throws IllegalArgumentException if "#" plus BG_HEX_Color is not a 6-
                // or 8-digit color.
                mConstraintLayout.post(() -> mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color)));
                e.printStackTrace();
            }
        }).start();
        // Records this screen as the active module in the shared state.
        TorlezaClass.ModuloActivo="RequestEditFragment";

        velo= view.findViewById(R.id.velo);
        // A velo3Content of "0" hides the overlay; otherwise the overlay is tinted with vail_Alpha
        // followed by vail_HEX_Color, so together they must form a valid #AARRGGBB or #RRGGBB
        // string.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        } else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        lvmes= view.findViewById(R.id.lvmes);
            // The thread is requested as soon as lvmes exists; checked exceptions from
            // ConsultarMessage are rethrown unchecked, which would end view creation.
            try {
                ConsultarMessage();
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }

            edt_message= view.findViewById(R.id.edt_message);
        txtservice= view.findViewById(R.id.txtService);
        txtdate = view.findViewById(R.id.txtdate);
        textView5= view.findViewById(R.id.textView5);
        textView4 = view.findViewById(R.id.textView4);
        textView6 =  view.findViewById(R.id.textView6);
        txtautorize =  view.findViewById(R.id.txtautorize);
        txtcomentario =  view.findViewById(R.id.txtcomentario);
        lyfecha =  view.findViewById(R.id.lyfecha);
        lyallow =  view.findViewById(R.id.lyallow);
        lymessage =  view.findViewById(R.id.lymessage);
        // The numeric strings are resource keys looked up through consultaresource; the Edit*
        // statics hold the request's stored values.
        myTorlezaClass.setupTexto(textView4, myTorlezaClass.consultaresource("1501"));
        myTorlezaClass.setupTexto(textView6, myTorlezaClass.consultaresource("218"));
        myTorlezaClass.setupTexto(txtcomentario, TorlezaClass.Editnote);
        myTorlezaClass.setupTexto(txtservice, TorlezaClass.Editservice);
        myTorlezaClass.setupTexto(txtdate, TorlezaClass.EditrequestDate);
        myTorlezaClass.setupTexto(txtautorize, TorlezaClass.EditauthorizeToEnter);

        // This placeholder label is replaced further down when the workorder settings select a
        // localized one.
        myTorlezaClass.setupTexto(textView5, "Requested for:");


        // The message box section is shown unless esV4 is "0".
        if (TorlezaClass.esV4.equals("0")) {
            lymessage.setVisibility(View.GONE);
        } else {
            lymessage.setVisibility(View.VISIBLE);
        }


        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        //................btnCancel.....................
        btnCancel = view.findViewById(R.id.btnCancel);
        myTorlezaClass.setupButton(btnCancel, myTorlezaClass.consultaresource("187"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the edited request's recurrence ID back into the shared recurrenceID
                // before starting process 23, so that process sees the same recurrence.
                TorlezaClass.recurrenceID = TorlezaClass.EditrecurrenceID;
                myTorlezaClass.iniciarproceso(23);

            }
        });
        // With workorders in use, the allow-entry row is hidden and the date row is always shown;
        // otherwise the allow row follows allowOpenUnitForServices, and the date row is shown
        // unless WORKORDER_NO_DUEDATE is "1" and the status is not "In Process".
        if  (TorlezaClass.CONNECT_USES_WORKORDERS.equals("1")) {
            lyallow.setVisibility(View.GONE);
            lyfecha.setVisibility(View.VISIBLE);
            myTorlezaClass.setupTexto(textView5, myTorlezaClass.consultaresource("2135"));
        } else {
            if (TorlezaClass.allowOpenUnitForServices.equals("0")) {
                lyallow.setVisibility(View.GONE);
            } else {
                lyallow.setVisibility(View.VISIBLE);
            }
            if(TorlezaClass.WORKORDER_NO_DUEDATE.equals("1")) {
                if (TorlezaClass.Status.equals("In Process")) {
                    myTorlezaClass.setupTexto(textView5, myTorlezaClass.consultaresource("1608"));
                    lyfecha.setVisibility(View.VISIBLE);
                } else {
                    lyfecha.setVisibility(View.GONE);
                }
            } else {
                lyfecha.setVisibility(View.VISIBLE);
            }
        }



        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is passed through the shared maintenance_comentario static, which
                // postMessage reads and URL-encodes.
                TorlezaClass.maintenance_comentario =    edt_message.getText().toString();
                    try {
                        postMessage();
                    } catch (ParserConfigurationException e) {
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } catch (SAXException e) {
                        throw new RuntimeException(e);
                    }

            }
        });
        return view;

    }

    /**
     * Clears the local message table synchronously and then loads the thread asynchronously; the
     * returned false is the only result in every path, and lvmes is filled later inside the
     * callback.
     */
    public boolean ConsultarMessage() throws ParserConfigurationException, IOException, SAXException {

        // Targets the edited request by EditrequestID and EditrecurrenceID.
        String urlget = String.format("%smodules/concierge/getRequestsMessages.aspx?requestID=%s&recurrenceID=%s", TorlezaClass.PROJECT_URL, TorlezaClass.EditrequestID, TorlezaClass.EditrecurrenceID);

        // The database is opened here and closed in the callbacks, so it stays open for the whole
        // network round trip.
        myTorlezaClass.opendb();
        // Every earlier row is dropped, so the table only ever holds the thread of the request
        // being loaded now.
        myTorlezaClass.db2.execSQL("DELETE FROM REQUESTMESSAGES");

        Call<ResponseBody> call = Globals.restAPI.getReservationActivities(urlget);
        try{
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body, as on an HTTP error status, throws here and lands in the
                        // outer catch, which closes the database.
                        String respuesta = response.body().string();
                        Reader mystring = new StringReader(respuesta);
                        Persister persister = new Persister();
                        InputSource inputSource = new InputSource();
                        inputSource.setCharacterStream(mystring);

                        int i=0;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = null;
                        try {
                            db = factory.newDocumentBuilder();
                            org.w3c.dom.Document document = db.parse(inputSource);
                            Element element = document.getDocumentElement();


                            // scalars
                            NodeList options = element.getElementsByTagName("message");
                            for (i = 0; i < options.getLength(); i++) {
                                Node option = options.item(i);
                                if (!option.hasAttributes()) continue;
                                Element selement = (Element) options.item(i);
                                // A missing attribute makes getNamedItem return null and throws
                                // NullPointerException, which ends the loop through the outer
                                // catch; rows already inserted stay in the table but the list is
                                // not bound.
                                String messageID = option.getAttributes().getNamedItem("messageID").getNodeValue();
                                String requestID = option.getAttributes().getNamedItem("requestID").getNodeValue();
                                String postedBy = option.getAttributes().getNamedItem("postedBy").getNodeValue();
                                String stimeStamp = option.getAttributes().getNamedItem("timeStamp").getNodeValue();


                                Element element2 = (Element)selement.getElementsByTagName("postedByName").item(0);
                                String postedByName = "";
                                if (element2!=null){
                                    postedByName= myTorlezaClass.getCharacterDataFromElement(element2);
                                }

                                element2 = (Element)selement.getElementsByTagName("message").item(0);
                                String message = "";
                                if (element2!=null){
                                    message= myTorlezaClass.getCharacterDataFromElement(element2);
                                }

                                // timeStamp is yyyyMMddHHmm; shown as MM/dd/yyyy hh:mm AM/PM
                                String sDate = "";
                                // The hour digits are characters 8 to 10. Hour 14 with minutes 05
                                // yields 02:05 PM, hour 12 stays 12 PM, and hour 00 becomes 12 AM;
                                // a timestamp shorter than 12 characters throws
                                // StringIndexOutOfBoundsException.
                                if (Double.valueOf(stimeStamp.substring(8,10))> 12) {
                                    sDate =  stimeStamp.substring(4,6) +"/"+ stimeStamp.substring(6,8) + "/" + stimeStamp.substring(0,4) + " " + String.format("%02d", Integer.valueOf(stimeStamp.substring(8,10))-12) + ":" + stimeStamp.substring(10,12) +" PM";
                                } else {
                                    if (Double.valueOf(stimeStamp.substring(8,10))== 12) {
                                        Double f = Double.valueOf(stimeStamp.substring(8,10));
                                        String resul = String.valueOf(f - 12);
                                        sDate =  stimeStamp.substring(4,6) +"/"+ stimeStamp.substring(6,8) + "/" + stimeStamp.substring(0,4) + " " + String.format("%02d", Integer.valueOf(stimeStamp.substring(8,10))) + ":" + stimeStamp.substring(10,12) +" PM";
                                    } else {
                                        sDate =  stimeStamp.substring(4,6) +"/"+ stimeStamp.substring(6,8) + "/" + stimeStamp.substring(0,4) + " " + String.format("%02d", Integer.valueOf(stimeStamp.substring(8,10)) == 0 ? 12 : Integer.valueOf(stimeStamp.substring(8,10))) + ":" + stimeStamp.substring(10,12) +" AM";
                                    }
                                }



                                String xfecha = "";
                                xfecha = sDate;

                                String mensaje = "";
                                // Messages from the signed-in user are labelled with resource 4735
                                // instead of the sender's name, followed by resource 1927 and the
                                // formatted time.
                                if (postedBy.equals(TorlezaClass.UserID)) {
                                    mensaje = String.format ("%s %s %s",myTorlezaClass.consultaresource("4735"),myTorlezaClass.consultaresource("1927"),xfecha);
                                } else {
                                    mensaje = String.format("%s %s %s",postedByName,myTorlezaClass.consultaresource("1927"),xfecha);
                                }


                                ContentValues newValues = new ContentValues();
                                newValues.put("messageID", messageID);
                                newValues.put("requestID", requestID);
                                // The recurrence ID is stored empty for every row; the list only
                                // binds date and message.
                                newValues.put("recurrenceID", "");
                                newValues.put("postedBy", postedBy);
                                newValues.put("timeStamp", stimeStamp);
                                newValues.put("postedByName", postedByName);
                                newValues.put("message", message);
                                // The "date" column holds the whole header line (sender, separator
                                // and time) that the row shows above the message text.
                                newValues.put("date", mensaje);

                                myTorlezaClass.db2.insert("REQUESTMESSAGES", null, newValues);

                                // The same ContentValues is reused for the next message, so it is
                                // emptied after each insert.
                                newValues.clear();

                            }

                            // Aliasing messageID to _id is needed because SimpleCursorAdapter
                            // requires an _id column. timeStamp has a fixed yyyyMMddHHmm width, so
                            // sorting it descending puts the newest message first.
                            String mysql =  String.format("Select messageID as _id,requestID,date , message,postedBy , postedByName,recurrenceID " +
                                    " from REQUESTMESSAGES  order by timeStamp desc");
                            Cursor c = myTorlezaClass.db2.rawQuery(mysql, null);
                            // Binds the header line to txt_date and the text to txt_message;
                            // SpecialAdapterClasP then styles each row by sender.
                            SimpleCursorAdapter adapter = new SpecialAdapterClasP(getContext(), R.layout.list_message_maintenance,c,
                                    new String[]{"date","message"}, new int[]{R.id.txt_date, R.id.txt_message});
                            adapter.setViewBinder(myViewBinder6);
                            lvmes.setAdapter(adapter);
                            // The database is closed while the adapter still holds the cursor c.
                            myTorlezaClass.closedb();

                        } catch (SAXException | IOException e) {
                            // an unreadable response leaves the list empty
                            myTorlezaClass.closedb();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        myTorlezaClass.closedb();
                    }

                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // The database is closed and the user is alerted; the list keeps whatever
                    // adapter it had before.
                    Throwable e = t.getCause();
                    myTorlezaClass.closedb();
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "Messages could not be loaded.");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    private SimpleCursorAdapter.ViewBinder myViewBinder6 = new SimpleCursorAdapter.ViewBinder() {

        // Returning false leaves the adapter's default binding in place.
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            return false;
        }
    };
    /**
     * Row adapter that keeps SimpleCursorAdapter's binding and then aligns and colors each bubble
     * by comparing the row's postedBy with the signed-in UserID.
     */
    public  class SpecialAdapterClasP extends SimpleCursorAdapter {
        public SpecialAdapterClasP(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi= super.getView(position, convertView, parent);

            if (vi != null) {
                View row = vi;

                TextView txt_date= row.findViewById(R.id.txt_date);
                TextView txt_cantidad = row.findViewById(R.id.txt_message);
                LinearLayout lyuno= row.findViewById(R.id.lyuno);
                LinearLayout ColorBG= row.findViewById(R.id.lycolor);
                String xvalor="";
                xvalor= txt_date.getText().toString();
                // getItem returns the adapter's cursor already moved to this position, so postedBy
                // is read from the same row that was just bound.
                Cursor rowCursor = (Cursor) getItem(position);
                // Own messages are right-aligned with the green background; all others are
                // left-aligned with the translucent white one.
                if (TorlezaClass.UserID.equals(rowCursor.getString(rowCursor.getColumnIndexOrThrow("postedBy")))) {
                    lyuno.setGravity(Gravity.RIGHT);
                    ColorBG.setBackgroundResource(R.drawable.esquinas_redondeadas_green);
                } else {
                    lyuno.setGravity(Gravity.LEFT);
                    ColorBG.setBackgroundResource(R.drawable.esquinas_redondeadas_white_trans);

                }

                // The already-bound texts are read back and passed through setupTextoList2 so the
                // list styling is applied to them.
                myTorlezaClass.setupTextoList2(txt_date, xvalor);


                xvalor= txt_cantidad.getText().toString();
                myTorlezaClass.setupTextoList2(txt_cantidad, xvalor);

            }
            return vi;
        }
    }

    /**
     * Empties the four shared form values kept on TorlezaClass.
     */
    public void LimpiarVariables(){
        TorlezaClass.strWhen = "";
        TorlezaClass.strUntil = "";
        TorlezaClass.txtDescription = "";
        TorlezaClass.txtService = "";
    }
    @Override
    public void onClick(View v) {
        // Only the edt_datefrom view is handled; v must be that EditText, and the picker writes
        // the chosen date back into it.
        switch(v.getId()) {

            case R.id.edt_datefrom:
                EditText editText = (EditText) v;
                showDatePickerDialog( editText);
                break;

        }

    }
    /**
     * Shows AddVisitorFragment's picker on the activity's fragment manager under the tag
     * "datePicker".
     */
    public void showDatePickerDialog( EditText editText) {
        DialogFragment newFragment = AddVisitorFragment.DatePickerFragment.newInstance(editText);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Runs only on API 23 and later. Without the camera permission it requests camera and storage
     * access, and onRequestPermissionsResult calls this method again once the camera is granted.
     */
    public void TomarFoto () {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check Permissions Now
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request permission from the user
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_CAMERA_PERMISSION_CODE);
            } else {
                // The lphotos entry is added before the camera starts, so onActivityResult can
                // remove it again when no picture is returned.
                cantidadfotos += 1;
                HashMap<String, String> temp = new HashMap<String, String>();
                // The file name comes from the capture time to the second, so two captures within
                // the same second get the same name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                name = "JPEG_" + timeStamp ;
                name = name +".jpg";
                temp.put("Photo", String.valueOf(cantidadfotos));
                temp.put("Origen","Camera");
                temp.put("File",name);
                TorlezaClass.lphotos.add(temp);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the picture to this file in the public Pictures directory, the
                // same path GridAdapter rebuilds for "Camera" entries.
                fileUri = Uri.fromFile(file= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),String.valueOf(name)));
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture starts process 40 for the edited request; any other camera result
        // removes the last lphotos entry, the one TomarFoto added just before launching.
        if (requestCode== CAMERA_REQUEST && resultCode==Activity.RESULT_OK) {
            TorlezaClass.NewRequestID = TorlezaClass.EditrequestID;
            myTorlezaClass.iniciarproceso(40);
        } else if (requestCode == CAMERA_REQUEST && !TorlezaClass.lphotos.isEmpty()) {
            TorlezaClass.lphotos.remove(TorlezaClass.lphotos.size() - 1);
        }
        // Gallery picks are resolved to a file path before being recorded.
        if(resultCode==Activity.RESULT_OK&& requestCode==PICK_IMAGE) {
            cantidadfotos += 1;
            fileUri = data.getData();
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("Photo", String.valueOf(cantidadfotos));
            temp.put("Origen","Gallery");
            try {
                temp.put("File",getPath(getActivity(),fileUri));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // A picture with no file path is not added, so process 40 does not upload it.
            if (temp.get("File") != null) {
                TorlezaClass.lphotos.add(temp);
                TorlezaClass.NewRequestID = TorlezaClass.EditrequestID;
                myTorlezaClass.iniciarproceso(40);
            }
        }
    }

    /**
     * Tells a document Uri's provider from its authority; getPath uses these three checks to
     * choose how to turn the Uri into a path.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    /**
     * The picked image returns to onActivityResult under PICK_IMAGE.
     */
    private void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        startActivityForResult(gallery, PICK_IMAGE);
    }

    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs (KITKAT, Android 4.4, and later) are resolved to a queryable URI first
        if (needToCheckUri && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // An external-storage document ID is volume then path, as in
                // "primary:Pictures/a.jpg"; the part after the colon is appended to the external
                // storage directory. An ID without a colon throws ArrayIndexOutOfBoundsException.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The downloads document ID is parsed as a number and appended to the public
                // downloads Uri; a non-numeric ID throws NumberFormatException.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media ID such as "image:42" selects the image collection and the row with _id
                // 42; for any other type the document Uri is kept but the _id selection still
                // applies.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // A missing column or a null cursor throws here; the catch prints it and the
                // method falls through to null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is the CAMERA permission since it is first in
        // TomarFoto's request; storage results are not inspected.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "camera permission granted", Toast.LENGTH_LONG).show();
                // Retries the capture now that the camera permission is granted.
                TomarFoto();
            } else {
                Toast.makeText(getContext(), "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reuses a fragment already registered under tag and otherwise instantiates the class named by
     * cl, then swaps it into fragment_container. commit runs asynchronously and throws
     * IllegalStateException if the activity state is already saved.
     */
    private void replaceFragment(String cl,String tag){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if(fragment == null) fragment = Fragment.instantiate(getActivity(), cl);

        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    /**
     * Sends the message text with messageID "0" for the edited request and posted by the signed-in
     * user. The result reaches the user only through alerts: resource 242 and a reloaded thread on
     * success, resource 1978 on any failure. The returned value is false in every path.
     */
    public boolean postMessage() throws ParserConfigurationException, IOException, SAXException {


        // The message is encoded with Uri.encode so spaces and reserved characters survive in the
        // query string.
        String urlget = String.format("%smodules/concierge/setRequestsMessage.aspx?messageID=%s&requestID=%s&recurrenceID=%s&postedBy=%s&message=%s",  TorlezaClass.PROJECT_URL, "0", TorlezaClass.EditrequestID, TorlezaClass.EditrecurrenceID, TorlezaClass.UserID, Uri.encode(TorlezaClass.maintenance_comentario));
        Call<ResponseBody> call = Globals.restAPI.getReservationActivities(urlget);
        try{
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String respuesta = response.body().string();
                        Reader mystring = new StringReader(respuesta);
                        Persister persister = new Persister();
                        InputSource inputSource = new InputSource();
                        inputSource.setCharacterStream(mystring);
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = null;
                        try {
                            db = factory.newDocumentBuilder();
                            org.w3c.dom.Document document = db.parse(inputSource);
                            // The success flag is read from the first element with this tag name;
                            // a response without it makes option null and ends in the outer catch,
                            // which shows the failure alert.
                            NodeList options = document.getElementsByTagName("setRequestsMesssage");
                            Node option = options.item(0);
                            TorlezaClass.maintenance_success = option.getAttributes().getNamedItem("success").getNodeValue();

                            if (TorlezaClass.maintenance_success.equals("1")) {
                                myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("242"));
                                // Reloads the thread so the new message appears; this clears and
                                // refills REQUESTMESSAGES.
                                ConsultarMessage();
                            } else {
                                myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("1978"));
                            }


                        }
                        catch (SAXException | IOException xx){
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("1978"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("1978"));
                    }

                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Throwable e = t.getCause();
                    // A transport failure shows the same failure alert as a rejected post.
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("1978"));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

}
