/*
 * Builds Retrofit proxies for AuthService with one setup: an OkHttp client that keeps cookies in
 * the WebView cookie store and has fixed timeouts, XML conversion, and callbacks delivered on the
 * main thread. Each call to either factory method builds a fresh OkHttpClient and Retrofit
 * instance, so a caller that keeps one proxy avoids repeating that work. A Gson factory with
 * default settings is also offered.
 */
package com.torleza.vertilincres.residences.app.services;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import okhttp3.OkHttpClient;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class RestClient
{
    /** Callbacks run on the main thread, as Retrofit does on Android, whatever VM hosts the app. */
    private static final Executor MAIN_THREAD = new Executor() {
        // Handler bound to the main Looper, so each posted callback is queued on the UI thread's
        // message loop.
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    /**
     * Cookies go through WebviewCookieHandler, so a session set by an HTTP call is also seen by
     * WebViews. Connect and read waits are 10 seconds and writes 30.
     */
    private OkHttpClient provideOkHttpClient ()
    {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.cookieJar(new WebviewCookieHandler());
        client.connectTimeout(10, TimeUnit.SECONDS);
        client.readTimeout(10, TimeUnit.SECONDS);
        client.writeTimeout(30, TimeUnit.SECONDS);

        return client.build();
    }

    /**
     * Returns a Gson with no adapters or options, which behaves the same as new Gson().
     */
    public Gson convierteGsonDesearilizadorNotificaciones()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson customGson = gsonBuilder.create();

        return customGson;

    }

    public AuthService establecerConexionRestApi()
    {
        // AnnotationStrategy lets entity classes choose converters through Simple XML annotations.
        // Retrofit requires the base URL to end in '/' so that relative @Url values append to it.
        AuthService apiService = new Retrofit.Builder()
                .client(provideOkHttpClient())
                .callbackExecutor(MAIN_THREAD)
                .baseUrl("http://register.provider.example/mobile/")
                .addConverterFactory(SimpleXmlConverterFactory.create(new Persister(new AnnotationStrategy())))
                .build()
                .create(AuthService.class);

        return (apiService);
    }

    public AuthService requests()
    {
        // Same configuration as establecerConexionRestApi, and each call returns a new,
        // independent proxy.
        AuthService apiService = new Retrofit.Builder()
                .client(provideOkHttpClient())
                .callbackExecutor(MAIN_THREAD)
                .baseUrl("http://register.provider.example/mobile/")
                .addConverterFactory(SimpleXmlConverterFactory.create(new Persister(new AnnotationStrategy())))
                .build()
                .create(AuthService.class);

        return (apiService);
    }

}
