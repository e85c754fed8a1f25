/*
 * Connects OkHttp's cookie handling to Android's process-wide WebView CookieManager. Cookies
 * received by HTTP calls are stored where WebViews read them, and they are sent back on later
 * requests to matching URLs. Nothing is cached in this class: every lookup and store goes straight
 * to CookieManager.
 */
package com.torleza.vertilincres.residences.app.services;

import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebviewCookieHandler implements CookieJar
{
    private CookieManager webviewCookieManager;

    public WebviewCookieHandler ()
    {
        super();

        this.webviewCookieManager = CookieManager.getInstance();
    }

    @Override
    public List<Cookie> loadForRequest (HttpUrl url)
    {
        String urlString = url.toString();

        // getCookie gives a header-style "a=1; b=2" string, or null when no cookie matches the
        // URL.
        String cookiesString = webviewCookieManager.getCookie(urlString);
        if (cookiesString != null && !cookiesString.isEmpty())
        {
            //Multiple cookies are separated by ';'
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders)
                cookies.add(Cookie.parse(url, header));

            return cookies;
        }

        return Collections.emptyList();
    }


    @Override
    public void saveFromResponse (HttpUrl url, List<Cookie> cookies)
    {
        String urlString = url.toString();

        for (Cookie cookie : cookies)
            webviewCookieManager.setCookie(urlString, cookie.toString());
    }
}
