/*
 * Keeps a watch-room screen in step with the cloud by polling it every POLL_MS while the activity
 * is resumed: a Runnable on the main-looper handler calls refresh and reposts itself. Each refresh
 * fetches the room, its participants and recent messages at the same time, reloads the media item
 * only when the room's item id changes, redraws everything through render, and may open the player
 * for a viewer. The host also gets one attempt per screen to make the room joinable by code, and a
 * heartbeat goes out at most every 30 seconds. Button and chat actions call the cloud directly and
 * share the room snapshot and the flags held in the fields. Once gone is set, polling stops and
 * the ended notice stays up.
 */
package vip.dnamedia.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import coil.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.DnaCloud
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.RoomMessage
import vip.dnamedia.tv.core.RoomParticipant
import vip.dnamedia.tv.core.Ticks
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.databinding.ActivityRoomBinding
import vip.dnamedia.tv.player.PlayerActivity

/**
 * The watch-party room screen: shows the room's item, the people in it and a chat strip, and polls
 * the cloud room while visible.
 */
class RoomActivity : BaseActivity() {

    private lateinit var binding: ActivityRoomBinding
    private lateinit var state: StateView

    /**
     * Bound to the main looper, so poll and the view updates it triggers run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When refresh finds this still active it returns at once, so slow network calls never stack
     * up overlapping refreshes.
     */
    private var pollJob: Job? = null

    /**
     * Read lazily from the intent; a missing extra becomes blank, and onCreate then finishes the
     * screen.
     */
    private val roomId: String by lazy { intent.getStringExtra(EXTRA_ROOM).orEmpty() }

    /** The most recent cloud snapshot. */
    private var room: WatchRoom? = null
    /**
     * Falls back to an empty list when the participants call fails, so one failed call never
     * blocks the room view.
     */
    private var participants: List<RoomParticipant> = emptyList()
    /**
     * Set only when the room's item id changes; it is null when there is no id, no session, or the
     * item fetch failed.
     */
    private var item: EmbyItem? = null

    /**
     * The stateVersion at which the player was last opened from this screen; it starts at -1, so
     * any other version counts as new.
     */
    private var autoOpenedVersion = -1L
    /**
     * Flipped locally by toggleReady, then overwritten from this user's participant row on each
     * render whenever that row exists.
     */
    private var iAmReady = false
    /**
     * Set before the joinable-by-code call is made, so a failed call is never retried on later
     * polls.
     */
    private var openedUp = false
    private var busy = false
    /**
     * Milliseconds since epoch; starting at 0 makes the first successful refresh send a heartbeat.
     */
    private var lastHeartbeat = 0L
    /** Set once the room has ended or vanished, so the poll stops before hiding that notice. */
    private var gone = false

    // Refreshes the room and reschedules itself while the screen is resumed.
    private val poll = object : Runnable {
        override fun run() {
            refresh()
            // refresh only launches a coroutine and returns, so the next run is always scheduled
            // 3000 ms later, whether or not the fetch has finished.
            handler.postDelayed(this, POLL_MS)
        }
    }

    private val me: String? get() = app.session.cloud()?.userId
    /**
     * Both values must be non-null to match, so a room with no host and a user with no cloud
     * session never count as host.
     */
    private fun isHost(): Boolean = room?.hostId != null && room?.hostId == me

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoomBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)

        if (roomId.isBlank()) { finish(); return }

        binding.primary.setOnClickListener { primaryAction() }
        binding.pick.setOnClickListener {
            startActivity(SearchActivity.pickForRoom(this, roomId))
        }
        binding.ready.setOnClickListener { toggleReady() }
        binding.leave.setOnClickListener { leave() }

        // Only this quick reply is sent with the "pause_request" kind; the others and typed text
        // use the default "chat".
        binding.quick1.setOnClickListener { send(getString(R.string.room_quick_pause), "pause_request") }
        binding.quick2.setOnClickListener { send(getString(R.string.room_quick_brb)) }
        binding.quick3.setOnClickListener { send(getString(R.string.room_quick_ready)) }
        binding.send.setOnClickListener { sendTyped() }
        binding.chatInput.keyboardOnSelect()
        // Sends on either the IME send action or a hardware Enter key-down; returning true
        // consumes the event, so the key is not handled again.
        binding.chatInput.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER
            if (actionId == EditorInfo.IME_ACTION_SEND || enter) { sendTyped(); true } else false
        }

        // The loading view stays until the first refresh that gets through hides it.
        state.showLoading()
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting means a pause and resume never leaves two polling loops; the
        // post runs the first poll right away.
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    override fun onPause() {
        super.onPause()
        // Only future runs are cancelled; a pollJob already in flight still completes and renders.
        handler.removeCallbacks(poll)
    }

    private fun refresh() {
        if (pollJob?.isActive == true) return
        pollJob = launchUi {
            try {
                // Caught below and turned into a redirect to login.
                if (!app.ensureAccount()) throw AppError.Unauthorized()

                coroutineScope {
                    // The three calls run at the same time. Participant and message failures
                    // become empty lists, but a room failure propagates to the catch.
                    val roomD = async { app.cloud.room(roomId) }
                    val participantsD = async { runCatching { app.cloud.participants(roomId) }.getOrDefault(emptyList()) }
                    val messagesD = async { runCatching { app.cloud.messages(roomId, 30) }.getOrDefault(emptyList()) }

                    val snapshot = roomD.await()
                    // A null room means it no longer exists; the rest of this scope is skipped,
                    // and the gone check below keeps the notice on screen.
                    if (snapshot == null) {
                        showGone()
                        return@coroutineScope
                    }

                    // On the first poll room is still null, so any non-null item id counts as a
                    // change and is fetched.
                    val itemChanged = snapshot.embyItemId != room?.embyItemId
                    room = snapshot
                    participants = participantsD.await()
                    if (itemChanged) {
                        val id = snapshot.embyItemId
                        // With no session the item stays null instead of failing the whole
                        // refresh.
                        item = id?.let { val s = session ?: return@let null
                            runCatching { api.item(s.userId, it) }.getOrNull() }
                    }

                    render(snapshot, participants, messagesD.await())

                    maybeAutoOpen(snapshot)

                    // Once the host is in, make sure the room can be joined by code.
                    if (openedUp || snapshot.hostId != me ||
                        DnaCloud.JOINABLE_BY_CODE.contains(snapshot.accessMode)) return@coroutineScope
                    openedUp = true
                    // A returned room replaces the snapshot and is redrawn; awaiting messagesD
                    // again just yields its finished result.
                    runCatching { app.cloud.ensureJoinableByCode(snapshot) }.getOrNull()?.let {
                        room = it
                        render(it, participants, messagesD.await())
                    }
                }
                // Skips the heartbeat and the state.hide call, which would otherwise remove the
                // ended notice.
                if (gone) return@launchUi

                val now = System.currentTimeMillis()
                // Throttled to once per 30000 ms, with the timestamp set before the call so a
                // failed heartbeat also waits. At 3000 ms polls that is about one poll in ten.
                if (now - lastHeartbeat > 30_000) {
                    lastHeartbeat = now
                    runCatching { app.cloud.heartbeat(roomId) }
                }
                state.hide()
                settleFocus()
            } catch (e: Throwable) {
                val err = AppError.from(e)
                // Any other error is shown with a retry only while no room has loaded yet.
                when (err) {
                    is AppError.Unauthorized -> { goToLogin(getString(R.string.together_needs_account)); return@launchUi }
                    else -> if (room == null) handleError(e, state, { refresh() })
                }
                // If we already have a room on screen, a failed poll is silent: the next one will try again.
            }
        }
    }

    private fun settleFocus() {
        val f = currentFocus
        // A focused view that is usable and is not the root is kept. Otherwise focus moves to the
        // first of the four buttons that is enabled and shown.
        if (f != null && f !== binding.root && f.isEnabled && f.isShown) return
        listOf(binding.primary, binding.pick, binding.ready, binding.leave)
            .firstOrNull { it.isEnabled && it.isShown }
            ?.requestFocus()
    }

    /**
     * Called from refresh when the room is missing and from render when it has ended; its only
     * action finishes the screen.
     */
    fun showGone() {
        gone = true
        handler.removeCallbacks(poll)
        state.showError(
            getString(R.string.together_ended) + "\n" + getString(R.string.together_ended_body),
            { finish() },
            null,
        )
    }

    /**
     * Rebuilds the whole screen from one snapshot. The people and chat rows are removed and
     * recreated on every poll.
     */
    fun render(room: WatchRoom, people: List<RoomParticipant>, messages: List<RoomMessage>) {
        if (room.isEnded) { showGone(); return }

        binding.title.text = room.title ?: getString(R.string.room_pick)

        val present = people.filter { it.isPresent }
        val meta = buildList {
            // coerceAtLeast(1) keeps the count from reading 0 when the participant list is empty,
            // for example after a failed fetch.
            add(getString(R.string.room_people, present.size.coerceAtLeast(1)))
            if (isHost()) add(getString(R.string.room_hosting))
            if (room.isPublic) add(getString(R.string.room_public))
            add(
                when {
                    room.isHolding -> getString(R.string.room_state_getting_ready)
                    room.isPlaying -> getString(R.string.together_playing_now)
                    room.embyItemId != null && room.positionSeconds > 0 -> getString(R.string.together_paused)
                    else -> getString(R.string.together_lobby)
                },
            )
        }
        binding.meta.text = meta.joinToString("  ·  ")

        // The join code, shown in full.
        binding.codeLabel.text = "${getString(R.string.room_code_label).uppercase()}   ${room.code}"

        val current = item
        if (current != null) {
            // Episodes read series, episode code and title; other items read title and year, with
            // nulls dropped, e.g. "Name  ·  2019".
            val caption = if (current.isEpisode)
                listOfNotNull(current.seriesName, current.episodeCode, current.name).joinToString("  ·  ")
            else
                listOfNotNull(current.name, current.productionYear?.toString()).joinToString("  ·  ")
            binding.upNext.text = caption
            val poster = api.images.poster(current, 300)
            // With no poster URL the old image is cleared; a missing backdrop URL leaves the
            // previous backdrop in place.
            if (poster != null) binding.poster.load(poster)
            else binding.poster.setImageDrawable(null)
            val backdrop = api.images.backdrop(current)
            if (backdrop != null) binding.backdrop.load(backdrop)
        } else {
            binding.upNext.text = getString(R.string.room_nothing_loaded)
            binding.poster.setImageDrawable(null)
        }

        binding.hint.text = when {
            isHost() && current == null -> getString(R.string.room_pick_body)
            else -> getString(R.string.room_everyone_streams)
        }

        // Host controls vs viewer controls: only the host picks what to watch.
        binding.pick.visibility = if (isHost()) View.VISIBLE else View.GONE
        binding.leave.text = getString(if (isHost()) R.string.room_end else R.string.room_leave)
        binding.ready.visibility = if (isHost()) View.GONE else View.VISIBLE
        val mine = people.firstOrNull { it.userId == me }
        // If this user has no row in the list, the local flag is kept.
        iAmReady = mine?.isReady ?: iAmReady
        binding.ready.text = getString(if (iAmReady) R.string.room_not_ready else R.string.room_ready)
        binding.ready.isSelected = iAmReady

        if (isHost()) {
            // For the host the button needs only a loaded item; its label switches to resume once
            // positionSeconds is above 0.
            binding.primary.isEnabled = current != null
            binding.primary.text =
                getString(
                    if (room.positionSeconds > 0) R.string.room_resume_together
                    else R.string.room_start_watching,
                )
            binding.status.text = if (current == null) "" else getString(R.string.room_sync_host)
            binding.status.setTextColor(getColor(R.color.dna_text_muted))
        } else {
            // A viewer can join only with a loaded item and a room that is playing, has a saved
            // position, or reports status "playing" or "paused".
            binding.primary.isEnabled = current != null &&
                (room.isPlaying || room.positionSeconds > 0 || room.status == "playing" || room.status == "paused")
            binding.primary.text = getString(R.string.room_join_playback)
            binding.status.text = when {
                current == null -> getString(R.string.room_waiting_host_body)
                room.isPlaying -> getString(R.string.room_sync_viewer)
                else -> getString(R.string.room_waiting_host)
            }
            binding.status.setTextColor(getColor(R.color.dna_warning))
        }

        // Seconds become milliseconds for formatClock, e.g. 95.5 becomes 95500. When this check
        // fails, the message text is left as it was.
        if (room.positionSeconds > 0 && !room.isPlaying) {
            binding.message.text = getString(R.string.room_saved_position, Ticks.formatClock((room.positionSeconds * 1000).toLong()))
            binding.message.setTextColor(getColor(R.color.dna_text_muted))
        }

        // Who is here, and whether they are ready.
        binding.people.removeAllViews()
        binding.peopleTitle.text = getString(R.string.room_in_the_room) + "  ·  " + present.size.coerceAtLeast(1)
        for (p in present) {
            binding.people.addView(TextView(this).apply {
                val who = when {
                    p.userId == me -> getString(R.string.room_you)
                    p.isHost -> getString(R.string.room_host)
                    else -> getString(R.string.room_viewer)
                }
                // This local state hides the StateView field inside the apply block. Hosts always
                // read as host; others count as ready if isReady is set or loadState is "ready".
                val state = when {
                    p.isHost -> getString(R.string.room_host)
                    !p.isReady && p.loadState != "ready" -> getString(R.string.room_state_getting_ready)
                    else -> getString(R.string.room_state_ready)
                }
                text = "•  $who  ·  $state"
                setTextColor(getColor(if (p.isReady || p.isHost) R.color.dna_text else R.color.dna_text_muted))
                textSize = 15f
                setPadding(0, 4, 0, 4)
            })
        }

        binding.chat.removeAllViews()
        if (messages.isEmpty()) {
            binding.chat.addView(TextView(this).apply {
                text = getString(R.string.room_chat_empty)
                setTextColor(getColor(R.color.dna_text_dim))
                textSize = 14f
            })
        } else {
            // Shows only the last 8 of up to 30 fetched messages. Each sender is labelled as you
            // first, then host, else viewer.
            for (m in messages.takeLast(8)) {
                val who = when (m.userId) {
                    me -> getString(R.string.room_chat_you)
                    room.hostId -> getString(R.string.room_chat_host)
                    else -> getString(R.string.room_chat_viewer)
                }
                binding.chat.addView(TextView(this).apply {
                    text = "$who  ·  ${m.body}"
                    setTextColor(getColor(if (m.userId == me) R.color.dna_text else R.color.dna_text_muted))
                    textSize = 14f
                    maxLines = 2
                    setPadding(0, 3, 0, 3)
                })
            }
        }
    }

    /**
     * Opens the player for a viewer while the room is playing.
     *
     * It fires once per room state version, so leaving the player does not reopen it straight away.
     */
    fun maybeAutoOpen(room: WatchRoom) {
        val id = room.embyItemId ?: return
        if (isHost() || !room.isPlaying) return
        // The player opens once per version. For example, once version 7 has opened it, later
        // polls at version 7 do nothing, and a new published state such as 8 opens it again.
        if (room.stateVersion == autoOpenedVersion) return
        autoOpenedVersion = room.stateVersion
        startActivity(PlayerActivity.room(this, id, roomId))
    }

    // MARK: - Actions

    private fun primaryAction() {
        // The snapshot is captured here, so a poll that replaces the field mid-call does not
        // change what gets published.
        val room = room ?: return
        val id = room.embyItemId ?: return
        // busy blocks repeat taps until the launched work finishes, and the finally block clears
        // it even on failure.
        if (busy) return
        busy = true
        launchUi {
            try {
                if (isHost()) {
                    // Publish the current position as playing, then open the player.
                    val fresh = app.cloud.publishState(room, room.positionSeconds, true)
                    // Uses the published room if there is one, else a fresh fetch, else the old
                    // snapshot.
                    this@RoomActivity.room = fresh ?: app.cloud.room(roomId) ?: room
                }
                // Recording the version stops the next poll's maybeAutoOpen from opening a second
                // player for the same state.
                autoOpenedVersion = this@RoomActivity.room?.stateVersion ?: -1L
                startActivity(PlayerActivity.room(this@RoomActivity, id, roomId))
            } catch (t: Throwable) {
                binding.message.setTextColor(getColor(R.color.dna_error))
                binding.message.text = AppError.from(t).message
            } finally {
                busy = false
            }
        }
    }

    private fun toggleReady() {
        // Updated at once in the UI; a failed setReady is ignored, and the next render restores
        // the server's value.
        iAmReady = !iAmReady
        binding.ready.text = getString(if (iAmReady) R.string.room_not_ready else R.string.room_ready)
        binding.ready.isSelected = iAmReady
        launchUi { runCatching { app.cloud.setReady(roomId, iAmReady) } }
    }

    private fun leave() {
        val room = room ?: return
        binding.leave.isEnabled = false
        // Polling stops first so no refresh redraws the screen while it closes; finish runs
        // whatever the cloud call returns.
        handler.removeCallbacks(poll)
        launchUi {
            // The host ends the room for everyone, while a viewer only leaves it.
            runCatching { if (isHost()) app.cloud.endRoom(room) else app.cloud.leaveRoom(roomId) }
            finish()
        }
    }

    private fun sendTyped() {
        val text = binding.chatInput.text?.toString()?.trim().orEmpty()
        // Whitespace-only input is dropped before the field is cleared.
        if (text.isEmpty()) return
        binding.chatInput.text?.clear()
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.chatInput.windowToken, 0)
        send(text)
    }

    private fun send(text: String, kind: String = "chat") {
        launchUi {
            try {
                app.cloud.sendMessage(roomId, text, kind)
                // Refreshes so the new message appears; it is skipped if a poll is already
                // running.
                refresh()
            } catch (t: Throwable) {
                binding.message.setTextColor(getColor(R.color.dna_error))
                binding.message.text = AppError.from(t).message
            }
        }
    }

    companion object {
        private const val EXTRA_ROOM = "room_id"
        /**
         * The delay in milliseconds between one poll and the next.
         */
        private const val POLL_MS = 3000L

        fun intent(ctx: Context, roomId: String): Intent =
            Intent(ctx, RoomActivity::class.java).putExtra(EXTRA_ROOM, roomId)
    }
}
