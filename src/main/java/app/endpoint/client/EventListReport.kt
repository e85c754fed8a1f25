/*
 * Wraps a list of event strings in an EVENT_LIST_REPORT with one entry, keyed by a string decoded
 * inline.
 */
package app.endpoint.client

class EventListReport(events: List<String>) :
    ErrorBase(Report.Tag.EVENT_LIST_REPORT, StringDecryptor.decrypt("", (SecondKeyMask.value() xor 0x4cdef956).toChar(), (SecondKeyMask.value() xor 0x4cdef9a7).toChar()) to events) {
    companion object {
        @JvmField
        val listKey = StringDecryptor.decrypt("", (SecondKeyMask.value() xor 0x4cdef97d).toChar(), (FirstKeyMask.value() xor 0xaa99551c.toInt()).toChar())
    }
}
