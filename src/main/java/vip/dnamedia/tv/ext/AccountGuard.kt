package vip.dnamedia.tv.ext

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.json.JSONObject
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.core.ClientIdentity
import vip.dnamedia.tv.core.EmbyApi
import vip.dnamedia.tv.core.Session
import vip.dnamedia.tv.ui.HomeData

/**
 * Keeps a member's "Continue Watching" rows off the home screen unless the
 * signed-in Emby account is known to belong to that member, and scopes the
 * Emby device id per member.
 *
 * It reaches into `EmbyApi` from the outside by reflection, so the rest of
 * the app does not depend on it.
 */
object AccountGuard {

    @Volatile internal var app: DnaApp? = null

    // Member entered at the login screen; preferred over the stored sessions
    // by [deviceId].
    @Volatile private var loginEmail: String? = null

    /** Remembers the application instance the guard works with. */
    @JvmStatic
    fun attach(a: DnaApp) {
        app = a
    }

    /**
     * Record the member chosen on the login screen before login starts.
     * A blank name leaves the previous value in place.
     */
    @JvmStatic
    fun loginStarting(username: String?) {
        val email = username?.trim()?.lowercase(Locale.ROOT)
        if (!email.isNullOrEmpty()) loginEmail = email
    }

    /**
     * Appends a short SHA-256 hash of the member's email to [base], so each
     * member gets its own Emby device id. Returns [base] when no member is
     * known or anything fails.
     */
    @JvmStatic
    fun deviceId(base: String): String {
        return runCatching {
            // Until attach runs, every id is the plain base.
            val a = app ?: return@runCatching base
            val email =
                loginEmail
                    ?: a.session.cloud()?.email
                    ?: a.session.current()?.userName
            val member = email?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (member.isEmpty()) return@runCatching base
            // Five digest bytes give ten hex digits, so base "abc" becomes "abc-" plus ten hex
            // characters; the same member always gets the same suffix.
            val h = MessageDigest.getInstance("SHA-256")
                .digest(member.toByteArray(Charsets.UTF_8))
                .take(5)
                .joinToString("") { "%02x".format(it) }
            "$base-$h"
        }.getOrDefault(base)
    }

    /**
     * True when the signed-in Emby account belongs to the member: either its
     * user name equals the member's email, or Emby has confirmed that the
     * user carries that email. An unknown verdict starts a background check
     * and answers false in the meantime.
     */
    @JvmStatic
    fun personalAllowed(app: DnaApp): Boolean {
        val c = app.session.current() ?: return false
        val them = (app.session.cloud()?.email ?: app.session.rememberedEmail)
            ?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        if (c.userName.trim().lowercase(Locale.ROOT) == them) return true

        // The Emby user name differs from the member; ask Emby once per
        // user/member pair and remember the answer.
        val key = c.userId + "|" + them
        // A stored false also returns here, so a negative verdict is never rechecked; this object
        // never removes entries from verdicts.
        verdicts[key]?.let { return it }
        verifyInBackground(app, c.userId, c.accessToken, them, key)
        return false // until the check returns
    }

    private val verdicts = ConcurrentHashMap<String, Boolean>()
    private val checking = ConcurrentHashMap<String, Boolean>()

    /** Records the Emby user a preload was started for. */
    @JvmStatic
    fun preloadStarted(s: Session) {
        preloadUser = s.userId
    }

    @Volatile private var preloadUser: String? = null

    /** True when the last preload was started for the currently signed-in user. */
    @JvmStatic
    fun preloadMatches(app: DnaApp): Boolean {
        val preloaded = preloadUser
        val live = app.session.current()?.userId
        // Before any preload, this is false even when nobody is signed in.
        return preloaded != null && preloaded == live
    }

    /**
     * Returns a copy of [api] whose token provider always answers the token
     * the current provider returns now. Returns [api] itself when there is no
     * token or anything fails.
     */
    @JvmStatic
    fun bindToCurrentAccount(api: EmbyApi): EmbyApi {
        return runCatching {
            // A renamed or missing field throws here, and runCatching then hands back the original
            // api.
            @Suppress("UNCHECKED_CAST")
            val prov = readField(EmbyApi::class.java, api, "tokenProvider") as (() -> String?)
            // The lambda below captures this string, so a later account switch does not change the
            // copy's token.
            val live = prov() ?: return@runCatching api
            // Freeze the token the current provider answered with.
            EmbyApi(
                baseUrl = api.baseUrl,
                identity = readField(EmbyApi::class.java, api, "identity")
                    as ClientIdentity,
                client = readField(EmbyApi::class.java, api, "client")
                    as OkHttpClient,
                tokenProvider = { live },
            )
        }.getOrDefault(api)
    }

    private fun readField(c: Class<*>, o: Any, name: String): Any? =
        c.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun verifyInBackground(app: DnaApp, userId: String, token: String, email: String, key: String) {
        // At most one check in flight per key.
        if (checking.putIfAbsent(key, true) != null) return
        Thread {
            try {
                val url = URL(app.api.baseUrl.trimEnd('/') + "/Users/" + userId)
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("X-Emby-Token", token)
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // Any other status stores no verdict, so the next call starts a new check.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val u = JSONObject(body)
                    // Match the email against any identifier Emby returns for this user.
                    val names = listOf("Name", "ConnectUserName", "Email", "EmailAddress")
                        .map { u.optString(it, "").trim().lowercase(Locale.ROOT) }
                    // Absent fields read as "", which never equals the non-empty email.
                    verdicts[key] = names.any { it == email }
                }
                conn.disconnect()
            } catch (_: Throwable) {
                // No verdict is stored; the caller keeps answering false.
            } finally {
                // Clearing the key even after a failure lets a later call retry.
                checking.remove(key)
            }
        }.start()
    }

    /**
     * Returns [d] unchanged when [personalAllowed]; otherwise drops the
     * "continue" rows and replaces a hero taken from them with the first item
     * of the first non-empty remaining row.
     */
    @JvmStatic
    fun personalHome(
        activity: Activity,
        d: HomeData,
    ): HomeData {
        return runCatching {
            val app = DnaApp.from(activity)
            if (personalAllowed(app)) return@runCatching d
            val cw = d.rows.filter { it.key == "continue" }
            if (cw.isEmpty()) return@runCatching d
            val leak = cw.flatMap { it.items }.map { it.id }.toSet()
            val rest = d.rows.filter { it.key != "continue" }
            // A missing hero is also replaced; when every remaining row is empty the hero becomes
            // null.
            val hero = if (d.hero == null || leak.contains(d.hero.id)) {
                rest.firstOrNull { it.items.isNotEmpty() }?.items?.firstOrNull()
            } else d.hero
            d.copy(rows = rest, hero = hero)
        }.getOrDefault(d)
    }

}
