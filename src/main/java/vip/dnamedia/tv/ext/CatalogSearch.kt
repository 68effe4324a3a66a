/*
 * Runs a title search across three sources at once and merges the results into one list for
 * display. search starts the library, TVmaze and iTunes lookups as parallel async jobs, and wraps
 * each so that any exception becomes an empty list. The two outside lookups go through getJson and
 * fetch, and str pulls nullable text out of their JSON. The outside rows are interleaved, filtered
 * against keys built from the library rows, and appended after them, with no state kept between
 * calls.
 */
package vip.dnamedia.tv.ext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import vip.dnamedia.tv.DnaApp

/**
 * Catalog-wide search for the Search screen, fanning out in parallel:
 *  - the signed-in account's own library,
 *  - TVmaze      (shows),
 *  - iTunes      (feature films),
 * with library rows listed first and outside hits that match a library
 * row (by [CatalogTitle.key] or a year-less title key) dropped.
 *
 * Each source is independent: a failing source yields no rows so the
 * others still render.
 */
class CatalogSearch(private val app: DnaApp) {

    suspend fun search(query: String, kind: String?): List<CatalogTitle> = coroutineScope {
        val q = query.trim()
        // Queries under two characters after trimming, such as " a ", return an empty list without
        // touching the network.
        if (q.length < 2) return@coroutineScope emptyList()
        val libraryJob = async { runCatching { library(q, kind) }.getOrDefault(emptyList()) }
        val tvJob = async {
            // The kind check happens before the network call, so a "movie" search never contacts
            // TVmaze.
            if (kind == null || kind == "series") runCatching { tvmaze(q) }.getOrDefault(emptyList())
            else emptyList()
        }
        val movieJob = async {
            if (kind == null || kind == "movie") runCatching { itunes(q) }.getOrDefault(emptyList())
            else emptyList()
        }
        val library = libraryJob.await()
        val movies = movieJob.await()
        val shows = tvJob.await()
        // Movies go first in each pair, so three movies and one show come out as m1, s1, m2, m3.
        val interleaved = interleave(movies, shows)
        // Nothing from any source while offline: report offline rather
        // than an empty result.
        if (library.isEmpty() && interleaved.isEmpty() && !app.isOnline()) {
            // The IOException leaves coroutineScope and reaches the caller, while an online search
            // with no hits still returns an empty list.
            throw IOException("offline")
        }
        val inLibrary = HashMap<String, CatalogTitle>()
        for (t in library) {
            // If two library rows share a key, the later one overwrites the earlier one, which
            // does not matter because the filter below only checks whether a key is present.
            inLibrary[t.key] = t
            // year-less secondary key so the same title matches across
            // sources even when the years differ or are missing.
            inLibrary["${t.kind}|${CatalogTitle.norm(t.title)}|0"] = t
        }
        library + interleaved.filter {
            inLibrary[it.key] == null &&
                inLibrary["${it.kind}|${CatalogTitle.norm(it.title)}|0"] == null
        }
    }

    private fun interleave(a: List<CatalogTitle>, b: List<CatalogTitle>): List<CatalogTitle> = buildList {
        for (i in 0 until maxOf(a.size, b.size)) {
            if (i < a.size) add(a[i])
            if (i < b.size) add(b[i])
        }
    }

    private suspend fun library(q: String, kind: String?): List<CatalogTitle> {
        // Without a current session the library contributes nothing, but the outside sources still
        // run.
        val sess = app.session.current() ?: return emptyList()
        return app.api.search(sess.userId, q, 24).items.mapNotNull { b ->
            val t = when { b.isMovie -> "movie"; b.isSeries -> "series"; else -> null } ?: return@mapNotNull null
            // When a kind is requested, skip titles of the other kind.
            if (kind != null && kind != t) return@mapNotNull null
            CatalogTitle(
                kind = t,
                title = b.name,
                year = b.productionYear,
                overview = b.overview,
                source = "library",
                sourceId = b.id,
                libraryItem = b,
            )
        }
    }

    private suspend fun tvmaze(q: String): List<CatalogTitle> {
        val arr = getJson("${app.tvmazeUrl}/search/shows?q=${enc(q)}") as? JsonArray
            ?: return emptyList()
        // At most twelve shows are kept, counted after rows without a show object or name are
        // skipped.
        return arr.mapNotNull { el ->
            val show = (el as? JsonObject)?.get("show") as? JsonObject ?: return@mapNotNull null
            val name = str(show, "name") ?: return@mapNotNull null
            // Only the first four characters are parsed, so "2014-01-12" gives 2014, and a missing
            // or malformed date gives null.
            val year = str(show, "premiered")?.take(4)?.toIntOrNull()
            val net = ((show["network"] as? JsonObject) ?: (show["webChannel"] as? JsonObject))
                ?.let { str(it, "name") }
            // Tags are removed with a regex, so "<p>A <b>drama</b></p>" becomes "A drama".
            val summary = str(show, "summary")?.replace(Regex("<[^>]+>"), "")?.trim()
            // The overview joins whichever of channel and summary exist with " · ", and becomes
            // null when both are missing.
            CatalogTitle(
                kind = "series",
                title = name,
                year = year,
                overview = listOfNotNull(net, summary).joinToString(" · ").ifBlank { null },
                source = "tvmaze",
                sourceId = str(show, "id"),
                libraryItem = null,
            )
        }.take(12)
    }

    private suspend fun itunes(q: String): List<CatalogTitle> {
        val json = getJson(
            "${app.itunesUrl}/search?media=movie&entity=movie&limit=15&country=US&term=${enc(q)}"
        ) as? JsonObject ?: return emptyList()
        val results = json["results"] as? JsonArray ?: return emptyList()
        // Results with the same key are kept once, with the first one winning, and the loop stops
        // at twelve distinct titles out of the up to fifteen requested.
        val seen = mutableSetOf<String>()
        val out = ArrayList<CatalogTitle>()
        for (el in results) {
            val r = el as? JsonObject ?: continue
            val name = str(r, "trackName") ?: continue
            val year = str(r, "releaseDate")?.take(4)?.toIntOrNull()
            val genre = str(r, "primaryGenreName")
            // The short description wins, and the long one is used only when the short one is
            // missing or blank.
            val desc = str(r, "shortDescription") ?: str(r, "longDescription")
            val item = CatalogTitle(
                kind = "movie",
                title = name,
                year = year,
                overview = listOfNotNull(genre, desc).joinToString(" · ").ifBlank { null },
                source = "itunes",
                sourceId = str(r, "trackId"),
                libraryItem = null,
            )
            if (seen.add(item.key)) out += item
            if (out.size >= 12) break
        }
        return out
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun getJson(url: String): JsonElement? {
        // A null body yields null, which each source turns into an empty list, while malformed
        // JSON throws here and is absorbed by runCatching in search.
        val body = withContext(Dispatchers.IO) { fetch(url) } ?: return null
        return Json.parseToJsonElement(body)
    }

    private fun fetch(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 12_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "DNA Media TV/1.0.11")
            // Any status outside 200–299 gives null instead of reading the response body.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnect runs even when the read throws, so the connection is released on every
            // path.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Returns null for a missing key, a JSON null, an object or array, or blank text, while
         * numbers come back as their text, so an id of 42 yields "42".
         */
        fun str(o: JsonObject, key: String): String? {
            val el = o[key] ?: return null
            if (el is JsonNull) return null
            val s = (el as? JsonPrimitive)?.content ?: return null
            return s.ifBlank { null }
        }
    }
}
