package app.endpoint.client

/** A server's answer: its HTTP status and body. */
class ApiResponse(val code: Int, private val body: String?) {

    fun hasPayload(): Boolean = !body.isNullOrEmpty()

    fun payload(): String = body!!

    companion object {
        /** The status as text: the code, and whether it is a success. */
        @JvmStatic
        fun checkStatusCode(statusCode: Int): String = "$statusCode " + if (statusCode in 200..299) "OK" else "ERROR"
    }
}
