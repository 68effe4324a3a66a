/*
 * Lists up to 24 movies, highest community rating then play count first, or an empty list on
 * failure.
 */
package vip.dnamedia.tv.core

suspend fun loadPopularMovies(api: EmbyApi, userId: String, movies: EmbyItem?): List<EmbyItem> =
  runCatching {
    api.items(
      userId,
      ItemQuery(
        parentId = movies?.id,
        types = "Movie",
        limit = 24,
        sortBy = "CommunityRating,PlayCount",
        sortOrder = "Descending",
      ),
    ).items
  }.getOrElse { emptyList() }
