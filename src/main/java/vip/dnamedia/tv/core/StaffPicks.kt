package vip.dnamedia.tv.core

/** Never throws to the caller: any failure degrades to []. */
suspend fun loadStaffPicks(
  enabled: Set<String>,
  config: HomepageConfig,
  api: EmbyApi,
  userId: String,
): List<EmbyItem> {
  // Needs both the flag and at least one configured id; otherwise no request is sent.
  if (!(enabled.contains("staff-picks") && config.staffPicks.isNotEmpty())) {
    return emptyList()
  }
  return runCatching { api.itemsByIds(userId, config.staffPicks) }.getOrElse { emptyList() }
}
