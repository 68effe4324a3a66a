package vip.dnamedia.tv.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView
import coil.load
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeComposer
import vip.dnamedia.tv.core.HomeRow
import vip.dnamedia.tv.core.RailStyle
import vip.dnamedia.tv.core.Service
import vip.dnamedia.tv.core.Ticks
import vip.dnamedia.tv.databinding.ActivityHomeBinding
import vip.dnamedia.tv.ext.AccountGuard

/**
 * Home: a hero updated on card focus, then a rail per composed [HomeRow], each
 * rendered with the adapter its [RailStyle] asks for (see [RowsAdapter]).
 * Loading lives in [HomeLoader].
 */
class HomeActivity : BaseActivity() {

    private lateinit var binding: ActivityHomeBinding
    private lateinit var state: StateView
    private lateinit var nav: NavBar
    private val rowsAdapter = RowsAdapter()

    // The rows currently on screen.
    private var rows: List<HomeRow> = emptyList()

    // Kept for quiet refreshes: the rails are recomposed from these.
    private var views: List<EmbyItem> = emptyList()
    private var services: List<Service> = emptyList()

    // Set when the activity is paused, so the rails are recomposed on return.
    private var needsRefresh = false

    /**
     * Never cleared, so showing the same item twice draws it once.
     */
    private var heroItemId: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private var heroPending: Runnable? = null
    /**
     * Starts true, so selecting the first row at launch changes nothing.
     */
    private var heroShown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        state = StateView(binding.state.root)
        nav = NavBar(this, binding.nav, NavDest.HOME).also { it.contentView(binding.rows) }

        binding.rows.adapter = rowsAdapter
        binding.rows.setItemViewCacheSize(4)
        // Pin the focused row to the top padding.
        binding.rows.alignToStart(binding.rows.paddingTop)
        binding.rows.setOnChildViewHolderSelectedListener(object :
            OnChildViewHolderSelectedListener() {
            // position is -1 when nothing is selected, and that counts as the top.
            override fun onChildViewHolderSelected(
                parent: RecyclerView,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int,
            ) {
                // The hero text is only shown while the first row is focused.
                setHeroShown(position <= 0)
            }
        })

        load()
    }

    override fun onResume() {
        super.onResume()
        // Only once the first load has put rows on screen.
        if (needsRefresh && rows.isNotEmpty()) {
            needsRefresh = false
            refreshQuietly()
        }
    }

    override fun onPause() { super.onPause(); needsRefresh = true }

    private fun load() {
        val s = requireSession() ?: return
        state.showLoading()
        launchUi {
            try {
                // Take a prefetch that may already be running; if it failed,
                // load the home data here instead.
                val data = app.takeHomePreload()?.let { deferred ->
                    runCatching { deferred.await() }.getOrNull()
                } ?: HomeLoader.load(app, s.userId)
                show(data)
            } catch (t: Throwable) {
                handleError(t, state, retry = { load() }, null)
            }
        }
    }

    private fun show(data: HomeData) {
        // From here on only the filtered data is stored and shown.
        val data = AccountGuard.personalHome(this, data)
        views = data.views
        services = data.services
        rows = data.rows

        render(rows)
        data.hero?.let { showHero(it) }
        state.hide()

        // The empty state reuses the error view with a retry. Focus goes to the nav bar because
        // there is no row to focus.
        if (rows.isEmpty()) {
            state.showError(
                getString(R.string.home_empty) + "\n" + getString(R.string.home_empty_body),
                { load() },
                null,
            )
            nav.focusCurrent()
        } else {
            // Posted so focus is requested after the new rows have been laid out.
            binding.rows.post { binding.rows.requestFocus() }
        }
    }

    /**
     * Recomposes the rails in the background when the user returns, so new
     * library content appears without relaunching the app. Failures are ignored.
     */
    private fun refreshQuietly() {
        // With no session the refresh is skipped without notice.
        val s = session ?: return
        launchUi {
            // Any failure keeps the rows already on screen. The pair's halves are passed to the
            // composer in its argument order.
            val accountConfigs = runCatching { HomeLoader.accountConfigs(app) }.getOrNull() ?: return@launchUi
            val fresh = runCatching {
                HomeComposer.compose(
                    api,
                    s.userId,
                    views,
                    accountConfigs.first,
                    services,
                    accountConfigs.second,
                )
            }.getOrNull() ?: return@launchUi

            // Adapter errors during the swap are swallowed as well.
            runCatching {
                // Same keys in the same order means every row keeps its position and style. Any
                // other change rebinds all rows, which resets each row's card cursor.
                if (fresh.map { it.key } == rows.map { it.key }) {
                    // Same shape: update cards in place, leave focus where it is.
                    rows = fresh
                    rowsAdapter.update(fresh)
                } else {
                    rows = fresh
                    render(rows)
                }
            }
        }
    }

    private fun render(list: List<HomeRow>) {
        rowsAdapter.submit(list)
    }

    private fun onCardFocused(item: EmbyItem) {
        // Debounce: a fast scroll shouldn't fire a request per card.
        heroPending?.let(handler::removeCallbacks)
        val r = Runnable { showHero(item) }
        heroPending = r
        // Each focus cancels the previous pending update, so only a card that keeps focus for 200
        // ms changes the hero.
        handler.postDelayed(r, 200)
    }

    private fun showHero(item: EmbyItem) {
        // A debounced refocus on the same card reloads neither text nor backdrop.
        if (item.id == heroItemId) return  // already showing this item
        heroItemId = item.id

        binding.heroKicker.text = getString(
            if (item.isSeries || item.isEpisode) R.string.hero_featured_series
            else R.string.hero_featured_film,
        )
        // For an episode the title is the show name; the episode's own name goes in the meta line.
        binding.heroTitle.text = if (item.isEpisode) (item.seriesName ?: item.name) else item.name

        // Facts joined into one line.
        val facts = buildList {
            if (item.isEpisode) {
                item.episodeCode?.let { add(it) }
                add(item.name)
            }
            // Episodes show their code and name instead of a year.
            item.productionYear?.takeIf { !item.isEpisode }?.let { add(it.toString()) }
            item.officialRating?.let { add(it) }
            Ticks.formatRuntime(item.runTimeTicks)?.let { add(it) }
            // At most three genres are listed.
            if (item.genres.isNotEmpty()) add(item.genres.take(3).joinToString(", "))
            item.progressPercent?.let { add(getString(R.string.hero_watched, it)) }
        }
        // For example, year 2019, rating PG-13 and genres Drama and Crime give "2019  ·  PG-13  ·
        // Drama, Crime".
        binding.heroMeta.text = facts.joinToString("  ·  ")
        binding.heroOverview.text = item.overview ?: ""

        // With no backdrop the image is cleared, so the previous item's image does not linger.
        api.images.backdrop(item)?.let { url ->
            binding.heroImage.load(url) { crossfade(250) }
        } ?: binding.heroImage.setImageDrawable(null)
    }

    /**
     * Fades the hero text out and dims the backdrop while browsing below the
     * first row, and restores them at the top.
     */
    private fun setHeroShown(show: Boolean) {
        // Selection changes within the same zone would otherwise restart the animations and reset
        // the padding.
        if (show == heroShown) return
        heroShown = show
        binding.heroText.animate()
            .alpha(if (show) 1f else 0f)
            .setDuration(180)
            .start()
        binding.heroImage.animate()
            .alpha(if (show) 1f else 0.25f)
            .setDuration(220)
            .start()

        // The rows move up as well while browsing.
        val top = resources.getDimensionPixelSize(
            if (show) R.dimen.hero_block_height else R.dimen.card_gap,
        )
        binding.rows.setPadding(0, top, 0, binding.rows.paddingBottom)
        // Alignment follows the new padding so the focused row lines up with the moved top edge.
        binding.rows.alignToStart(top)
    }

    /**
     * BACK from within the rows first returns to the first row, and from the
     * first row moves focus to the nav bar.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // While an error is shown, BACK is handled as usual.
            if (state.isShowingError) return super.dispatchKeyEvent(event)
            if (binding.rows.hasFocus()) {
                // BACK is consumed here, so the activity only closes once focus has left the rows.
                if (binding.rows.selectedPosition > 0) {
                    binding.rows.setSelectedPositionSmooth(0)
                } else {
                    nav.focusCurrent()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun open(item: EmbyItem) {
        startActivity(
            if (item.type == "BoxSet") ServiceActivity.intent(this, item)
            else DetailsActivity.intent(this, item.id),
        )
    }

    /**
     * One row: a title, a kicker and an inner [HorizontalGridView] whose adapter
     * depends on the row's [RailStyle].
     */
    private class RowHolder(
        view: View,
        val grid: HorizontalGridView,
        val adapter: RecyclerView.Adapter<*>,
    ) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val kicker: TextView = view.findViewById(R.id.rowKicker)
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RowHolder>() {
        private val data = mutableListOf<HomeRow>()

        // One pool shared by every row's grid, with room for 20 cards per style.
        private val pool = RecyclerView.RecycledViewPool().apply {
            // Limits are keyed by RailStyle ordinal. Card view types with other values keep the
            // pool's default limit.
            for (style in RailStyle.values()) setMaxRecycledViews(style.ordinal, 20)
        }

        fun submit(list: List<HomeRow>) {
            data.clear(); data.addAll(list)
            // Rebinds every row, dropping each row's card position.
            notifyDataSetChanged()
        }

        /** Swaps cards in place, keeping each row's position, unlike [submit]. */
        fun update(list: List<HomeRow>) {
            data.clear(); data.addAll(list)
            // Only called when the row keys match, so the count is unchanged. Each payload reaches
            // the three-argument bind below instead of a full rebind.
            repeat(list.size) { i -> notifyItemChanged(i, PAYLOAD_ITEMS) }
        }

        override fun getItemCount() = data.size
        override fun getItemViewType(position: Int) = data[position].style.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            // viewType is the ordinal returned by getItemViewType, so this maps straight back to
            // the row's style.
            val style = RailStyle.values()[viewType]
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
            val grid = v.findViewById<HorizontalGridView>(R.id.rowGrid)

            // Every row shares one pool (see above).
            grid.setRecycledViewPool(pool)
            grid.setItemViewCacheSize(2)

            // Pin the first card to the start padding.
            grid.alignToStart(grid.paddingStart)

            // The row is exactly as tall as its cards; the height differs per style.
            val res = parent.resources
            val card = when (style) {
                RailStyle.WIDE -> res.getDimensionPixelSize(R.dimen.card_wide_height)
                RailStyle.SERVICE -> res.getDimensionPixelSize(R.dimen.card_service_height)
                RailStyle.GENRE -> res.getDimensionPixelSize(R.dimen.card_genre_height)
                else -> res.getDimensionPixelSize(R.dimen.card_poster_height)
            }
            // Genre cards carry no label line under them.
            val label = if (style == RailStyle.GENRE) 0 else res.getDimensionPixelSize(R.dimen.card_label_height)
            // For a poster row this is the poster height plus the label height.
            grid.fixRowHeight(card + label)

            val adapter: RecyclerView.Adapter<*> = when (style) {
                // Genre and service cards pass no focus callback, so they never change the hero.
                RailStyle.GENRE -> GenreAdapter { genre ->
                    startActivity(BrowseActivity.genre(this@HomeActivity, genre))
                }
                // A brand rail leads to the service, not a card detail page.
                RailStyle.SERVICE -> CardAdapter(
                    images = api.images,
                    kind = CardKind.SERVICE,
                    onClick = { item -> startActivity(ServiceActivity.intent(this@HomeActivity, item)) },
                )
                else -> {
                    val kind = when (style) {
                        RailStyle.RANKED -> CardKind.RANKED
                        RailStyle.WIDE -> CardKind.WIDE
                        else -> CardKind.POSTER
                    }
                    CardAdapter(
                        images = api.images,
                        kind = kind,
                        onClick = { item -> open(item) },
                        onFocus = { item -> onCardFocused(item) },
                    )
                }
            }
            grid.adapter = adapter

            return RowHolder(v, grid, adapter)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = data[position]
            holder.title.text = row.title
            holder.kicker.text = row.kicker ?: ""
            // A null or blank kicker takes no space.
            holder.kicker.visibility = if (row.kicker.isNullOrBlank()) View.GONE else View.VISIBLE

            when (val a = holder.adapter) {
                is GenreAdapter -> a.submit(row.genres)
                is CardAdapter -> a.submit(row.items)
            }
        }

        // Contents changed, position did not: swap the cards and keep focus.
        override fun onBindViewHolder(holder: RowHolder, position: Int, payloads: MutableList<Any>) {
            // Without the payload, or when RecyclerView requests a plain rebind, the row is bound
            // in full.
            if (PAYLOAD_ITEMS in payloads) {
                val row = data[position]
                holder.title.text = row.title
                // Read before submit, since replacing the cards can move the grid's selection.
                val focused = holder.grid.selectedPosition
                when (val a = holder.adapter) {
                    is GenreAdapter -> a.submit(row.genres)
                    is CardAdapter -> {
                        a.submit(row.items)
                        // Keep the cursor where it was, as long as the row still
                        // has that many cards.
                        if (focused in row.items.indices) holder.grid.selectedPosition = focused
                    }
                }
            } else {
                onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * Marks a bind that only swaps a row's contents.
     */
    private companion object { const val PAYLOAD_ITEMS = "items" }
}
