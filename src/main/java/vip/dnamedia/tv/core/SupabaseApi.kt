/*
 * Wraps an OkHttp client around a Supabase backend. It handles sign-in, token refresh and sign-out
 * on the auth endpoints, and table reads and writes, database function calls and the OpenAPI
 * document on the REST endpoints. Each public call builds its request through auth or rest, which
 * set the path, the query parameters and the headers. The request then goes to execute, which runs
 * it on the IO dispatcher and turns any non-success status into an AppError through cloudError.
 * Successful bodies are read under use or close, so every Response is released, and the companion
 * offers lenient field readers for the decoded objects.
 */
package vip.dnamedia.tv.core

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin PostgREST + GoTrue client. `/auth/v1` issues the session tokens and
 * `/rest/v1` serves the tables; every request carries the publishable key, and
 * REST calls add the Bearer token from [tokenProvider].
 *
 * Responses are decoded loosely: unknown keys are ignored and fields are read
 * by name via [str]/[int]/[bool].
 */
class SupabaseApi(
    baseUrl: String,
    private val publishableKey: String,
    private val client: OkHttpClient,
    private val tokenProvider: () -> String?,
) {
    /**
     * toHttpUrl throws IllegalArgumentException on a malformed baseUrl, so a bad address fails
     * when the object is built rather than on the first call.
     */
    private val root = baseUrl.trimEnd('/').toHttpUrl()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ---- Auth ----

    suspend fun signIn(email: String, password: String): CloudSession {
        // The email is trimmed but the password is sent as typed, so spaces around a password
        // still count.
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }
        // duringLogin = true lets cloudError report a 400 or 401 about bad credentials as
        // InvalidCredentials instead of Unauthorized.
        val res = execute(
            auth("token", "grant_type" to "password")
                .post(body.toString().toRequestBody(jsonType))
                .build(),
            duringLogin = true,
        )
        // A 2xx body with no user or no access_token still fails, as ServerUnavailable with code
        // 200.
        return res.use { session(parse(it)) }
    }

    suspend fun refresh(refreshToken: String): CloudSession {
        // The refresh token goes in the JSON body, while the grant type goes in the query string.
        val body = buildJsonObject { put("refresh_token", refreshToken) }
        val res = execute(
            auth("token", "grant_type" to "refresh_token")
                .post(body.toString().toRequestBody(jsonType))
                .build(),
            duringLogin = true,
        )
        // An expired refresh token that the server answers with invalid_grant comes back as
        // InvalidCredentials, because this also runs with duringLogin = true.
        return res.use { session(parse(it)) }
    }

    /** Best-effort; failures are ignored. */
    suspend fun signOut(accessToken: String) {
        try {
            // The bearer header is set by hand from the argument, because auth adds only the
            // apikey and never consults tokenProvider.
            val req = auth("logout")
                .header("Authorization", "Bearer $accessToken")
                .post("{}".toRequestBody(jsonType))
                .build()
            // The response is closed at once because nothing reads its body; the catch also
            // swallows any AppError from execute.
            execute(req, duringLogin = false).close()
        } catch (e: Exception) {
        }
    }

    private fun session(o: JsonObject): CloudSession {
        val user = o["user"]?.jsonObject ?: throw AppError.ServerUnavailable(200, null)
        // Epoch seconds, matching the unit of expires_at.
        val now = System.currentTimeMillis() / 1000
        // expiresAt takes expires_at if present; otherwise it is now plus expires_in, or plus 3600
        // if that is missing too. For example, with now = 1000 and expires_in "60" it is 1060, and
        // with neither field it is 4600.
        return CloudSession(
            accessToken = o.str("access_token") ?: throw AppError.ServerUnavailable(200, null),
            refreshToken = o.str("refresh_token").orEmpty(),
            expiresAt = o["expires_at"]?.jsonPrimitive?.content?.toLongOrNull()
                ?: (now + (o["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600)),
            userId = user.str("id").orEmpty(),
            email = user.str("email").orEmpty(),
        )
    }

    // ---- PostgREST ----

    suspend fun select(table: String, vararg params: Pair<String, String>): JsonArray {
        // Params become query parameters unchanged, so select("items", "id" to "eq.5") requests
        // /rest/v1/items?id=eq.5.
        val res = execute(rest(table, *params).get().build(), duringLogin = false)
        return res.use { parseArray(it) }
    }

    suspend fun insert(table: String, row: JsonObject, returning: Boolean = true): JsonArray {
        val res = execute(
            rest(table)
                .header("Prefer", if (returning) "return=representation" else "return=minimal")
                .post(row.toString().toRequestBody(jsonType))
                .build(),
            duringLogin = false,
        )
        // With return=minimal the body is never read, and an empty array is returned instead.
        return res.use { if (returning) parseArray(it) else JsonArray(emptyList()) }
    }

    /** Upsert keyed on [onConflict]. */
    suspend fun upsert(table: String, row: JsonObject, onConflict: String): JsonArray {
        // The on_conflict column list goes in the query, and merge-duplicates in Prefer makes a
        // clashing row update instead of failing.
        val res = execute(
            rest(table, "on_conflict" to onConflict)
                .header("Prefer", "resolution=merge-duplicates,return=representation")
                .post(row.toString().toRequestBody(jsonType))
                .build(),
            duringLogin = false,
        )
        return res.use { parseArray(it) }
    }

    /**
     * Filters are added as query parameters, just as select adds its params.
     */
    suspend fun update(table: String, patch: JsonObject, vararg filters: Pair<String, String>): JsonArray {
        val res = execute(
            rest(table, *filters)
                .header("Prefer", "return=representation")
                .patch(patch.toString().toRequestBody(jsonType))
                .build(),
            duringLogin = false,
        )
        return res.use { parseArray(it) }
    }

    /**
     * Nothing is returned, but a failed status still throws from execute before close.
     */
    suspend fun delete(table: String, vararg filters: Pair<String, String>) {
        execute(
            rest(table, *filters).header("Prefer", "return=minimal").delete().build(),
            duringLogin = false,
        ).close()
    }

    /** PostgREST OpenAPI document. */
    suspend fun openApi(): JsonObject {
        // The empty segment gives the URL a trailing slash, /rest/v1/, which is where the OpenAPI
        // document is requested.
        val req = Request.Builder()
            .url(root.newBuilder().addPathSegment("rest").addPathSegment("v1").addPathSegment("").build())
            .header("apikey", publishableKey)
            .header("Accept", "application/openapi+json")
            .apply {
                // As in rest, a missing token throws Unauthorized before any network call.
                val t = tokenProvider() ?: throw AppError.Unauthorized()
                header("Authorization", "Bearer $t")
            }
            .get()
            .build()
        return execute(req, duringLogin = false).use { parse(it) }
    }

    /** Calls a database function via `rpc/`. Returns the raw JSON it yields. */
    suspend fun rpc(name: String, args: JsonObject = JsonObject(emptyMap())): JsonElement {
        // rest splits on '/', so rpc and the function name become separate path segments instead
        // of one segment with an encoded slash.
        val res = execute(
            rest("rpc/$name").post(args.toString().toRequestBody(jsonType)).build(),
            duringLogin = false,
        )
        return res.use {
            val raw = it.body?.string().orEmpty()
            // A blank body yields JsonNull rather than a parse error.
            if (raw.isBlank()) JsonNull else json.parseToJsonElement(raw)
        }
    }

    // ---- plumbing ----

    private fun auth(path: String, vararg params: Pair<String, String>): Request.Builder {
        val b = root.newBuilder().addPathSegment("auth").addPathSegment("v1")
        // Splitting keeps nested paths such as a/b as real segments, since addPathSegment would
        // percent-encode a slash.
        path.split('/').forEach { b.addPathSegment(it) }
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return Request.Builder()
            .url(b.build())
            .header("apikey", publishableKey)
            .header("Accept", "application/json")
    }

    private fun rest(table: String, vararg params: Pair<String, String>): Request.Builder {
        val b = root.newBuilder().addPathSegment("rest").addPathSegment("v1")
        table.split('/').forEach { b.addPathSegment(it) }
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        val req = Request.Builder()
            .url(b.build())
            .header("apikey", publishableKey)
            .header("Accept", "application/json")
        // tokenProvider is read each time a request is built, so a token replaced after a refresh
        // is picked up on the next call.
        val token = tokenProvider() ?: throw AppError.Unauthorized()
        req.header("Authorization", "Bearer $token")
        return req
    }

    private fun parse(res: Response): JsonObject {
        // string() consumes the body, so each response is parsed only once.
        val raw = res.body?.string().orEmpty()
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            // Malformed JSON, or JSON that is not an object, becomes ServerUnavailable carrying
            // the HTTP status.
            throw AppError.ServerUnavailable(res.code, e)
        }
    }

    private fun parseArray(res: Response): JsonArray {
        val raw = res.body?.string().orEmpty()
        // A blank body, such as one with no content, reads as an empty array.
        if (raw.isBlank()) return JsonArray(emptyList())
        return try {
            val el = json.parseToJsonElement(raw)
            // A lone object is wrapped, so {"id":1} becomes [{"id":1}].
            if (el is JsonArray) el else JsonArray(listOf(el))
        } catch (e: Exception) {
            throw AppError.ServerUnavailable(res.code, e)
        }
    }

    private suspend fun execute(req: Request, duringLogin: Boolean): Response = withContext(Dispatchers.IO) {
        val res = try {
            // Only IOException is mapped through AppError.from; other exceptions propagate
            // unchanged.
            client.newCall(req).await()
        } catch (e: IOException) {
            throw AppError.from(e)
        }
        // On success the caller owns the Response and must close it.
        if (res.isSuccessful) return@withContext res
        var raw = ""
        try {
            // A failure while reading the error body is ignored, so the status can still be mapped
            // using an empty body.
            res.body?.string()?.let { raw = it }
        } catch (e: Exception) {
        }
        res.close()
        // res.code stays readable after close.
        throw cloudError(res.code, raw, duringLogin)
    }

    /**
     * Translates a failed response into an [AppError]. During sign-in, a 400/401
     * naming bad credentials means invalid credentials.
     */
    private fun cloudError(code: Int, body: String, duringLogin: Boolean): AppError {
        // detail is the first present field among msg, message, error_description and error; a
        // body that is not a JSON object gives null.
        val detail = try {
            val o = json.parseToJsonElement(body).jsonObject
            o.str("msg") ?: o.str("message") ?: o.str("error_description") ?: o.str("error")
        } catch (e: Exception) {
            null
        }
        // Login cases are checked first. During login a 400 reading "Email not confirmed" becomes
        // Forbidden(detail), but outside login it falls through to Rejected(detail). A 500 becomes
        // ServerUnavailable(500, null).
        return when {
            duringLogin && (code == 400 || code == 401) &&
                (detail?.contains("Invalid login", true) == true ||
                    detail?.contains("invalid_grant", true) == true) -> AppError.InvalidCredentials()
            duringLogin && code == 400 && detail?.contains("not confirmed", true) == true ->
                AppError.Forbidden(detail)
            code == 401 -> AppError.Unauthorized()
            code == 403 -> AppError.Forbidden(detail)
            code == 404 -> AppError.NotFound()
            code == 409 -> AppError.Conflict(detail)
            code in 400..499 -> AppError.Rejected(detail ?: "The request was rejected.")
            else -> AppError.ServerUnavailable(code, null)
        }
    }

    // ---- JsonObject field helpers ----

    companion object {
        /**
         * JsonNull yields null, and a number yields its text, so 42 becomes "42". An object or
         * array value throws from jsonPrimitive.
         */
        fun JsonObject.str(key: String): String? =
            (this[key])?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

        /**
         * Parsing through Double accepts "3.9" and truncates it to 3. Out-of-range values clamp to
         * Int.MAX_VALUE or Int.MIN_VALUE, and non-numeric text gives null.
         */
        fun JsonObject.int(key: String): Int? =
            str(key)?.toDoubleOrNull()?.toInt()

        fun JsonObject.long(key: String): Long? =
            str(key)?.toDoubleOrNull()?.toLong()

        fun JsonObject.dbl(key: String): Double? =
            str(key)?.toDoubleOrNull()

        /**
         * Only the exact strings "true" and "false" parse, so "TRUE" or "1" gives null.
         */
        fun JsonObject.bool(key: String): Boolean? =
            str(key)?.toBooleanStrictOrNull()

        /**
         * An array, primitive or null value gives null rather than throwing.
         */
        fun JsonObject.obj(key: String): JsonObject? =
            this[key] as? JsonObject

        // The same helpers in plain form, as DnaCloud calls them.
        @JvmName("strOf") fun str(o: JsonObject, key: String) = o.str(key)
        /**
         * Each plain form needs its own JvmName, because an extension compiles to a static method
         * that takes the receiver first. Without it, the two versions would share one JVM
         * signature.
         */
        @JvmName("intOf") fun int(o: JsonObject, key: String) = o.int(key)
        @JvmName("longOf") fun long(o: JsonObject, key: String) = o.long(key)
        @JvmName("dblOf") fun dbl(o: JsonObject, key: String) = o.dbl(key)
        @JvmName("boolOf") fun bool(o: JsonObject, key: String) = o.bool(key)
        @JvmName("objOf") fun obj(o: JsonObject, key: String) = o.obj(key)
    }
}
