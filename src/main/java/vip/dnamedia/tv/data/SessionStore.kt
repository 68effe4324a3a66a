/*
 * Keeps a signed-in session and a separate cloud session in an encrypted preferences file, and
 * keeps language choices, a per-install id and small UI values in a plain preferences file. Each
 * session is read from disk only on its first request, kept in a volatile field, and replaced in
 * memory before every write, so later reads do not touch disk. Synchronized methods guard the
 * loaded flags, so a session is read from the store at most once per instance. clear() wipes both
 * sessions and the display name, while clearCloud() touches only the cloud keys.
 */
package vip.dnamedia.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.UUID
import vip.dnamedia.tv.core.CloudSession
import vip.dnamedia.tv.core.LanguagePrefs
import vip.dnamedia.tv.core.Session

/**
 * The tokens live in EncryptedSharedPreferences (AES-256), while preferences stay
 * in the plain store.
 *
 *   When the encrypted file cannot be opened, the stale file is deleted and a
 * fresh one is created.
 */
class SessionStore(context: Context) {
    // In-memory copies of the tokens, read from the encrypted store once per
    // process and updated on every save or clear.
    @Volatile
    private var cached: Session? = null

    /**
     * Set before the read happens, so a store missing either required key still counts as loaded
     * and is not read again; it is written only inside synchronized methods.
     */
    private var loaded = false

    @Volatile
    private var cloudCached: CloudSession? = null

    /**
     * Same role as loaded but for the cloud session; clear() and clearCloud() both set it so later
     * reads skip the store.
     */
    private var cloudLoaded = false

    private val plain: SharedPreferences =
        context.getSharedPreferences("dna_prefs", Context.MODE_PRIVATE)

    /**
     * Opened during construction, so any key or file failure is handled by openSecure before the
     * first read.
     */
    private val secure: SharedPreferences = openSecure(context)

    @Synchronized
    fun current(): Session? {
        if (!loaded) {
            loaded = true
            val token = secure.getString(KEY_TOKEN, null)
            val userId = secure.getString(KEY_USER_ID, null)
            // Both token and user id must be non-empty; for example, token "abc" with an empty
            // user id gives null, while a missing user name becomes "" and a missing server id
            // stays null.
            cached = if (!token.isNullOrEmpty() && !userId.isNullOrEmpty()) {
                Session(
                    token, userId,
                    secure.getString(KEY_USER_NAME, "") ?: "",
                    secure.getString(KEY_SERVER_ID, null),
                )
            } else {
                null
            }
        }
        return cached
    }

    @Synchronized
    fun save(session: Session) {
        // Memory is updated first because apply() writes asynchronously, so a current() call right
        // after this returns the new session even before the disk write finishes.
        cached = session
        loaded = true
        secure.edit()
            .putString(KEY_TOKEN, session.accessToken)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_USER_NAME, session.userName)
            .putString(KEY_SERVER_ID, session.serverId)
            .apply()
    }

    @Synchronized
    fun clear() {
        cached = null
        // Marking as loaded after nulling means later reads return null from memory instead of
        // reloading values that apply() may not yet have removed.
        loaded = true
        cloudCached = null
        cloudLoaded = true
        secure.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_USER_NAME)
            .remove(KEY_SERVER_ID).remove(KEY_CLOUD_ACCESS).remove(KEY_CLOUD_REFRESH)
            .remove(KEY_CLOUD_EXPIRES).remove(KEY_CLOUD_USER).remove(KEY_CLOUD_EMAIL)
            .apply()
        // Only the display name is dropped from the plain store; the remembered email, language
        // choices, device id and intro time survive sign-out.
        plain.edit().remove(KEY_DISPLAY_NAME).apply()
    }

    /**
     * Triggers the lazy load on first use, so its first call may read the encrypted store.
     */
    fun isSignedIn(): Boolean = current() != null

    // ── Language preferences ─────────────────────────────────────────────────
    // Stored in the plain store.

    fun languagePrefs(): LanguagePrefs =
        LanguagePrefs(
            audio = plain.getString(KEY_AUDIO_LANGUAGE, null) ?: "en",
            // Subtitles default to off on first run.
            subtitles = plain.getString(KEY_SUBTITLE_LANGUAGE, null),
        )

    fun saveLanguagePrefs(prefs: LanguagePrefs) {
        // Audio is always written; a null subtitle choice removes its key so languagePrefs() reads
        // it back as null, meaning subtitles off.
        val editor = plain.edit().putString(KEY_AUDIO_LANGUAGE, prefs.audio)
        if (prefs.subtitles == null) editor.remove(KEY_SUBTITLE_LANGUAGE)
        else editor.putString(KEY_SUBTITLE_LANGUAGE, prefs.subtitles)
        editor.apply()
    }

    // ── Cloud session ──────────────────────────────────────────────────────

    @Synchronized
    fun cloud(): CloudSession? {
        if (!cloudLoaded) {
            cloudLoaded = true
            val access = secure.getString(KEY_CLOUD_ACCESS, null)
            val userId = secure.getString(KEY_CLOUD_USER, null)
            // As with current(), the access token and user id are required; a missing refresh
            // token or email becomes "" and a missing expiry becomes 0.
            cloudCached = if (!access.isNullOrEmpty() && !userId.isNullOrEmpty()) {
                CloudSession(
                    accessToken = access,
                    refreshToken = secure.getString(KEY_CLOUD_REFRESH, "") ?: "",
                    expiresAt = secure.getLong(KEY_CLOUD_EXPIRES, 0L),
                    userId = userId,
                    email = secure.getString(KEY_CLOUD_EMAIL, "") ?: "",
                )
            } else {
                null
            }
        }
        return cloudCached
    }

    @Synchronized
    fun saveCloud(session: CloudSession) {
        // Memory is updated before the asynchronous apply(), so cloud() sees the new tokens at
        // once.
        cloudCached = session
        cloudLoaded = true
        secure.edit()
            .putString(KEY_CLOUD_ACCESS, session.accessToken)
            .putString(KEY_CLOUD_REFRESH, session.refreshToken)
            .putLong(KEY_CLOUD_EXPIRES, session.expiresAt)
            .putString(KEY_CLOUD_USER, session.userId)
            .putString(KEY_CLOUD_EMAIL, session.email)
            .apply()
    }

    @Synchronized
    fun clearCloud() {
        cloudCached = null
        cloudLoaded = true
        secure.edit().remove(KEY_CLOUD_ACCESS).remove(KEY_CLOUD_REFRESH)
            .remove(KEY_CLOUD_EXPIRES).remove(KEY_CLOUD_USER).remove(KEY_CLOUD_EMAIL).apply()
    }

    /**
     * Also triggers the lazy cloud load on first call.
     */
    fun hasCloud(): Boolean = cloud() != null

    /** Stable per-install id, generated once and then reused. */
    fun deviceId(): String {
        val existing = plain.getString(KEY_DEVICE_ID, null)
        if (existing != null) return existing
        // A 36-character UUID string minus its four dashes gives a 32-character hex id.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        plain.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    var rememberedEmail: String?
        get() = plain.getString(KEY_EMAIL, null)
        set(value) = plain.edit().putString(KEY_EMAIL, value).apply()

    var displayName: String?
        get() = plain.getString(KEY_DISPLAY_NAME, null)
        set(value) = plain.edit().putString(KEY_DISPLAY_NAME, value).apply()

    /** When the intro was last shown; 0 if never. */
    var introShownAt: Long
        get() = plain.getLong(KEY_INTRO_AT, 0L)
        set(value) = plain.edit().putLong(KEY_INTRO_AT, value).apply()

    /**
     * Opens the encrypted store, and if it cannot be opened, deletes it and tries
     * once more. If that also fails, falls back to a plain store so that a
     * corrupted preferences file can never prevent the app from starting.
     */
    private fun openSecure(context: Context): SharedPreferences =
        try {
            create(context)
        } catch (first: Exception) {
            // Drop the unreadable file and make a new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // deleteSharedPreferences exists only from API 24; older versions clear the file's
                // contents instead.
                context.deleteSharedPreferences(SECURE_FILE)
            } else {
                context.getSharedPreferences(SECURE_FILE, Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
            // The second attempt runs against an empty file, so stale encrypted entries cannot
            // cause the failure again.
            try {
                create(context)
            } catch (retry: Exception) {
                // Last resort: an unencrypted store rather than crashing on launch.
                context.getSharedPreferences("${SECURE_FILE}_fallback", Context.MODE_PRIVATE)
            }
        }

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun create(context: Context): SharedPreferences {
        // The AES256_GCM master key protects the keysets that EncryptedSharedPreferences uses for
        // this file.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES256_SIV so the same name always maps to the same stored
        // entry and lookups work; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            SECURE_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private companion object {
        /**
         * This name is used to create, delete and clear the encrypted file, and also as the prefix
         * of the plain fallback file.
         */
        const val SECURE_FILE = "dna_session"
        /**
         * Changing any of these strings leaves values saved under the old name unread.
         */
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_SERVER_ID = "server_id"
        const val KEY_EMAIL = "email"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_INTRO_AT = "intro_at"
        const val KEY_CLOUD_ACCESS = "cloud_access"
        const val KEY_CLOUD_REFRESH = "cloud_refresh"
        const val KEY_CLOUD_EXPIRES = "cloud_expires"
        const val KEY_CLOUD_USER = "cloud_user"
        const val KEY_CLOUD_EMAIL = "cloud_email"
        const val KEY_AUDIO_LANGUAGE = "audio_language"
        const val KEY_SUBTITLE_LANGUAGE = "subtitle_language"
        const val KEY_DEVICE_ID = "device_id"
    }
}
