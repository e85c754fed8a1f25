/*
 * Helpers that build HceConnectionEvent objects of type INFO, OPENED or CLOSED, each with its own
 * new ConnectionCallback.
 */
package app.endpoint.client

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

fun infoEvent(infoType: ReaderConnectionInfoType) : HceConnectionEvent {
    return HceConnectionEvent(ConnectionCallback(), ReaderConnectionEventType.INFO, -1, infoType)
}

fun openedEvent(): HceConnectionEvent {
    return HceConnectionEvent(ConnectionCallback(), ReaderConnectionEventType.OPENED, -1, ReaderConnectionInfoType.INFO_NO_INFO)
}

/**
 * Only CLOSED passes a caller-supplied code; the other two use -1 and the same fixed code.
 */
fun closedEvent(reason: Int): HceConnectionEvent {
    return HceConnectionEvent(ConnectionCallback(), ReaderConnectionEventType.CLOSED, reason, ReaderConnectionInfoType.INFO_NO_INFO)
}
