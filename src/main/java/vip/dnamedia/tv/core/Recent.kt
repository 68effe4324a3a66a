package vip.dnamedia.tv.core

/**
 * Empty when "recently-added" is off or the request fails; newest DateCreated first, at most 24.
 */
suspend fun recent(enabled: Set<String>, api: EmbyApi, userId: String): List<EmbyItem> {
  if (!enabled.contains("recently-added")) return emptyList()
  return runCatching {
    api.items(
      userId,
      ItemQuery(includeItemTypes = "Movie,Series", limit = 24, sortBy = "DateCreated", sortOrder = "Descending"),
    ).items
  }.getOrElse { emptyList() }
}
