package vip.dnamedia.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.Locale
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.RoomVisibility
import vip.dnamedia.tv.core.Ticks
import vip.dnamedia.tv.databinding.ActivityDetailsBinding
import vip.dnamedia.tv.player.PlayerActivity

/**
 * Details page for a film, series or episode: metadata, playback actions,
 * saved-list toggles, watch-together, and a season/episode browser for series.
 */
class DetailsActivity : BaseActivity() {

    private lateinit var binding: ActivityDetailsBinding
    private lateinit var state: StateView
    private val seasonsAdapter = SeasonAdapter()
    private lateinit var episodesAdapter: CardAdapter

    private var item: EmbyItem? = null
    private var nextUp: EmbyItem? = null
    private var firstEpisode: EmbyItem? = null
    private var seasons: List<EmbyItem> = emptyList()
    private var selectedSeasonId: String? = null
    // Saved state of the item in the cloud watchlist and favorites.
    private var inList = false
    private var isFavorite = false
    // Guards against overlapping account requests.
    private var accountBusy = false
    private var loadedOnce = false
    /** Set when loadAccountState finds no account, so a refresh's play hint keeps the notice. */
    private var needsAccount = false

    /**
     * Set when this activity was opened by the room "pick" flow — then the play
     * button sets the room's topic rather than playing locally.
     */
    private val pickRoomId by lazy { intent.getStringExtra(EXTRA_PICK_ROOM) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)

        // Tapping an episode card resumes it.
        episodesAdapter = CardAdapter(api.images, CardKind.WIDE, { play(it, resume = true) })
        binding.episodes.adapter = episodesAdapter
        binding.seasons.adapter = seasonsAdapter

        // Rows start aligned with their own start padding instead of
        // centring the focused card.
        binding.episodes.alignToStart(binding.episodes.paddingStart)
        // A fixed row height covers the wide card plus its label line.
        binding.episodes.fixRowHeight(
            resources.getDimensionPixelSize(R.dimen.card_wide_height) +
                resources.getDimensionPixelSize(R.dimen.card_label_height),
        )
        binding.seasons.alignToStart(binding.seasons.paddingStart)
        binding.seasons.fixRowHeight(resources.getDimensionPixelSize(R.dimen.nav_item_height))

        binding.listButton.setOnClickListener { toggleSaved("watchlist") }
        binding.favoriteButton.setOnClickListener { toggleSaved("favorites") }
        binding.togetherButton.setOnClickListener { watchTogether() }

        load()
    }

    override fun onResume() {
        super.onResume()
        // onCreate already loads, so only later resumes refresh, quietly. This picks up progress
        // changed in the player.
        if (loadedOnce) load(quiet = true)
    }

    private fun load(quiet: Boolean = false) {
        val s = requireSession() ?: return
        // Without an item id there is nothing to show, so the activity closes.
        val id = intent.getStringExtra(EXTRA_ID) ?: return finish()

        // A quiet refresh does not show the spinner over content already on
        // screen, and its errors are not reported.
        if (!quiet) state.showLoading()
        launchUi {
            try {
                val fetched = api.item(s.userId, id)
                item = fetched
                bind(fetched)
                // keepSeason follows quiet, so a refresh does not jump back to the next-up season.
                if (fetched.isSeries) loadSeries(fetched, keepSeason = quiet)
                state.hide()
                loadedOnce = true
                if (!quiet) {
                    // Posted so focus is requested after the new content is laid out.
                    binding.playButton.post { binding.playButton.requestFocus() }
                    // Account state loads only on a full load. A quiet refresh leaves the buttons
                    // as they were.
                    loadAccountState(fetched)
                }
            } catch (t: Throwable) {
                // Retry repeats a full, non-quiet load.
                if (!quiet) handleError(t, state) { load() }
            }
        }
    }

    private fun bind(item: EmbyItem) {
        // Eyebrow above the title: series name and episode code for episodes,
        // otherwise a series or film label.
        binding.seriesLabel.text = when {
            // listOfNotNull drops a missing series name or episode code, so no stray separator is
            // left.
            item.isEpisode -> listOfNotNull(item.seriesName?.uppercase(), item.episodeCode)
                .joinToString("  ·  ")
            item.isSeries -> getString(R.string.details_eyebrow_series)
            else -> getString(R.string.details_eyebrow_film)
        }
        binding.title.text = item.name

        // Meta line: year, rating, runtime, score, series status, genres, HD.
        val metaFields = buildList {
            item.productionYear?.let { add(it.toString()) }
            item.officialRating?.let { add(it) }
            Ticks.formatRuntime(item.runTimeTicks)?.let { add(it) }
            // Locale.US keeps the decimal point a dot on every device. For example, 7.46 becomes
            // "7.5".
            item.communityRating?.let { add(getString(R.string.details_rating, "%.1f".format(Locale.US, it))) }
            if (item.isSeries) item.status?.let { st ->
                add(if (st.equals("Continuing", ignoreCase = true))
                    getString(R.string.details_series_status_continuing)
                else getString(R.string.details_series_status_ended))
            }
            // At most three genres fit on the meta line.
            if (item.genres.isNotEmpty()) add(item.genres.take(3).joinToString(", "))
            val stream = item.mediaSources.firstOrNull()?.videoStream
            // A missing stream or height counts as 0, so it never earns the HD tag. 720 and above
            // do.
            if ((stream?.height ?: 0) >= 720) add(getString(R.string.player_hd))
        }
        binding.meta.text = metaFields.joinToString("  ·  ")

        // Tagline, when the item has one.
        val tagline = item.taglines.firstOrNull()
        if (tagline != null) {
            binding.tagline.text = tagline
            binding.tagline.visibility = View.VISIBLE
        } else {
            binding.tagline.visibility = View.GONE
        }

        // Synopsis, with a placeholder when the overview is missing or blank.
        val synopsis = item.overview?.takeIf { it.isNotBlank() }
            ?: getString(R.string.details_no_overview)
        binding.overview.text = synopsis
        binding.synopsis.text = synopsis
        // The full synopsis block only adds value when the inline overview was
        // actually clipped — for short copy it would just repeat it.
        binding.overview.post {
            // Layout is null until the view is measured, hence the post. An ellipsis count above
            // zero on the last line means the text was cut.
            val layout = binding.overview.layout
            val clipped = layout != null && layout.lineCount > 0 &&
                layout.getEllipsisCount(layout.lineCount - 1) > 0
            binding.synopsisBlock.visibility = if (clipped) View.VISIBLE else View.GONE
        }

        // Backdrop, cross-faded in.
        api.images.backdrop(item)?.let {
            binding.backdrop.load(it) { crossfade(200) }
        }

        // Poster, or cleared when the item has none.
        api.images.poster(item, 400)?.let {
            binding.poster.load(it)
        } ?: binding.poster.setImageDrawable(null)

        // Facts column.
        binding.facts.removeAllViews()
        bindFact("Genres", item.genres.takeIf { it.isNotEmpty() }?.joinToString(", "))
        bindFact("Runtime", Ticks.formatRuntime(item.runTimeTicks))
        bindFact("Rating", item.officialRating)
        bindFact("Year", item.productionYear?.toString())
        // Play hint: container, codec and resolution of the first media source.
        val source = item.mediaSources.firstOrNull()
        val video = source?.videoStream
        val hintParts = mutableListOf<String>()
        if (source != null && video != null) {
            val container = source.container?.uppercase()
            val codec = video.codec?.uppercase()
            // A height of 1080 gives "1080p".
            val res = video.height?.let { "${it}p" }
            // For example, "MKV · H264 · 1080p". Missing parts are left out.
            hintParts.add(listOfNotNull(container, codec, res).joinToString(" · "))
        }

        if (item.isSeries) {
            binding.seriesSection.visibility = View.VISIBLE
            binding.playButton.text = getString(R.string.details_play)
            binding.secondaryButton.visibility = View.GONE
            binding.playButton.setOnClickListener { playSeries() }
        } else {
            binding.seriesSection.visibility = View.GONE
            val resume = item.resumePositionMs
            if (resume != null) {
                binding.playButton.text = getString(R.string.details_resume)
                // Inserted at index 0 so the resume position leads the hint, ahead of the
                // technical line.
                hintParts.add(0, getString(R.string.details_resume_from, Ticks.formatClock(resume)))
                binding.secondaryButton.visibility = View.VISIBLE
                binding.secondaryButton.text = getString(R.string.details_play_from_start)
                binding.secondaryButton.setOnClickListener { play(item, resume = false) }
            } else {
                binding.playButton.text = getString(R.string.details_play)
                binding.secondaryButton.visibility = View.GONE
            }
            binding.playButton.setOnClickListener { play(item, resume = true) }
        }
        // loadAccountState may later append the account notice to this text; a refresh keeps it.
        if (needsAccount) hintParts.add(getString(R.string.details_needs_account))
        binding.playHint.text = hintParts.joinToString("  ·  ")

        // "Pick" flow rewrites the button copy and hides the watch-together
        // button — selecting a topic is not the same as starting a room.
        if (pickRoomId != null) {
            binding.playButton.text = getString(R.string.room_pick)
            binding.togetherButton.visibility = View.GONE
        }
    }

    /**
     * Adds one fact to the facts column: an uppercase dim label over the
     * value. Blank values are skipped.
     */
    private fun bindFact(label: String, value: String?) {
        if (value.isNullOrBlank()) return
        binding.facts.addView(TextView(this).apply {
            text = label.uppercase()
            setTextColor(getColor(R.color.dna_text_dim))
            textSize = 12f
            letterSpacing = 0.2f
            // The first fact gets no top gap. Padding values here are raw pixels.
            setPadding(0, if (binding.facts.childCount == 0) 0 else 14, 0, 0)
        })
        binding.facts.addView(TextView(this).apply {
            text = value
            setTextColor(getColor(R.color.dna_text))
            textSize = 16f
            setPadding(0, 4, 0, 0)
        })
    }

    /**
     * Enables the account buttons when an account is available and loads the
     * item's saved state; otherwise notes in the play hint that an account is
     * needed.
     */
    private fun loadAccountState(item: EmbyItem) {
        launchUi {
            val available = app.ensureAccount()
            binding.listButton.isEnabled = available
            binding.favoriteButton.isEnabled = available
            binding.togetherButton.isEnabled = available
            needsAccount = !available
            if (!available) {
                binding.playHint.text = listOf(
                    binding.playHint.text.toString(),
                    getString(R.string.details_needs_account),
                ).filter { it.isNotBlank() }.joinToString("  ·  ")
                return@launchUi
            }

            // Lookups are best-effort: a failure shows the item as not saved.
            inList = runCatching { app.cloud.isSaved("watchlist", item.id) }.getOrDefault(false)
            isFavorite = runCatching { app.cloud.isSaved("favorites", item.id) }.getOrDefault(false)
            renderSaved()
        }
    }

    /** Reflects the saved state in the list and favorite buttons. */
    private fun renderSaved() {
        binding.listButton.text = getString(
            if (inList) R.string.details_in_my_list else R.string.details_my_list,
        )
        binding.listButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (inList) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark, 0, 0, 0,
        )
        binding.favoriteButton.text = getString(
            if (isFavorite) R.string.details_favorited else R.string.details_favorite,
        )
        binding.favoriteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart, 0, 0, 0,
        )
    }

    private fun toggleSaved(table: String) {
        val current = item ?: return
        // This flag is shared with watchTogether, so one account request at a time runs across
        // both the saved toggles and room creation.
        if (accountBusy) return
        accountBusy = true
        launchUi {
            try {
                if (!app.ensureAccount()) throw AppError.Unauthorized()
                // Current saved state decides the action: a saved item is removed, an unsaved one
                // is saved.
                val saved = if (table == "watchlist") inList else isFavorite
                if (saved) {
                    app.cloud.unsave(table, current.id)
                } else {
                    app.cloud.save(table, current, api.images.poster(current, 400))
                }
                // The flag flips only after the cloud call succeeds. On failure the buttons keep
                // their previous state.
                if (table == "watchlist") inList = !saved else isFavorite = !saved
                renderSaved()
            } catch (t: Throwable) {
                binding.playHint.text = AppError.from(t).message
            } finally {
                // Clearing in finally keeps the buttons usable after an error.
                accountBusy = false
            }
        }
    }

    /**
     * Asks whether the room should be public or private, then creates it.
     */
    private fun watchTogether() {
        if (item == null || accountBusy) return
        val choices = arrayOf<CharSequence>(
            getString(R.string.together_visibility_public),
            getString(R.string.together_visibility_private),
        )
        AlertDialog.Builder(this, R.style.DnaDialog)
            .setTitle(R.string.together_visibility_title)
            .setSingleChoiceItems(choices, -1) { dialog, which ->
                dialog.dismiss()
                // The index follows the order of choices: 0 is public, 1 is private.
                val visibility = if (which == 0) RoomVisibility.PUBLIC else RoomVisibility.PRIVATE
                watchTogether(visibility)
            }
            .show()
    }

    /**
     * Creates a room watching this title and opens it. Re-entry is blocked
     * while a request is in flight.
     */
    private fun watchTogether(visibility: RoomVisibility) {
        val current = item ?: return
        // Check again here, because another request may have started while the dialog was open.
        if (accountBusy) return
        accountBusy = true
        binding.togetherButton.text = getString(R.string.details_opening_room)
        launchUi {
            try {
                if (!app.ensureAccount()) throw AppError.Unauthorized()
                // For a series, open on the episode that is up next; for a film,
                // the film itself.
                val target = if (current.isSeries) nextUp ?: firstEpisode ?: episodesAdapter.item(0)
                ?: current else current
                val room = app.cloud.createRoom(
                    target,
                    api.images.poster(target, 400),
                    api.images.backdrop(target),
                    visibility,
                )
                // The room may have been created without being public even
                // though public was asked for — tell the owner.
                if (visibility == RoomVisibility.PUBLIC && !room.isPublic) {
                    binding.playHint.text = getString(R.string.together_public_unavailable)
                }
                startActivity(RoomActivity.intent(this@DetailsActivity, room.id))
            } catch (t: Throwable) {
                binding.playHint.text =
                    if (AppError.from(t) is AppError.Unauthorized) getString(R.string.details_needs_account)
                    else getString(R.string.details_room_failed)
            } finally {
                accountBusy = false
                // The label is restored in finally whether creation succeeded or failed.
                binding.togetherButton.text = getString(R.string.details_watch_together)
            }
        }
    }

    private suspend fun loadSeries(series: EmbyItem, keepSeason: Boolean) {
        val s = session ?: return
        // Series extras are best-effort. A failed next-up gives null and failed seasons give an
        // empty list, so the page still renders.
        nextUp = runCatching { api.nextUp(s.userId, 1, series.id).items.firstOrNull() }.getOrNull()
        seasons = runCatching { api.seasons(s.userId, series.id).items }.getOrDefault(emptyList())
        seasonsAdapter.submit(seasons)

        // Keep the current season on a refresh, otherwise open the next-up
        // episode's season; fall back to the first season.
        val wanted = if (keepSeason) selectedSeasonId else nextUp?.seasonId
        val target = seasons.firstOrNull { it.id == wanted } ?: seasons.firstOrNull()
        selectSeason(target?.id, scrollChip = true)

        // Lead with the smart action: pick up where the viewer left off.
        if (pickRoomId == null && nextUp != null) binding.playButton.text = getString(R.string.details_play_next)
    }

    private fun selectSeason(seasonId: String?, scrollChip: Boolean) {
        val s = session ?: return
        selectedSeasonId = seasonId
        seasonsAdapter.selected = seasonId
        if (scrollChip) {
            val index = seasons.indexOfFirst { it.id == seasonId }
            if (index >= 0) binding.seasons.setSelectedPosition(index)
        }

        // Clear the previous season's episodes first so they never show under the newly selected
        // chip while the request runs.
        binding.episodesEmpty.visibility = View.GONE
        binding.episodesProgress.visibility = View.VISIBLE
        episodesAdapter.submit(emptyList())
        // The new season id is recorded before the request, so responses for older seasons can be
        // recognised as stale.
        val currentSeries = item ?: return

        launchUi {
            try {
                val episodes = api.episodes(s.userId, currentSeries.id, seasonId).items
                // Guard against the user moving to another season while the
                // previous request was still in flight.
                if (seasonId != selectedSeasonId) return@launchUi
                // Only the first episode list that loads sets this. That list may be the next-up
                // season rather than season one, and later season switches never change it.
                if (firstEpisode == null) firstEpisode = episodes.firstOrNull()
                episodesAdapter.submit(episodes)
                binding.episodesEmpty.visibility = if (episodes.isEmpty()) View.VISIBLE else View.GONE
            } catch (t: Throwable) {
                if (seasonId == selectedSeasonId) binding.episodesEmpty.visibility = View.VISIBLE
            } finally {
                // An older season's request leaves the spinner to the current season's request.
                if (seasonId == selectedSeasonId) binding.episodesProgress.visibility = View.GONE
            }
        }
    }

    private fun playSeries() {
        val target = nextUp ?: firstEpisode ?: episodesAdapter.item(0)
        if (target != null) {
            play(target, resume = true)
        } else {
            // No episode known yet — fetch the series' first episode and play it.
            launchUi {
                val s = session ?: return@launchUi
                val series = item ?: return@launchUi
                val first = runCatching { api.episodes(s.userId, series.id, null).items.firstOrNull() }.getOrNull()
                // If no first episode is found, the empty notice is shown instead of playing.
                if (first != null) play(first, resume = true) else binding.episodesEmpty.visibility = View.VISIBLE
            }
        }
    }

    /** Plays the item; a start position of -1 asks the player to resume. */
    private fun play(target: EmbyItem, resume: Boolean) {
        // A non-null pick id means every play path, including episode cards, publishes to the room
        // instead of starting the player.
        pickRoomId?.let { roomId ->
            // Opened by a room owner choosing what to watch — set the topic and
            // return to the room, rather than starting playback here.
            launchUi {
                try {
                    if (!app.ensureAccount()) throw AppError.Unauthorized()
                    val room = app.cloud.room(roomId) ?: throw AppError.NotFound()
                    app.cloud.publishState(
                        room,
                        0.0,
                        false,
                        target,
                        api.images.poster(target, 400),
                        api.images.backdrop(target),
                    )
                    returnToRoom(roomId)
                } catch (t: Throwable) {
                    binding.playHint.text = AppError.from(t).message
                }
            }
            return
        }
        startActivity(
            PlayerActivity.intent(this, target.id, if (resume) -1L else 0L),
        )
    }

    /** Chip for a season. Selection flips on focus — the panel follows the cursor. */
    private inner class SeasonAdapter : RecyclerView.Adapter<SeasonAdapter.Holder>() {

        private val items = mutableListOf<EmbyItem>()
        var selected: String? = null
            set(value) {
                field = value
                // A full rebind redraws every chip, so only the newly selected one shows as
                // selected.
                notifyDataSetChanged()
            }

        fun submit(value: List<EmbyItem>) {
            items.clear()
            items.addAll(value)
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season_chip, parent, false)
            return Holder(view as TextView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val season = items[position]
            // A blank name falls back to the index number, or the position plus one. For example,
            // position 0 with no index gives "Season 1".
            holder.chip.text = season.name.takeIf { it.isNotBlank() } ?: "Season ${season.indexNumber ?: position + 1}"
            holder.chip.isSelected = season.id == selected
            // scrollChip is false because the chip is already where the user clicked or focused.
            holder.chip.setOnClickListener { selectSeason(season.id, scrollChip = false) }
            holder.chip.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && season.id != selected) selectSeason(season.id, scrollChip = false)
            }
        }

        inner class Holder(val chip: TextView) : RecyclerView.ViewHolder(chip)
    }

    companion object {
        private const val EXTRA_ID = "item_id"
        private const val EXTRA_PICK_ROOM = "pick_room"

        fun intent(ctx: Context, itemId: String, pickRoomId: String? = null): Intent =
            Intent(ctx, DetailsActivity::class.java).putExtra(EXTRA_ID, itemId).apply {
                // The extra is added only when given, so pickRoomId stays null for normal opens.
                if (pickRoomId != null) putExtra(EXTRA_PICK_ROOM, pickRoomId)
            }
    }
}
