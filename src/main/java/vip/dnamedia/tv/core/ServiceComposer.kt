package vip.dnamedia.tv.core

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Builds the home screen rows from Emby library queries.
 *
 * Genre rails are derived from the union of items across the rails we
 * fetched (so we only query Emby for genres that actually have ≥ 4 titles
 * in this profile) and are ranked by popularity (most-shared first).
 */
object ServiceComposer {

    /**
     * Fetches more than RAIL_SIZE so the rail can still fill after duplicates are removed.
     */
    const val FETCH = 48
    const val RAIL_SIZE = 20
    const val MAX_GENRE_RAILS = 8
    const val MIN_GENRE_TITLES = 4

    suspend fun compose(api: EmbyApi, userId: String, collectionId: String): List<HomeRow> =
        coroutineScope {
            // Fire all the base-rail queries in parallel — four small reads.
            val newest = async { runCatching { api.items(userId, query(collectionId, "Movie,Series", "DateCreated,SortName")).items }.getOrDefault(emptyList()) }
            val rated = async { runCatching { api.items(userId, query(collectionId, "Movie,Series", "CommunityRating,SortName")).items }.getOrDefault(emptyList()) }
            val movies = async { runCatching { api.items(userId, query(collectionId, "Movie", "DateCreated,SortName")).items }.getOrDefault(emptyList()) }
            val series = async { runCatching { api.items(userId, query(collectionId, "Series", "DateCreated,SortName")).items }.getOrDefault(emptyList()) }

            val rows = ArrayList<HomeRow>()
            addRail(rows, collectionId, "newest", "Newest", "Just added", newest.await())
            // Items with a missing or zero rating are dropped, so this rail may end up empty and
            // be skipped.
            addRail(rows, collectionId, "rated", "Highest Rated", "Top rated", rated.await().filter { (it.communityRating ?: 0.0) > 0.0 })
            addRail(rows, collectionId, "movies", "Movies", "Films", movies.await())
            addRail(rows, collectionId, "series", "TV Shows", "Series", series.await())

            // Discover the genres actually present in the user's library, then
            // fetch a per-genre rail for the top ranks.
            val universe = oneCopyPerTitle(
                newest.await() + rated.await() + movies.await() + series.await()
            )
            val topGenres = rankGenres(universe)
            val genreRails = topGenres.map { genre ->
                genre to async {
                    runCatching {
                        api.items(userId, query(collectionId, "Movie,Series", "DateCreated,SortName", genre))
                            .items
                    }.getOrDefault(emptyList())
                }
            }
            // Awaiting in rank order keeps genre rows in popularity order, although the queries
            // run in parallel.
            for ((genre, deferred) in genreRails) {
                val distinct = oneCopyPerTitle(deferred.await())
                // The sample count only picks which genres to query; the fetched rail must still
                // reach the minimum on its own.
                if (distinct.size >= MIN_GENRE_TITLES) {
                    rows += HomeRow(
                        "genre:${genre.lowercase()}", genre, null, distinct.take(RAIL_SIZE),
                        RailStyle.POSTER, browseParentId = collectionId,
                    )
                }
            }
            // Keeps the first row for each key if two rows share one.
            rows.distinctBy { it.key }
        }

    /**
     * Returns the most-shared genres across [sample], most-popular first,
     * keeping only genres with at least [minTitles] titles.
     */
    fun rankGenres(
        sample: List<EmbyItem>,
        limit: Int = MAX_GENRE_RAILS,
        minTitles: Int = MIN_GENRE_TITLES,
    ): List<String> {
        // lowercased name -> (display-form, count)
        val counts = LinkedHashMap<String, Pair<String, Int>>()
        for (item in sample) {
            // Each item counts at most once per genre, even if it lists the same genre twice in
            // different case.
            val itemGenres = item.genres.map(String::trim)
                .filter { it.length in 2..28 }
                .distinctBy { it.lowercase() }
            for (genre in itemGenres) {
                val key = genre.lowercase()
                // The first spelling seen becomes the display form; later case variants only add
                // to its count.
                val (display, count) = counts[key] ?: (genre to 0)
                counts[key] = display to (count + 1)
            }
        }
        return counts.values
            .filter { it.second >= minTitles }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .map { it.first }
            .take(limit)
    }

    private fun query(
        collectionId: String, types: String, sortBy: String, genre: String? = null
    ) = ItemQuery(
        parentId = collectionId, types = types, limit = FETCH,
        sortBy = sortBy, sortOrder = "Descending", recursive = false,
        genres = genre,
    )

    private fun addRail(
        rows: MutableList<HomeRow>, collectionId: String, key: String, title: String,
        kicker: String, items: List<EmbyItem>,
    ) {
        // Duplicates are removed before trimming, so up to RAIL_SIZE distinct titles come from
        // FETCH results.
        val distinct = oneCopyPerTitle(items).take(RAIL_SIZE)
        if (distinct.isNotEmpty()) {
            rows += HomeRow(key, title, kicker, distinct, RailStyle.POSTER, browseParentId = collectionId)
        }
    }
}
