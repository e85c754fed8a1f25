/*
 * Shows a WebView page chosen from shared static TorlezaClass fields and passes page file-upload
 * requests to Android's content picker. onViewCreated does all the setup: it starts a thread that
 * downloads a background image, chooses the page to load, and installs the chrome and navigation
 * clients. The page is a PDF-viewer URL or a raw Target URL at menu level "3", or else an HTML5
 * index URL, or an HTML snippet when the Html flag is set. File chooser callbacks wait in fields
 * until onActivityResult completes them, matched by request code. back() steps through WebView
 * history or swaps in the dashboard, and any text change on textView4 triggers it.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torleza.vertilincres.residences.app.views.Login;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BrowserFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BrowserFragment extends Fragment{

    /**
     * Request code for the single-URI chooser path. onActivityResult sends results with this code
     * to mUploadMessage, not uploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE=1;
    /**
     * Root container that gets the downloaded background image.
     */
    private View containerView;


    private static final String TAG = BrowserFragment.class.getCanonicalName();
    private OnFragmentInteractionListener mListener;
    private TorlezaClass myTorlezaClass = new TorlezaClass();
    /**
     * Pending callback from the openFileChooser variants. It is cleared after one value is
     * delivered, so a second result with the same code is ignored.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. At most one is held at a time, because a new
     * request first answers the old one with null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code for the onShowFileChooser path.
     */
    public static final int REQUEST_SELECT_FILE = 100;;
    String URLInicio = "";
    /**
     * Built in onViewCreated, then checked again for ".pdf" to choose the WebView background.
     */
    String URLComplete = "";
    private ProgressBar miprogress;
    public TextView textView;
    public TextView textView4;
    public WebView webView;
    public WebView externalWebview;

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * Same WebView as webView, assigned in onViewCreated. loadURL relies on it, so it must not be
     * called before the view exists.
     */
    WebView sWebView;



    void loadURL(String url) {

        sWebView.loadUrl(url);

    }

    /**
     * Reuses the fragment already registered under tag nameFragment1, or instantiates
     * fragmentClassName, then puts it into fragment_container under that tag. getActivity() must
     * be non-null, so the fragment has to be attached.
     */
    private void replaceFragment(String fragmentClassName, String nameFragment1) {
        FragmentManager supportFragmentManager = this.getActivity().getSupportFragmentManager();
        Fragment cacheFragment = supportFragmentManager.findFragmentByTag(nameFragment1);
        if (cacheFragment == null) {
            cacheFragment = Fragment.instantiate(this.getActivity(), fragmentClassName);
        }
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, cacheFragment, nameFragment1)
                .commit();
    }

    /**
     * Goes back one WebView history entry. When there is no history, it leaves this screen for the
     * Dashboard fragment.
     */
    public void back(){

        if (webView.canGoBack()) {

            webView.goBack();

        } else {
            replaceFragment(DashboardFragment.class.getName(), "Dashboard");
        }

    }


    /**
     * Asks the page to handle back through its own backFromApp() script, but only when the WebView
     * has history; otherwise nothing happens.
     */
    public void gobackEvent(){

        if (webView.canGoBack()) {

            webView.loadUrl("javascript:backFromApp();");

        }
    }






    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Single-URI path: the data URI is delivered only when resultCode is RESULT_OK and an
        // intent came back. A cancel delivers null, which tells the page no file was picked.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage == null)
                return;
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
            return;
        }
        // Any request code other than the two chooser codes is ignored here.
        if (requestCode != REQUEST_SELECT_FILE)
            return;

        if (uploadMessage == null)
            return;

        // parseResult turns the picker result into a Uri array, or null on cancel. The callback is
        // then dropped because it accepts one value.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessage = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only if it implements the interface; otherwise
        // onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_fragment, container, false);
        // Inflate the layout for this fragment
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing is forwarded to a detached activity.
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        Context context = view.getContext();

        containerView =view.findViewById(R.id.container);
        ConstraintLayout velo = null;
        velo =  view.findViewById(R.id.velo);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floatingActionButton);
        ImageView imageView = new ImageView(getContext());



        // The download and decode run off the main thread. Only the background change is posted
        // back to the view's UI thread. On IOException the background stays as it was.
        final View backgroundTarget = containerView;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: PROJECT_URL "X/" and background3Content "bg.jpg" give
                    // "X/mobile/graphics/backgrounds/bg.jpg".
                    URL url = new URL (String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
                    InputStream in = url.openConnection().getInputStream();
                    final Bitmap bmp;
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        // The stream is closed even if decoding throws.
                        in.close();
                    }
                    backgroundTarget.post(new Runnable() {
                        @Override
                        public void run() {
                            Drawable bitmapDrawable = new BitmapDrawable(backgroundTarget.getResources(),bmp);
                            backgroundTarget.setBackgroundDrawable(bitmapDrawable);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        TorlezaClass.ModuloActivo= BrowserFragment.class.getSimpleName();

        // logOff is a one-shot flag. It is reset before Login starts, so coming back here does not
        // launch Login again.
        if (TorlezaClass.logOff){
            TorlezaClass.logOff = false;
            startActivity(new Intent(getActivity(), Login.class));

        }

        miprogress =  (ProgressBar)view.findViewById( R.id.progressBar );
        textView4 =  view.findViewById(R.id.errorTextWeb2);
        textView =  view.findViewById(R.id.errorTextWeb);

        // Opens TorlezaClass.Target in another app through ACTION_VIEW. The button is made visible
        // only for PDF targets at menu level "3".
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse( TorlezaClass.Target));
                startActivity(i);

            }
        });

        setHasOptionsMenu(false);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webView.setWebChromeClient(new WebChromeClient(){
            // None of the three openFileChooser overloads is part of the public WebChromeClient
            // API. Each stores the single-URI callback and opens an image-only picker under
            // FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);

                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i,"File Browser"),FILECHOOSER_RESULTCODE);

            }

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);

            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );

            }
            // A pending callback is answered with null before being replaced. If no activity can
            // handle the intent, the callback is cleared and false is returned. true means
            // onActivityResult will deliver the value later.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {

                    startActivityForResult(intent, REQUEST_SELECT_FILE);

                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });


        // Transparent, so the container's background image shows through the page.
        webView.setBackgroundColor(0x00000000);

        sWebView = webView;

        miprogress.setVisibility(View.GONE);
        System.out.println("Nivel Menu: "+TorlezaClass.NivelMenu);
        // At level "3" Target is used as the address. If it contains ".pdf" anywhere, the
        // pdf_viewer_url string is put in front of it: "docs/a.pdf" becomes pdf_viewer_url +
        // "docs/a.pdf".
        if (TorlezaClass.NivelMenu.equals("3")){

            URLComplete = TorlezaClass.Target;
            if (URLComplete.contains(".pdf")){
                URLComplete = getString(R.string.pdf_viewer_url)+URLComplete;
                floatingActionButton.setVisibility(View.VISIBLE);
            } else {
                floatingActionButton.setVisibility(View.GONE);
            }

        }else {
            // Example: projectIndex 2, UserID 7, unitID 9, cssPage "c", SessionId "s" give
            // PROJECT_URL +
            // "HTML5_2/index.aspx?projectIndex=2&userID=7&unitID=9&html5CSS=c&sessionID=s".
            URLComplete = String.format( "%sHTML5_2/index.aspx?projectIndex=%s&userID=%s&unitID=%s&html5CSS=%s&sessionID=%s",
                    TorlezaClass.PROJECT_URL, TorlezaClass.projectIndex, TorlezaClass.UserID, TorlezaClass.unitID, TorlezaClass.cssPage, TorlezaClass.SessionId );
        }

        // Html is a one-shot flag that treats Target as body markup and wraps it in a UTF-8 page
        // with white text over the white veil. URLComplete is still built but is not loaded.
        if(TorlezaClass.Html){
            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(getResources().getColor(R.color.colorWhite2));
            TorlezaClass.Html = false;
            String doc ="<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head> <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body style=\"color:#ffffff;\">"+TorlezaClass.Target+"</body></html>";
            sWebView.loadDataWithBaseURL(null, doc, "text/html", "UTF-8", null);
        } else {
            // Every "<USERNAME>" in the URL is replaced with the current userName.
            webView.loadUrl(URLComplete.replace("<USERNAME>", TorlezaClass.userName));
        }



        // Same R.id.webview lookup, so wv and webView are one view. Clients set on wv apply to the
        // page loaded above.
        final WebView wv = (WebView) view.findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);

        if(URLComplete.contains(".pdf"))
        {
            // -1 is opaque white (0xFFFFFFFF), used as the page background for PDF targets.
            webView.setBackgroundColor(-1);
        }

        // setAcceptThirdPartyCookies only exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }


        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){

                System.out.println("TorlezaClass.Home browser: "+TorlezaClass.Home);
                // Unless Home is set, every finished page calls the page's navTo() with Target
                // twice, the upper-cased title and the icon. Each argument is escaped by jsString
                // because it is inserted inside single quotes.
                if (TorlezaClass.Home){
                    System.out.println("No paso: "+TorlezaClass.Home);
                } else {
                    System.out.println("Si paso: "+TorlezaClass.Home);
                    wv.loadUrl(String.format("javascript:navTo('%s','%s','%s','%s', 'true');", jsString(TorlezaClass.Target), jsString(TorlezaClass.Target), jsString(TorlezaClass.Titulo.toUpperCase()), jsString(TorlezaClass.Icon)));
                }
                // The view is revealed only at full progress. accountInformation.aspx waits 3000
                // ms and also hides the progress bar; every other target waits 1000 ms.
                if(wv.getProgress() == 100){
                    if (TorlezaClass.Target.equals("accountInformation.aspx")){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                miprogress.setVisibility(View.GONE);
                                wv.setVisibility(View.VISIBLE);

                            }
                        }, 3000);

                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                wv.setVisibility(View.VISIBLE);

                            }
                        }, 1000);

                    }

                }
            }



            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                final String m_url = request.getUrl().toString();


                if ((m_url != null && m_url.contains(".pdf")) || (m_url != null && m_url.contains("LinkClick"))) {


                    return true;

                } else if (m_url != null && m_url.startsWith("http")) {



                    return false;

                } else {
                    if (m_url.startsWith("tel:")) {
                        Intent intent = new Intent(
                                Intent.ACTION_DIAL, Uri.parse(m_url));
                        startActivity(intent);
                        return true;
                    } else if (m_url.startsWith("mailto:")) {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(m_url)));
                        return true;
                    }


                }
                return false;
            }
        });


        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


       textView4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Any text change in textView4 runs back(), so writing to that field acts as a
                // back request.
                back();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if ((c < 128 && Character.isLetterOrDigit(c)) || " .,_-/:?=&".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // A char is at most 0xFFFF, so four hex digits always fit. Surrogate pairs come
                // out as two escapes, which the script engine joins back.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private class SwAWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
