package app.endpoint.client

import app.endpoint.client.EndpointApi.HttpMethod

import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty

import d7.a0_2
import d7.b0_2
import d7.c0_2
import d7.d_2
import d7.f_2
import d7.j_2
import d7.u_2
import d7.w_2
import d7.z_2

import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import r4.o_2

import y8.a_2

class EndpointApiClient @JvmOverloads constructor(
    environments: List<Environment>? = null,
    connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    writeTimeoutMs: Int = DEFAULT_WRITE_TIMEOUT_MS,
    loggingDisabled: Boolean = false
) : EndpointApi {
    private val logger: Logger = LoggerFactory.getLogger(EndpointApiClient::class.java)!!
    private val cookieJar = InMemoryCookieJar()
    private val httpClient: w_2

    init {
        val builder = w_2.b_2()
            .c(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .h(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .j(writeTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .f(true)
            .g(true)
            .i(true)
            .e(cookieJar)

        if (!loggingDisabled) {
            val logging: j_2 =
                j_2.a_2(j_2.f)
                    .a()
            builder.d(
                listOf(logging)
            )
        }

        if (environments != null) {
            val pinnerBuilder = f_2.a_2()

            for (env in environments) {
                val spki: String? = env.publicKey()
                pinnerBuilder.a(env.host(), spki)
            }

            builder.b(pinnerBuilder.b())
        }
        this.httpClient = builder.a()
    }

    private fun stripSecrets(data: o_2?) {
        if (data == null) {
            return
        }
        data.B(EndpointApiProperty.ACCESS_TOKEN.toString())
        data.B(EndpointApiProperty.PUSH_ID.toString())
    }

    @Throws(ApiException2::class)
    private fun parseResponse(b0: b0_2, url: URL): ApiResponse {
        var responseCode = b0.h()

        val c0: c0_2? = b0.b()
        var body: String? = null;

        if (c0 != null) {
            body = c0.z()
        }

        logResponse(url, responseCode, body)

        if (responseCode == 503) {
            throw ApiException2(StringDecoder.decode("", (CharKeyOne.key() xor 0x980404ee.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093e0f.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a1.toInt()).toChar()))
        }

        return ApiResponse(responseCode, body)
    }

    private fun buildRequest(method: HttpMethod, url: URL,
                             contentType: String?, body: String?,
                             authorization: String?): d_2 {
        val builder = z_2.a_2()
            .j(url)
            .a(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e58.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef998.toInt()).toChar(), (CharKeyOne.key() xor 0x980404c8.toInt()).toChar()), contentType)
            .a(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef94a.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093e77.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995515.toInt()).toChar()), contentType)

        var requestBody: a0_2? = null

        if (method != EndpointApi.HttpMethod.GET && body != null) {
            val mediaType = if (!body.isEmpty() && contentType == StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e78.toInt()).toChar(), (CharKeyOne.key() xor 0x98040486.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093ebd.toInt()).toChar()))
                DEFAULT_MEDIA_TYPE else u_2.c(contentType)
            requestBody = a0_2.c(mediaType, body)
        }


        builder.e(method.name, requestBody)

        if (authorization != null) {
            builder.a(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e2e.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093ecd.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995510.toInt()).toChar()), authorization)
        }
        else if (url.userInfo != null) {
            val basicAuth: String? = StringDecoder.decode("", (CharKeyOne.key() xor 0x9804042b.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a2.toInt()).toChar()) +
                    String(
                        a_2.b(
                            url.userInfo.toByteArray(CHARSET)), CHARSET)
            builder.a(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e08.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a3.toInt()).toChar()), basicAuth)
        }

        val request: z_2? = builder.b()

        return httpClient.a(request)
    }

    override fun fetchTokenLazily(url: String, method: HttpMethod, credentials: String?): () -> ApiResponse {
        return {
            val response = requestToken(url, method, credentials)
            response
        }
    }


    // Computes the method name and the redacted body; nothing is written out.
    private fun validateRequest(url: String, body: String?, method: HttpMethod) {
        method.name
        redactJson(body)
    }

    // Removes the access token and push id from the nested object of a JSON body;
    // null when such a body can't be read.
    private fun redactJson(json: String?): String? {
        if (json == null) {
            return null
        }

        if (json.contains(EndpointApiProperty.ACCESS_TOKEN.toString(), ignoreCase = true) ||
            json.contains(EndpointApiProperty.PUSH_ID.toString(), ignoreCase = true)) {
            try {
                val gson = r4.f_2()
                val root: r4.l_2 = gson.h(json, r4.l_2::class.java
                ) as r4.l_2
                val jsonObject = root.d()

                val b = jsonObject.z(StringDecoder.decode("", (CharKeyOne.key() xor 0x9804048b.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995517.toInt()).toChar()))

                if (b != null) {
                    stripSecrets(b.d())
                }
                return jsonObject.toString()
            } catch (e: Exception) {
            }
            return null
        }

        return json
    }

    // Computes the status text and the URL text; nothing is written out.
    private fun logResponse(url: URL, statusCode: Int, body: String?) {
        ApiResponse.checkStatusCode(statusCode)
        url.toString()
    }

    override fun executeRequest(
        url: String,
        contentType: String,
        body: String?,
        method: HttpMethod,
        authorization: String?
    ): ApiResponse {
        validateRequest(url, body, method)

        try {
            val parsedUrl = URL(url)
            val request: d_2 = buildRequest(method, parsedUrl, contentType, body, authorization)
            val response: b0_2 = request.i()
            return parseResponse(response, parsedUrl)
        } catch (e: Exception) {
            throw ApiException2(e.message, e)
        }
    }

    override fun requestToken(
        url: String,
        method: HttpMethod,
        userPass: String?
    ): ApiResponse {
        return executeRequest(url,
                              StringDecoder.decode("",
                                                   (CharKeyTwo.key() xor 0xba093eb6.toInt()).toChar(),
                                                   (CharKeyOne.key() xor 0x980404ca.toInt()).toChar()),
                              null,
                              method,
                              userPass)
    }

    override fun requestTokenWithSecret(
        url: String,
        body: String?,
        method: HttpMethod,
        secret: String?
    ): ApiResponse {
        return executeRequest(url,
            StringDecoder.decode("",
                (CharKeyFour.key() xor 0xaa995520.toInt()).toChar(),
                (CharKeyFour.key() xor 0xaa99551c.toInt()).toChar()),
                body, method, secret)
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 6000
        const val DEFAULT_READ_TIMEOUT_MS = 15000
        const val DEFAULT_WRITE_TIMEOUT_MS = 5000

        private val CHARSET: Charset = Charset.forName(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef9ca.toInt()).toChar(), (CharKeyOne.key() xor 0x98040484.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995510.toInt()).toChar()))

        private val DEFAULT_MEDIA_TYPE: u_2? = u_2.c(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef992.toInt()).toChar(), (CharKeyOne.key() xor 0x980404cf.toInt()).toChar()))

        @JvmField
        val DELIMITER: String = StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef9bd.toInt()).toChar(), (CharKeyOne.key() xor 0x980404cb.toInt()).toChar())
    }
}
