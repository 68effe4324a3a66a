/*
 * Wraps the backend's friends, membership, blocking, presence and room-invite remote procedures.
 * Every public method goes through call, which builds a flat JSON argument object, runs the RPC
 * through the app's Supabase client, and turns "function missing" failures into
 * FriendsNotInstalled. overview reads one object into four member lists plus the caller's own
 * profile settings. The action methods return the text of a primitive result, or an empty string
 * for any other shape.
 */
package vip.dnamedia.tv.ext

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.SupabaseApi

/**
 * Friends / members through the backend's `dna_*` RPCs.
 *
 * If the friends functions aren't installed on the backend, PostgREST answers
 * PGRST202 (function not found), "... does not exist" or a not-found error;
 * that is turned into [FriendsNotInstalled] so the UI can show a clean
 * "not available" instead of a raw error.
 */
class FriendsApi(private val app: DnaApp) {

    /**
     * Read on each access, so it follows whatever app.supabase currently holds.
     */
    private val api: SupabaseApi get() = app.supabase

    private suspend fun call(name: String, vararg args: Pair<String, Any>): JsonElement {
        val body = LinkedHashMap<String, JsonElement>()
        for ((k, v) in args) {
            // Booleans and numbers keep their JSON type and everything else becomes a string, so
            // "max_results" to 25 is sent as the number 25.
            body[k] = when (v) {
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        }
        return try {
            api.rpc(name, JsonObject(body))
        } catch (e: Throwable) {
            // Joins the exception's message with its cause's message so that a marker appearing in
            // either one is detected.
            val msg = (e.message.orEmpty() + " " + (e.cause?.message.orEmpty()))
            // Three signals count as missing: the PGRST202 code, a message that names this
            // function together with "does not exist", or an error that AppError classifies as
            // NotFound. Any other failure is rethrown unchanged.
            val missing = msg.contains("PGRST202") ||
                (msg.contains(name) && msg.contains("does not exist")) ||
                AppError.from(e) is AppError.NotFound
            if (missing) throw FriendsNotInstalled() else throw e
        }
    }

    suspend fun overview(): FriendsOverview {
        // A response that is not an object is also reported as not installed.
        val o = (call("dna_friends_overview") as? JsonObject) ?: throw FriendsNotInstalled()
        val me = o["me"] as? JsonObject
        // showOnline falls back to true when me is absent or when its flag is not exactly "true"
        // or "false".
        return FriendsOverview(
            myUsername = me?.let { s(it, "username") },
            myDisplayName = me?.let { s(it, "display_name") },
            showOnline = me?.let { s(it, "show_online") }?.toBooleanStrictOrNull() ?: true,
            friends = members(o["friends"], "friends"),
            incoming = members(o["incoming"], "incoming"),
            outgoing = members(o["outgoing"], "outgoing"),
            blocked = members(o["blocked"], "blocked"),
        )
    }

    /**
     * A null relation makes each result use its own relation field.
     */
    suspend fun search(q: String): List<Member> =
        members(call("dna_member_search", "q" to q, "max_results" to 25), null)

    suspend fun request(userId: String): String = str(call("dna_friend_request", "target" to userId))
    suspend fun respond(requestId: String, accept: Boolean): String =
        str(call("dna_friend_respond", "request_id" to requestId, "accept" to accept))
    suspend fun cancel(requestId: String): String = str(call("dna_friend_cancel", "request_id" to requestId))
    suspend fun remove(userId: String): String = str(call("dna_friend_remove", "target" to userId))
    suspend fun block(userId: String): String = str(call("dna_block", "target" to userId))
    suspend fun unblock(userId: String): String = str(call("dna_unblock", "target" to userId))
    suspend fun setVisible(visible: Boolean) { call("dna_presence_set_visible", "visible" to visible) }
    suspend fun setUsername(name: String): String = str(call("dna_set_username", "new_username" to name))
    suspend fun ping() { call("dna_presence_ping") }
    suspend fun inviteToRoom(roomId: String, friendId: String): String =
        str(call("dna_invite_friend_to_room", "room" to roomId, "friend" to friendId))

    /**
     * An object or array result yields an empty string.
     */
    private fun str(e: JsonElement) = (e as? JsonPrimitive)?.content ?: ""

    /**
     * Entries that are not objects or lack user_id are dropped. A non-null relation overrides each
     * entry's own relation, and the fallback is "none".
     */
    private fun members(el: JsonElement?, relation: String?): List<Member> =
        (el as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            Member(
                userId = s(o, "user_id") ?: return@mapNotNull null,
                displayName = s(o, "display_name"),
                username = s(o, "username"),
                relation = relation ?: s(o, "relation") ?: "none",
                requestId = s(o, "request_id"),
                presence = s(o, "presence"),
                lastSeenAt = s(o, "last_seen_at"),
            )
        }

    companion object {
        /** Non-blank string content of [k] in [o], or null when absent, JSON null or blank. */
        fun s(o: JsonObject, k: String): String? =
            (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.takeIf { it.isNotBlank() }
    }
}
