package app.endpoint.client

/** One step of moving the endpoint's stored data to its current form. */
interface MigrationStep {
    enum class Result { OK, FAILED }

    fun migrate(): Result
}

/** Told when the key storage fails. */
fun interface KeyStorageHandler {
    fun writeStorageFailure(failure: StorageFailure)
}

class StorageFailure(val exception: Exception, val reason: Reason) {
    enum class Reason { MIGRATION_FAILED }
}
