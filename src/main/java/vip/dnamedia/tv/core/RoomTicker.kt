package vip.dnamedia.tv.core

/**
 * Picks which room messages become ticker banners and formats them. Only
 * messages whose ids are not in the seen set are considered.
 *
 * Pure logic so it can be shared and tested.
 */
object RoomTicker {

    /** Keep at most this many pending messages; the oldest are dropped. */
    const val MAX_QUEUE = 4

    /** Cap the visible body length. */
    const val MAX_BODY = 80

    /**
     * The on-screen line: who · what, single-spaced and truncated. Without a
     * name only the body is shown.
     */
    fun line(who: String?, body: String): String {
        val b = truncate(body)
        val name = who?.trim().orEmpty()
        return if (name.isEmpty()) b else "$name  ·  $b"
    }

    fun truncate(body: String): String {
        // Collapse all whitespace; message bodies can carry newlines.
        val one = body.trim().replace(Regex("\\s+"), " ")
        // Result is at most MAX_BODY chars: a 100-char body keeps 79 chars, with trailing spaces
        // trimmed, plus "…".
        return if (one.length <= MAX_BODY) one else one.take(MAX_BODY - 1).trimEnd() + "…"
    }

    /**
     * The non-blank ids of [messages], to be treated as already seen.
     */
    fun baseline(messages: List<RoomMessage>): Set<String> =
        messages.mapNotNull { it.id.ifBlank { null } }.toSet()

    /**
     * Which messages in [messages] are new relative to [seen] and have a body,
     * ordered oldest-first. Bounded to the newest [MAX_QUEUE].
     */
    fun newMessages(seen: Set<String>, messages: List<RoomMessage>): List<RoomMessage> {
        // A null createdAt sorts as 0, so such messages count as oldest and are dropped first when
        // more than MAX_QUEUE remain. Ties keep input order.
        return messages
            .filter { it.id.isNotBlank() && it.id !in seen && it.body.isNotBlank() }
            .sortedBy { it.createdAt ?: 0L }
            .takeLast(MAX_QUEUE)
    }
}
