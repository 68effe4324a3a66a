package vip.dnamedia.tv.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import coil.load
import kotlinx.coroutines.Job
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.RoomVisibility
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.databinding.ActivityTogetherBinding
import vip.dnamedia.tv.databinding.ItemRoomRowBinding
import vip.dnamedia.tv.ext.Keyboard
import vip.dnamedia.tv.ext.Ui

/**
 * Watch Together: your rooms, invitations and public rooms, joining by code and starting a room.
 * Every way in ends in [RoomActivity].
 */
class TogetherActivity : BaseActivity() {

    private lateinit var binding: ActivityTogetherBinding
    private lateinit var state: StateView
    private var loadJob: Job? = null
    private var loadedOnce = false
    private var busy = false

    private val me: String? get() = app.session.cloud()?.userId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTogetherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)
        NavBar(this, binding.nav, NavDest.TOGETHER).contentView(binding.startRoom)

        binding.startRoom.setOnClickListener { chooseVisibility() }
        binding.join.setOnClickListener { Keyboard.hide(binding.code); joinByCode() }
        Keyboard.prepare(binding.code) { joinByCode() }
        binding.startRoom.post { binding.startRoom.requestFocus() }
        state.showLoading()
    }

    // Reached with CLEAR_TOP | SINGLE_TOP, so coming back to the front reloads the lists.
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        loadJob?.cancel()
        loadJob = launchUi {
            try {
                val signedIn = app.ensureAccount()
                binding.accountNote.visibility = if (signedIn) View.GONE else View.VISIBLE
                if (!signedIn) {
                    render(emptyList(), emptyList(), emptyList(), emptyMap())
                    state.hide()
                    return@launchUi
                }
                val rooms = app.cloud.myRooms()
                // Invitations and public rooms are extras: either failing leaves the rest on screen.
                val invites = runCatching { app.cloud.myInvites() }.getOrDefault(emptyList())
                    .mapNotNull { it.room }.filter { !it.isEnded }
                val open = runCatching { app.cloud.publicRooms() }.getOrDefault(emptyList())
                val names = runCatching { app.cloud.displayNames((rooms + invites + open).map { it.hostId }) }
                    .getOrDefault(emptyMap())
                render(rooms, invites, open, names)
                state.hide()
                loadedOnce = true
            } catch (t: Throwable) {
                // Later reloads fail quietly and keep the lists already on screen.
                if (!loadedOnce) handleError(t, state, { load() })
            }
        }
    }

    private fun render(
        rooms: List<WatchRoom>, invites: List<WatchRoom>, open: List<WatchRoom>, names: Map<String, String>,
    ) {
        binding.rooms.removeAllViews()
        for (room in rooms) addRow(binding.rooms, room, stateLabel(room), names,
            if (room.positionSeconds > 0) R.string.together_resume_room else R.string.together_open_room)
        binding.roomsEmpty.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE

        binding.invites.removeAllViews()
        for (room in invites) addRow(binding.invites, room, getString(R.string.together_invite_title), names,
            R.string.together_accept)
        binding.invitesTitle.visibility = if (invites.isEmpty()) View.GONE else View.VISIBLE

        // A public room you are already in opens; any other is joined.
        val mine = rooms.map { it.id }.toSet()
        binding.publicRooms.removeAllViews()
        for (room in open) addRow(binding.publicRooms, room, stateLabel(room), names,
            if (room.id in mine) R.string.together_public_open else R.string.together_join_public)
        binding.publicEmpty.visibility = if (open.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun addRow(box: LinearLayout, room: WatchRoom, kicker: String, names: Map<String, String>, action: Int) {
        val row = ItemRoomRowBinding.inflate(layoutInflater, box, false)
        row.rowKicker.text = kicker
        row.rowTitle.text = room.title ?: getString(R.string.together_untitled)
        // Who hosts, the join code, and the episode when there is one.
        row.rowMeta.text = listOfNotNull(
            if (room.hostId == me) getString(R.string.room_hosting)
            else names[room.hostId]?.let { getString(R.string.together_hosted_by, it) },
            "${getString(R.string.room_code_label)} ${room.code}",
            if (room.seasonNumber != null && room.episodeNumber != null)
                "S${room.seasonNumber} E${room.episodeNumber}" else null,
        ).joinToString("  ·  ")
        row.rowAction.setText(action)
        room.posterUrl?.let { row.poster.load(it) }
        row.root.setOnClickListener { enter(room) }
        box.addView(row.root)
    }

    private fun stateLabel(room: WatchRoom) = getString(
        when {
            room.isPlaying -> R.string.together_playing_now
            room.embyItemId != null && room.positionSeconds > 0 -> R.string.together_paused
            else -> R.string.together_lobby
        },
    )

    // MARK: - Actions

    /** Joining also clears an earlier leave and accepts a pending invitation to the room. */
    private fun enter(room: WatchRoom) = act(R.string.together_join_failed) { app.cloud.joinRoom(room); room }

    private fun joinByCode() {
        val code = binding.code.text.toString().trim()
        if (code.isEmpty()) return
        act(R.string.together_join_failed) {
            val room = app.cloud.roomByCode(code)
            if (room == null || room.isEnded) {
                binding.message.text = getString(R.string.together_code_failed)
                null
            } else room.also { app.cloud.joinRoom(it) }
        }
    }

    // The same choice DetailsActivity offers before it starts a room.
    private fun chooseVisibility() {
        if (busy) return
        Ui.choose(this, getString(R.string.together_visibility_title), listOf(
            getString(R.string.together_visibility_public), getString(R.string.together_visibility_private),
        )) { which -> startRoom(if (which == 0) RoomVisibility.PUBLIC else RoomVisibility.PRIVATE) }
    }

    /** Starts an empty room; the host picks the title inside it. */
    private fun startRoom(visibility: RoomVisibility) {
        binding.startRoom.text = getString(R.string.together_starting)
        act(R.string.details_room_failed) {
            app.cloud.createRoom(null, null, null, visibility).also { room ->
                // The server may keep a room private even though public was asked for.
                if (visibility == RoomVisibility.PUBLIC && !room.isPublic) {
                    binding.message.text = getString(R.string.together_public_unavailable)
                }
            }
        }
    }

    /** Runs one room action at a time and opens the room it gives; a failure is written into message. */
    private fun act(failed: Int, work: suspend () -> WatchRoom?) {
        if (busy) return
        busy = true
        binding.message.text = ""
        launchUi {
            try {
                if (!app.ensureAccount()) throw AppError.Unauthorized()
                val room = work() ?: return@launchUi
                startActivity(RoomActivity.intent(this@TogetherActivity, room.id))
            } catch (t: Throwable) {
                binding.message.text = getString(
                    if (AppError.from(t) is AppError.Unauthorized) R.string.together_needs_account else failed,
                )
            } finally {
                busy = false
                binding.startRoom.text = getString(R.string.together_start)
            }
        }
    }
}
