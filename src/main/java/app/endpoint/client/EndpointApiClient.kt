/*
 * Sends HTTP requests through one OkHttpClient, built once in the constructor with timeouts,
 * redirects, retries, an in-memory cookie jar, an optional restricted TLS spec and optional
 * certificate pins per environment host. Every public request method ends in executeRequest, which
 * parses the URL, builds a Call through buildRequest, runs it synchronously and turns the Response
 * into an ApiResponse through parseResponse. Exceptions raised inside executeRequest's try block,
 * including the one parseResponse throws for status 503, reach the caller as ApiException2. The
 * cookie jar is shared by all calls on one instance, so cookies set by one response go out on
 * later requests to the same host.
 */
package app.endpoint.client

import app.endpoint.client.EndpointApi.HttpMethod

import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import java.net.URL
import java.nio.charset.Charset
import java.util.Base64
import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EndpointApiClient @JvmOverloads constructor(
    environments: List<Environment>? = null,
    connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    writeTimeoutMs: Int = DEFAULT_WRITE_TIMEOUT_MS,
    loggingDisabled: Boolean = false
) : EndpointApi {
    private val logger: Logger = LoggerFactory.getLogger(EndpointApiClient::class.java)!!
    /**
     * One jar per client instance, so cookies live only as long as this object and are not shared
     * with other instances.
     */
    private val cookieJar = InMemoryCookieJar()
    private val httpClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)

        // Unless the flag is set, the client gets only the RESTRICTED_TLS spec in place of
        // OkHttp's default list, so plain http URLs and weaker TLS setups are no longer accepted.
        if (!loggingDisabled) {
            val logging: ConnectionSpec =
                ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS)
                    .build()
            builder.connectionSpecs(
                listOf(logging)
            )
        }

        if (environments != null) {
            val pinnerBuilder = CertificatePinner.Builder()

            // One pin per environment host; once a host has pins, connections to it fail unless
            // the server's certificate chain matches one of them.
            for (env in environments) {
                val spki: String? = env.publicKey()
                pinnerBuilder.add(env.host(), spki)
            }

            builder.certificatePinner(pinnerBuilder.build())
        }
        this.httpClient = builder.build()
    }

    /**
     * Edits the given object in place; removing a key that is absent does nothing.
     */
    private fun stripSecrets(data: JsonObject?) {
        if (data == null) {
            return
        }
        data.remove(EndpointApiProperty.ACCESS_TOKEN.toString())
        data.remove(EndpointApiProperty.PUSH_ID.toString())
    }

    @Throws(ApiException2::class)
    private fun parseResponse(b0: Response, url: URL): ApiResponse {
        var responseCode = b0.code()

        val c0: ResponseBody? = b0.body()
        var body: String? = null;

        if (c0 != null) {
            // string() reads the whole body into memory and closes it, so the body can be consumed
            // only once.
            body = c0.string()
        }

        logResponse(url, responseCode, body)

        // A 503 becomes an exception instead of an ApiResponse; executeRequest catches it and
        // wraps it in a new ApiException2, keeping it as the cause.
        if (responseCode == 503) {
            throw ApiException2(StringDecoder.decode("", (CharKeyOne.key() xor 0x980404ee.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093e0f.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a1.toInt()).toChar()))
        }

        return ApiResponse(responseCode, body)
    }

    private fun buildRequest(method: HttpMethod, url: URL,
                             contentType: String?, body: String?,
                             authorization: String?): Call {
        // Both headers carry the same contentType value; addHeader appends rather than replaces.
        val builder = Request.Builder()
            .url(url)
            .addHeader(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e58.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef998.toInt()).toChar(), (CharKeyOne.key() xor 0x980404c8.toInt()).toChar()), contentType)
            .addHeader(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef94a.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093e77.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995515.toInt()).toChar()), contentType)

        var requestBody: RequestBody? = null

        // GET never gets a body, and a null body means none for any method; OkHttp's method()
        // throws for methods such as POST that require one, and executeRequest wraps that.
        if (method != EndpointApi.HttpMethod.GET && body != null) {
            // A non-empty body whose contentType equals the fixed string uses DEFAULT_MEDIA_TYPE;
            // any other value is parsed by MediaType.get, which throws on a malformed type.
            val mediaType = if (!body.isEmpty() && contentType == StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e78.toInt()).toChar(), (CharKeyOne.key() xor 0x98040486.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093ebd.toInt()).toChar()))
                DEFAULT_MEDIA_TYPE else MediaType.get(contentType)
            requestBody = RequestBody.create(mediaType, body)
        }


        builder.method(method.name, requestBody)

        // An explicit authorization value wins; only without it are the URL's user-info
        // credentials (the part before the host) sent, Base64-encoded after a fixed prefix.
        if (authorization != null) {
            builder.addHeader(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e2e.toInt()).toChar(), (CharKeyTwo.key() xor 0xba093ecd.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995510.toInt()).toChar()), authorization)
        }
        else if (url.userInfo != null) {
            val basicAuth: String? = StringDecoder.decode("", (CharKeyOne.key() xor 0x9804042b.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a2.toInt()).toChar()) +
                    String(
                        Base64.getEncoder().encode(
                            url.userInfo.toByteArray(CHARSET)), CHARSET)
            builder.addHeader(StringDecoder.decode("", (CharKeyTwo.key() xor 0xba093e08.toInt()).toChar(), (CharKeyThree.key() xor 0x4cdef9a3.toInt()).toChar()), basicAuth)
        }

        val request: Request = builder.build()

        // newCall only prepares the request; nothing goes over the network until execute is
        // called.
        return httpClient.newCall(request)
    }

    /**
     * The lambda does no work until invoked, and each invocation sends a fresh request through
     * requestToken.
     */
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

        // The case-insensitive substring check skips parsing for bodies that cannot hold either
        // key, returning them unchanged.
        if (json.contains(EndpointApiProperty.ACCESS_TOKEN.toString(), ignoreCase = true) ||
            json.contains(EndpointApiProperty.PUSH_ID.toString(), ignoreCase = true)) {
            try {
                val gson = Gson()
                val root: JsonElement = gson.fromJson(json, JsonElement::class.java
                ) as JsonElement
                val jsonObject = root.asJsonObject

                // Only keys inside this one nested member are removed; top-level keys with the
                // same names stay, and a non-object root or member makes asJsonObject throw,
                // giving null.
                val b = jsonObject.get(StringDecoder.decode("", (CharKeyOne.key() xor 0x9804048b.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995517.toInt()).toChar()))

                if (b != null) {
                    stripSecrets(b.asJsonObject)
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
        // Runs outside the try, so anything it throws is not wrapped as ApiException2.
        validateRequest(url, body, method)

        try {
            // A malformed URL, a failed connection or timeout, and the 503 check all land in the
            // catch below.
            val parsedUrl = URL(url)
            val request: Call = buildRequest(method, parsedUrl, contentType, body, authorization)
            val response: Response = request.execute()
            return parseResponse(response, parsedUrl)
        } catch (e: Exception) {
            // Every exception is wrapped again, so callers find the original as the cause;
            // e.message may be null.
            throw ApiException2(e.message, e)
        }
    }

    override fun requestToken(
        url: String,
        method: HttpMethod,
        userPass: String?
    ): ApiResponse {
        // Sends no body and uses userPass as the authorization value, so when it is null the URL's
        // user-info supplies credentials instead.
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
        // Same path as requestToken but with a request body, and the secret sent as the
        // authorization value.
        return executeRequest(url,
            StringDecoder.decode("",
                (CharKeyFour.key() xor 0xaa995520.toInt()).toChar(),
                (CharKeyFour.key() xor 0xaa99551c.toInt()).toChar()),
                body, method, secret)
    }

    companion object {
        /**
         * Milliseconds, passed to the constructor's defaults.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MS = 6000
        const val DEFAULT_READ_TIMEOUT_MS = 15000
        const val DEFAULT_WRITE_TIMEOUT_MS = 5000

        private val CHARSET: Charset = Charset.forName(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef9ca.toInt()).toChar(), (CharKeyOne.key() xor 0x98040484.toInt()).toChar(), (CharKeyFour.key() xor 0xaa995510.toInt()).toChar()))

        private val DEFAULT_MEDIA_TYPE: MediaType? = MediaType.get(StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef992.toInt()).toChar(), (CharKeyOne.key() xor 0x980404cf.toInt()).toChar()))

        @JvmField
        val DELIMITER: String = StringDecoder.decode("", (CharKeyThree.key() xor 0x4cdef9bd.toInt()).toChar(), (CharKeyOne.key() xor 0x980404cb.toInt()).toChar())
    }
}
