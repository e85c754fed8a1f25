/*
 * Builds a service request form and submits it through the shared TorlezaClass helper.
 * onCreateView binds the views, styles them from static TorlezaClass settings and wires the
 * listeners. The spinner listener copies the chosen service's acknowledgement and waiver flags
 * into static fields. The submit button reads those flags to chain an acknowledgement dialog, a
 * waiver dialog and finally SaveRequest, which copies the form into static fields and calls
 * iniciarproceso(69). Attached photos live in the static TorlezaClass.lphotos list; TomarFoto and
 * onActivityResult add or remove entries, and each change rebuilds a GridAdapter that draws that
 * list.
 */
package com.torleza.vertilincres.residences.app;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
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
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements View.OnClickListener only for the date field: onClick opens the date picker when
 * edt_datefrom is tapped.
 */
public class RequestConciergeFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the gallery chooser; onActivityResult uses it to tell gallery results from
     * camera results.
     */
    private static final int PICK_IMAGE = 1889;

    /**
     * Request code for the camera capture intent that TomarFoto launches.
     */
    private static final int CAMERA_REQUEST = 1888;

    /**
     * Request code for the runtime permission request in TomarFoto, matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;

    private static final String[] phoneProjection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};

    private Button btnSubmit,btnUpload;
    /**
     * edt_email holds the request description text and edt_from holds the MM/dd/yyyy date that
     * SaveRequest slices.
     */
    private EditText edt_OneTime,edt_email,edt_name,edt_lastname,edt_phone,edt_until,edt_from;
    private GridView gridview1;
    private ContactsManager contacts;
    LinearLayout ly,lydate,lyfeeling;
    View LayoutAllow;
    TextView Allow, lblService,lblRequest,lblDescription,lblfeeling;
    TextView NAllow;
    Switch SwitcheAllow,SwitchFeeling,SwitcheNAllow;

    private ImageView icon;

    private ConstraintLayout velo;

    /**
     * Value of the selected spinner item. The item-selected listener writes it, and signWaiver
     * uses it to build the waiver page name.
     */
    public String serviceID;

    View view;
    View LayoutOneTime;
    View LayoutTempory;

    /**
     * Bound in onCreateView; the submit handler and the selection listener read it.
     */
    private Spinner sp_servicios;

    public WebView webView;

    private ImageView photo1;
    /**
     * Running photo number, stored under the "Photo" key and shown as each grid cell's label. It
     * is only ever incremented, so a removed entry leaves a gap in the numbering.
     */
    int cantidadfotos=0;
    /**
     * File name of the latest camera capture, in the form JPEG_yyyyMMdd_HHmmss.jpg.
     */
    String name = "";

    /**
     * file and fileUri point to the camera output file set in TomarFoto. A gallery result
     * overwrites fileUri with the picked content Uri.
     */
    File file;
    Uri fileUri;

    /**
     * Helper instance used for resource strings, view styling, alerts and iniciarproceso.
     * onCreateView sets its miact to the hosting activity before the first iniciarproceso call.
     */
    private com.torleza.vertilincres.residences.app.TorlezaClass myTorlezaClass = new com.torleza.vertilincres.residences.app.TorlezaClass();
    public static CompoundButton.OnCheckedChangeListener lightListener;

    /**
     * Root container of the inflated layout; it receives either the downloaded background or the
     * fallback color.
     */
    private CoordinatorLayout mConstraintLayout;

    /**
     * Removes the lphotos entry at index and binds a fresh GridAdapter, so the grid redraws from
     * the shared list. index must lie between 0 and size-1, or remove throws
     * IndexOutOfBoundsException.
     */
    private void eliminaritem(int index){
        TorlezaClass.lphotos.remove(index);
        GridAdapter adapter = new GridAdapter(getContext());
        gridview1.setAdapter(adapter);
    }

    /**
     * Resolves a picked Uri to a filesystem path, or returns null when it cannot. Document Uris
     * from the three recognised providers are first turned into a path or a MediaStore query.
     * After that, a content Uri is queried for its DATA column and a file Uri yields its path
     * directly; any other scheme gives null.
     */
    public static String getPath(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // Only document-provider Uris enter this branch. A plain content or file Uri goes straight
        // to the scheme checks below.
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // docId has the form volume:relative path. For example, primary:DCIM/a.jpg splits
                // into primary and DCIM/a.jpg, giving the external storage directory plus
                // /DCIM/a.jpg. The volume part is not used, and a docId with no colon makes
                // split[1] throw.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The download document id is parsed as a long and appended to the public
                // downloads Uri, which is then queried below with no selection. Long.valueOf
                // throws NumberFormatException for a non-numeric id.
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The part before the colon picks the MediaStore collection, and the part after it
                // becomes the _id selection argument; for example, image:42 queries the images
                // collection for _id 42. Any type other than image, video or audio leaves uri as
                // the document Uri but still applies the _id selection.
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
                // The query asks only for the DATA column. A null cursor leads to a
                // NullPointerException, which, like any other exception here, is swallowed, so the
                // method falls through to return null.
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read, and an empty cursor falls through to null. The
                // finally block closes the cursor on every path, including the early return.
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
            // For file Uris the path component is already the filesystem path.
            return uri.getPath();
        }
        return null;
    }

    /**
     * Compares the authority with the downloads provider's authority. A Uri with no authority
     * gives false, because equals is called on the constant.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Same authority test, for the external storage provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Same authority test, for the media provider, whose document ids take the form type:id as
     * parsed in getPath.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Launches a chooser over ACTION_PICK for any image type. The picked Uri arrives in
     * onActivityResult under PICK_IMAGE.
     */
    private void openGallery() {
        Intent gallery = new Intent();
        gallery.setType("image/*");
        gallery.setAction(Intent.ACTION_PICK);

        startActivityForResult(Intent.createChooser(gallery, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Shows the fragment tagged name in R.id.fragment_container. It reuses an instance already
     * found by that tag and otherwise instantiates classname.
     */
    private void replaceFragment(String classname, String name) {
        // Create new fragment and transaction
        FragmentManager fragmentManager = getActivity()
                .getSupportFragmentManager();
        // Check if the fragment is already initialized
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment == null) {
            // If the fragment is not found create it with the class name
            fragment = Fragment.instantiate(getActivity(), classname);
        }
        // Replace whatever is in the fragment container with fragment
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, name).commit();
    }

    /**
     * Resets the four shared request fields that SaveRequest fills. It does not touch
     * authorizeToEnter or the photo list.
     */
    public void LimpiarVariables(){
        TorlezaClass.strWhen = "";
        TorlezaClass.strUntil = "";
        TorlezaClass.txtDescription = "";
        TorlezaClass.txtService = "";
    }

    /**
     * Copies the form into static TorlezaClass fields and then calls iniciarproceso(69), so every
     * field is set before that call. strWhen is the helper's year, month and day values followed
     * by 0000.
     */
    public void SaveRequest(){
        TorlezaClass.strWhen = myTorlezaClass.getYear() + myTorlezaClass.getMonth() + myTorlezaClass.getDay() + "0000";
        // Slices edt_from at fixed positions 0-2, 3-5 and 6-10, matching the MM/dd/yyyy text set
        // in onCreateView and by the date picker. The result is the same date with " 23:59"
        // appended. Text shorter than ten characters makes substring throw
        // StringIndexOutOfBoundsException.
        TorlezaClass.strUntil = edt_from.getText().toString().substring(0,2) + "/" + edt_from.getText().toString().substring(3,5) + "/" + edt_from.getText().toString().substring(6,10) + " 23:59";
        // When the not-feeling-well switch is on, the description gets a fixed sentence and a
        // newline in front of it; otherwise it is the text as typed.
        TorlezaClass.txtDescription =  (SwitchFeeling.isChecked()) ? "I am not feeling well! " + "\n" +  edt_email.getText().toString() : edt_email.getText().toString();
        // The spinner's selected item is cast to TorlezaClass.clsservicios, and its value becomes
        // the service field.
        TorlezaClass.txtService = ((TorlezaClass.clsservicios) sp_servicios.getSelectedItem()).getValue();
        // Entry authorization is sent as "1" or "0", taken only from the allow switch.
        TorlezaClass.authorizeToEnter = (SwitcheAllow.isChecked()) ? "1" :"0";
        myTorlezaClass.iniciarproceso(69);
    }
    //Solicitud de permisos
    public void TomarFoto() {
        // Runs only on API 23 and above. When camera permission is missing, it requests camera and
        // storage permissions, and onRequestPermissionsResult calls back into this method once
        // camera is granted. With permission, it records a new lphotos entry and starts the camera
        // with an output file in the public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}
                        ,MY_CAMERA_PERMISSION_CODE);
            }else{
                // The lphotos entry is added before the camera is launched; a cancelled capture
                // removes it in onActivityResult. Only the bare file name is stored; GridAdapter
                // rebuilds the full path from the public Pictures directory.
                cantidadfotos = cantidadfotos + 1;
                HashMap<String, String> datanum = new HashMap<String, String>();
                // The timestamp has a resolution of one second, so captures within the same second
                // get the same file name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                name = "JPEG_" + timeStamp + ".jpg";
                datanum.put("Photo", String.valueOf(cantidadfotos));
                datanum.put("Origen", "Camera");
                datanum.put("File", name);
                TorlezaClass.lphotos.add(datanum);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                fileUri = Uri.fromFile(file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),String.valueOf(name)));
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,fileUri);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        }
    }


    /**
     * Handles both request codes. The camera branch relies on the entry TomarFoto already added:
     * on success the grid is rebuilt to show it, and on any other result the last entry is
     * removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            GridAdapter adapter = new GridAdapter(getContext());
            gridview1.setAdapter(adapter);
        } else if (requestCode == CAMERA_REQUEST && !TorlezaClass.lphotos.isEmpty()) {
            TorlezaClass.lphotos.remove(TorlezaClass.lphotos.size() - 1);
        }

        // A gallery pick adds a numbered entry holding the resolved path. data is dereferenced
        // here, so a RESULT_OK gallery result must carry an intent.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            cantidadfotos = cantidadfotos + 1;
            fileUri=data.getData();
            HashMap<String, String> datanum = new HashMap<String, String>();
            datanum.put("Photo",String.valueOf(cantidadfotos));
            datanum.put("Origen", "Gallery");
            // getPath returns null when it cannot resolve a file path, and then no entry is added.
            datanum.put("File",getPath(getActivity(),fileUri));

            if (datanum.get("File") != null) TorlezaClass.lphotos.add(datanum);
            GridAdapter adapter = new GridAdapter(getContext());
            gridview1.setAdapter(adapter);
        }
    }

    public class GridAdapter extends BaseAdapter {
        private Context mContext;
        public GridAdapter(Context c) {
            mContext = c;
        }
        /**
         * Counts straight from the shared lphotos list. The grid reflects changes only when a new
         * adapter is set, since nothing here notifies on change.
         */
        public int getCount() {
            return TorlezaClass.lphotos.size();
        }
        /**
         * No item objects or stable ids are provided; getView reads lphotos directly by position.
         */
        public Object getItem(int position) {return null;}
        public long getItemId(int position) {return 0;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the activity's base context, so the fragment must be
            // attached when the grid draws.
            LayoutInflater sunInf = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled cells are reused, and only their text and image are reset.
            if(convertView == null){
                convertView = sunInf.inflate(R.layout.list_item, null);
            }
            TextView t = (TextView)convertView.findViewById(R.id.listitemTextView1);
            ImageView i = (ImageView)convertView.findViewById(R.id.listitemImageView1);
            t.setText(TorlezaClass.lphotos.get(position).get("Photo"));
            // Camera entries hold only a file name, so the path is rebuilt under the public
            // Pictures directory; gallery entries already hold the full path from getPath.
            // decodeFile returns null for a missing or unreadable file, which leaves the cell's
            // image empty.
            i.setImageBitmap(BitmapFactory.decodeFile(TorlezaClass.lphotos.get(position).get("Origen").equals("Camera") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + TorlezaClass.lphotos.get(position).get("File") : TorlezaClass.lphotos.get(position).get("File")));
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the date field is registered with this listener, in onCreateView.
        if (v.getId() == R.id.edt_datefrom) {
            showDatePickerDialog((EditText) v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // miact is set before iniciarproceso(68) runs and set again after it.
        myTorlezaClass.miact = getActivity();
        view = inflater.inflate(R.layout.fragment_requestconcierge,container,false);
        myTorlezaClass.iniciarproceso(68);
        myTorlezaClass.miact = getActivity();
        mConstraintLayout = (CoordinatorLayout) view.findViewById(R.id.container);

        lydate = (LinearLayout) view.findViewById(R.id.lydate);
        lyfeeling = (LinearLayout) view.findViewById(R.id.lyfeeling);
        Allow = (TextView) view.findViewById(R.id.textView23);
        NAllow = (TextView) view.findViewById(R.id.textView24);

        lblService = view.findViewById(R.id.lblService);
        lblRequest = view.findViewById(R.id.lblRequest);
        lblDescription = view.findViewById(R.id.lblDescription);
        lblfeeling = view.findViewById(R.id.lblfeeling);

        // Labels are built from resource strings looked up by key through consultaresource, with
        // two of them joined by ", ".
        myTorlezaClass.setupTexto(Allow,myTorlezaClass.consultaresource("188") + ", " + myTorlezaClass.consultaresource("4473"));
        myTorlezaClass.setupTexto(NAllow,myTorlezaClass.consultaresource("189") + ", " + myTorlezaClass.consultaresource("4501"));
        myTorlezaClass.setupTexto(lblfeeling,myTorlezaClass.consultaresource("4628"));
        myTorlezaClass.setupTexto(lblDescription,myTorlezaClass.consultaresource("218"));
        myTorlezaClass.setupTexto(lblRequest,myTorlezaClass.consultaresource("2135"));
        myTorlezaClass.setupTexto(lblService,myTorlezaClass.consultaresource("1501"));

        new ImageView(getContext());

        // Loads the background image synchronously from PROJECT_URL plus
        // mobile/graphics/backgrounds/ plus background3Content. Any IOException or
        // RuntimeException, including a malformed URL or a failed stream, falls back to the solid
        // BG_HEX_Color. The stream is closed even if decoding fails.
        try {
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));
            InputStream in = url.openConnection().getInputStream();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
            mConstraintLayout.setBackgroundDrawable(ob);
        } catch (IOException | RuntimeException e) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#" + TorlezaClass.BG_HEX_Color));
            e.printStackTrace();
        }
            // The date row hides only when CONNECT_USES_WORKORDERS is not "1" and
            // WORKORDER_NO_DUEDATE is "1"; every other combination shows it.
            if(TorlezaClass.CONNECT_USES_WORKORDERS.equals("1") || !(TorlezaClass.WORKORDER_NO_DUEDATE.equals("1"))){
                lydate.setVisibility(View.VISIBLE);
            } else {
                lydate.setVisibility(View.GONE);
            }

            // The not-feeling-well row hides for "0" or an empty setting and shows for any other
            // value.
            if(TorlezaClass.NOT_FEELING_WELL.equals("0") ||  TorlezaClass.NOT_FEELING_WELL.equals("")) {
                lyfeeling.setVisibility(View.GONE);
            } else {
                lyfeeling.setVisibility(View.VISIBLE);
            }

            // Records this screen as the active module in shared static state.
            TorlezaClass.ModuloActivo = "RequestConciergeFragment";
            velo = (ConstraintLayout) view.findViewById(R.id.velo);
            // The overlay color string joins the alpha and color hex; for example, alpha 80 with
            // 000000 gives #80000000, an ARGB value. Color.parseColor throws
            // IllegalArgumentException on a malformed string, and this call sits outside any try.
            if(TorlezaClass.velo3Content.equals("0")){
                velo.setVisibility(View.GONE);
            }else{
                velo.setVisibility(View.VISIBLE);
                velo.setBackgroundColor(Color.parseColor("#" + TorlezaClass.vail_Alpha + TorlezaClass.vail_HEX_Color));
            }

            LayoutAllow = (View) view.findViewById(R.id.lyAllow);
            // Initial checked states are set before any listener is attached. As a result, these
            // calls neither tint the tracks nor flip the partner switch.
            SwitcheAllow = (Switch) view.findViewById(R.id.switchAllow);
            myTorlezaClass.setupSwich(SwitcheAllow);
            SwitcheAllow.setChecked(true);

            SwitchFeeling = (Switch) view.findViewById(R.id.switchFeeling);
            myTorlezaClass.setupSwich(SwitchFeeling);
            SwitchFeeling.setChecked(false);

            SwitcheNAllow = (Switch) view.findViewById(R.id.switchNAllow);
            myTorlezaClass.setupSwich(SwitcheNAllow);
            SwitcheNAllow.setChecked(false);

            // When usesConnect is true, the allow row hides and the allow switch stays checked.
            // Otherwise allowOpenUnitForServices "0" hides the row and unchecks the switch, so
            // SaveRequest sends "0".
            if (myTorlezaClass.usesConnect()){
                LayoutAllow.setVisibility(View.GONE);
            }else{
                    if (TorlezaClass.allowOpenUnitForServices.equals("0")){
                        LayoutAllow.setVisibility(View.GONE);
                        SwitcheAllow.setChecked(false);
                    } else {
                        LayoutAllow.setVisibility(View.VISIBLE);
                        SwitcheAllow.setChecked(true);
                        myTorlezaClass.setupTexto(Allow,myTorlezaClass.consultaresource("188") + ", " + myTorlezaClass.consultaresource("4473"));
                    }
            }

            // Tints the track white when checked and the button color otherwise. It fires only for
            // changes made after this point.
            SwitchFeeling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Drawable trackDrawable = SwitchFeeling.getTrackDrawable();
                    trackDrawable.setTint(isChecked ? Color.parseColor("#FFFFFF") : Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                }
            });

            // Allow and not-allow switches keep each other in the opposite state
            SwitcheAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Each partner setChecked fires the other listener. The chain stops after one hop,
                // because setChecked calls back only when the state actually changes.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Drawable trackDrawable = SwitcheAllow.getTrackDrawable();
                    if (isChecked) {
                        trackDrawable.setTint(Color.parseColor("#FFFFFF"));
                        SwitcheNAllow.setChecked(false);
                    } else {
                        trackDrawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                        SwitcheNAllow.setChecked(true);
                    }
                }
            });
            SwitcheNAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Drawable trackDrawable = SwitcheNAllow.getTrackDrawable();
                    if (isChecked) {
                        trackDrawable.setTint(Color.parseColor("#FFFFFF"));
                        SwitcheAllow.setChecked(false);
                    } else {
                        trackDrawable.setTint(Color.parseColor("#" + TorlezaClass.BUTTON_BG_HEX_Color));
                        SwitcheAllow.setChecked(true);
                    }
                }
            });

            edt_email = (EditText) view.findViewById(R.id.edt_email);
            edt_from = (EditText) view.findViewById(R.id.edt_datefrom);
            edt_from.setOnClickListener(this);
            // Uses the same MM/dd/yyyy pattern the date picker writes and SaveRequest slices; the
            // field starts at today's date.
            final DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            edt_from.setText(df.format(new Date()));

            // Empties the shared service list that the spinner listener searches for per-service
            // flags.
            TorlezaClass.lservices.clear();

        // Installs a VM policy with no detections enabled, replacing any earlier VM policy for the
        // whole process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The grid is bound here from whatever lphotos already holds, so entries added earlier in
        // the process are shown.
        gridview1 = (GridView) view.findViewById(R.id.gridphoto);
        GridAdapter adapter = new GridAdapter(getContext());
        gridview1.setAdapter(adapter);

            btnUpload = (Button)view.findViewById(R.id.btnUpload);
            myTorlezaClass.setupButton(btnUpload,myTorlezaClass.consultaresource("467"));
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upload dialog appears only on API 23 and above. When camera permission
                    // is not held, it appears only if isRequestPermissionCamera returns true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(myTorlezaClass.isPermissionCamera()){
                            View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialogrequest, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setView(layout);
                            builder.setCancelable(true);
                            final Button btnGallery = (Button)layout.findViewById(R.id.btnGallery);
                            final Button btnCamera = (Button)layout.findViewById(R.id.btnCamera);
                            // Each dialog button starts its action and then dismisses the dialog.
                            // The result comes back through onActivityResult or, when permission
                            // is still missing, through onRequestPermissionsResult.
                            final AlertDialog ad = builder.create();
                            btnGallery.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openGallery();
                                    ad.dismiss();
                                }
                            });
                            btnCamera.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View view) {
                                    TomarFoto();
                                    ad.dismiss();
                                }
                            });
                            ad.show();
                        }else{
                            if(myTorlezaClass.isRequestPermissionCamera()){
                                View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialogrequest, null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setView(layout);
                                builder.setCancelable(true);
                                final Button btnGallery = (Button)layout.findViewById(R.id.btnGallery);
                                final Button btnCamera = (Button)layout.findViewById(R.id.btnCamera);
                                // Same gallery-or-camera dialog as above, built for the path where
                                // isRequestPermissionCamera allowed it.
                                final AlertDialog ad = builder.create();
                                btnGallery.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openGallery();
                                        ad.dismiss();
                                    }
                                });
                                btnCamera.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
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

        btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
        myTorlezaClass.setupButton(btnSubmit,myTorlezaClass.consultaresource("4282"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission needs at least one item in the shared services adapter; otherwise an
                // alert shows the 4920 resource text.
                if (TorlezaClass.servicios.getCount() > 0){
                    // With work orders on, the acknowledgement and waiver steps are skipped, and a
                    // selected value of "66" is refused with an alert instead of saving.
                    if (TorlezaClass.CONNECT_USES_WORKORDERS.equals("1")) {
                        if(!(((TorlezaClass.clsservicios) sp_servicios.getSelectedItem()).getValue().equals("66"))){
                            SaveRequest();
                        }else{
                            myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, "You must select a category to save");
                        }
                    }else{
                        // Without work orders the steps run in order: the acknowledgement if
                        // required and non-empty, then the waiver if required and unsigned, then
                        // SaveRequest. Each dialog continues the chain itself.
                        if (TorlezaClass.myusesAcknowledgement && TorlezaClass.acknowledgement.length()>0) {
                            showAcknowledgementWindow();
                        }else{
                            // Check if waiver is required
                            if(TorlezaClass.myusesWaiver && !TorlezaClass.mywaiverSigned){
                                signWaiver();
                            }else{
                                SaveRequest();
                            }
                        }
                    }
                }else{
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4920"));
                }
        }
        });

       // Bound after the submit listener is set; that listener reads it only on click, by which
       // time it is assigned.
       sp_servicios = (Spinner) view.findViewById(R.id.spservices);

       if (TorlezaClass.servicios.getCount() > 0){
           TorlezaClass.servicios = new ArrayAdapter<>(getContext(),R.layout.textview_spinner);
           TorlezaClass.servicios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           sp_servicios.setAdapter(TorlezaClass.servicios);
       }

       // Selections update serviceID and the per-service flags that the submit handler reads.
       sp_servicios.setOnItemSelectedListener(myOnItemSelectedListener);

        return view;
    }

    //Respuesta del permiso de tomar foto con camara
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MY_CAMERA_PERMISSION_CODE){
            // grantResults[0] belongs to CAMERA, the first permission requested. Once granted,
            // TomarFoto adds the lphotos entry and launches the camera with its output file. An
            // empty grantResults array counts as denied.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getContext(), "camera permission granted", Toast.LENGTH_LONG).show();
                TomarFoto();
            }else{
                Toast.makeText(getContext(), "camera permission denied", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Copies the chosen service's settings from lservices into static flags, where each "1" string
     * becomes true and any other value false. If no entry matches, the flags keep the values from
     * the previous selection. If several entries share the id, the last one wins.
     */
    private AdapterView.OnItemSelectedListener myOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > -1) {
                    // Reads the spinner's selected item rather than position i, and compares its
                    // value against each entry's serviceID string.
                    serviceID =  ((TorlezaClass.clsservicios) sp_servicios.getSelectedItem()).getValue();

                    for (int y = 0; y < TorlezaClass.lservices.size(); y++)
                    {
                        if((TorlezaClass.lservices.get(y).get("serviceID")).equals(serviceID)){
                            String strusesAcknowledgement = TorlezaClass.lservices.get(y).get("usesAcknowledgement");
                            String strAcknowledge = TorlezaClass.lservices.get(y).get("acknowledge");
                            String strusesWaiver = TorlezaClass.lservices.get(y).get("usesWaiver");
                            String strwaiverSigned = TorlezaClass.lservices.get(y).get("waiverSigned");
                            String strwaiverAdditionalInfo = TorlezaClass.lservices.get(y).get("waiverAdditionalInfo");
                            TorlezaClass.myusesAcknowledgement = strusesAcknowledgement.equals("1") ? Boolean.TRUE : Boolean.FALSE;
                            TorlezaClass.myusesWaiver = strusesWaiver.equals("1") ? Boolean.TRUE : Boolean.FALSE;
                            TorlezaClass.mywaiverSigned = strwaiverSigned.equals("1") ? Boolean.TRUE : Boolean.FALSE;
                            TorlezaClass.mywaiverAdditionalInfo = strwaiverAdditionalInfo.equals("1") ? Boolean.TRUE : Boolean.FALSE;
                            TorlezaClass.acknowledgement = strAcknowledge;
                        }
                    }
                }
              }
              @Override
              public void onNothingSelected (AdapterView<?> parent){
              }
            };

    /**
     * Shows the acknowledgement text. Accepting continues to the waiver when one is required and
     * unsigned, and otherwise goes straight to SaveRequest. Closing the dialog by back press or an
     * outside touch saves nothing.
     */
    public void showAcknowledgementWindow(){
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialogacknow, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setCancelable(true);
        final Button btnAck = (Button)layout.findViewById(R.id.btnAccept);
        TextView txt_acknow = (TextView)layout.findViewById(R.id.txt_acknowledgement);
        txt_acknow.setText(TorlezaClass.acknowledgement);
        final AlertDialog ad = builder.create();
        btnAck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TorlezaClass.myusesWaiver && !TorlezaClass.mywaiverSigned){
                    ad.dismiss();
                    signWaiver();
                }else{
                    ad.dismiss();
                    SaveRequest();
                }}
        });
        ad.show();
    }

    /**
     * Shows AddVisitorFragment.DatePickerFragment for s_input, under the tag datePicker.
     */
    public void showDatePickerDialog(EditText s_input) {
        AddVisitorFragment.DatePickerFragment newFragment = AddVisitorFragment.DatePickerFragment.newInstance(s_input);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the waiver page for the selected service, along with signature and notes fields.
     * Accepting with a non-blank signature stores both values, sets blnCreateWaiver and calls
     * SaveRequest; cancel only closes the dialog.
     */
    public void  signWaiver(){
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialogwaiver, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setCancelable(true);
        final Button btnAccept = (Button)layout.findViewById(R.id.btnAccept);
        final Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
        final TextView txt_signature  = (TextView)layout.findViewById(R.id.txt_signature);
        final TextView txt_notes  = (TextView)layout.findViewById(R.id.txt_notes);
        TextView lblsignature = (TextView)layout.findViewById(R.id.tsignature);
        TextView lblnotes = (TextView)layout.findViewById(R.id.tnotes);
        LinearLayout ln = (LinearLayout)layout.findViewById(R.id.lynotes);

        webView = (WebView) layout.findViewById(R.id.webview);
        // The page name comes from serviceID; for example, serviceID 12 gives
        // waiver-service-12.htm under PROJECT_URL plus services/templates/, with getDate's value
        // as the flag query parameter.
        String file = String.format("waiver-service-%s.htm", serviceID);
        String desurl = String.format("%sservices/templates/%s?flag=%s", TorlezaClass.PROJECT_URL, file,myTorlezaClass.getDate());
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setWebChromeClient(new WebChromeClient());

        // A fully transparent ARGB value, so the dialog background shows behind the page.
        webView.setBackgroundColor( 0x00000000);

        myTorlezaClass.setupButton(btnAccept,myTorlezaClass.consultaresource("245"));
        myTorlezaClass.setupButton(btnCancel,myTorlezaClass.consultaresource("187"));
        myTorlezaClass.setupTexto(lblsignature,myTorlezaClass.consultaresource("1555"));
        myTorlezaClass.setupTexto(lblnotes,myTorlezaClass.consultaresource("125"));
        webView.loadUrl(desurl);

        // The notes row shows only when the selected service had waiverAdditionalInfo "1".
        if(TorlezaClass.mywaiverAdditionalInfo){
            ln.setVisibility(View.VISIBLE);
        }else{
            ln.setVisibility(View.GONE);
        }

        // Both fields start empty each time the dialog is built.
        txt_signature.setText("");
        txt_notes.setText("");

        final AlertDialog ad = builder.create();
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TorlezaClass.mySignature = txt_signature.getText().toString().trim();
                TorlezaClass.myNote = txt_notes.getText().toString().trim();
                // A signature made only of spaces counts as empty after trim; it shows an alert
                // and the dialog stays open.
                if (TorlezaClass.mySignature.length() == 0) {
                    myTorlezaClass.showalert(TorlezaClass.PROJECT_NAME, myTorlezaClass.consultaresource("4534"));
                }else{
                    TorlezaClass.blnCreateWaiver = Boolean.TRUE;
                    ad.dismiss();
                    SaveRequest();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Date dialog that opens on the date already in its EditText and writes the picked date back
     * as MM/dd/yyyy.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

        private EditText edt;

        /**
         * Builds and returns an AddVisitorFragment.DatePickerFragment, not this nested class, with
         * s_input attached.
         */
        public static AddVisitorFragment.DatePickerFragment newInstance(EditText s_input) {
            // Initialize a new instance of DatePickerDialog fragment
            AddVisitorFragment.DatePickerFragment fragment = new AddVisitorFragment.DatePickerFragment();
            fragment.setEditText(s_input);
            return fragment;
        }

        // Set EditText
        public void setEditText(EditText e) {
            // edt must be set before onCreateDialog runs, because that method reads its text.
            edt = e;
        }

        @Override
        // Build DatePickerDialog
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get current date as default date for DatePickerDialog
            final Calendar calendar = Calendar.getInstance();
            // Defaults to today. The month is zero-based as Calendar returns it, which is also
            // what DatePickerDialog expects.
            int year, month, day;
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            // If the field holds MM/dd/yyyy text, the dialog opens on that date. On a parse
            // failure the values stay at today's date, because they are reassigned only after
            // setTime succeeds.
            try {
                if (edt.getText().toString().length() > 0) {
                    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    calendar.setTime(df.parse(edt.getText().toString()));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }

            // Create instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        // Once DatePickerDialog is closed
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Converts the zero-based month back and pads each part; for example, month 0 and day
            // 9 give 01/09/ followed by the four-digit year, matching the positions SaveRequest
            // slices.
            String mydate = String.format("%02d", (month+1)) + "/" + String.format("%02d", day) + "/" + String.format("%04d", year);
            edt.setText(mydate);
        }
    }
}
