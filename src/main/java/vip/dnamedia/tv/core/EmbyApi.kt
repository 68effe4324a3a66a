package vip.dnamedia.tv.core

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The Emby REST client. Every call carries the `X-Emby-Authorization` header of [identity] with
 * the token [tokenProvider] answers at the time of the call.
 *
 * The field names `identity`, `client` and `tokenProvider` are read by reflection in
 * [vip.dnamedia.tv.ext.AccountGuard.bindToCurrentAccount].
 */
class EmbyApi(
    val baseUrl: String,
    private val identity: ClientIdentity,
    private val client: OkHttpClient,
    private val tokenProvider: () -> String?,
) {
    val images = ImageUrls(baseUrl)

    private val root = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A server-relative path (a DeliveryUrl or TranscodingUrl) made absolute; full URLs are kept. */
    fun absolute(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else root + (if (url.startsWith("/")) url else "/$url")

    internal suspend fun authenticate(username: String, password: String): AuthResponse = decode(
        send("POST", "Users/AuthenticateByName", emptyArray(),
            buildJsonObject { put("Username", username); put("Pw", password) }, duringLogin = true)
    )

    suspend fun logout() {
        send("POST", "Sessions/Logout", emptyArray(), JsonObject(emptyMap()))
    }

    suspend fun views(userId: String): ItemsPage = get("Users/$userId/Views")

    suspend fun item(userId: String, itemId: String): EmbyItem = get("Users/$userId/Items/$itemId")

    suspend fun items(userId: String, query: ItemQuery): ItemsPage = get("Users/$userId/Items", *query.toParams())

    /** The number of items [query] matches, without fetching them. */
    suspend fun count(userId: String, query: ItemQuery): Int = items(userId, query.copy(limit = 0)).totalRecordCount

    suspend fun search(userId: String, term: String, limit: Int): ItemsPage =
        items(userId, ItemQuery(searchTerm = term, types = "Movie,Series", limit = limit))

    /** The items of [ids], in the order of [ids]. */
    suspend fun itemsByIds(userId: String, ids: List<String>): List<EmbyItem> =
        items(userId, ItemQuery(ids = ids.joinToString(","), limit = ids.size)).items
            .sortedBy { ids.indexOf(it.id) }

    suspend fun nextUp(userId: String, limit: Int, seriesId: String? = null): ItemsPage =
        get("Shows/NextUp", *params("UserId" to userId, "Limit" to "$limit", "SeriesId" to seriesId))

    suspend fun resume(userId: String, limit: Int): ItemsPage =
        get("Users/$userId/Items/Resume", "Limit" to "$limit", "MediaTypes" to "Video")

    suspend fun seasons(userId: String, seriesId: String): ItemsPage =
        get("Shows/$seriesId/Seasons", "UserId" to userId)

    suspend fun episodes(userId: String, seriesId: String, seasonId: String?): ItemsPage =
        get("Shows/$seriesId/Episodes", *params("UserId" to userId, "SeasonId" to seasonId, "Fields" to ItemQuery().fields))

    /** Genre names of the library, optionally only those of the item [types]. */
    suspend fun genres(userId: String, types: String? = null): List<String> =
        get<ItemsPage>(
            "Genres",
            *params("UserId" to userId, "IncludeItemTypes" to types, "Recursive" to "true", "SortBy" to "SortName"),
        ).items.map { it.name }.filter { it.isNotBlank() }

    /** How [itemId] can be played from [startMs], with the chosen audio and subtitle streams. */
    suspend fun playbackInfo(
        userId: String, itemId: String, startMs: Long, audioIndex: Int?, subtitleIndex: Int?,
    ): PlaybackInfoResponse = decode(
        send(
            "POST", "Items/$itemId/PlaybackInfo",
            params(
                "UserId" to userId, "StartTimeTicks" to Ticks.fromMillis(startMs).toString(), "IsPlayback" to "true",
                "AudioStreamIndex" to audioIndex?.toString(), "SubtitleStreamIndex" to subtitleIndex?.toString(),
            ),
            JsonObject(emptyMap()),
        )
    )

    suspend fun reportPlaying(report: PlaybackReport) {
        send("POST", "Sessions/Playing", emptyArray(), report.toJson(started = true))
    }

    suspend fun reportProgress(report: PlaybackReport) {
        send("POST", "Sessions/Playing/Progress", emptyArray(), report.toJson(started = false))
    }

    suspend fun reportStopped(report: PlaybackReport) {
        send("POST", "Sessions/Playing/Stopped", emptyArray(), report.toJson(started = false))
    }

    // ---- plumbing ----

    private fun params(vararg p: Pair<String, String?>): Array<Pair<String, String>> =
        p.mapNotNull { (k, v) -> v?.let { k to it } }.toTypedArray()

    private suspend inline fun <reified T> get(path: String, vararg params: Pair<String, String>): T =
        decode(send("GET", path, params, null))

    private inline fun <reified T> decode(raw: String): T = try {
        json.decodeFromString<T>(raw)
    } catch (e: Exception) {
        throw AppError.ServerUnavailable(200, e)
    }

    /**
     * Sends one request and returns the body of a 2xx reply. An IOException becomes
     * [AppError.from]; any other status [AppError.fromStatus] ([duringLogin] only for sign-in,
     * where 401 means a wrong password, and no token is sent).
     */
    private suspend fun send(
        method: String, path: String, params: Array<out Pair<String, String>>, body: JsonObject?,
        duringLogin: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        val url = "$root/$path".toHttpUrl().newBuilder()
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        val req = Request.Builder()
            .url(url.build())
            .header("X-Emby-Authorization", identity.authorizationHeader(if (duringLogin) null else tokenProvider()))
            .header("Accept", "application/json")
            .method(method, body?.toString()?.toRequestBody(jsonType))
            .build()
        try {
            client.newCall(req).await().use { res ->
                if (!res.isSuccessful) throw AppError.fromStatus(res.code, duringLogin)
                res.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            throw AppError.from(e)
        }
    }
}

/**
 * Runs the call on OkHttp's dispatcher. A failed call throws its IOException; cancelling the
 * coroutine cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (cont.isActive) cont.resume(response) else response.close()
        }

        override fun onFailure(call: Call, e: IOException) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    })
}
