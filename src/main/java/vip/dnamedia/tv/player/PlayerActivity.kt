/*
 * Plays one Emby item on ExoPlayer. load fetches the item (and, with a room id, the watch room),
 * and prepare plans the stream and opens the player. From there the player listener drives what is
 * on screen, the start, progress and stop reports, and publishing to the room. A one-second tick
 * on the main handler refreshes the position, sends a progress report every tenth tick while
 * playing, and polls the room every second tick. Reports run in their own scope, so the stop
 * report from releasePlayer can outlive the screen, and finish waits briefly for it.
 */
package vip.dnamedia.tv.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.activity.OnBackPressedCallback
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.LanguagePrefs
import vip.dnamedia.tv.core.PlayMethod
import vip.dnamedia.tv.core.PlaybackPlan
import vip.dnamedia.tv.core.PlaybackPlanner
import vip.dnamedia.tv.core.PlaybackReport
import vip.dnamedia.tv.core.QuickMessages
import vip.dnamedia.tv.core.RoomSync
import vip.dnamedia.tv.core.RoomTicker
import vip.dnamedia.tv.core.SyncAction
import vip.dnamedia.tv.core.Ticks
import vip.dnamedia.tv.core.TrackPreferences
import vip.dnamedia.tv.core.ViewerState
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.databinding.ActivityPlayerBinding
import vip.dnamedia.tv.ext.PlayerListenerAdapter
import vip.dnamedia.tv.ext.PlayerTracks
import vip.dnamedia.tv.ext.Ui
import vip.dnamedia.tv.ui.BaseActivity

/**
 * Plays one item through [PlaybackPlanner] and [PlayerTracks]: controls, track menus, progress
 * reports to Emby, errors with retry and the next episode. In a watch room the host's play, pause
 * and seek are published and a viewer follows the room.
 */
class PlayerActivity : BaseActivity() {

    /**
     * START goes out once the player first reaches READY, PROGRESS on pauses, seeks and every 10 s
     * of play, and STOP on end, release or leaving.
     */
    enum class Event { START, PROGRESS, STOP }

    lateinit var b: ActivityPlayerBinding
    /**
     * Every Runnable below is posted here, and onDestroy clears them all at once with
     * removeCallbacksAndMessages(null).
     */
    val handler = Handler(Looper.getMainLooper())

    var player: ExoPlayer? = null
    var trackSelector: DefaultTrackSelector? = null
    var plan: PlaybackPlan? = null
    /** Streams asked of the server for a transcode; a subtitle of -1 means none. */
    var transcodeAudioIndex: Int? = null
    /**
     * Stays null until askRememberedTracks or a track menu sets it; playNext resets both indexes
     * so the next title asks again.
     */
    var transcodeSubtitleIndex: Int? = null
    var room: WatchRoom? = null
    /**
     * Set on the first READY and cleared by ended(), so a replay after the end sends START again;
     * no PROGRESS or STOP goes out before START.
     */
    var reportedStart = false
    /**
     * Falls back as the position when the player is already gone, for example in an error retry
     * after release.
     */
    var lastReportedMs = 0L

    private var itemId = ""
    private var startMs = 0L
    private var item: EmbyItem? = null
    private var next: EmbyItem? = null
    private val roomId: String? by lazy { intent.getStringExtra(EXTRA_ROOM) }

    /**
     * The last action decided for a viewer; renderRoomStatus reads it to choose the status line.
     */
    private var sync: SyncAction? = null
    /**
     * Key of the last prep state sent to the room, used to send each change once.
     */
    private var prepSent: String? = null
    /**
     * Guards against overlapping polls when a room read takes longer than the two-second poll
     * interval.
     */
    private var pollJob: Job? = null
    private var publishJob: Job? = null
    /**
     * Null until the first message read, which only records a baseline, so older chat is never
     * shown.
     */
    private var seen: Set<String>? = null
    /**
     * Display names by user id, kept for the life of the screen so each id is looked up once.
     */
    private val names = HashMap<String, String>()
    private val tickerLines = ArrayDeque<String>()
    /**
     * Seconds since onCreate, counted by tick; the modulo checks below derive every interval from
     * it.
     */
    private var ticks = 0

    // Reports are not tied to the screen's scope, so the stop report still goes out after leaving.
    private val reports = CoroutineScope(Dispatchers.Main)

    /**
     * Shared with PlayerTracks.openPlayer, which receives it in prepare.
     */
    private val listener = object : PlayerListenerAdapter() {
        override fun onPlaybackStateChanged(playbackState: Int) {
            b.buffering.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            // Says "loading" until START has been reported, then "buffering" for later stalls.
            b.buffering.contentDescription =
                getString(if (reportedStart) R.string.player_buffering else R.string.player_loading)
            if (playbackState == Player.STATE_READY && !reportedStart) {
                reportedStart = true
                // Reported only after reportedStart is set, so a second READY (after buffering or
                // a seek) does not repeat START.
                report(Event.START)
            }
            if (playbackState == Player.STATE_ENDED) ended()
            renderPosition()
        }

        // Fires for both user and room-driven changes; publish ignores it unless this user hosts
        // the room.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            renderPlayPause()
            // A pause brings the controls up without moving focus; onIsPlayingChanged hides them
            // again once play resumes.
            if (!playWhenReady) showControls(false)
            if (reportedStart) report(Event.PROGRESS)
            publish()
        }

        // The controls hide only while the picture moves, so they stay up when paused or ended.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) scheduleHide()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only seeks matter here; automatic transitions and other discontinuities change
            // nothing shown or shared.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return
            renderPosition()
            if (reportedStart) report(Event.PROGRESS)
            publish()
        }

        // A resolution change can move the stream across the 720-line HD mark.
        override fun onVideoSizeChanged(videoSize: VideoSize) = renderStreamInfo()

        override fun onPlayerError(error: PlaybackException) {
            val current = item ?: return
            // The player may already be released, so the last reported position stands in.
            val pos = player?.currentPosition ?: lastReportedMs
            // A direct-play failure gets one more try through the server's transcode.
            if (plan?.method == PlayMethod.DirectPlay) {
                // The retry path is used only while the plan is DirectPlay, so an error after the
                // retry falls through to the message below.
                launchUi { retryPrepareAfterError(current, pos) }
                return
            }
            // Error codes come in ranges: 2xxx input/output, 3xxx parsing, 4xxx decoding.
            val text = when (error.errorCode / 1000) {
                2 -> R.string.player_error_network
                3, 4 -> R.string.player_error_format
                else -> R.string.player_error_generic
            }
            showError(AppError.Playback(getString(text), error))
        }
    }

    // Every second the position on screen; every 10 s a progress report; in a room a poll every 2 s.
    private val tick = object : Runnable {
        // Reposts itself every second until onDestroy removes it; nothing else stops it.
        override fun run() {
            ticks++
            renderPosition()
            // Progress goes out on ticks 10, 20, 30 and so on, and only while the picture moves,
            // since a pause is reported when it happens.
            if (ticks % 10 == 0 && player?.isPlaying == true) report(Event.PROGRESS)
            // Ticks 2, 4, 6 and so on, so a room is read about every two seconds.
            if (roomId != null && ticks % 2 == 0) pollRoom()
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Checked again when it fires, so controls stay up if playback paused after the hide was
     * scheduled.
     */
    private val hide = Runnable { if (player?.isPlaying == true) b.controls.visibility = View.GONE }
    private val hideSeekToast = Runnable { b.seekToast.visibility = View.GONE }
    /**
     * Posted for a viewer waiting on a shared start; follow removes it on every poll so only the
     * latest start time stands.
     */
    private val startTogether = Runnable { player?.playWhenReady = true }

    /**
     * Shows queued chat lines one at a time, each for TICKER_MS; once the queue is empty it hides
     * the ticker and stops reposting.
     */
    private val nextTicker = object : Runnable {
        override fun run() {
            val line = tickerLines.removeFirstOrNull()
            b.ticker.text = line
            b.ticker.visibility = if (line == null) View.GONE else View.VISIBLE
            if (line != null) handler.postDelayed(this, TICKER_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        // An item id is required; a blank or missing one closes the screen before anything loads.
        itemId = intent.getStringExtra(EXTRA_ITEM).orEmpty()
        startMs = intent.getLongExtra(EXTRA_START, 0L)
        if (itemId.isBlank()) { finish(); return }

        b.btnBack.setOnClickListener { finish() }
        // Back leaves through finish() too, which lands the stop report first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })
        b.btnRewind.setOnClickListener { seekBy(-REWIND_MS) }
        b.btnPlayPause.setOnClickListener { togglePlay() }
        b.btnForward.setOnClickListener { seekBy(FORWARD_MS) }
        b.btnNext.setOnClickListener { playNext() }
        b.btnSubtitles.setOnClickListener { PlayerTracks.showSubtitleChooser(this) }
        b.btnAudio.setOnClickListener { PlayerTracks.showAudioChooser(this) }
        b.btnTogether.setOnClickListener { quickMessage() }
        // Retries from where playback stood, or from the start position if no player exists,
        // keeping a transcode if the failed plan was one.
        b.btnRetry.setOnClickListener {
            load(player?.currentPosition ?: startMs, plan?.method == PlayMethod.Transcode)
        }
        b.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // The seek bar counts seconds, so progress 125 seeks to 125_000 ms; a refused
                // control shows the host-only toast.
                if (fromUser && mayControl()) player?.seekTo(progress * 1_000L)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        if (roomId != null) {
            b.btnTogether.visibility = View.VISIBLE
            b.roomStatus.visibility = View.VISIBLE
        }

        // Loading starts before the tick, but the tick's own checks skip work until a player and
        // plan exist.
        load(startMs)
        handler.post(tick)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends playback; the stop report lets Resume pick up from here.
        releasePlayer(true)
        finish()
    }

    // Details reads the item again when it comes back, so the stop report lands before this screen goes.
    override fun finish() {
        // Without a player or a started report there is nothing to wait for, so the screen closes
        // at once.
        val stop = releasePlayer(true) ?: return super.finish()
        reports.launch {
            // Waits at most STOP_WAIT_MS (2 s) for the stop report, then closes even if it has not
            // finished.
            withTimeoutOrNull(STOP_WAIT_MS) { stop.join() }
            super.finish()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        releasePlayer(true)
        super.onDestroy()
    }

    /**
     * Loads the item (and the room) and prepares playback. A [positionMs] of -1 resumes from the
     * saved position; in a room the room's position wins.
     */
    private fun load(positionMs: Long, forceTranscode: Boolean = false) {
        b.errorPanel.visibility = View.GONE
        b.buffering.visibility = View.VISIBLE
        launchUi {
            try {
                // Without a session the coroutine just stops; requireSession is left to handle the
                // redirect.
                val s = requireSession() ?: return@launchUi
                val current = api.item(s.userId, itemId)
                item = current
                roomId?.let { id ->
                    app.ensureAccount()
                    // A room id that no longer resolves fails the load with NotFound, shown in the
                    // error panel.
                    room = app.cloud.room(id) ?: throw AppError.NotFound()
                }
                // The next episode is offered only outside a room, and a failed lookup just hides
                // the Next button.
                next = if (roomId == null && current.isEpisode) {
                    runCatching { nextEpisode(s.userId, current) }.getOrNull()
                } else null
                b.btnNext.visibility = if (next != null) View.VISIBLE else View.GONE
                // Both indexes null means no track has been picked for this title yet.
                if (transcodeAudioIndex == null && transcodeSubtitleIndex == null) askRememberedTracks(current)
                // A room position of 93.5 s becomes 93_500 ms; without a room, -1 means the saved
                // resume point, or 0 when the item has none.
                val pos = room?.let { (it.expectedPositionSeconds() * 1_000).toLong() }
                    ?: if (positionMs < 0) current.resumePositionMs ?: 0L else positionMs
                prepare(current, pos, forceTranscode)
            } catch (t: Throwable) {
                showError(AppError.from(t))
            }
        }
    }

    /**
     * The first ask of a title names the tracks that the remembered languages pick, so that a
     * transcode streams them; with nothing remembered the server's defaults stay.
     */
    private fun askRememberedTracks(item: EmbyItem) {
        // Remembered language choices are compared against a default LanguagePrefs() to tell when
        // nothing is saved.
        val prefs = app.session.languagePrefs()
        val source = item.mediaSources.firstOrNull() ?: return
        // Nothing remembered leaves both indexes null, so the server picks its default streams.
        if (prefs == LanguagePrefs()) return
        val audio = TrackPreferences.audio(source.audioStreams, prefs, source.defaultAudioStreamIndex)
        transcodeAudioIndex = audio?.index
        // No matching subtitle becomes -1, which asks the server for no subtitle rather than its
        // default.
        transcodeSubtitleIndex = TrackPreferences.subtitle(
            source.subtitleStreams, prefs, audio?.language, source.defaultSubtitleStreamIndex,
        )?.index ?: -1
    }

    /** Plans [item] from [positionMs] and opens the player on it; throws when it cannot be planned. */
    suspend fun prepare(item: EmbyItem, positionMs: Long, forceTranscode: Boolean) {
        // Unauthorized here reaches showError through load's catch and sends the user to login.
        val s = session ?: throw AppError.Unauthorized()
        val info = api.playbackInfo(s.userId, item.id, positionMs, transcodeAudioIndex, transcodeSubtitleIndex)
        // forceTranscode skips direct play, as used by Retry after a transcode plan failed.
        val p = PlaybackPlanner.plan(api, item.id, info, s.accessToken, forceTranscode)
        this.item = item
        plan = p
        b.errorPanel.visibility = View.GONE
        // The plan is stored before opening, because listener callbacks such as report and
        // renderStreamInfo read it.
        PlayerTracks.openPlayer(this, p, positionMs, listener)
        b.playerTitle.text = if (item.isEpisode) item.seriesName ?: item.name else item.name
        b.playerSubtitle.text = if (item.isEpisode) {
            // An episode shows its code and name, for example "S01E02 · Pilot"; a film shows only
            // its year, or nothing.
            listOfNotNull(item.episodeCode, item.name).joinToString(" · ")
        } else item.productionYear?.toString().orEmpty()
        renderStreamInfo()
        renderPlayPause()
    }

    /** Asks for the stream again at the current position with the tracks just picked. */
    fun reprepareAtCurrentPosition() {
        val current = item ?: return
        // Every caller has just set a transcode track, which only a transcode can carry.
        launchUi { retryPrepareAfterError(current, player?.currentPosition ?: lastReportedMs) }
    }

    /** Releases the player; [final] also tells Emby that playback stopped, and gives that report. */
    fun releasePlayer(final: Boolean): Job? {
        val exo = player ?: return null
        // The report must be made before release, because report reads the position from the
        // player and returns null once it is gone.
        val stop = if (final && reportedStart) report(Event.STOP) else null
        exo.release()
        player = null
        trackSelector = null
        return stop
    }

    fun showError(e: AppError) {
        // An expired session leaves the player for login instead of offering Retry.
        if (e is AppError.Unauthorized) return goToLogin(e.message)
        b.buffering.visibility = View.GONE
        b.errorText.text = e.message ?: getString(R.string.player_error_generic)
        b.errorPanel.visibility = View.VISIBLE
        // Focus moves to Retry so the remote can act at once; dispatchKeyEvent leaves keys alone
        // while this panel shows.
        b.btnRetry.requestFocus()
    }

    private fun report(event: Event): Job? {
        // Nothing is reported before a plan and a player both exist.
        val p = plan ?: return null
        val exo = player ?: return null
        val r = PlaybackReport(
            itemId, p.mediaSourceId, p.playSessionId, exo.currentPosition, !exo.playWhenReady,
            p.method.name, transcodeAudioIndex, transcodeSubtitleIndex,
        )
        lastReportedMs = r.positionMs
        // Launched in the reports scope, so the report is not cancelled when the screen closes.
        return reports.launch { reportPlaybackEvent(event, api, r) }
    }

    private fun ended() {
        report(Event.STOP)
        // Cleared after STOP, so a seek back and play again starts a fresh START, PROGRESS and
        // STOP cycle.
        reportedStart = false
        showControls(false)
        // With no next episode the ended screen keeps its title and controls only.
        val n = next ?: return
        b.playerSubtitle.text = listOfNotNull(getString(R.string.player_up_next), n.episodeCode, n.name).joinToString(" · ")
        b.btnNext.requestFocus()
    }

    /** The episode after [ep] in its series. */
    private suspend fun nextEpisode(userId: String, ep: EmbyItem): EmbyItem? {
        val list = api.episodes(userId, ep.seriesId ?: return null, null).items
        // The series list is searched for this episode; the last one, or one not found, gives
        // null.
        val i = list.indexOfFirst { it.id == ep.id }
        return if (i < 0) null else list.getOrNull(i + 1)
    }

    private fun playNext() {
        val n = next ?: return
        // The finished title gets its STOP report before the next loads.
        releasePlayer(true)
        itemId = n.id
        // -1 resumes the next episode from its saved position, if any.
        startMs = -1L
        next = null
        // Cleared so askRememberedTracks runs again for the new title's own streams.
        transcodeAudioIndex = null
        transcodeSubtitleIndex = null
        load(startMs)
    }

    // --- controls ----------------------------------------------------------------

    fun showControls(focus: Boolean) {
        b.controls.visibility = View.VISIBLE
        if (focus) b.btnPlayPause.requestFocus()
        // Hidden later only if playback is still running when the timer fires.
        scheduleHide()
    }

    fun scheduleHide() {
        cancelHide()
        handler.postDelayed(hide, HIDE_MS)
    }

    fun cancelHide() = handler.removeCallbacks(hide)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key presses are handled here; releases, and every key while the error panel shows,
        // take the default path.
        if (event.action != KeyEvent.ACTION_DOWN || b.errorPanel.visibility == View.VISIBLE) {
            return super.dispatchKeyEvent(event)
        }
        val hidden = b.controls.visibility != View.VISIBLE
        // Any key while the controls show restarts their five-second hide timer.
        if (!hidden) scheduleHide()
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlay()
            KeyEvent.KEYCODE_MEDIA_REWIND -> seekBy(-REWIND_MS)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekBy(FORWARD_MS)
            // While the controls are hidden the remote drives playback; shown, it moves between them.
            else -> if (!hidden) return super.dispatchKeyEvent(event) else when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> togglePlay()
                KeyEvent.KEYCODE_DPAD_LEFT -> seekBy(-REWIND_MS)
                KeyEvent.KEYCODE_DPAD_RIGHT -> seekBy(FORWARD_MS)
                // Up or Down brings the controls up with focus on Play/Pause.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> showControls(true)
                else -> return super.dispatchKeyEvent(event)
            }
        }
        // Keys handled above are consumed so focus does not also move.
        return true
    }

    private fun togglePlay() {
        val exo = player ?: return
        // A viewer in a room cannot toggle; mayControl shows the host-only toast instead.
        if (mayControl()) exo.playWhenReady = !exo.playWhenReady
    }

    private fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        if (!mayControl()) return
        // An unknown duration is negative, so the seek then has no upper bound.
        val end = exo.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        // At 5_000 ms a rewind of 10_000 would give -5_000, held at 0; near the end a forward
        // stops at the duration.
        val to = (exo.currentPosition + deltaMs).coerceIn(0, end)
        exo.seekTo(to)
        val label = getString(if (deltaMs < 0) R.string.player_rewind else R.string.player_forward)
        b.seekToast.text = "$label  ·  ${Ticks.formatClock(to)}"
        b.seekToast.visibility = View.VISIBLE
        handler.removeCallbacks(hideSeekToast)
        // Each seek restarts the 1.5 s timer, so quick repeated seeks keep the toast up.
        handler.postDelayed(hideSeekToast, 1_500L)
    }

    /** In a room only the host plays, pauses and seeks. */
    private fun mayControl(): Boolean {
        // The decision is RoomSync's; outside a room it is expected to allow control.
        if (RoomSync.canControlPlayback(room, app.session.cloud()?.userId)) return true
        Ui.toast(this, getString(R.string.room_only_host))
        return false
    }

    private fun renderPosition() {
        val exo = player ?: return
        // An unknown duration is negative and shows as 0 here.
        val dur = exo.duration.coerceAtLeast(0)
        b.position.text = Ticks.formatClock(exo.currentPosition)
        b.duration.text = Ticks.formatClock(dur)
        // The seek bar works in whole seconds: 125_400 ms gives 125.
        b.seekBar.max = (dur / 1_000).toInt()
        b.seekBar.progress = (exo.currentPosition / 1_000).toInt()
    }

    private fun renderPlayPause() {
        // Shows the intended state, so a buffering player that will play shows Pause.
        val playing = player?.playWhenReady == true
        b.btnPlayPause.setText(if (playing) R.string.player_pause else R.string.player_play)
        b.btnPlayPause.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (playing) R.drawable.ic_pause else R.drawable.ic_play, 0, 0, 0,
        )
    }

    private fun renderStreamInfo() {
        val p = plan ?: return
        // 720 lines or more counts as HD: 1080 does, 576 does not.
        val hd = (player?.videoSize?.height ?: 0) >= 720
        b.streamInfo.text = listOfNotNull(
            getString(if (p.method == PlayMethod.DirectPlay) R.string.player_method_direct else R.string.player_method_transcode),
            if (hd) getString(R.string.player_hd) else null,
        ).joinToString(" · ")
    }

    // --- watch room --------------------------------------------------------------

    fun isRoomHost(): Boolean = room?.hostId != null && room?.hostId == app.session.cloud()?.userId

    /** The host's play, pause and seek become the room's state. */
    private fun publish() {
        // Viewers and rooms-less playback never publish; only the host's own changes do.
        val exo = player ?: return
        if (room == null || !isRoomHost()) return
        // Position and play state are read now, not when the job runs, so each job carries the
        // state of its own change.
        val pos = exo.currentPosition
        val playing = exo.playWhenReady
        // One after another, each on the room the last one left, so a later state never loses
        // the race to an earlier one.
        val before = publishJob
        publishJob = launchUi {
            before?.join()
            // The room is read when the job runs, so it publishes on the room left by the job
            // before.
            publishRoomState(app.cloud, room ?: return@launchUi, pos, playing)
        }
    }

    /** Reads the room: a viewer follows it, and the status line and the chat ticker catch up. */
    private fun pollRoom() {
        val id = roomId ?: return
        // A poll still running causes this one to be skipped rather than queued.
        if (pollJob?.isActive == true) return
        pollJob = launchUi {
            // A failed read is ignored, leaving the last room and status until the next poll.
            val r = runCatching { app.cloud.room(id) }.getOrNull() ?: return@launchUi
            room = r
            // The host never follows, and nobody follows an ended room; the status line still
            // updates.
            if (!isRoomHost() && !r.isEnded) follow(id, r)
            renderRoomStatus()
            // Only even ticks reach a poll, so this sends a heartbeat about every 30 seconds; a
            // failure is ignored.
            if (ticks % 30 == 0) runCatching { app.cloud.heartbeat(id) }
            runCatching { showNewMessages(id) }
        }
    }

    /**
     * Turns the room state and this player's position and play state into one action and applies
     * it.
     */
    private suspend fun follow(id: String, r: WatchRoom) {
        val exo = player ?: return
        val action = RoomSync.decide(r, ViewerState(exo.currentPosition, exo.playWhenReady))
        sync = action
        // Drops any shared start scheduled by an earlier poll before acting on the new decision.
        handler.removeCallbacks(startTogether)
        when (action) {
            is SyncAction.Play -> {
                action.seekToMs?.let { exo.seekTo(it) }
                // Play may correct by seeking and by speed; a speed other than 1 lets a viewer
                // drift back in step.
                exo.setPlaybackSpeed(action.speed)
                exo.playWhenReady = true
            }
            is SyncAction.Paused -> settle(exo, action.seekToMs)
            is SyncAction.WaitForStart -> {
                settle(exo, action.seekToMs)
                // A start time already past gives a negative delay, which the handler runs without
                // waiting.
                handler.postDelayed(startTogether, action.startAtMs - System.currentTimeMillis())
            }
            is SyncAction.Hold -> {
                settle(exo, action.seekToMs)
                // Hold pauses the viewer at the target and reports how ready it is to start from
                // there.
                reportPrep(id, r, exo, action.targetMs)
            }
        }
    }

    private fun settle(exo: ExoPlayer, seekToMs: Long?) {
        // Pauses, resets the speed and seeks if asked, so a viewer waits at the agreed place.
        exo.playWhenReady = false
        exo.setPlaybackSpeed(1f)
        seekToMs?.let { exo.seekTo(it) }
    }

    /** While the room holds, tells it how far this viewer's player is, once per change. */
    private suspend fun reportPrep(id: String, r: WatchRoom, exo: ExoPlayer, targetMs: Long) {
        val state = if (exo.playbackState == Player.STATE_READY) "ready" else "buffering"
        // Each prep generation, transition version and ready/buffering state is sent once; a
        // repeat of the same key is skipped.
        val key = "${r.prepGeneration}/${r.transitionVersion}/$state"
        if (key == prepSent) return
        // Seconds buffered ahead: 45_000 ms buffered at 40_000 ms played gives 5.0.
        val buffered = (exo.bufferedPosition - exo.currentPosition).coerceAtLeast(0) / 1_000.0
        val target = targetMs / 1_000.0
        runCatching {
            // Each call runs only if the room carries its number; either may be skipped.
            r.prepGeneration?.let { app.cloud.reportPrep(id, it, state, buffered, target) }
            r.transitionVersion?.let { app.cloud.acknowledgeTransition(id, it, state, target, buffered) }
            // Recorded only after both calls succeed, so a failure is retried on the next poll.
            prepSent = key
        }
    }

    /**
     * Called on every poll: the host sees one line, and a viewer sees one based on the last sync
     * action.
     */
    fun renderRoomStatus() {
        val r = room ?: return
        b.roomStatus.setText(
            when {
                r.isEnded -> R.string.room_host_left
                isRoomHost() -> R.string.room_sync_host
                else -> when (val a = sync) {
                    is SyncAction.Play ->
                        if (a.seekToMs != null || a.speed != 1f) R.string.room_sync_catching_up else R.string.room_sync_in_sync
                    is SyncAction.Paused -> R.string.room_sync_viewer_paused
                    is SyncAction.Hold, is SyncAction.WaitForStart, null -> R.string.room_sync_waiting
                }
            },
        )
    }

    /** New chat lines go to the ticker; what was said before the player opened is not replayed. */
    private suspend fun showNewMessages(id: String) {
        // Reads the latest 20 messages on every poll; the baseline and comparison are
        // RoomTicker's.
        val msgs = app.cloud.messages(id, 20)
        val known = seen
        seen = known.orEmpty() + RoomTicker.baseline(msgs)
        // The first read only fills the seen set, so chat from before the player opened is
        // skipped.
        if (known == null) return
        val fresh = RoomTicker.newMessages(known, msgs)
        val unnamed = fresh.map { it.userId }.filter { it !in names }
        // Only unknown senders are looked up, and a failed lookup leaves them unnamed in the line.
        if (unnamed.isNotEmpty()) names += runCatching { app.cloud.displayNames(unnamed) }.getOrDefault(emptyMap())
        fresh.forEach { tickerLines += RoomTicker.line(names[it.userId], it.body) }
        // Drops the oldest queued lines when chat comes faster than the ticker shows it.
        while (tickerLines.size > RoomTicker.MAX_QUEUE) tickerLines.removeFirst()
        // Starts the rotation only if it is idle; a running rotation picks new lines up as it
        // goes.
        if (b.ticker.visibility != View.VISIBLE) nextTicker.run()
    }

    private fun quickMessage() {
        val id = roomId ?: return
        // Keeps the controls up while the dialog is open; dismissing it schedules the hide again.
        cancelHide()
        val presets = QuickMessages.PRESETS
        // Each preset's label is the string room_quick_<key>.
        val labels = presets.map { getString(resources.getIdentifier("room_quick_${it.key}", "string", packageName)) }
        Ui.choose(this, getString(R.string.player_together), labels) { i ->
            launchUi {
                // The label text itself is sent, with the preset's kind; a failure only shows a
                // toast.
                runCatching { app.cloud.sendMessage(id, labels[i], presets[i].kind) }
                    .onFailure { Ui.toast(this@PlayerActivity, getString(R.string.player_together_failed)) }
            }
        }.setOnDismissListener { scheduleHide() }
    }

    companion object {
        const val EXTRA_ITEM = "item_id"
        const val EXTRA_START = "start_ms"
        const val EXTRA_ROOM = "room_id"
        /**
         * Controls hide five seconds after the last key or play start.
         */
        private const val HIDE_MS = 5_000L
        private const val REWIND_MS = 10_000L
        private const val FORWARD_MS = 30_000L
        private const val TICKER_MS = 6_000L
        /**
         * Upper bound on how long finish holds the screen for the stop report.
         */
        private const val STOP_WAIT_MS = 2_000L

        /** Plays [itemId] from [startMs]: -1 resumes from the saved position, 0 starts at the beginning. */
        fun intent(ctx: Context, itemId: String, startMs: Long): Intent =
            Intent(ctx, PlayerActivity::class.java).putExtra(EXTRA_ITEM, itemId).putExtra(EXTRA_START, startMs)

        /** Plays [itemId] in the watch room [roomId], in step with its host. */
        fun room(ctx: Context, itemId: String, roomId: String): Intent =
            Intent(ctx, PlayerActivity::class.java).putExtra(EXTRA_ITEM, itemId).putExtra(EXTRA_ROOM, roomId)
    }
}
