package app.endpoint.client

import d7.k_2
import d7.l_2
import d7.s_2

import java.util.ArrayList
import java.util.HashMap

class InMemoryCookieJar : l_2 {
    private val cookiesByHost = HashMap<String, List<k_2>>()

    override fun loadForRequest(url: s_2): List<k_2> {
        val cookies: List<k_2>? = cookiesByHost.get(url.m())
        return if (cookies != null) cookies else ArrayList<k_2>()
    }

    override fun saveFromResponse(url: s_2, cookies: List<k_2>) {
        cookiesByHost.put(url.m(), cookies)
    }
}
