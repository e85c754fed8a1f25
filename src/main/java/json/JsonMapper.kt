package json

import com.google.gson.Gson

/** JSON to objects and back, over Gson. */
class JsonMapper {
    private val gson = Gson()

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)

    fun toJson(value: Any): String = gson.toJson(value)
}
