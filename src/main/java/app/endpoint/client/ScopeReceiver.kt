package app.endpoint.client

import java.io.Closeable

/** The receiver of withReceiver's block; it holds nothing to close. */
class ScopeReceiver : Closeable {
    override fun close() {
    }
}
