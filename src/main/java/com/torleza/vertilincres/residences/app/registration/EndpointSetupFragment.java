/*
 * Registers this phone as a mobile-key endpoint. It reads endpoint-ID state from static
 * TorlezaClass fields to decide whether to offer a key request or a key transfer. A request calls
 * the mobile keys SDK endpointSetup with TorlezaClass.invitationCode and passes this fragment as
 * the callback. The host activity must implement MobileKeysApiFacade, which supplies the SDK
 * handle and the completion hook. While setup runs, a refresh spinner and a status text are shown
 * and the setup button is disabled. Success hands off to the facade; failure re-enables the UI one
 * second later on the main-thread handler and shows a snackbar.
 */
package com.torleza.vertilincres.residences.app.registration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.torleza.vertilincres.residences.app.DashboardFragment;
import com.torleza.vertilincres.residences.app.ExampleActivity;
import com.torleza.vertilincres.residences.app.MobileKeysApiFacade;
import com.torleza.vertilincres.residences.app.R;
import com.torleza.vertilincres.residences.app.TorlezaClass;
import com.torleza.vertilincres.residences.app.util.UIHelper;
import com.torleza.vertilincres.residences.app.views.InviteCodeEditText;
import com.torleza.vertilincres.residences.app.views.SnackbarFactory;
import com.torleza.vertilincres.residences.app.views.TextEditText;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Serves as both the SDK transaction callback and the click listener, so setup results and the
 * snackbar retry action both come back to this instance.
 */
public class EndpointSetupFragment extends Fragment implements  MobileKeysCallback, View.OnClickListener {
    private InviteCodeEditText invitationCodeView;
    private Button endpointSetupButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SnackbarFactory snackbarFactory;
    private MobileKeysApiFacade mobileKeysApiFacade;
    TextView txtMessage,textView38;
    Button btnRequestKey ,btnTransferKey,btnValidationCode,btnCancel;
    TextEditText edtCode;
    /**
     * Bundle key under which onSaveInstanceState stores the invitation field text and
     * onActivityCreated reads it back.
     */
    private static final String INVITATION_CODE_KEY = "inivationCodeBundleKey";
    private static final String TAG = EndpointSetupFragment.class.getName();
    LinearLayout layoutKey,lyloading;
    private UIHelper myuihelper = new UIHelper();
    private TorlezaClass mygaleclass = new TorlezaClass();
    /**
     * Bound to the main looper, so runnables posted here touch views on the UI thread whatever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds before the UI is unlocked after a failed setup, and before close()
     * resubmits.
     */
    private static final int UNLOCK_UI_DELAY = 1000;
    private String vllInvitationCode;
    /**
     * Runs one second after a failure, when the fragment may no longer be shown, so it checks
     * isVisible first and then leaves the views alone if the fragment is hidden.
     */
    private final Runnable unlockUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible()) {
                hideRefreshing();
                enableSetupButton();
            }
        }
    };
    private ConstraintLayout velo;
    private CoordinatorLayout mConstraintLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MobileKeysApiFacade; any other context fails here at attach time
        // rather than later, when the facade is first used.
        if (context instanceof MobileKeysApiFacade) {
            mobileKeysApiFacade = (MobileKeysApiFacade) context;
        } else {
            throw new IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.endpoint_register_fragment, container, false);
    }


    /**
     * Clears both clickable and enabled so the button neither reacts to taps nor looks active
     * while a setup is in flight.
     */
    private void disableSetupButton() {
        Log.d(TAG, "disableSetupButton()");
        endpointSetupButton.setClickable(false);
        endpointSetupButton.setEnabled(false);
    }

    private void enableSetupButton() {
        Log.d(TAG, "enableSetupButton()");
        endpointSetupButton.setEnabled(true);
        endpointSetupButton.setClickable(true);
    }

    private void hideKeyboard() {
        Log.d(TAG, "hideKeyboard()");
        // getCurrentFocus returns null when nothing holds focus; then there is no window token and
        // the keyboard is left as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void hideRefreshing() {
        Log.d(TAG, "hideRefreshing()");
        // Disabling the layout stops a pull gesture from restarting the spinner, and the status
        // text shown by submitInvitationCode is hidden again.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);
        textView38.setVisibility(View.GONE);
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // Completion is forwarded only while the fragment is visible, so a result that arrives
        // after the user has left does not trigger navigation.
        if (isVisible()) {
            mobileKeysApiFacade.onEndpointSetUpComplete();
        }
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
        if (isVisible()) {
            // The button and spinner come back only after UNLOCK_UI_DELAY, through
            // unlockUiRunnable, not at once.
            handler.postDelayed(unlockUiRunnable, UNLOCK_UI_DELAY);

            Log.e(TAG, "Endpoint setup failed: " + e.getErrorCode(), e);
            // This fragment is passed as the action listener only when shouldRetry accepts the
            // error; onClick treats R.id.snackbar_action as a resubmit.
            snackbarFactory.createAndShow(e, ExampleActivity.shouldRetry(e) ? this : null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the text saved in onSaveInstanceState; this runs after onViewCreated, so
        // invitationCodeView is already bound.
        if (savedInstanceState != null) {
            String invitationCode = savedInstanceState.getString(INVITATION_CODE_KEY);
            invitationCodeView.setText(invitationCode);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View container = view.findViewById(R.id.container);
        snackbarFactory = new SnackbarFactory(container);

        endpointSetupButton = view.findViewById(R.id.endpointSetupButton);
        endpointSetupButton.setOnClickListener(this);

        invitationCodeView = view.findViewById(R.id.invitationCode);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        textView38 =view.findViewById(R.id.textView38);
        edtCode = view.findViewById(R.id.txtCode);
        layoutKey = view.findViewById(R.id.layoutkey);
        // The status text stays hidden until submitInvitationCode shows it.
        textView38.setVisibility(View.GONE);
        txtMessage = view.findViewById(R.id.txt_msg);
        endpointSetupButton = view.findViewById(R.id.endpointSetupButton);
        endpointSetupButton.setOnClickListener(this);
        btnRequestKey = view.findViewById(R.id.btnRequestKey);
        btnTransferKey = view.findViewById(R.id.btnTransferKey);
        btnValidationCode = view.findViewById(R.id.btnValidationCode);
        btnCancel = view.findViewById(R.id.btnCancel);
        // Colour strings are built as "#" + alpha + hex; for example "FF" + "1A2B3C" gives
        // "#FF1A2B3C". Color.parseColor throws IllegalArgumentException unless the result is
        // #RRGGBB or #AARRGGBB.
        btnRequestKey.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color ));
        btnRequestKey.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color ));
        btnRequestKey.setText(mygaleclass.Capi(mygaleclass.consultaresource("4357"), TorlezaClass.BUTTON_capitalization));
        btnTransferKey.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color ));
        btnTransferKey.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color ));
        btnTransferKey.setText(mygaleclass.Capi(mygaleclass.consultaresource("4353"), TorlezaClass.BUTTON_capitalization));
        btnValidationCode.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color ));
        btnValidationCode.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color ));
        btnValidationCode.setText(mygaleclass.Capi("Validate Code",TorlezaClass.BUTTON_capitalization));
        btnCancel.setBackgroundColor(Color.parseColor("#"+TorlezaClass.BUTTON_BG_Alpha + TorlezaClass.BUTTON_BG_HEX_Color ));
        btnCancel.setTextColor(Color.parseColor("#"+TorlezaClass.BUTTON_TEXT_Color ));
        btnCancel.setText(mygaleclass.Capi(mygaleclass.consultaresource("187"),TorlezaClass.BUTTON_capitalization));

        //fondo
        this.mConstraintLayout = (CoordinatorLayout)view.findViewById(R.id.container);

        //velo
        velo = (ConstraintLayout) view.findViewById(R.id.velo);
        // A velo3Content of "0" hides the overlay; any other value shows it tinted with the vail
        // alpha and colour.
        if (TorlezaClass.velo3Content.equals("0")){
            velo.setVisibility(View.GONE);
        }else{
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+TorlezaClass.vail_Alpha+TorlezaClass.vail_HEX_Color ));
        }


        TorlezaClass.ModuloActivo="RequestKey";
        ImageView imageView = new ImageView(getContext());
        URLConnection connection = null;
        InputStream is = null;
        try {
            // No separator is inserted, so PROJECT_URL must end in "/"; a base of "base/" and a
            // file "bg.png" give "base/mobile/graphics/backgrounds/bg.png".
            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", TorlezaClass.PROJECT_URL, TorlezaClass.background3Content));

            connection = url.openConnection();

            is = connection.getInputStream();

            // decodeStream returns null when the bytes are not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);

            mConstraintLayout.setBackgroundDrawable(drawable);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream and disconnects an HTTP connection whether or
            // not decoding succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        btnCancel.setOnClickListener(this);
        // This listener replaces any earlier one on btnRequestKey. The button is disabled for the
        // whole sequence. When neither endpoint ID is set, it marks a first registration and
        // requests an invitation code. If that request returns false while intentos is 1, it asks
        // once more and resets intentos to 0. It then submits and re-enables the button once
        // submitInvitationCode returns.
        btnRequestKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRequestKey.setClickable(false);
                btnRequestKey.setEnabled(false);
                // VLLSEOSEndpointID is trimmed before comparison but AAHSEOSEndpointID is not, so
                // an AAH value of " " counts as set here.
                if ((TorlezaClass.AAHSEOSEndpointID.equals("0") || TorlezaClass.AAHSEOSEndpointID.equals("")) && (TorlezaClass.VLLSEOSEndpointID.trim().equals("") || TorlezaClass.VLLSEOSEndpointID.trim().equals("0"))) {
                    TorlezaClass.firstregister = true;
                    if (!mygaleclass.SolicitudCodigoInvitacion() && TorlezaClass.intentos==1) {
                        mygaleclass.SolicitudCodigoInvitacion();
                        TorlezaClass.intentos = 0;
                    }
                }
                hideKeyboard();
                submitInvitationCode();
                TorlezaClass.Registro = true;
                btnRequestKey.setClickable(true);
                btnRequestKey.setEnabled(true);
            }
        });
        btnTransferKey.setOnClickListener(this);
        btnValidationCode.setOnClickListener(this);
        // The transfer code field and transfer button start hidden; the branches below decide what
        // to show.
        edtCode.setVisibility(View.GONE);
        btnTransferKey.setVisibility(View.GONE);
        mygaleclass.miact = getActivity();
        System.out.println("GaleClass.VLLSEOSEndpointID: "+TorlezaClass.VLLSEOSEndpointID);
        System.out.println("GaleClass.AAHSEOSEndpointID: "+TorlezaClass.AAHSEOSEndpointID);
        System.out.println("GaleClass.Key: "+TorlezaClass.Key);
        //Condiciones de los key
        if (TorlezaClass.VLLSEOSEndpointID.equals("0") && (TorlezaClass.AAHSEOSEndpointID.equals("0") || TorlezaClass.AAHSEOSEndpointID.equals(""))) {
            mygaleclass.setupTexto(txtMessage, mygaleclass.consultaresource("4422"));
            btnRequestKey.setVisibility(View.VISIBLE);
            btnTransferKey.setVisibility(View.GONE);
            btnValidationCode.setVisibility(View.GONE);

        } else if (!TorlezaClass.VLLSEOSEndpointID.equals(TorlezaClass.AAHSEOSEndpointID)) {

            if (TorlezaClass.VLLSEOSEndpointID.equals("0") || (!TorlezaClass.AAHSEOSEndpointID.equals("0") && !TorlezaClass.AAHSEOSEndpointID.equals(""))){
                if (TorlezaClass.VLLSEOSEndpointID.equals("0") || (!TorlezaClass.AAHSEOSEndpointID.equals("0") && !TorlezaClass.AAHSEOSEndpointID.equals("")))
                {
                    if (TorlezaClass.VLLSEOSEndpointID.equals("0") && !TorlezaClass.AAHSEOSEndpointID.equals("0") && !TorlezaClass.AAHSEOSEndpointID.equals("")) {
                        TorlezaClass.NoPhone = true;
                    } else
                        TorlezaClass.NoPhone = false;
                    // The early return skips the listener setup that follows, and txtMessage keeps
                    // its current text.
                    return;
                }
                TorlezaClass.NoPhone=true;
            }

            mygaleclass.setupTexto(txtMessage, "Your Mobile Key is registered to another phone! Would you like to transfer your Mobile Key to this phone now? Click Back if you do not want to transfer now");

            btnRequestKey.setVisibility(View.GONE);
            btnValidationCode.setVisibility(View.GONE);
            btnTransferKey.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On every start the keyboard, spinner and setup button are reset. If the facade already
        // reports setup complete, the fragment hands off at once instead of waiting for a tap.
        getActivity().setTitle(R.string.endpoint_setup_title);
        hideKeyboard();
        hideRefreshing();
        enableSetupButton();
        if (mobileKeysApiFacade.isEndpointSetUpComplete()) {
            mobileKeysApiFacade.onEndpointSetUpComplete();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current invitation field text is stored so onActivityCreated can put it back after
        // recreation.
        outState.putString(INVITATION_CODE_KEY, invitationCodeView.getText().toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This case has no break. After an optional invitation-code request for a first
            // registration, it falls through into the snackbar_action case and submits. Here
            // AAHSEOSEndpointID is compared only with "0", not with "".
            case R.id.endpointSetupButton:
                if (TorlezaClass.AAHSEOSEndpointID.equals("0") && (TorlezaClass.VLLSEOSEndpointID.trim().equals("") || TorlezaClass.VLLSEOSEndpointID.trim().equals("0"))) {
                    TorlezaClass.firstregister = true;
                    mygaleclass.SolicitudCodigoInvitacion();
                }
            case R.id.snackbar_action:
                hideKeyboard();
                submitInvitationCode();
                break;
            // The transfer button is disabled around iniciarproceso(4) and re-enabled once that
            // call returns; Registro is set either way.
            case R.id.btnTransferKey:


                btnTransferKey.setClickable(false);
                btnTransferKey.setEnabled(false);
                mygaleclass.iniciarproceso(4);
                TorlezaClass.Registro = true;
                btnTransferKey.setClickable(true);
                btnTransferKey.setEnabled(true);

                break;
            case R.id.btnRequestKey:
                 //verificamos la fecha

                Date date2 = mygaleclass.getDateTime2();
                // The request goes ahead only when evaluarfechas returns true for the current date
                // from getDateTime2 and the leaseBegins and contractEndingDate bounds. Otherwise
                // mensajelogin is shown in an alert under the project name.
                boolean isTrue = mygaleclass.evaluarfechas(date2, TorlezaClass.leaseBegins, TorlezaClass.contractEndingDate);
                if (isTrue == true) {
                    btnRequestKey.setClickable(false);
                    btnRequestKey.setEnabled(false);
                    if ((TorlezaClass.AAHSEOSEndpointID.equals("0") || TorlezaClass.AAHSEOSEndpointID.equals("")) && (TorlezaClass.VLLSEOSEndpointID.trim().equals("") || TorlezaClass.VLLSEOSEndpointID.trim().equals("0"))) {
                        TorlezaClass.firstregister = true;
                        if (!mygaleclass.SolicitudCodigoInvitacion() && TorlezaClass.intentos==1) {
                            mygaleclass.SolicitudCodigoInvitacion();
                            TorlezaClass.intentos = 0;
                        }
                    }
                    hideKeyboard();
                    submitInvitationCode();
                    TorlezaClass.Registro = true;
                    btnRequestKey.setClickable(true);
                    btnRequestKey.setEnabled(true);
                    lyloading.setVisibility(View.GONE);


                } else {
                    mygaleclass.showalert(TorlezaClass.PROJECT_NAME, TorlezaClass.mensajelogin);

                }
                break;

            case R.id.btnValidationCode:
                String codTransfer = edtCode.getText().toString();
                // Empty or whitespace-only input gets the "Please enter Code" alert.
                if (codTransfer != null && codTransfer.trim().length() != 0) {
                    // The code must match TorlezaClass.Code exactly, case-sensitive and untrimmed,
                    // so " 1234" does not match "1234".
                    if (TorlezaClass.Code.equals(codTransfer)) {
                        TorlezaClass.TransKey = true;

                        if (TorlezaClass.AAHSEOSEndpointID.equals("0") && (TorlezaClass.VLLSEOSEndpointID.trim().equals("") || TorlezaClass.VLLSEOSEndpointID.trim().equals("0"))) {
                            TorlezaClass.firstregister = true;
                        }
                        // After a match, an invitation code is always requested, whether or not
                        // firstregister was set just above.
                        mygaleclass.SolicitudCodigoInvitacion();
                        hideKeyboard();
                        submitInvitationCode();


                    } else {
                        mygaleclass.showalert("Transfer Key", "Code Invalid Type it again");
                    }
                } else {
                    mygaleclass.showalert("Transfer Key", "Please enter Code");

                }
                break;

            case R.id.btnCancel:
                // Returns to the dashboard by reusing a fragment already tagged "Dashboard", or by
                // creating DashboardFragment by class name.
                replaceFragment(DashboardFragment.class.getName(), "Dashboard");
                break;
        }

    }

    /**
     * Issues a key over HTTP. The endpoint name is PROJECT_ID_unitID_UserID; for example "P", "12"
     * and "7" give "P_12_7". DocumentBuilder.parse(String) fetches and parses the URL as XML.
     */
    private void  requestKey(){

        vllInvitationCode =  TorlezaClass.invitationCode;
        Log.e(TAG,"Invitacion Code: " + vllInvitationCode);
        String vlleos =  String.format("%s_%s_%s", TorlezaClass.PROJECT_ID , TorlezaClass.unitID, TorlezaClass.UserID);
        String strurl =  String.format("%smodules/assaAbloy/issueKey_C.aspx?forceJoiner=1&forcePrimary=0&endpoint=%s&invitationCode=%s", TorlezaClass.PROJECT_URL, vlleos,  vllInvitationCode);
        System.out.println("Solicita LLave: "+strurl);
        Log.e(TAG,"Issue Key URL: " +strurl);
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();document = builder.parse(strurl);
            // The response must contain an issueKey element with a success attribute and a text
            // child; if any of these is missing, the chained calls throw a NullPointerException,
            // which none of the catch blocks handle.
            String success= document.getElementsByTagName("issueKey").item(0).getAttributes().getNamedItem("success").getNodeValue();
            // Only double newlines are collapsed, so "a\n\nb" becomes "a b" while a single "\n" is
            // kept.
            String Message= document.getElementsByTagName("issueKey").item(0).getFirstChild().getNodeValue().replace("\n\n", " ");
            // Respuesta is cleared before the outcome is known, so a success leaves it empty.
            TorlezaClass.Respuesta = "";
            Log.e(TAG,"Success = "+success);
            Log.e(TAG,"Message = "+Message);

            // "1" sets HaveKey. "-22" keeps the server message as Respuesta. Any other code stores
            // a generic failure text. Parse or I/O exceptions leave HaveKey and Respuesta as they
            // were and only print a trace.
            if(success.equals("1")){
                TorlezaClass.HaveKey=true;
            }
            else{
                if(success.equals("-22")) {
                    TorlezaClass.Respuesta = Message;
                }
                else
                {
                    TorlezaClass.Respuesta = "Your key could not be created";
                }
                TorlezaClass.HaveKey=false;
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showRefreshing() {
        Log.d(TAG, "showRefreshing()");
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Starts setup with TorlezaClass.invitationCode and a default configuration. The printed value
     * is vllInvitationCode, which only requestKey assigns. The result arrives through
     * handleMobileKeysTransactionCompleted or handleMobileKeysTransactionFailed, and the button
     * stays disabled until unlockUiRunnable or onStart re-enables it.
     */
    private void submitInvitationCode() {
        textView38.setVisibility(View.VISIBLE);
        showRefreshing();
        System.out.println("Endpoint setup started"+ vllInvitationCode);
        mobileKeysApiFacade.getMobileKeys().endpointSetup(this, TorlezaClass.invitationCode, new EndpointSetupConfiguration.Builder().build());
        disableSetupButton();
    }

    private void replaceFragment(String tag_name, String original_tag_name) {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        // Looks up an existing fragment by tag and creates one from the class name only when none
        // exists. The commit places it under that tag in fragment_container.
        Fragment fragment = supportFragmentManager.findFragmentByTag(original_tag_name);
        if (fragment == null) {
            fragment = Fragment.instantiate(getActivity(), tag_name);
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, original_tag_name)
                .commit();
    }

    public void close()
    {
        // The no-argument Handler binds to the calling thread's looper, so close() must be called
        // on a looper thread. After UNLOCK_UI_DELAY it repeats the request-key sequence of the
        // btnRequestKey listener.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                btnRequestKey.setClickable(false);
                btnRequestKey.setEnabled(false);
                if ((TorlezaClass.AAHSEOSEndpointID.equals("0") || TorlezaClass.AAHSEOSEndpointID.equals("")) && (TorlezaClass.VLLSEOSEndpointID.trim().equals("") || TorlezaClass.VLLSEOSEndpointID.trim().equals("0"))) {
                    TorlezaClass.firstregister = true;
                    if (!mygaleclass.SolicitudCodigoInvitacion() && TorlezaClass.intentos==1) {
                        mygaleclass.SolicitudCodigoInvitacion();
                        TorlezaClass.intentos = 0;
                    }
                }
                hideKeyboard();
                submitInvitationCode();
                TorlezaClass.Registro = true;
                btnRequestKey.setClickable(true);
                btnRequestKey.setEnabled(true);
            }
        }, UNLOCK_UI_DELAY);

    }

    //loading progress
    public void iniciarproceso(){
        // Shows the loading dialog, then starts a thread whose only work is to post doUpdateGUI to
        // the main handler. The dialog is dismissed and the submit runs on the UI thread.
        myuihelper.showLoadingDialog("Requesting your key, please wait...");
        new Thread(null, doBackgroundThreadProcessing, "Background").start();
    }
    private Runnable doBackgroundThreadProcessing = new Runnable() {
        @Override
        public void run()
        {
            handler.post(doUpdateGUI);
        }
    };

    private Runnable doUpdateGUI = new Runnable() {
        @Override
        public void run()
        {
            myuihelper.dismissLoadingDialog();
            updateGUI();
        }
    };

    /**
     * Runs on the main thread through doUpdateGUI; it submits the invitation code and marks
     * Registro as set.
     */
    private void updateGUI() {
        submitInvitationCode();
        TorlezaClass.Registro = true;
    }

    //Fin loading progress
}
