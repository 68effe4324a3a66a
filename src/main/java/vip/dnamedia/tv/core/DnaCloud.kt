/*
 * Reads and writes the app's cloud data through a SupabaseApi that issues PostgREST-style select,
 * insert, update, upsert, delete, rpc and OpenAPI calls, and maps the returned JSON rows into
 * model objects. The data covered is app settings, profiles, media requests, saved items and
 * watch-together rooms with their participants and messages. User-scoped calls read the current id
 * through `me`, which throws AppError.Unauthorized when no user is signed in. Creating a room is a
 * fixed sequence: insert the row, patch in a code if it came back blank, try the access modes,
 * then upsert the host's presence row. Each step appends to `roomCreationPath`. Playback state is
 * written with an optimistic check on `state_version`, and the companion object holds the shared
 * column list, the room-code generator and the timestamp helpers.
 */
package vip.dnamedia.tv.core

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import vip.dnamedia.tv.ext.RoomGuard

/**
 * Holds no cached user: the provider is asked again on every use of `me`, so a sign-in change
 * between calls affects the next request.
 */
class DnaCloud(
    private val api: SupabaseApi,
    private val userIdProvider: () -> String?
) {
    /**
     * Because this is a getter, each `$me` inside a filter or payload calls the provider again; a
     * null id throws before any request for that step is sent.
     */
    private val me: String get() = userIdProvider() ?: throw AppError.Unauthorized()

    // Diagnostic trail of how the last room was created.
    @Volatile
    var roomCreationPath: String = "none"
        /**
         * Only createRoom and setAccess write this, by assigning and appending labels such as
         * "server-defaults +code-patched +access=link".
         */
        private set

    /**
     * A missing settings row, or a value that is not a JSON object, gives HomepageConfig.DEFAULT.
     * `rows` keeps only entries whose `enabled` is exactly true and that have an `id`. An absent
     * `rows` key falls back to the default rows, while an empty array gives an empty list. A blank
     * `heroItemId` becomes null.
     */
    suspend fun homepageConfig(): HomepageConfig {
        val cfg = setting("homepage_config") ?: return HomepageConfig.DEFAULT
        return HomepageConfig(
            rows = cfg["rows"]?.jsonArray?.mapNotNull { el ->
                el.jsonObject
                    .takeIf { SupabaseApi.bool(it, "enabled") == true }
                    ?.let { SupabaseApi.str(it, "id") }
            } ?: HomepageConfig.DEFAULT.rows,
            libraries = cfg["libraries"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            heroMode = SupabaseApi.str(cfg, "heroMode") ?: "auto",
            heroItemId = SupabaseApi.str(cfg, "heroItemId")?.takeIf { it.isNotBlank() },
            staffPicks = cfg["staffPicks"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            featuredCollections = cfg["featuredCollections"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            allLibraries = SupabaseApi.bool(cfg, "allLibraries") ?: false
        )
    }

    /**
     * `homeCount` defaults to 12 and is clamped to 1..40, so 0 becomes 1 and 100 becomes 40. An
     * absent `source` becomes "collections".
     */
    suspend fun servicesConfig(): ServicesConfig {
        val cfg = setting("services_config") ?: return ServicesConfig.DEFAULT
        return ServicesConfig(
            source = SupabaseApi.str(cfg, "source") ?: "collections",
            homeCount = (SupabaseApi.int(cfg, "homeCount") ?: 12).coerceIn(1, 40),
            pinned = cfg["pinned"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            hidden = cfg["hidden"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        )
    }

    /**
     * Looks up one `app_settings` row by exact key and returns its `value` only when that value is
     * a JSON object. A string or null value gives null, and callers then use their defaults.
     */
    private suspend fun setting(key: String): JsonObject? {
        val row = api.select(
            "app_settings",
            "select" to "value",
            "key" to "eq.$key",
            "limit" to "1"
        ).firstOrNull() ?: return null
        return row.jsonObject["value"] as? JsonObject
    }

    /**
     * Returns null both when the profile row is missing and when it has no display name.
     */
    suspend fun displayName(): String? {
        val row = api.select(
            "profiles",
            "select" to "display_name",
            "id" to "eq.$me",
            "limit" to "1"
        ).firstOrNull() ?: return null
        return SupabaseApi.str(row.jsonObject, "display_name")
    }

    /**
     * Returns at most the 100 newest requests of the current user. Missing ids and titles become
     * empty strings and a missing status becomes "pending".
     */
    suspend fun myRequests(): List<MediaRequest> {
        val rows = api.select(
            "media_requests",
            "select" to "*",
            "user_id" to "eq.$me",
            "order" to "created_at.desc",
            "limit" to "100"
        )
        return rows.map { el ->
            val o = el.jsonObject
            MediaRequest(
                id = SupabaseApi.str(o, "id") ?: "",
                kind = SupabaseApi.str(o, "kind") ?: "",
                title = SupabaseApi.str(o, "title") ?: "",
                year = SupabaseApi.int(o, "year"),
                notes = SupabaseApi.str(o, "notes"),
                status = SupabaseApi.str(o, "status") ?: "pending",
                adminNote = SupabaseApi.str(o, "admin_note"),
                createdAt = instant(o, "created_at")
            )
        }
    }

    /**
     * Trims the title and caps it at 200 characters, and trims notes and caps them at 1000. Null
     * year and blank notes are sent as explicit JSON null, so the column is set to null rather
     * than left out of the payload.
     */
    suspend fun createRequest(kind: String, title: String, year: Int?, notes: String?): MediaRequest {
        val row = buildJsonObject {
            put("user_id", me)
            put("kind", kind)
            put("title", title.trim().take(200))
            if (year != null) put("year", year) else put("year", JsonNull)
            if (!notes.isNullOrBlank()) put("notes", notes.trim().take(1000)) else put("notes", JsonNull)
        }
        // Depends on the insert returning the stored row. `first()` throws NoSuchElementException
        // if the response is empty.
        val created = api.insert("media_requests", row).first().jsonObject
        return MediaRequest(
            id = SupabaseApi.str(created, "id") ?: "",
            kind = SupabaseApi.str(created, "kind") ?: "",
            title = SupabaseApi.str(created, "title") ?: "",
            year = SupabaseApi.int(created, "year"),
            notes = SupabaseApi.str(created, "notes"),
            status = SupabaseApi.str(created, "status") ?: "pending",
            adminNote = SupabaseApi.str(created, "admin_note"),
            createdAt = instant(created, "created_at")
        )
    }

    // ---- Community request board -------------------------------------------

    suspend fun requestBoard(): List<RequestBoardRow> {
        // Any RPC answer that is not a JSON array gives an empty board. Missing `requesters` and
        // `supporters` counts default to 1.
        val rows = api.rpc("media_request_board") as? JsonArray ?: return emptyList()
        return rows.map { el ->
            val o = el.jsonObject
            RequestBoardRow(
                groupKey = SupabaseApi.str(o, "group_key") ?: "",
                requestId = SupabaseApi.str(o, "request_id") ?: "",
                title = SupabaseApi.str(o, "title") ?: "",
                kind = SupabaseApi.str(o, "kind") ?: "",
                year = SupabaseApi.int(o, "year"),
                status = SupabaseApi.str(o, "status") ?: "pending",
                requesters = SupabaseApi.int(o, "requesters") ?: 1,
                supporters = SupabaseApi.int(o, "supporters") ?: 1,
                mine = SupabaseApi.bool(o, "mine") ?: false,
                voted = SupabaseApi.bool(o, "voted") ?: false
            )
        }
    }

    /**
     * Sets the caller's vote; returns the boolean the RPC answers, falling
     * back to the requested `vote` when the answer can't be read.
     */
    suspend fun voteRequest(requestId: String, vote: Boolean): Boolean {
        val result = api.rpc(
            "vote_media_request",
            buildJsonObject {
                put("_request_id", requestId)
                put("_vote", vote)
            }
        )
        // A JSON null primitive yields the content "null", which is not a strict boolean. Only
        // exactly "true" or "false" parse, so any other answer returns the `vote` that was
        // requested.
        val text = (result as? JsonPrimitive)?.content
        return text?.toBooleanStrictOrNull() ?: vote
    }

    /**
     * The table names "watchlist" and "favorites" share one mapping, so both tables must expose
     * the same five columns.
     */
    suspend fun watchlist(): List<SavedItem> = savedItems("watchlist")
    suspend fun favorites(): List<SavedItem> = savedItems("favorites")

    /**
     * Returns the 200 newest rows of the given table for the current user. Title and poster stay
     * nullable, while a missing item id or type becomes an empty string.
     */
    private suspend fun savedItems(table: String): List<SavedItem> {
        val rows = api.select(
            table,
            "select" to "emby_item_id,item_type,title,poster_url,created_at",
            "user_id" to "eq.$me",
            "order" to "created_at.desc",
            "limit" to "200"
        )
        return rows.map { el ->
            val o = el.jsonObject
            SavedItem(
                embyItemId = SupabaseApi.str(o, "emby_item_id") ?: "",
                itemType = SupabaseApi.str(o, "item_type") ?: "",
                title = SupabaseApi.str(o, "title"),
                posterUrl = SupabaseApi.str(o, "poster_url"),
                createdAt = instant(o, "created_at")
            )
        }
    }

    /**
     * Checks existence only: it selects just `id` with limit 1 for the user and item pair in
     * whichever table the caller names.
     */
    suspend fun isSaved(table: String, embyItemId: String): Boolean {
        val rows = api.select(
            table,
            "select" to "id",
            "user_id" to "eq.$me",
            "emby_item_id" to "eq.$embyItemId",
            "limit" to "1"
        )
        return rows.isNotEmpty()
    }

    /**
     * A null poster is written as explicit null, so re-saving without a poster clears an earlier
     * one.
     */
    suspend fun save(table: String, item: EmbyItem, posterUrl: String?) {
        val row = buildJsonObject {
            put("user_id", me)
            put("emby_item_id", item.id)
            put("item_type", item.type)
            put("title", item.name)
            if (posterUrl != null) put("poster_url", posterUrl) else put("poster_url", JsonNull)
        }
        // The on-conflict target `user_id,emby_item_id` makes saving the same item twice update
        // one row instead of inserting a second.
        api.upsert(table, row, "user_id,emby_item_id")
    }

    /**
     * Deletes by user and item, so removing an item that is not saved simply matches no rows.
     */
    suspend fun unsave(table: String, embyItemId: String) {
        api.delete(table, "user_id" to "eq.$me", "emby_item_id" to "eq.$embyItemId")
    }

    // ---- Watch Together ---------------------------------------------------

    suspend fun myInvites(): List<RoomInvite> {
        // Pending invites addressed to the current user, newest 20, with the invited room embedded
        // through PostgREST resource embedding. The embedded column list repeats ROOM_COLUMNS, so
        // the two lists must be changed together.
        val rows = api.select(
            "watch_room_invites",
            "select" to "id,room_id,inviter_id,status," +
                "watch_rooms(id,host_id,code,status,access,control_mode,locked,emby_item_id,item_type,title,poster_url,backdrop_url,series_id,season_number,episode_number,position_seconds,is_playing,state_version,last_sync_at,prep_phase,prep_generation,prep_target_seconds,start_at_ms,transition_kind,transition_version,transition_position_seconds,resume_at_ms,expires_at,updated_at)",
            "invitee_id" to "eq.$me",
            "status" to "eq.pending",
            "order" to "created_at.desc",
            "limit" to "20"
        )
        // `room` is null when the embedded `watch_rooms` value is absent or not an object. The
        // invite is still returned in that case.
        return rows.map { el ->
            val o = el.jsonObject
            RoomInvite(
                id = SupabaseApi.str(o, "id") ?: "",
                roomId = SupabaseApi.str(o, "room_id") ?: "",
                inviterId = SupabaseApi.str(o, "inviter_id") ?: "",
                status = SupabaseApi.str(o, "status") ?: "pending",
                room = SupabaseApi.obj(o, "watch_rooms")?.let(::room)
            )
        }
    }

    /**
     * Returns null when no room has this id.
     */
    suspend fun room(roomId: String): WatchRoom? {
        val rows = api.select(
            "watch_rooms",
            "select" to ROOM_COLUMNS,
            "id" to "eq.$roomId",
            "limit" to "1"
        )
        return rows.firstOrNull()?.let { room(it.jsonObject) }
    }

    /**
     * Trims and upper-cases the code, so " abc123 " queries "ABC123", matching the upper-case
     * alphabet used by generateRoomCode.
     */
    suspend fun roomByCode(code: String): WatchRoom? {
        val rows = api.select(
            "watch_rooms",
            "select" to ROOM_COLUMNS,
            "code" to "eq.${code.trim().uppercase()}",
            "limit" to "1"
        )
        return rows.firstOrNull()?.let { room(it.jsonObject) }
    }

    /**
     * Returns every participant row in join order, including rows whose `left_at` is set;
     * filtering out departed users is left to callers.
     */
    suspend fun participants(roomId: String): List<RoomParticipant> {
        val rows = api.select(
            "watch_room_participants",
            "select" to "user_id,is_host,is_ready,muted,joined_at,last_seen_at,left_at,load_state,ack_state",
            "room_id" to "eq.$roomId",
            "order" to "joined_at.asc"
        )
        return rows.map { el ->
            val o = el.jsonObject
            RoomParticipant(
                userId = SupabaseApi.str(o, "user_id") ?: "",
                isHost = SupabaseApi.bool(o, "is_host") ?: false,
                isReady = SupabaseApi.bool(o, "is_ready") ?: false,
                muted = SupabaseApi.bool(o, "muted") ?: false,
                joinedAt = instant(o, "joined_at"),
                lastSeenAt = instant(o, "last_seen_at"),
                leftAt = instant(o, "left_at"),
                loadState = SupabaseApi.str(o, "load_state"),
                ackState = SupabaseApi.str(o, "ack_state")
            )
        }
    }

    /**
     * Create a room for an Emby item.
     *
     * The first INSERT goes WITHOUT `code` and lets the server default mint
     * it; if the server refuses that insert, a second one carries our own generated code.
     */
    suspend fun createRoom(
        item: EmbyItem?,
        posterUrl: String?,
        backdropUrl: String?,
        visibility: RoomVisibility = RoomVisibility.PRIVATE
    ): WatchRoom {
        // This first payload leaves out `code`. When `item` is null, putTitle adds nothing and the
        // room has no title or media columns.
        val serverDecides = buildJsonObject {
            put("host_id", me)
            put("control_mode", "host")
            putTitle(item, posterUrl, backdropUrl)
        }

        // Set before the attempt, so a successful first insert leaves exactly "server-defaults".
        roomCreationPath = "server-defaults"
        // Catches Throwable so that any refusal of the first insert, not only HTTP errors, leads
        // to the second attempt.
        var created = try {
            room(api.insert("watch_rooms", serverDecides).first().jsonObject)
        } catch (e: Throwable) {
            // A cancelled or timed-out insert may have stored the room, so it is not tried twice.
            if (e is CancellationException || e is AppError.Timeout) throw e
            // Server default refused: mint the code ourselves and record why
            // the first attempt failed.
            roomCreationPath = "ours (${e.javaClass.simpleName})"
            // A failure of this second insert is not caught and propagates to the caller, with
            // `roomCreationPath` naming the first failure.
            room(
                api.insert(
                    "watch_rooms",
                    buildJsonObject {
                        put("host_id", me)
                        put("control_mode", "host")
                        put("code", generateRoomCode())
                        putTitle(item, posterUrl, backdropUrl)
                    }
                ).first().jsonObject
            )
        }

        // If the returned row has no code, `code eq.` matches nothing and
        // every invite link is dead. PATCH one in by id.
        if (created.code.isBlank()) {
            // Appended only when the stored row has a blank code, whichever insert produced it.
            roomCreationPath += " +code-patched"
            // Patches by id. If the update returns no row, `created` keeps its blank code and the
            // room is still returned.
            val patched = api.update(
                "watch_rooms",
                buildJsonObject { put("code", generateRoomCode()) },
                "id" to "eq.${created.id}"
            ).firstOrNull()?.let { room(it.jsonObject) }
            // Only a row read back from the server replaces `created`, so the code held locally
            // always matches what was stored.
            if (patched != null) created = patched
        }

        // Apply the requested visibility, verified by reading the row back.
        // Visibility is advisory, never a creation blocker.
        created = setAccess(created, modesFor(visibility))

        // Host presence: is_ready so the countdown doesn't wait on the host to
        // tap ready.
        val presence = buildJsonObject {
            // Presence is written after the access step, so a room whose access change failed
            // still gets its host row.
            put("room_id", created.id)
            put("user_id", me)
            put("is_host", true)
            put("is_ready", true)
            put("last_seen_at", nowIso())
        }
        // The conflict target `room_id,user_id` means an existing presence row for this host is
        // updated instead of duplicated.
        api.upsert("watch_room_participants", presence, "room_id,user_id")
        // Returns the room as last read back, possibly with a patched code and an updated access
        // mode.
        return created
    }

    /**
     * Every visibility other than PUBLIC, including the default PRIVATE, maps to CODE_MODES.
     */
    private fun modesFor(visibility: RoomVisibility): List<String> =
        if (visibility == RoomVisibility.PUBLIC) PUBLIC_MODES else CODE_MODES

    /**
     * Try `wanted` in order; keep the first value that actually persisted.
     * Returns the (possibly refreshed) room. Failed updates are swallowed —
     * visibility failing must not undo a room that already exists.
     */
    private suspend fun setAccess(r: WatchRoom, wanted: List<String>): WatchRoom {
        // A room already in one of the wanted modes costs no request, e.g. access "link" with
        // CODE_MODES returns immediately.
        if (wanted.contains(r.accessMode)) return r
        for (mode in wanted) {
            // A thrown update or an empty response both move on to the next candidate.
            val updated = runCatching {
                api.update(
                    "watch_rooms",
                    buildJsonObject { put("access", mode) },
                    "id" to "eq.${r.id}"
                ).firstOrNull()?.let { room(it.jsonObject) }
            }.getOrNull() ?: continue
            // A candidate counts only if the row read back holds exactly that value. Example: from
            // "invite_only" with PUBLIC_MODES, "public" is tried first; if it throws or reads back
            // differently, "open" is tried, then "anyone".
            if (updated.accessMode == mode) {
                roomCreationPath += " +access=$mode"
                return updated
            }
        }
        // No candidate stuck; record the value the server kept.
        roomCreationPath += " +access=${r.accessMode}(kept)"
        return r
    }

    /**
     * If a room is NOT joinable by link/code, try to open it up. A room
     * already joinable is returned untouched, and a server that refuses just
     * leaves the room as it was.
     */
    suspend fun ensureJoinableByCode(r: WatchRoom): WatchRoom {
        // Any of the six values in JOINABLE_BY_CODE counts as joinable; every other value,
        // including the mapping default "invite_only", triggers setAccess with CODE_MODES.
        if (r.accessMode in JOINABLE_BY_CODE) return r
        return setAccess(r, CODE_MODES)
    }

    /** Rooms anyone can join that haven't ended, most recently updated first. */
    suspend fun publicRooms(limit: Int = 20): List<WatchRoom> {
        // Matches any of the PUBLIC_MODES values, excludes rooms whose status is "ended", and
        // returns the most recently updated first, up to `limit`.
        val rows = api.select(
            "watch_rooms",
            "select" to ROOM_COLUMNS,
            "access" to "in.(${PUBLIC_MODES.joinToString(",")})",
            "status" to "neq.ended",
            "order" to "updated_at.desc",
            "limit" to "$limit"
        )
        return rows.map { room(it.jsonObject) }
    }


    /**
     * On-device schema diagnostic — reads the column list of a table from our
     * own PostgREST OpenAPI definition, with enum values and descriptions.
     */
    suspend fun columnsOf(table: String): String {
        // Builds one line such as "status[pending|done] {Request state}; title". Tables absent
        // from `definitions` give "<table>: not exposed", and a definition without `properties`
        // gives "<table>: no columns".
        val defs = SupabaseApi.obj(api.openApi(), "definitions")
        val def = defs?.let { SupabaseApi.obj(it, table) }
            ?: return "$table: not exposed"
        val props = SupabaseApi.obj(def, "properties") ?: return "$table: no columns"
        return props.entries.joinToString("; ") { (name, v) ->
            val o = v.jsonObject
            // Enum values are joined with "|", and a column without an `enum` array gets no
            // brackets.
            val enums = (o["enum"] as? JsonArray)?.joinToString("|") { it.jsonPrimitive.content }
            val desc = SupabaseApi.str(o, "description")
                ?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotBlank() }
            buildString {
                append(name)
                if (enums != null) append("[$enums]")
                if (desc != null) append(" {$desc}")
            }
        }
    }

    /** RPC function names visible to the API — `paths` keys are `/rpc/<fn>`. */
    suspend fun functionNames(): List<String> {
        // Returns an empty list when the OpenAPI document has no `paths` object. Names are
        // returned sorted without their "/rpc/" prefix.
        val paths = SupabaseApi.obj(api.openApi(), "paths")
            ?: return emptyList()
        return paths.keys
            .filter { it.startsWith("/rpc/") }
            .map { it.removePrefix("/rpc/") }
            .sorted()
    }

    /**
     * Shared by both createRoom inserts. publishState repeats the same field mapping inline, so
     * changes to one should be mirrored in the other.
     */
    private fun JsonObjectBuilder.putTitle(
        item: EmbyItem?, posterUrl: String?, backdropUrl: String?
    ) {
        // A null item adds nothing, so the room row carries no media fields.
        if (item == null) return
        put("emby_item_id", item.id)
        put("item_type", item.type)
        // Episodes are titled "Series — Episode". A null series name leaves just the episode name,
        // and a non-episode uses its own name.
        put("title", if (item.isEpisode) listOfNotNull(item.seriesName, item.name).joinToString(" — ") else item.name)
        posterUrl?.let { put("poster_url", it) }
        backdropUrl?.let { put("backdrop_url", it) }
        if (item.isEpisode) {
            item.seriesId?.let { put("series_id", it) }
            item.parentIndexNumber?.let { put("season_number", it) }
            item.indexNumber?.let { put("episode_number", it) }
            // For episodes the item id is written both as `emby_item_id` and as `episode_id`.
            put("episode_id", item.id)
        }
    }

    /**
     * Upserting on `room_id,user_id` with `left_at` set to null makes a rejoin reuse the old row
     * and clear its departure time. `is_host` is true only when the room's host id equals the
     * current user.
     */
    suspend fun joinRoom(target: WatchRoom) {
        val entry = buildJsonObject {
            put("room_id", target.id)
            put("user_id", me)
            put("is_host", target.hostId == me)
            put("left_at", JsonNull)
            put("last_seen_at", nowIso())
        }
        api.upsert("watch_room_participants", entry, "room_id,user_id")
        // Accepting the invite is best effort. A failure is swallowed, and joining without a
        // pending invite matches no rows.
        runCatching {
            api.update(
                "watch_room_invites", buildJsonObject { put("status", "accepted") },
                "room_id" to "eq.${target.id}", "invitee_id" to "eq.$me", "status" to "eq.pending"
            )
        }
    }

    /**
     * Touches only `last_seen_at` on the caller's own participant row; with no such row, nothing
     * changes.
     */
    suspend fun heartbeat(roomId: String) {
        api.update("watch_room_participants",
            buildJsonObject { put("last_seen_at", nowIso()) },
            "room_id" to "eq.$roomId", "user_id" to "eq.$me")
    }

    /**
     * Writes only `is_ready` for the caller in this room.
     */
    suspend fun setReady(roomId: String, ready: Boolean) {
        api.update("watch_room_participants",
            buildJsonObject { put("is_ready", ready) },
            "room_id" to "eq.$roomId", "user_id" to "eq.$me")
    }

    /**
     * `manifest_loaded` is true for the states "ready" and "buffering" only. `ready_at` is written
     * only for "ready", so other states leave any earlier value in place.
     */
    suspend fun reportPrep(
        roomId: String,
        generation: Long,
        loadState: String,
        bufferedSeconds: Double,
        positionSeconds: Double
    ) {
        api.update("watch_room_participants", buildJsonObject {
            put("prep_generation", generation)
            put("load_state", loadState)
            put("manifest_loaded", loadState == "ready" || loadState == "buffering")
            put("buffered_seconds", bufferedSeconds)
            put("target_position_seconds", positionSeconds)
            if (loadState == "ready") put("ready_at", nowIso())
            put("last_seen_at", nowIso())
        }, "room_id" to "eq.$roomId", "user_id" to "eq.$me")
    }

    /**
     * Unlike reportPrep, this marks `manifest_loaded` true for every acknowledged state.
     */
    suspend fun acknowledgeTransition(
        roomId: String,
        version: Long,
        state: String,
        positionSeconds: Double,
        bufferedSeconds: Double
    ) {
        api.update("watch_room_participants", buildJsonObject {
            put("ack_version", version)
            put("ack_state", state)
            put("ack_position_seconds", positionSeconds)
            put("buffered_seconds", bufferedSeconds)
            put("manifest_loaded", true)
            put("ack_at", nowIso())
            put("last_seen_at", nowIso())
        }, "room_id" to "eq.$roomId", "user_id" to "eq.$me")
    }

    /**
     * Filters by room id alone and stops playback together with marking the room ended.
     */
    suspend fun endRoom(room: WatchRoom) {
        api.update("watch_rooms", buildJsonObject {
            put("status", "ended")
            put("ended_at", nowIso())
            put("is_playing", false)
        }, "id" to "eq.${room.id}")
    }

    /**
     * Keeps the participant row and marks the departure, clearing readiness so the user is no
     * longer counted as ready.
     */
    suspend fun leaveRoom(roomId: String) {
        api.update("watch_room_participants",
            buildJsonObject { put("left_at", nowIso()); put("is_ready", false) },
            "room_id" to "eq.$roomId", "user_id" to "eq.$me")
    }

    /**
     * Publish the room's playback state, optimistically keyed on version so
     * two clients can't both believe they moved the room.
     */
    suspend fun publishState(
        room: WatchRoom,
        positionSeconds: Double,
        isPlaying: Boolean,
        item: EmbyItem? = null,
        posterUrl: String? = null,
        backdropUrl: String? = null
    ): WatchRoom? {
        // Example: a room read at version 7 is updated only where `state_version` is still 7,
        // setting it to 8. If another client already moved it to 8, no row matches and the method
        // returns null, so the caller needs a fresh room before retrying.
        val nextVersion = room.stateVersion + 1
        val rows = api.update(
            "watch_rooms",
            // Advance the version, mark the room started and clear any
            // pending transition.
            buildJsonObject {
                put("position_seconds", positionSeconds)
                put("is_playing", isPlaying)
                put("last_sync_at", nowIso())
                put("state_version", nextVersion)
                // Status follows `isPlaying`, so every publish leaves the room either "playing" or
                // "paused".
                put("status", if (isPlaying) "playing" else "paused")
                put("prep_phase", "started")
                // Explicit nulls clear the scheduled start and every transition column rather than
                // leaving them unchanged.
                put("start_at_ms", JsonNull)
                put("transition_kind", JsonNull)
                put("transition_version", JsonNull)
                put("transition_position_seconds", JsonNull)
                put("resume_at_ms", JsonNull)
                // Mirrors putTitle. Passing an item switches the room's media in the same
                // versioned write.
                if (item != null) {
                    put("emby_item_id", item.id)
                    put("item_type", item.type)
                    put("title", if (item.isEpisode) listOfNotNull(item.seriesName, item.name).joinToString(" — ") else item.name)
                    posterUrl?.let { put("poster_url", it) }
                    backdropUrl?.let { put("backdrop_url", it) }
                    if (item.isEpisode) {
                        item.seriesId?.let { put("series_id", it) }
                        item.parentIndexNumber?.let { put("season_number", it) }
                        item.indexNumber?.let { put("episode_number", it) }
                        put("episode_id", item.id)
                    }
                }
            },
            "id" to "eq.${room.id}",
            "state_version" to "eq.${room.stateVersion}"
        )
        // Null means the version check failed, or the update returned no row.
        return rows.firstOrNull()?.let { room(it.jsonObject) }
    }

    /**
     * Fetches the newest `limit` messages in descending order and then reverses them. With limit
     * 60 the result is the latest 60 in chronological order, oldest first.
     */
    suspend fun messages(roomId: String, limit: Int = 60): List<RoomMessage> {
        val rows = api.select(
            "watch_room_messages",
            "select" to "id,user_id,body,kind,created_at",
            "room_id" to "eq.$roomId",
            "order" to "created_at.desc",
            "limit" to "$limit"
        )
        return rows.map { el ->
            val o = el.jsonObject
            RoomMessage(
                id = SupabaseApi.str(o, "id") ?: "",
                userId = SupabaseApi.str(o, "user_id") ?: "",
                body = SupabaseApi.str(o, "body") ?: "",
                kind = SupabaseApi.str(o, "kind") ?: "text",
                createdAt = instant(o, "created_at")
            )
        }.reversed()
    }

    /**
     * Resolve up to 20 participant ids to display names. Ids without a
     * resolvable name are left out of the map.
     */
    suspend fun displayNames(userIds: Collection<String>): Map<String, String> {
        // Drops blank ids, removes duplicates and keeps the first 20. Of 25 distinct ids only 20
        // are queried, and the limit equals the count sent.
        val ids = userIds.filter { it.isNotBlank() }.distinct().take(20)
        if (ids.isEmpty()) return emptyMap()
        return api.select(
            "profiles",
            "select" to "id,display_name",
            "id" to "in.(${ids.joinToString(",")})",
            "limit" to "${ids.size}"
        ).mapNotNull { el ->
            val o = el.jsonObject
            val id = SupabaseApi.str(o, "id")
            val name = SupabaseApi.str(o, "display_name")?.trim()
            // Rows whose id is blank, or whose trimmed name is empty, are left out of the map.
            if (id.isNullOrBlank() || name.isNullOrEmpty()) null else id to name
        }.toMap()
    }

    /**
     * Trims the body and caps it at 500 characters. The default kind is "chat", while messages
     * read back with no kind map to "text".
     */
    suspend fun sendMessage(roomId: String, body: String, kind: String = "chat") {
        val row = buildJsonObject {
            put("room_id", roomId)
            put("user_id", me)
            put("body", body.trim().take(500))
            put("kind", kind)
        }
        api.insert("watch_room_messages", row, false)
    }

    /**
     * Missing columns map to defaults: status "lobby", access "invite_only", control mode "host",
     * position 0.0 and version 0. setAccess and ensureJoinableByCode compare against these mapped
     * values.
     */
    private fun room(o: JsonObject) = WatchRoom(
        id = SupabaseApi.str(o, "id") ?: "",
        hostId = SupabaseApi.str(o, "host_id") ?: "",
        code = SupabaseApi.str(o, "code") ?: "",
        status = SupabaseApi.str(o, "status") ?: "lobby",
        accessMode = SupabaseApi.str(o, "access") ?: "invite_only",
        controlMode = SupabaseApi.str(o, "control_mode") ?: "host",
        locked = SupabaseApi.bool(o, "locked") ?: false,
        embyItemId = SupabaseApi.str(o, "emby_item_id"),
        itemType = SupabaseApi.str(o, "item_type"),
        title = SupabaseApi.str(o, "title"),
        posterUrl = SupabaseApi.str(o, "poster_url"),
        backdropUrl = SupabaseApi.str(o, "backdrop_url"),
        seriesId = SupabaseApi.str(o, "series_id"),
        seasonNumber = SupabaseApi.int(o, "season_number"),
        episodeNumber = SupabaseApi.int(o, "episode_number"),
        positionSeconds = SupabaseApi.dbl(o, "position_seconds") ?: 0.0,
        isPlaying = SupabaseApi.bool(o, "is_playing") ?: false,
        stateVersion = SupabaseApi.long(o, "state_version") ?: 0L,
        lastSyncAt = instant(o, "last_sync_at"),
        prepPhase = SupabaseApi.str(o, "prep_phase"),
        prepGeneration = SupabaseApi.long(o, "prep_generation"),
        prepTargetSeconds = SupabaseApi.dbl(o, "prep_target_seconds"),
        startAtMs = SupabaseApi.long(o, "start_at_ms"),
        transitionKind = SupabaseApi.str(o, "transition_kind"),
        transitionVersion = SupabaseApi.long(o, "transition_version"),
        transitionPositionSeconds = SupabaseApi.dbl(o, "transition_position_seconds"),
        resumeAtMs = SupabaseApi.long(o, "resume_at_ms"),
        expiresAt = instant(o, "expires_at"),
        updatedAt = instant(o, "updated_at")
    )

    /** The current user's watch-together rooms. */
    suspend fun myRooms() = RoomGuard.mine(this)

    /**
     * Shared constants and pure helpers that need no instance or signed-in user.
     */
    companion object {
        /** Columns selected for every room read. */
        const val ROOM_COLUMNS =
            "id,host_id,code,status,access,control_mode,locked," +
            "emby_item_id,item_type,title,poster_url,backdrop_url," +
            "series_id,season_number,episode_number," +
            "position_seconds,is_playing,state_version,last_sync_at," +
            "prep_phase,prep_generation,prep_target_seconds,start_at_ms," +
            "transition_kind,transition_version,transition_position_seconds," +
            "resume_at_ms,expires_at,updated_at"

        /** Room-code alphabet (excludes easy-to-confuse glyphs). */
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // With the 32-symbol alphabet this gives 32^6 = 1,073,741,824 possible codes.
        const val ROOM_CODE_LENGTH = 6

        // Candidate `access` values, tried in order; the first the server
        // actually stores wins.
        val PUBLIC_MODES = listOf("public", "open", "anyone")
        // PUBLIC_MODES and CODE_MODES have no value in common, so modesFor's choice decides which
        // set setAccess tries.
        val CODE_MODES = listOf("link", "code", "friends")
        // Any value a room can be joined by code with.
        val JOINABLE_BY_CODE = PUBLIC_MODES + CODE_MODES

        // Gives null when the key is missing, not a string, or not in a format parseTimestamp
        // accepts.
        fun instant(o: JsonObject, key: String): Long? =
            SupabaseApi.str(o, key)?.let(::parseTimestamp)

        // Creates a fresh SecureRandom unless a Random is passed in. Each character is
        // `nextInt(32)`, an index into the alphabet.
        fun generateRoomCode(random: Random = SecureRandom()): String =
            (1..ROOM_CODE_LENGTH).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")

        // PostgREST timestamps carry `Z`, `+HH:MM` or `+HHMM` offsets and
        // integer or fractional seconds; they are parsed by hand here.
        // Anything that doesn't match yields null.
        private val TS = Regex(
            """^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})?$"""
        )

        // Returns epoch milliseconds in UTC. The pattern is anchored, so trailing text makes the
        // result null.
        fun parseTimestamp(raw: String): Long? {
            val m = TS.find(raw.trim()) ?: return null
            val g = m.groupValues
            // `clear()` zeroes the milliseconds and other fields before `set`. The month is
            // reduced by one because Calendar months start at zero.
            val base = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
            }.timeInMillis
            // The fraction is padded and cut to milliseconds: ".5" becomes "500" (500 ms), and
            // ".123456" becomes "123".
            val frac = if (g[7].isEmpty()) 0L else (g[7] + "000").take(3).toLong()
            val zone = g[8]
            // A timestamp with no offset is read as UTC, the same as "Z".
            val offsetMs = if (zone.isEmpty() || zone == "Z") 0L else {
                val sign = if (zone[0] == '-') -1 else 1
                val digits = zone.substring(1).replace(":", "")
                // "+05:30" and "+0530" both give digits "0530", so (5*60+30)*60000 = 19,800,000
                // ms; "-05:30" gives the same amount negated.
                sign * ((digits.take(2).toInt() * 60 + digits.substring(2, 4).toInt()) * 60_000L)
            }
            // Subtracting the offset turns local wall time into UTC. A "+05:30" value is moved 5.5
            // hours earlier.
            return base + frac - offsetMs
        }

        // Produces UTC with milliseconds and a literal "Z", a form parseTimestamp reads back. A
        // new formatter per call means no SimpleDateFormat instance, which is not thread-safe, is
        // shared across threads.
        fun nowIso(): String {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date())
        }
    }
}
