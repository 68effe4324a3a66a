/*
 * Builds the ordered list of home-screen rows from the user's views, homepage config and services.
 * Every row source starts as an async job in one coroutine scope, and the jobs are then awaited in
 * display order, so loading overlaps while row order stays fixed. Most item rails pass through
 * oneCopyPerTitle and are dropped when empty.
 */
package vip.dnamedia.tv.core

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Compose every home row, loading all row sources in parallel inside a
 * single coroutine scope.
 */
internal suspend fun composeHomeRows(
    views: List<EmbyItem>,
    config: HomepageConfig,
    services: List<Service>,
    servicesConfig: ServicesConfig,
    api: EmbyApi,
    uid: String,
): List<HomeRow> = coroutineScope {
    val movieLib = HomeComposer.primaryLibrary(views, "movies")
    val showLib = HomeComposer.primaryLibrary(views, "tvshows")
    // Row keys chosen in the config; "services" gates the services row here, and the set is passed
    // to several loaders.
    val picks = config.rows.toSet()

    val resumeD = async { resume(api, uid) }
    val nextUpD = async { nextUp(api, uid) }
    val trendingD = async { loadTrending(api, uid) }
    val recentD = async { loadRecent(picks, api, uid) }
    val popMoviesD = async { loadPopularMovies(api, uid, movieLib) }
    val popTvD = async { loadPopularTv(api, uid, showLib) }
    val releasesD = async { loadNewReleases(picks, api, uid) }
    val staffD = async { loadStaffPicks(picks, config, api, uid) }
    val genresD = async {
        // A failed genre lookup becomes an empty list, so it does not cancel the sibling jobs in
        // this scope.
        runCatching { api.genres(uid) }.getOrElse { emptyList() }
    }

    val rows = mutableListOf<HomeRow>()

    val resumeItems = resumeD.await()
    val upNext = nextUpD.await()
    // Resume entries come first, so distinctBy keeps the resume copy when an id also appears in
    // next-up.
    val contItems = oneCopyPerTitle((resumeItems + upNext).distinctBy { it.id })
    if (contItems.isNotEmpty()) rows += HomeRow("continue", "Continue Watching", "Where you left off", contItems, RailStyle.WIDE)

    val trendItems = oneCopyPerTitle(trendingD.await())
    // The ranked rail shows at most 10 items, counted after per-title dedup.
    if (trendItems.isNotEmpty()) rows += HomeRow(
        key = "trending", title = "Trending in Your Library", kicker = "Most watched",
        items = trendItems.take(10), style = RailStyle.RANKED,
    )
    if ("services" in picks && services.isNotEmpty()) {
        rows += HomeRow(
            "services", "Browse by Service", "Networks & collections",
            services.take(servicesConfig.homeCount).map(Service::item),
            style = RailStyle.SERVICE,
        )
    }

    // Genre tiles are ranked from the rows built so far plus the raw popular rails
    val genreNames = genresD.await()
    // The popular rails are wrapped in throwaway rows keyed "m" and "t" only to feed genre
    // ranking; they are never added to rows. The genre row therefore waits for both popular loads.
    val genreRowsPeek = listOfNotNull(
        popMoviesD.await().takeIf { it.isNotEmpty() }?.let { HomeRow("m", "", null, it) },
        popTvD.await().takeIf { it.isNotEmpty() }?.let { HomeRow("t", "", null, it) },
    )
    // At this point rows holds only continue, trending and services.
    val tiles = HomeComposer.pickGenres(genreNames, HomeComposer.rankGenres(rows + genreRowsPeek))
    if (tiles.isNotEmpty()) rows += HomeRow("genres", "Explore by Genre", "Browse", emptyList(), style = RailStyle.GENRE, genres = tiles)

    // Poster rails follow the genre browser
    val popMovies = oneCopyPerTitle(popMoviesD.await())
    if (popMovies.isNotEmpty()) rows += HomeRow(
        key = "popular-movies", title = "Movies", kicker = "Films",
        items = popMovies, style = RailStyle.POSTER,
        browseParentId = movieLib?.id, browseTypes = "Movie", browseTitle = "Movies",
    )
    val popTv = oneCopyPerTitle(popTvD.await())
    if (popTv.isNotEmpty()) rows += HomeRow(
        key = "popular-tv", title = "TV Shows", kicker = "Series",
        items = popTv, style = RailStyle.POSTER,
        browseParentId = showLib?.id, browseTypes = "Series", browseTitle = "TV Shows",
    )

    val recentItems = oneCopyPerTitle(recentD.await())
    if (recentItems.isNotEmpty()) rows += HomeRow("recently-added", "Recently Added", "Fresh in your library", recentItems, RailStyle.POSTER)
    val releaseItems = oneCopyPerTitle(releasesD.await())
    if (releaseItems.isNotEmpty()) rows += HomeRow("new-releases", "New Releases", "Newest releases", releaseItems, RailStyle.POSTER)
    val staffItems = oneCopyPerTitle(staffD.await())
    if (staffItems.isNotEmpty()) rows += HomeRow("staff-picks", "Staff Picks", "Chosen by hand", staffItems, RailStyle.POSTER)

    rows
}
