package vip.dnamedia.tv.ext

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.SupabaseApi
import vip.dnamedia.tv.core.WatchRoom

/**
 * Lists only the rooms the signed-in user hosts or has joined.
 * Queries `watch_room_participants` for this user's room IDs, then keeps the room rows
 * with those IDs (or where the user is host). Results are sorted newest-updated first.
 */
object RoomGuard {

    @JvmStatic
    suspend fun mine(cloud: DnaCloud): List<WatchRoom> {
        // Without an app or a cloud session, no queries are made and the result is empty.
        val app = AccountGuard.app ?: return emptyList()
        val userId = app.session.cloud()?.userId ?: return emptyList()

        // DnaCloud's api field and room(JsonObject) are reached through reflection
        val api = DnaCloud::class.java.getDeclaredField("api").run { isAccessible = true; get(cloud) as SupabaseApi }
        val room = DnaCloud::class.java.getDeclaredMethod("room", JsonObject::class.java).apply { isAccessible = true }

        // Rooms the user has joined, the latest seen first so active rooms stay within the limit
        val joinedIds = rows(api.select(
            "watch_room_participants",
            "select" to "room_id", "user_id" to "eq.$userId", "order" to "last_seen_at.desc", "limit" to "100"
        )).mapNotNull { it.str("room_id") }.distinct()

        // Rooms the user hosts
        val hosted = rows(api.select(
            "watch_rooms",
            "select" to "id,host_id,code,status,access,control_mode,locked,emby_item_id,item_type,title,poster_url,backdrop_url,series_id,season_number,episode_number,position_seconds,is_playing,state_version,last_sync_at,prep_phase,prep_generation,prep_target_seconds,start_at_ms,transition_kind,transition_version,transition_position_seconds,resume_at_ms,expires_at,updated_at",
            "host_id" to "eq.$userId", "status" to "neq.ended", "order" to "updated_at.desc", "limit" to "30"
        ))

        // Skips the query when there are no joined IDs, so no request is sent with an empty
        // `in.()` list.
        val joined = if (joinedIds.isEmpty()) emptyList() else
            rows(api.select(
                "watch_rooms",
                "select" to "id,host_id,code,status,access,control_mode,locked,emby_item_id,item_type,title,poster_url,backdrop_url,series_id,season_number,episode_number,position_seconds,is_playing,state_version,last_sync_at,prep_phase,prep_generation,prep_target_seconds,start_at_ms,transition_kind,transition_version,transition_position_seconds,resume_at_ms,expires_at,updated_at",
                "id" to "in.(${joinedIds.joinToString(",")})", "status" to "neq.ended", "order" to "updated_at.desc", "limit" to "30"
            ))

        val seen = HashSet<String>()
        // Hosted rows come first, so a room that is both hosted and joined keeps its hosted copy,
        // and `seen` drops the later duplicate. Rows without a string `id` are discarded.
        // `updated_at` is compared as text, so rows missing it sort last. The merged list is
        // capped at 30 again.
        return (hosted + joined)
            .filter { r -> val id = r.str("id") ?: return@filter false; (r.str("host_id") == userId || joinedIds.contains(id)) && seen.add(id) }
            .sortedByDescending { it.str("updated_at").orEmpty() }
            .take(30)
            .map { room.invoke(cloud, it) as WatchRoom }
    }

    /**
     * A non-array response yields an empty list. Non-object elements are skipped.
     */
    private fun rows(e: JsonElement): List<JsonObject> =
        (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    /**
     * Returns null for absent keys, JSON null, and number or boolean values.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

}
