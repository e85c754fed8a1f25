package app.endpoint.client

/** A call to the server that failed, or that the server refused. */
class ApiException2 @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)
