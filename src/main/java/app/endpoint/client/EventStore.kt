package app.endpoint.client

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import json.JsonMapper

/** Keeps the valid event filter, as JSON, in the endpoint's preferences. */
class EventStore(private val preferences: SharedPreferences) {
    companion object {
        private const val FILTER = "validEventFilter"

        @JvmStatic
        fun saveFilter(store: EventStore, filter: ValidEventFilter) {
            store.preferences.edit().putString(FILTER, JsonMapper().toJson(filter)).apply()
        }

        @JvmStatic
        fun prefs(store: EventStore): SharedPreferences = store.preferences

        @JvmStatic
        fun loadFilter(store: EventStore): ValidEventFilter =
            JsonMapper().fromJson(store.preferences.getString(FILTER, null) ?: "{}", ValidEventFilter::class.java)
    }
}
