package vip.dnamedia.tv.core

// Continue Watching — in-progress media (items with a resume position).
suspend fun resume(api: EmbyApi, userId: String): List<EmbyItem> =
  runCatching { api.resume(userId, 20).items }.getOrElse { emptyList() }
