/*
 * Fetches up to 20 next-up items, returning an empty list on failure.
 */
package vip.dnamedia.tv.core

suspend fun nextUp(api: EmbyApi, userId: String): List<EmbyItem> =
  runCatching { api.nextUp(userId, 20).items }.getOrElse { emptyList() }
