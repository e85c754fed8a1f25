package app.endpoint.client

/** The endpoint's calls to the Mobile Keys server; EndpointApiClient makes them over OkHttp. */
interface EndpointApi {
    enum class HttpMethod { GET, POST, PUT, DELETE }

    fun fetchTokenLazily(url: String, method: HttpMethod, credentials: String?): () -> ApiResponse

    fun executeRequest(url: String, contentType: String, body: String?, method: HttpMethod, authorization: String?): ApiResponse

    fun requestToken(url: String, method: HttpMethod, userPass: String?): ApiResponse

    fun requestTokenWithSecret(url: String, body: String?, method: HttpMethod, secret: String?): ApiResponse
}
