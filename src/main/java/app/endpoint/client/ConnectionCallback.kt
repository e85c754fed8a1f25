package app.endpoint.client

/** The source of the HCE session events that ReaderConnectionEvents makes. */
class ConnectionCallback
