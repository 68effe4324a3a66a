/*
 * Lists up to 24 series, highest community rating then play count first, or an empty list on
 * failure.
 */
package vip.dnamedia.tv.core

suspend fun loadPopularTv(api: EmbyApi, userId: String, shows: EmbyItem?): List<EmbyItem> =
  runCatching {
    api.items(
      userId,
      ItemQuery(
        parentId = shows?.id,
        types = "Series",
        limit = 24,
        sortBy = "CommunityRating,PlayCount",
        sortOrder = "Descending",
      ),
    ).items
  }.getOrElse { emptyList() }
