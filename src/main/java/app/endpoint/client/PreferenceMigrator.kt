/*
 * Moves string entries from a legacy private preferences file into EncryptedSharedPreferences as a
 * MigrationStep. migrate delegates to migrateLegacyPrefs, which opens the legacy file and exits
 * early when none of the probed keys hold a value. Otherwise it stages copies into the encrypted
 * store and removals from the legacy store on two separate editors. The legacy removals are
 * committed only after the encrypted commit succeeds. Security or I/O failures are reported
 * through the injected KeyStorageHandler.
 */
package app.endpoint.client

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PreferenceMigrator(
        private val context: Context,
        private val errorHandler: KeyStorageHandler) : MigrationStep {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(PreferenceMigrator.Companion::class.java)

        @JvmField
        val NAME: String =
                StringDecoder.decodeTriple("",
                        (PrimaryCharKey.value() xor 0x4cdef901).toChar(),
                        (SecondaryCharKey.value() xor 0xaa9955e5.toInt()).toChar(),
                        (TertiaryCharKey.value() xor 0x980404cd.toInt()).toChar())

    }

    override fun migrate(): MigrationStep.Result {
        return migrateLegacyPrefs()
    }

    // Moves the legacy plain entries into the encrypted preferences and removes them from the legacy store.
    private fun migrateLegacyPrefs(): MigrationStep.Result {
        val legacyPreferences = openLegacyPrefs(context)

        // Having nothing to migrate is reported as FAILED, the same result as an error, so callers
        // cannot tell the two cases apart from the result alone.
        if (!hasLegacyData(legacyPreferences)) {
            return MigrationStep.Result.FAILED
        }

        try {
            val encryptedPreferences = getEncryptedPrefs(context)
            val encryptedEditor = encryptedPreferences.edit()
            val editor = legacyPreferences.edit()

            // Each copyString call only stages edits on the two editors. Nothing is written until
            // the commits below.
            copyString(StringDecoder.decodePair("",
                    (QuaternaryCharKey.value() xor 0xba093e19.toInt()).toChar(),
                    (TertiaryCharKey.value() xor 0x980404cd.toInt()).toChar()), legacyPreferences, editor, encryptedEditor)
            copyString(StringDecoder.decodePair("",
                    (SecondaryCharKey.value() xor 0xaa9955c4.toInt()).toChar(),
                    (SecondaryCharKey.value() xor 0xaa99551d.toInt()).toChar()), legacyPreferences, editor, encryptedEditor)
            copyString(StringDecoder.decodePair("",
                    (SecondaryCharKey.value() xor 0xaa995582.toInt()).toChar(),
                    (QuaternaryCharKey.value() xor 0xba093eba.toInt()).toChar()), legacyPreferences, editor, encryptedEditor)

            // The encrypted store is committed first, so legacy entries are removed only once
            // their copies are persisted. If this commit returns false, the legacy editor is never
            // committed and the old values stay where they were.
            if (encryptedEditor.commit()) {
                editor.commit()
                return MigrationStep.Result.OK
            }

        } catch (ex: Exception) {
            // Only GeneralSecurityException and IOException reach errorHandler. Any other
            // exception is caught without a report, and the method falls through to FAILED.
            when (ex) {
                is GeneralSecurityException,
                is IOException -> errorHandler.writeStorageFailure(StorageFailure(ex, StorageFailure.Reason.MIGRATION_FAILED))
            }
        }

        return MigrationStep.Result.FAILED
    }

    /**
     * Returns true as soon as any one of the three keys holds a string. Only string values are
     * probed, so keys holding other types count as absent.
     */
    private fun hasLegacyData(legacyPreferences: SharedPreferences): Boolean {
        return legacyPreferences.getString(StringDecoder.decodePair("",
                (TertiaryCharKey.value() xor 0x9804049c.toInt()).toChar(),
                (PrimaryCharKey.value() xor 0x4cdef9aa).toChar()), null) != null ||
                legacyPreferences.getString(StringDecoder.decodeTriple("",
                        (QuaternaryCharKey.value() xor 0xba093e7a.toInt()).toChar(),
                        (PrimaryCharKey.value() xor 0x4cdef990).toChar(),
                        (QuaternaryCharKey.value() xor 0xba093eba.toInt()).toChar()), null) != null ||
                legacyPreferences.getString(StringDecoder.decodeTriple("",
                        (TertiaryCharKey.value() xor 0x9804040d.toInt()).toChar(),
                        (PrimaryCharKey.value() xor 0x4cdef9cf).toChar(),
                        (SecondaryCharKey.value() xor 0xaa995517.toInt()).toChar()), null) != null
    }

    /**
     * A key with no string value is skipped entirely: nothing is written to the encrypted editor
     * and nothing is removed from the legacy one.
     */
    private fun copyString(key: String, legacyPreferences: SharedPreferences, legacyEditor: SharedPreferences.Editor, encryptedEditor: SharedPreferences.Editor) {
        val entry = legacyPreferences.getString(key, null)
        if (entry != null) {
            encryptedEditor.putString(key, entry)
            legacyEditor.remove(key)
        }
    }

    /**
     * MODE_PRIVATE keeps the legacy file readable only by this app.
     */
    private fun openLegacyPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(StringDecoder.decodePair("",
                (QuaternaryCharKey.value() xor 0xba093ef7.toInt()).toChar(),
                (QuaternaryCharKey.value() xor 0xba093eb9.toInt()).toChar()), Context.MODE_PRIVATE)
    }

    /**
     * Public, so other code can open the same encrypted store with the same key alias and file
     * name. The master key uses the AES256_GCM scheme. Preference keys are encrypted with
     * deterministic AES256_SIV so lookups by name still work, and values use AES256_GCM.
     */
    fun getEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context, StringDecoder.decodePair("",
                (TertiaryCharKey.value() xor 0x9804041b.toInt()).toChar(),
                (SecondaryCharKey.value() xor 0xaa99551c.toInt()).toChar()))
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        return EncryptedSharedPreferences.create(
                context,
                StringDecoder.decodeTriple("",
                        (TertiaryCharKey.value() xor 0x98040437.toInt()).toChar(),
                        (SecondaryCharKey.value() xor 0xaa99558d.toInt()).toChar(),
                        (QuaternaryCharKey.value() xor 0xba093ebf.toInt()).toChar()),
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
