package app.endpoint.client

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/** A report the endpoint keeps: its kind and its values. */
interface Report {
    enum class Tag { API_EXCEPTION_REPORT, ERROR_REPORT, EVENT_LIST_REPORT }

    val tag: Tag
}

/** A report of an error: the values given, and no counts unless the report has some. */
open class ErrorBase(override val tag: Report.Tag, vararg entries: Pair<String, Any?>) : Report {
    val values: Map<String, Any?> = mapOf(*entries)

    open fun getCounts(): Map<String, Number> = emptyMap()
}

object ExceptionMessages {
    /** The message of the exception, else of its cause. */
    @JvmStatic
    fun messageOf(e: ApiException): String? = e.message ?: e.cause?.message
}
