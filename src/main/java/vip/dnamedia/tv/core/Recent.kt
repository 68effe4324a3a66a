/*
 * Loads up to 24 movies and series, most recently created first, when "recently-added" is enabled;
 * failures return an empty list.
 */
package vip.dnamedia.tv.core

suspend fun loadRecent(enabled: Set<String>, api: EmbyApi, userId: String): List<EmbyItem> {
  if (!enabled.contains("recently-added")) return emptyList()
  return runCatching {
    api.items(
      userId,
      ItemQuery(types = "Movie,Series", limit = 24, sortBy = "DateCreated", sortOrder = "Descending"),
    ).items
  }.getOrElse { emptyList() }
}
