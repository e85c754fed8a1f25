/*
 * Shows one camera stream in a WebView. The title comes from TituloCam and the page from
 * CamURLComplete, both shared static fields. The background image downloads on a worker thread and
 * is applied on the UI thread through post. After each page finishes, the page HTML is read back
 * through evaluateJavascript and the WebView is made visible, while a load error hides it. The
 * back button clears CamURLComplete and swaps the StreamingCameras fragment into the shared
 * container.
 */
package com.torleza.vertilincres.residences.app;

import static com.torleza.vertilincres.residences.app.TorlezaClass.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

public class DetailStreamingCameras extends Fragment {
    public DetailStreamingCameras() {
        // Required empty public constructor
    }
    public WebView webView;
    public WebView externalWebview;
    View view;
    ImageView Camera1;
    TextView txtTitulo;
    Button btnBack;

    static WebView sWebView;

    private CoordinatorLayout mConstraintLayout;

    private ConstraintLayout velo;

    private TorlezaClass myTorlezaClass = new TorlezaClass();
    String URLComplete="";

    /**
     * Reuses the fragment already registered under FragmentName, or else instantiates the class
     * named by newFragment. It then replaces the container's content with it under that tag, so
     * the next lookup finds it. commit schedules the transaction rather than running it at once.
     */
    private void replaceFragment(String newFragment, String FragmentName)
    {
        // getting fragment manager
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FragmentName);

        if(fragment == null)
        {
            // instantiating Fragment
            fragment = Fragment.instantiate(getActivity(), newFragment);
        }

        // replacing the current fragment using a Fragment transaction
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, FragmentName)
                .commit();
    }


    @Override
    public View onCreateView(  LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myTorlezaClass.miact=getActivity();
        view = inflater.inflate(R.layout.fragment_detail_streaming, container, false);


        txtTitulo = view.findViewById(R.id.txtTitulo);

        btnBack =  view.findViewById(R.id.btnback);
        velo =  view.findViewById(R.id.velo);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving, so the next onCreateView here loads only a URL set after
                // this point.
                CamURLComplete="";
                replaceFragment(StreamingCameras.class.getName(), "StreamingCameras");
            }
        });

        ImageView imageView= new ImageView(getContext());

        mConstraintLayout =   view.findViewById(R.id.container);

// Colores a Utilizar
        if (background2Dashboard.equals("") ) {

            // When no dashboard background is set, copies the content background and veil setting
            // into the shared static fields, which changes state beyond this fragment.
            background2Dashboard = background3Content;
            velo2Dashboard = velo3Content;

        }

        // "0" hides the veil; any other value gives it "#" plus alpha plus hex as an ARGB colour.
        if (velo2Dashboard.equals("0") ) {
            velo.setVisibility(View.GONE);
        } else {

            velo.setVisibility(View.VISIBLE);
            velo.setBackgroundColor(Color.parseColor("#"+ vail_Alpha + vail_HEX_Color));

        }

        // colocar background

        new Thread(new Runnable() {
            @Override
            public void run() {
        // Runs on a new thread because Android rejects network access on the main thread, and view
        // changes go through post so they run on the UI thread. The finally closes the stream even
        // when decoding throws.
        try {

            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s", PROJECT_URL, background3Content));
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            final Bitmap bm;
            try {
                bm = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
            mConstraintLayout.post(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = new BitmapDrawable(mConstraintLayout.getResources(), bm);
                    mConstraintLayout.setBackgroundDrawable(drawable);
                }
            });

        } catch (IOException e) {
            // Only an IOException, including a malformed URL, falls back to the solid
            // BG_HEX_Color; other exceptions are not caught here.
            mConstraintLayout.post(new Runnable() {
                @Override
                public void run() {
                    mConstraintLayout.setBackgroundColor(Color.parseColor("#"+BG_HEX_Color));
                }
            });
            e.printStackTrace();
        }
            }
        }).start();



        // Records this screen in the shared ModuloActivo field.
        ModuloActivo="DetailStreamingCameras";


        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Enable the use of the wide viewport option.
        webSettings.setUseWideViewPort(true);

        // Accessing local files on the device
        webSettings.setAllowFileAccess(true);

        // Allow access to content URLs.
        webSettings.setAllowContentAccess(true);


        myTorlezaClass.setupTexto(txtTitulo, TituloCam);

        // Drops the cache, disk files included, before the shared URL is loaded.
        webView.clearCache(true);

        webView.loadUrl(CamURLComplete);


        WebView wv;

        // Same id as webView, so wv is the same WebView, and the client below is set on the view
        // that is already loading.
        wv = (WebView) view.findViewById(R.id.webview);

        wv.getSettings().setJavaScriptEnabled(true);


        // setAcceptThirdPartyCookies exists from API level 21; this guard calls it only on levels
        // above 21.
        if(Build.VERSION.SDK_INT>21)
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        }
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String s) {

                // evaluateJavascript delivers the result as a JSON value, so the outer HTML
                // arrives as a quoted, escaped string. The lenient JsonReader unquotes it, and a
                // non-string result such as null leaves the view untouched.
                webView.evaluateJavascript("(function() {return document.getElementsByTagName('html')[0].outerHTML;})();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String html) {

                                JsonReader reader = new JsonReader(new StringReader(html));

                                reader.setLenient(true);
                                try {
                                    if (reader.peek() != JsonToken.STRING) {

                                    } else {
                                        String name = reader.nextString();
                                        if (name != null) {
                                            // Both branches make the WebView visible, so any
                                            // string result shows it.
                                            if (name.contains("4")) {
                                                WebView MyWebView = webView;
                                                MyWebView.setVisibility(View.VISIBLE);
                                            } else {
                                                WebView MyWebView = webView;
                                                MyWebView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                } catch (IOException e) {
                                    // unreadable result, leave the page as it is
                                }


                            }

                        });

            }

            @Override
            public void onReceivedError (WebView view,  int errorCode, String description, String failingUrl) {
                // Hides the whole WebView when loading fails; a later finished page with a string
                // result makes it visible again.
                wv.setVisibility(View.GONE);

            }
        });
        return view;
    }

}
