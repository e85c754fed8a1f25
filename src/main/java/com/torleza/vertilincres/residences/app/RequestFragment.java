/*
 * Runs a service request screen. Choosing a service in the spinner copies that service's
 * acknowledgement and waiver flags into static TorlezaClass fields. Photos taken with the camera
 * or picked from the gallery are added to the shared TorlezaClass.lphotos list, which the grid
 * redraws by getting a new adapter. Submitting runs in order: the acknowledgement dialog, then the
 * waiver dialog, then SaveRequest, skipping any step the flags don't call for. SaveRequest writes
 * the form values into TorlezaClass fields before calling iniciarproceso(25), so most state passes
 * through those statics rather than through parameters.
 */
package com.torleza.vertilincres.residences.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RequestFragment extends Fragment implements View.OnClickListener {
    TextView Allow,NAllow,lblService,lblRequest,lblDescription,lblfeeling;
    private Button btnUpload,btnSubmit;
    private EditText edt_email,edt_from,edt_name,edt_lastname,edt_phone,edt_OneTime,edt_until;
    private ConstraintLayout velo;
    private GridView gridview1;
    private CoordinatorLayout mConstraintLayout;

    LinearLayout lydate,lyfeeling;
    View view,LayoutAllow,LayoutTempory,LayoutOneTime;
    Switch SwitcheAllow,SwitcheNAllow,SwitchFeeling;
    private ContactsManager contacts;
    /**
     * These request codes tell results apart: CAMERA_REQUEST and PICK_IMAGE are matched in
     * onActivityResult, and MY_CAMERA_PERMISSION_CODE in onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int PICK_IMAGE = 1889;
    private static final String[] phoneProjection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
    /**
     * Both are set by TomarFoto for the camera's output file; fileUri is also overwritten with the
     * picked image's Uri in onActivityResult.
     */
    File file;
    Uri fileUri;
    private Spinner sp_servicios;
    /**
     * Set by the spinner listener, and later used by signWaiver to build the waiver template file
     * name.
     */
    public String serviceID;
    public static  CompoundButton.OnCheckedChangeListener lightListener;
    /**
     * Gives each new photo its "Photo" label. It goes up once per camera launch and once per
     * gallery result, and never goes down, so a cancelled capture leaves a gap in the numbering.
     */
    int cantidadfotos=0;
    /**
     * Holds the most recent camera file name, in the form JPEG_yyyyMMdd_HHmmss.jpg.
     */
    String name ="";
    public WebView webView;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    private ImageView photo1;
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?>arg0,View arg1,int arg2,long arg3) {
            if (arg2>-1) {
                // Copies the selected service's flags into TorlezaClass. Only the string "1"
                // maps to true. If no lservices entry has a matching serviceID, the flags and
                // acknowledgement keep whatever values they held before.
                serviceID =((TorlezaClass.clsservicios) sp_servicios.getSelectedItem()).getValue();
                // Each entry whose serviceID matches is applied in turn, so if serviceIDs repeat,
                // the last match decides the flags.
                for (int i=0;i< TorlezaClass.lservices.size();i++) {
                    if (TorlezaClass.lservices.get(i).get("serviceID").equals(serviceID)) {
                        String usesAck = TorlezaClass.lservices.get(i).get("usesAcknowledgement");
                        String acknowledge = TorlezaClass.lservices.get(i).get("acknowledge");
                        String usesWaiver = TorlezaClass.lservices.get(i).get("usesWaiver");
                        String waiverSigned =TorlezaClass.lservices.get(i).get("waiverSigned");
                        String waiverInfo =TorlezaClass.lservices.get(i).get("waiverAdditionalInfo");
                        TorlezaClass.myusesAcknowledgement=usesAck.equals("1") ? true:false;
                        TorlezaClass.myusesWaiver=usesWaiver.equals("1") ? true:false;
                        TorlezaClass.mywaiverSigned=waiverSigned.equals("1") ? true:false;
                        TorlezaClass.mywaiverAdditionalInfo=waiverInfo.equals("1") ? true:false;
                        TorlezaClass.acknowledgement=acknowledge;
                    }

                }
            }
        }

        // Leaves serviceID and the TorlezaClass flags as they were.
        public void onNothingSelected(AdapterView<?>arg0) {}
    };

    /**
     * The item count follows the shared TorlezaClass.lphotos list. Item and id are placeholders,
     * and rows are reused through convertView.
     */
    public class GridAdapter extends BaseAdapter {

        private Context mContext;

        public GridAdapter(Context c) {
            mContext = c;
        }
        /**
         * Reads the shared list on each call. Callers rebuild the adapter after changing lphotos
         * rather than notifying this one.
         */
        public int getCount() {
            return TorlezaClass.lphotos.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            // Uses the fragment's activity rather than mContext, so this needs the fragment to be
            // attached while the grid lays out.
            LayoutInflater inflater=(LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null){
                grid = inflater.inflate(R.layout.list_item, null);
            }
            else
            {
                grid = (View)convertView;
            }
            TextView titleTextView=(TextView)grid.findViewById(R.id.listitemTextView1);
            ImageView imageView=(ImageView)grid.findViewById(R.id.listitemImageView1);
            // The title is the photo's sequence label, such as "3", not its file name.
            titleTextView.setText(TorlezaClass.lphotos.get(position).get("Photo"));
            // Camera photos are stored by file name in the public pictures folder; gallery photos by full path
            if(TorlezaClass.lphotos.get(position).get("Origen").equals("Camera")) {
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+String.valueOf(TorlezaClass.lphotos.get(position).get("File"));
                // BitmapFactory.decodeFile returns null when the file is missing or can't be
                // decoded, and setImageBitmap(null) then shows no image.
                imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
            }
            else{
                // Gallery entries only reach the list when getPath produced a path, so "File"
                // holds an absolute path here.
                imageView.setImageBitmap(BitmapFactory.decodeFile(TorlezaClass.lphotos.get(position).get("File")));
            }
            return grid;

        }
    }
    /**
     * Removes the photo at position and redraws the grid with a new adapter. position must be
     * within lphotos, or List.remove throws IndexOutOfBoundsException.
     */
    private void eliminaritem(int position) {
        TorlezaClass.lphotos.remove(position);
        RequestFragment.GridAdapter adapter = new RequestFragment.GridAdapter(getContext());
        gridview1.setAdapter(adapter);
    }
    /**
     * Turns a picked Uri into a file path. Document Uris are first mapped by their provider:
     * external storage returns at once, while downloads and media are rewritten to a content Uri
     * and, for media, to a selection. Content Uris are then queried for the DATA column, file Uris
     * return their path, and anything else yields null.
     */
    public static String getPath(final Context context, Uri uri) throws URISyntaxException {

        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id is "volume:relative/path". For "primary:DCIM/a.jpg", split[1] is
                // "DCIM/a.jpg" and the result is the external storage directory plus
                // "/DCIM/a.jpg". The volume part is not used.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf expects a numeric id. Any other text throws NumberFormatException
                // out of this method, since this call sits outside the try.
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A media id such as "image:42" splits into the type "image" and the row id "42",
                // which becomes the "_id=?" argument below.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // If the type is none of the three, uri stays the document Uri, but this selection
                // is still applied to it.
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Document Uris rewritten above arrive here as content Uris. Non-document Uris are checked
        // by scheme directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                // getColumnIndexOrThrow throws when the DATA column is absent, and a null cursor
                // throws here too. Both fall into the empty catch, and the method returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty result skips the return and falls through to null. The finally block
                // closes the cursor on every path.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Also reached for schemes other than content and file. onActivityResult then adds no
        // photo entry.
        return null;
    }
    public static boolean isDownloadsDocument(Uri uri) {
        // The constant is compared against the authority, so a Uri with no authority gives false
        // instead of throwing.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    /**
     * Asks for an image through a chooser. The result comes back to onActivityResult under
     * PICK_IMAGE.
     */
    private void openGallery() {
        Intent gallery = new Intent();
        gallery.setType("image/*");
        gallery.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(gallery, "Select Picture"), PICK_IMAGE);
    }
    /**
     * Reuses a fragment already registered under moduleTag, or creates one from the class name in
     * moduleName, and swaps it into fragment_container under that tag.
     */
    private void replaceFragment(final String moduleName, String moduleTag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment myFragment = fragmentManager.findFragmentByTag(moduleTag);
        if (myFragment == null) {
            myFragment = Fragment.instantiate(getActivity(), moduleName);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, myFragment, moduleTag)
                .commit();
    }
    /**
     * Clears the four text fields SaveRequest writes. authorizeToEnter, the photo list and the
     * waiver fields are left as they are.
     */
    public void LimpiarVariables(){
        TorlezaClass.strWhen ="";
        TorlezaClass.strUntil="";
        TorlezaClass.txtDescription="";
        TorlezaClass.txtService="";
    }
    public void SaveRequest(){
        // Concatenates the year, month and day strings from TorlezaClass and adds a fixed "0000"
        // at the end.
        TorlezaClass.strWhen =myTorlezaClass.getYear()+myTorlezaClass.getMonth()+myTorlezaClass.getDay()+"0000";

        // Expects edt_from in MM/dd/yyyy form. Characters 0–2, 3–5 and 6–10 are put back together
        // with slashes and " 23:59" is added, giving the same date at end of day. Text shorter
        // than ten characters throws StringIndexOutOfBoundsException.
        TorlezaClass.strUntil=edt_from.getText().toString().substring(0,2)+"/"+ edt_from.getText().toString().substring(3,5)+"/"+ edt_from.getText().toString().substring(6,10)+" 23:59";
        // When the not-feeling-well switch is on, a fixed line and a line break go before the
        // typed description.
        TorlezaClass.txtDescription =SwitchFeeling.isChecked() ? "I am not feeling well! \n"+edt_email.getText().toString() : edt_email.getText().toString();
        // Relies on the spinner having a selection. The submit handler only calls this after
        // checking that the services adapter is not empty.
        TorlezaClass.txtService=((TorlezaClass.clsservicios) sp_servicios.getSelectedItem()).getValue();
        // Stored as "1" or "0" from the Allow switch. That switch stays checked when its row is
        // hidden in connect mode, so the value is then "1".
        TorlezaClass.authorizeToEnter =SwitcheAllow.isChecked() ? "1":"0";
        // Every TorlezaClass field above is set before this call; the call itself receives only
        // the number 25.
        myTorlezaClass.iniciarproceso(25);
    }
    /**
     * Does nothing below API 23. Without the camera permission it asks for it, and
     * onRequestPermissionsResult calls this again once it is granted.
     */
    public void TomarFoto(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                // Camera and both storage permissions are requested together, but only camera
                // permission is checked before this request.
                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, MY_CAMERA_PERMISSION_CODE);
            }
            else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cantidadfotos=cantidadfotos+1;
                // The name comes from the current time to the second, so two captures in the same
                // second get the same file name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                name = "JPEG_"+timeStamp +".jpg";
                HashMap hm = new HashMap();
                hm.put("Photo", String.valueOf(cantidadfotos));
                hm.put("Origen","Camera");
                hm.put("File", (String) name);

                // The entry is added before the camera returns. A cancelled capture removes it in
                // onActivityResult, and the grid is only refreshed on RESULT_OK.
                TorlezaClass.lphotos.add(hm);
                // The full-size image is written to this public Pictures file through
                // EXTRA_OUTPUT. The result Intent's data is therefore not read for camera results.
                fileUri=Uri.fromFile(file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),String.valueOf(name)));
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The entry added before the camera was launched now has its file, so the grid is rebuilt
        // to show it.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            RequestFragment.GridAdapter adapter = new RequestFragment.GridAdapter(getContext());
            gridview1.setAdapter(adapter);
        } else if (requestCode == CAMERA_REQUEST && !TorlezaClass.lphotos.isEmpty()) {
            TorlezaClass.lphotos.remove(TorlezaClass.lphotos.size() - 1);
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                cantidadfotos=cantidadfotos+1;
                // data is read without a null check. A PICK_IMAGE result with RESULT_OK is
                // expected to carry the picked Uri.
                fileUri = data.getData();
                HashMap hm = new HashMap();
                hm.put("Photo", String.valueOf(cantidadfotos));
                hm.put("Origen","Gallery");
                try {
                    // If getPath returns null, or throws URISyntaxException, no entry is added.
                    hm.put("File", (String) getPath(getActivity(), fileUri));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (hm.get("File") != null) TorlezaClass.lphotos.add(hm);
                RequestFragment.GridAdapter adapter = new RequestFragment.GridAdapter(getContext());
                gridview1.setAdapter(adapter);
            }
        }
    }
    /**
     * Only the date field registers this fragment as its click listener, so the date id is the
     * only case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edt_datefrom:
                showDatePickerDialog((EditText) v);
                break;
        }
    }
    /**
     * Dialog that edits the date in an EditText. setEditText must be called before the dialog is
     * created, since onCreateDialog reads the field.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
        private EditText editText;

        /**
         * Builds and returns an AddVisitorFragment.DatePickerFragment, not this class, with the
         * given field attached.
         */
        public static AddVisitorFragment.DatePickerFragment newInstance(EditText editText) {
            AddVisitorFragment.DatePickerFragment datePickerFragment = new AddVisitorFragment.DatePickerFragment();
            datePickerFragment.setEditText(editText);
            return datePickerFragment;
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int year = c.get(Calendar.YEAR);

            // The picker opens on today. It opens on the field's date instead when the field's
            // text parses as MM/dd/yyyy, and a parse failure is printed and today is kept.
            String date = editText.getText().toString();
            if (date.length() > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    c.setTime(formatter.parse(editText.getText().toString()));
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                    year = c.get(Calendar.YEAR);
                } catch (ParseException | java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
            // Calendar.MONTH is zero-based, and DatePickerDialog takes the month the same way, so
            // it is passed unchanged.
            return new DatePickerDialog(getActivity(), this, year, month,day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's zero-based month has 1 added, so monthOfYear 0 becomes "01". Day and
            // month are padded to two digits and the year to four, matching the MM/dd/yyyy form
            // SaveRequest slices.
            String date = String.format("%02d", monthOfYear + 1) + "/" + String.format("%02d", dayOfMonth) + "/" + String.format("%04d", year);
            editText.setText(date);

        }

        public void setEditText(EditText editText) {
            this.editText = editText;
        }
    }
    /**
     * Opens the picker bound to editTex. The chosen date is written back into that field by
     * onDateSet.
     */
    public void showDatePickerDialog(final EditText editTex) {
        AddVisitorFragment.DatePickerFragment newFragment = AddVisitorFragment.DatePickerFragment.newInstance(editTex);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // miact is set before iniciarproceso(24) so the activity is in place during that call, and
        // set again afterwards.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.fragment_request, container, false);
        myTorlezaClass.iniciarproceso(24);
        myTorlezaClass.miact = getActivity();
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);
        lydate=(LinearLayout) view.findViewById(R.id.lydate);
        lyfeeling=(LinearLayout) view.findViewById(R.id.lyfeeling);
        Allow = (TextView) view.findViewById(R.id.textView23);
        NAllow= (TextView) view.findViewById(R.id.textView24);
        lblService=(TextView) view.findViewById(R.id.lblService);
        lblRequest=(TextView) view.findViewById(R.id.lblRequest);
        lblDescription=(TextView) view.findViewById(R.id.lblDescription);
        lblfeeling=(TextView)view.findViewById(R.id.lblfeeling );
        // Each label is built from one or two consultaresource lookups, joined with ", ".
        myTorlezaClass.setupTexto(Allow, myTorlezaClass.consultaresource("188")+", "+myTorlezaClass.consultaresource("4473"));
        myTorlezaClass.setupTexto(NAllow, myTorlezaClass.consultaresource("189")+", "+myTorlezaClass.consultaresource("4501"));
        myTorlezaClass.setupTexto(lblfeeling, myTorlezaClass.consultaresource("4628"));
        myTorlezaClass.setupTexto(lblDescription, myTorlezaClass.consultaresource("218"));
        myTorlezaClass.setupTexto(lblRequest, myTorlezaClass.consultaresource("2135"));
        myTorlezaClass.setupTexto(lblService, myTorlezaClass.consultaresource("1501"));

        ImageView ivbackground = new ImageView(getContext());
        try {
            // The background URL is PROJECT_URL + "mobile/graphics/backgrounds/" +
            // background3Content. If the download fails the solid BG_HEX_Color is used instead.
            InputStream is = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content)).openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            mConstraintLayout.setBackgroundDrawable(drawable);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color. parseColor("#"+TorlezaClass. BG_HEX_Color));
            e.printStackTrace();
        }
        // The due-date row is hidden only when work orders are not "1" and WORKORDER_NO_DUEDATE is
        // "1". Every other combination shows it.
        if (TorlezaClass.CONNECT_USES_WORKORDERS.equals("1") || !TorlezaClass.WORKORDER_NO_DUEDATE.equals("1")){
            lydate.setVisibility(View.VISIBLE);
        }
        else {

            lydate.setVisibility(View.GONE);
        }
        // The not-feeling-well row is hidden when the setting is "0" or empty, and shown for any
        // other value.
        if (!TorlezaClass.NOT_FEELING_WELL.equals("0") && !TorlezaClass.NOT_FEELING_WELL.equals("")) {
            lyfeeling.setVisibility(View.VISIBLE);
        }
        else {
            lyfeeling.setVisibility(View.GONE);
        }

        TorlezaClass.ModuloActivo="RequestFragment";
        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        // When shown, the overlay color string is "#" followed by alpha and then RGB hex, so an
        // alpha of "80" and a hex of "000000" give "#80000000". Color.parseColor throws
        // IllegalArgumentException on a malformed string.
        if (TorlezaClass.velo3Content.equals("0")) {
            velo.setVisibility(View.GONE);
        }
        else {
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
        }
        LayoutAllow = (View) view.findViewById(R.id.lyAllow);
        SwitcheAllow= (Switch) view.findViewById(R.id.switchAllow);
        myTorlezaClass.setupSwich(SwitcheAllow);
        // The starting states are set before the listeners below are attached, so these calls
        // don't set off the mutual toggling or the tinting.
        SwitcheAllow.setChecked(true);
        SwitchFeeling= (Switch) view.findViewById(R.id.switchFeeling);
        myTorlezaClass.setupSwich(SwitchFeeling);
        SwitchFeeling.setChecked(false);
        SwitcheNAllow= (Switch) view.findViewById(R.id.switchNAllow);
        myTorlezaClass.setupSwich(SwitcheNAllow);
        SwitcheNAllow.setChecked(false);
        // In connect mode the row is hidden, but SwitcheAllow keeps the checked state set above.
        if (myTorlezaClass.usesConnect()) {
            LayoutAllow.setVisibility(View.GONE);
        }
        else {
            // With "0" the row is hidden and the switch turned off, so SaveRequest stores "0" for
            // authorizeToEnter.
            if (TorlezaClass.allowOpenUnitForServices.equals("0")) {
                LayoutAllow.setVisibility(View.GONE);
                SwitcheAllow.setChecked(false);
            }
            else {
                LayoutAllow.setVisibility(View.VISIBLE);
                SwitcheAllow.setChecked(true);
                myTorlezaClass.setupTexto(Allow, myTorlezaClass.consultaresource("188")+", "+myTorlezaClass.consultaresource("4473"));
            }
        }
        SwitchFeeling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The track is tinted white when checked and the button color when unchecked. The
                // same rule holds for all three switches.
                SwitchFeeling.getTrackDrawable().setTint(Color.parseColor(b ?"#FFFFFF" :"#"+ TorlezaClass. BUTTON_BG_HEX_Color));
            }
        });
        // Allow and Not Allow are kept opposite. Turning Allow off sets Not Allow on, whose
        // listener then sets Allow off again. Allow is already off, so CompoundButton fires no
        // further change and the loop stops.
        SwitcheAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SwitcheAllow.getTrackDrawable().setTint(Color.parseColor(b ?"#FFFFFF" :"#"+ TorlezaClass. BUTTON_BG_HEX_Color));
                if (b) {
                    SwitcheNAllow.setChecked(false);
                }
                else {
                    SwitcheNAllow.setChecked(true);
                }
            }
        });
        SwitcheNAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SwitcheNAllow.getTrackDrawable().setTint(Color.parseColor(b ?"#FFFFFF" :"#"+ TorlezaClass. BUTTON_BG_HEX_Color));
                if (b) {
                    SwitcheAllow.setChecked(false);
                }
                else {
                    SwitcheAllow.setChecked(true);
                }
            }
        });
        edt_email=(EditText)view.findViewById(R.id.edt_email);
        edt_from=(EditText)view.findViewById(R.id.edt_datefrom);
        edt_from.setOnClickListener(this);


        // The field starts with today's date in MM/dd/yyyy. SaveRequest's fixed substring
        // positions depend on that format.
        final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        long lastDayCal = System.currentTimeMillis();
        edt_from.setText(dateFormat.format(lastDayCal));


        // The shared services list is emptied each time the view is created. Until it is filled
        // again, the spinner listener finds no matching service.
        TorlezaClass.lservices.clear();
        // Sets a VM policy with no detections enabled. TomarFoto later hands the camera a file Uri
        // built with Uri.fromFile.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        gridview1 = (GridView) view.findViewById(R.id.gridphoto);
        // Shows whatever is already in the shared lphotos list when the view is created.
        RequestFragment.GridAdapter adapter = new RequestFragment.GridAdapter(getContext());
        gridview1.setAdapter(adapter);
        btnUpload = (Button) view.findViewById(R.id.btnUpload);
        myTorlezaClass.setupButton(btnUpload, myTorlezaClass.consultaresource("467"));
        btnUpload.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                        // Below API 23 a tap does nothing. Otherwise the gallery/camera chooser
                        // dialog is shown when isPermissionCamera or isRequestPermissionCamera
                        // returns true, and nothing happens when both are false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                            if (myTorlezaClass.isPermissionCamera()) {
                                final View myView = LayoutInflater.from(getContext()).inflate(R.layout.dialogrequest, null);
                                final AlertDialog.Builder myDialog = new AlertDialog.Builder(getContext());
                                myDialog.setView(myView);
                                myDialog.setCancelable(true);
                                final Button btnGallery = (Button) myView.findViewById(R.id.btnGallery);
                                final Button btnCamera = (Button) myView.findViewById(R.id.btnCamera);
                                final AlertDialog ad = myDialog.create();
                                btnGallery.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        openGallery();
                                        ad.dismiss();
                                    }
                                });
                                btnCamera.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // TomarFoto checks the camera permission again itself
                                        // before launching the camera.
                                        TomarFoto();
                                        ad.dismiss();
                                    }
                                });
                                ad.show();
                            }
                            else {
                                if (myTorlezaClass.isRequestPermissionCamera()){
                                    final View myView = LayoutInflater.from(getContext()).inflate(R.layout.dialogrequest, null);
                                    final AlertDialog.Builder myDialog = new AlertDialog.Builder(getContext());
                                    myDialog.setView(myView);
                                    myDialog.setCancelable(true);
                                    final Button btnGallery = (Button) myView.findViewById(R.id.btnGallery);
                                    final Button btnCamera = (Button) myView.findViewById(R.id.btnCamera);
                                    final AlertDialog ad = myDialog.create();
                                    btnGallery.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            openGallery();
                                            ad.dismiss();
                                        }
                                    });
                                    btnCamera.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            TomarFoto();
                                            ad.dismiss();
                                        }
                                    });
                                    ad.show();
                                }
                            }
                        }
            }
        });
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        myTorlezaClass.setupButton(btnSubmit, myTorlezaClass.consultaresource("4282"));
        btnSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With no services loaded into the spinner, only an alert is shown and nothing is
                // saved.
                if (TorlezaClass.servicios.getCount() > 0) {
                    if (!TorlezaClass.CONNECT_USES_WORKORDERS.equals("1")) {

                        // Without work orders, the acknowledgement comes first if the service uses
                        // one and has text. Next comes the waiver if the service uses one and it
                        // isn't signed yet, and only then SaveRequest.
                        if (TorlezaClass.myusesAcknowledgement  && (TorlezaClass.acknowledgement.length()>0)) {
                            showAcknowledgementWindow();
                        }
                        else {
                            if (TorlezaClass.myusesWaiver && !TorlezaClass.mywaiverSigned) {
                                signWaiver();
                            } else {
                                SaveRequest();
                            }
                        }

                    }
                    else {
                        // With work orders, the selection whose value is "66" is refused with an
                        // alert. Any other selection is saved directly, without the
                        // acknowledgement or waiver steps.
                        if (((TorlezaClass.clsservicios)sp_servicios.getSelectedItem()).getValue().equals("66")) {
                            myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME,"You must select a category to save");
                        }
                        else {
                            SaveRequest();
                        }
                    }
                }
                else {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME,myTorlezaClass.consultaresource("4919"));
                }
            }
        });
        sp_servicios = (Spinner)view.findViewById(R.id.spservices);
        // The adapter starts empty and is stored in the static TorlezaClass.servicios, where the
        // submit handler reads its count at click time.
        TorlezaClass.servicios = new ArrayAdapter(getContext(), R.layout.textview_spinner);
        TorlezaClass.servicios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_servicios.setAdapter(TorlezaClass.servicios);
        sp_servicios.setOnItemSelectedListener(myOnItemSelectedListener);
        return view;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the camera permission, is checked. Once granted, TomarFoto
        // adds the lphotos entry and launches the camera with its output file.
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            // Camera permission is the first of the three requested, so grantResults[0] is its
            // result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "camera permission granted", Toast.LENGTH_LONG).show();
                TomarFoto();

            } else {
                Toast.makeText(getContext(), "camera permission denied", Toast.LENGTH_LONG).show();

            }
        }
    }
    /**
     * Shows the selected service's acknowledgement text. Accept goes on to the waiver or to
     * SaveRequest by the same flags as the submit handler. Dismissing the dialog any other way
     * saves nothing.
     */
    public void showAcknowledgementWindow(){
        final View myView = LayoutInflater.from(getContext()).inflate(R.layout.dialogacknow, null);
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(getContext());
        myDialog.setView(myView);
        myDialog.setCancelable(true);
        final Button btnAccept = (Button) myView.findViewById(R.id.btnAccept);
        final TextView txt_acknowledgement= (TextView)myView.findViewById(R.id.txt_acknowledgement);
        txt_acknowledgement.setText(TorlezaClass.acknowledgement);
        final AlertDialog ad = myDialog.create();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TorlezaClass.myusesWaiver && !TorlezaClass.mywaiverSigned) {
                    ad.dismiss();
                    signWaiver();
                }
                else {
                    ad.dismiss();
                    SaveRequest();
                }
            }
        });
        ad.show();
    }
    /**
     * Shows the waiver for the current serviceID and collects a signature, plus notes when the
     * service asks for more information.
     */
    public void signWaiver(){
        final View myView = LayoutInflater.from(getContext()).inflate(R.layout.dialogwaiver, null);
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(getContext());
        myDialog.setView(myView);
        myDialog.setCancelable(true);
        final Button btnAccept = (Button) myView.findViewById(R.id.btnAccept);
        final Button btnCancel = (Button) myView.findViewById(R.id.btnCancel);
        final TextView txt_signature= (TextView)myView.findViewById(R.id.txt_signature);
        final TextView txt_notes= (TextView)myView.findViewById(R.id.txt_notes);
        final TextView tsignature= (TextView)myView.findViewById(R.id.tsignature);
        final TextView tnotes= (TextView)myView.findViewById(R.id.tnotes);
        final LinearLayout lynotes= (LinearLayout) myView.findViewById(R.id.lynotes);
        webView = (WebView) myView.findViewById(R.id.webview);
        // With serviceID "12" the file is "waiver-service-12.htm", loaded from PROJECT_URL +
        // "services/templates/". The flag query parameter carries myTorlezaClass.getDate().
        String fileName =String.format("waiver-service-%s.htm",serviceID);
        String url = String. format("%sservices/templates/%s?flag=%s", TorlezaClass. PROJECT_URL,fileName, myTorlezaClass.getDate());
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState. ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        myTorlezaClass.setupButton(btnAccept, myTorlezaClass.consultaresource("245"));
        myTorlezaClass.setupButton(btnCancel, myTorlezaClass.consultaresource("187"));
        myTorlezaClass.setupTexto(tsignature, myTorlezaClass.consultaresource("1555"));
        myTorlezaClass.setupTexto(tnotes, myTorlezaClass.consultaresource("125"));
        webView.loadUrl(url);
        // The notes area appears only when the service's waiverAdditionalInfo flag was "1".
        if (TorlezaClass.mywaiverAdditionalInfo) {
            lynotes.setVisibility(View.VISIBLE);
        }
        else {
            lynotes.setVisibility(View.GONE);
        }
        // Both inputs start empty each time, so a signature from an earlier attempt is not filled
        // in again.
        txt_signature.setText("");
        txt_notes.setText("");
        final AlertDialog ad = myDialog.create();
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming means a signature of only spaces counts as empty. In that case an alert
                // appears and the dialog stays open.
                TorlezaClass.mySignature = txt_signature.getText().toString().trim();
                TorlezaClass.myNote=txt_notes.getText().toString().trim();
                if (TorlezaClass.mySignature.length()==0) {
                    myTorlezaClass.showalert( TorlezaClass.PROJECT_NAME,myTorlezaClass.consultaresource("4534")) ;
                }
                else {
                    // blnCreateWaiver is set before SaveRequest, so the save runs with the
                    // signature, the note and the waiver flag already in the TorlezaClass fields.
                    TorlezaClass.blnCreateWaiver=true;
                    ad.dismiss();
                    SaveRequest();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling only closes the dialog. blnCreateWaiver and the signature fields stay
                // as they were, and no request is saved.
                ad.dismiss();
            }
        });
        ad.show();




    }
}
