/*
 * Fetches up to 20 movies and series, ranked by play count and then community rating, highest
 * first.
 */
package vip.dnamedia.tv.core

/**
 * Any thrown error yields an empty list.
 */
suspend fun loadTrending(api: EmbyApi, userId: String): List<EmbyItem> = try {
    api.items(userId, ItemQuery(
        types = "Movie,Series", limit = 20,
        sortBy = "PlayCount,CommunityRating", sortOrder = "Descending",
    )).items
} catch (_: Throwable) { emptyList() }
