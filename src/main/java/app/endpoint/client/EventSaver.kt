package app.endpoint.client

import json.JsonMapper
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter

/** Stores the valid event filter carried by an API response. */
class EventSaver(val eventStore: EventStore) :
    (ApiResponse) -> Unit {
    override operator fun invoke(response: ApiResponse) {
        saveEvents(response)
    }

    /** Parses the response payload into a ValidEventFilter and stores it and its events. */
    fun saveEvents(response: ApiResponse) {
        if (response.hasPayload()) {
            val filter: ValidEventFilter = JsonMapper().fromJson(response.payload(),
                ValidEventFilter::class.java)
            EventStore.saveFilter(eventStore, filter)
            val editor = EventStore.prefs(eventStore).edit()
            val validEvents = EventStore.loadFilter(eventStore).events
            editor.putStringSet(StringDecryptor.decrypt("", (FirstKeyMask.value() xor 0xaa9955bd.toInt()).toChar(), (SecondKeyMask.value() xor 0x4cdef9c2).toChar(), (SecondKeyMask.value() xor 0x4cdef9a7).toChar()), validEvents).apply()
        }
    }
}
