/*
 * Loads up to 24 movies and series, newest premiere date first, for a homepage row.
 */
package vip.dnamedia.tv.core

suspend fun loadNewReleases(enabled: Set<String>, api: EmbyApi, userId: String): List<EmbyItem> {
  // The row is skipped unless the "new-releases" key is enabled.
  if (!enabled.contains("new-releases")) return emptyList()
  return runCatching {
    api.items(
      userId,
      ItemQuery(types = "Movie,Series", limit = 24, sortBy = "PremiereDate", sortOrder = "Descending"),
    ).items
  }.getOrElse { emptyList() }
}
