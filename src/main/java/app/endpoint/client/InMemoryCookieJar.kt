/*
 * Keeps cookies in memory, keyed by host name, so OkHttp replays them on later requests to that
 * host.
 */
package app.endpoint.client

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

import java.util.ArrayList
import java.util.HashMap

class InMemoryCookieJar : CookieJar {
    private val cookiesByHost = HashMap<String, List<Cookie>>()

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies: List<Cookie>? = cookiesByHost.get(url.host())
        return if (cookies != null) cookies else ArrayList<Cookie>()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each save replaces the host's whole list, dropping cookies from earlier responses;
        // expiry and path are not checked when loading.
        cookiesByHost.put(url.host(), cookies)
    }
}
