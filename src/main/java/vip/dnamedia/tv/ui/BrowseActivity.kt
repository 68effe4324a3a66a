/*
 * Shows a paged grid of posters for one server query, with a row of chips above it that pick the
 * sort order, the genre and, in service mode, movies or shows. onCreate reads the mode from the
 * intent, fills the header, wires the grid and chips, and then starts the service header, the
 * genre list, the chips and the first page. Every chip writes one filter field, rebuilds the chips
 * and calls reload. reload clears the grid and fetches from index 0; loadMore appends the next
 * page when a selection nears the end. The two share total, exhausted, loading and pageJob, and
 * reload cancels whatever page fetch is under way.
 */
package vip.dnamedia.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.isVisible
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.text.NumberFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeComposer
import vip.dnamedia.tv.core.ItemQuery
import vip.dnamedia.tv.databinding.ActivityBrowseBinding

/** Browse a whole library one level deep: Movies, Shows, a streaming service, or a Genre.
 *
 *  Every mode queries the server with paging and a genre filter: 60 posters a page, the rest
 *  fetched as you near the end. The header shows the library totals. */
class BrowseActivity : BaseActivity() {

    private lateinit var binding: ActivityBrowseBinding
    private lateinit var adapter: CardAdapter
    private lateinit var nav: NavBar
    private lateinit var state: StateView

    /**
     * A missing extra means movies mode. A mode string that is none of the four constants falls to
     * the else branches in onCreate and query().
     */
    private val mode: String by lazy { intent.getStringExtra(EXTRA_MODE) ?: MODE_MOVIES }
    private val parentId: String? by lazy { intent.getStringExtra(EXTRA_PARENT) }
    private val genreName: String? by lazy { intent.getStringExtra(EXTRA_GENRE) }

    /**
     * The genre filter in use. It is seeded from the genre extra in onCreate, and null sends no
     * genre filter.
     */
    private var genre: String? = null
    private var sort = SORT_NEWEST
    /** "all" | "movies" | "series" (only used in Service mode). */
    private var kind = KIND_ALL
    private var genres: List<String> = emptyList()

    /**
     * The server's totalRecordCount from the last reload. loadMore compares the adapter size
     * against it to decide when paging is done.
     */
    private var total = 0
    /**
     * Set once the last page has arrived, so loadMore returns at once.
     */
    private var exhausted = false
    private var loading = false
    /**
     * True until the first reload succeeds. It gates the loading spinner and the initial grid
     * focus.
     */
    private var firstLoad = true
    /** The reload or page fetch under way, cancelled by the next reload so it can't land late. */
    private var pageJob: Job? = null

    private val chips = ChipAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)
        nav = NavBar(this, binding.nav, when (mode) {
            MODE_MOVIES -> NavDest.MOVIES
            MODE_SHOWS -> NavDest.SHOWS
            MODE_SERVICE -> NavDest.SERVICES
            else -> null
        })
        nav.contentView(binding.chips)

        genre = genreName
        binding.kicker.text = when (mode) {
            MODE_MOVIES -> getString(R.string.browse_kicker_movies)
            MODE_SHOWS -> getString(R.string.browse_kicker_shows)
            MODE_SERVICE -> getString(R.string.services_kicker)
            else -> getString(R.string.row_genres)
        }
        binding.title.text = when (mode) {
            MODE_MOVIES -> getString(R.string.browse_movies_title)
            MODE_SHOWS -> getString(R.string.browse_shows_title)
            // Starts from the name passed in the intent; loadServiceHeader later replaces it with
            // the name fetched from the server.
            MODE_SERVICE -> CardAdapter.serviceName(intent.getStringExtra(EXTRA_TITLE).orEmpty())
            else -> genreName ?: getString(R.string.app_name)
        }
        // Genre mode opens sorted by rating. It never gets genre chips because loadGenres returns
        // early, so its genre filter stays fixed.
        if (mode == MODE_GENRE) sort = SORT_RATING

        adapter = CardAdapter(api.images, CardKind.POSTER, { startActivity(DetailsActivity.intent(this, it.id)) })
        binding.grid.adapter = adapter
        binding.grid.setNumColumns(5)
        binding.grid.setItemViewCacheSize(10)
        binding.grid.alignToStart(binding.grid.paddingTop)
        binding.grid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // With PAGE 60 and LOAD_AHEAD 30, selecting position 30 or later in the first page
                // (row 7 of 5 columns) fetches the next page.
                if (position >= adapter.itemCount - LOAD_AHEAD) loadMore()
            }
        })

        binding.chips.adapter = chips
        binding.chips.alignToStart(binding.chips.paddingStart)
        binding.chips.fixRowHeight(resources.getDimensionPixelSize(R.dimen.nav_item_height))

        // Chips are built before the genres arrive, so at first only the sort chips (plus kind
        // chips in service mode) show. loadGenres rebuilds them once its list lands.
        if (mode == MODE_SERVICE) loadServiceHeader()
        loadGenres()
        rebuildChips()
        reload()
    }

    /**
     * Replacing the intent before recreate() lets the new instance's lazy mode, parent and genre
     * read the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    /** The service's own art and name, plus its movie/show totals. */
    private fun loadServiceHeader() {
        val s = session ?: return
        val id = parentId ?: return
        // If the item request fails, the header keeps the title from the intent and the art stays
        // hidden. Only the counts still load.
        launchUi {
            runCatching { api.item(s.userId, id) }.getOrNull()?.let { col ->
                api.images.poster(col, 480)?.let { url ->
                    binding.serviceArt.isVisible = true
                    binding.serviceArt.load(url)
                }
                api.images.backdrop(col)?.let { binding.backdrop.load(it) }
                binding.title.text = CardAdapter.serviceName(col.name)
            }
            // Both counts run at the same time inside the UI coroutine. A failed count shows as 0.
            // recursive = false counts only the direct children of the collection.
            val movieCount = async {
                runCatching { api.count(s.userId, ItemQuery(parentId = id, types = "Movie", recursive = false)) }.getOrDefault(0)
            }
            val showCount = async {
                runCatching { api.count(s.userId, ItemQuery(parentId = id, types = "Series", recursive = false)) }.getOrDefault(0)
            }
            val nf = NumberFormat.getInstance()
            binding.count.text = getString(R.string.service_totals, nf.format(movieCount.await()), nf.format(showCount.await()))
        }
    }

    /** Real genre names from the library for the filter chips. */
    private fun loadGenres() {
        val s = session ?: return
        if (mode == MODE_GENRE) return
        launchUi {
            val types = when (mode) { MODE_MOVIES -> "Movie"; MODE_SHOWS -> "Series"; else -> "Movie,Series" }
            // A failed genre request gives an empty list, which leaves out every genre chip in
            // rebuildChips.
            genres = HomeComposer.pickGenres(
                runCatching { api.genres(s.userId, types) }.getOrDefault(emptyList()), emptyList(), 16
            )
            rebuildChips()
        }
    }

    private fun rebuildChips() {
        // Chip order: the three kind chips (service mode only), the three sort chips, then "all
        // genres" and one chip per genre when any genres are loaded. Each chip is marked selected
        // by comparing its value with the current field.
        val items = mutableListOf<Chip>()
        if (mode == MODE_SERVICE) {
            items += Chip(getString(R.string.browse_all), kind == KIND_ALL) { kind = KIND_ALL; rebuildChips(); reload() }
            items += Chip(getString(R.string.nav_movies), kind == KIND_MOVIES) { kind = KIND_MOVIES; rebuildChips(); reload() }
            items += Chip(getString(R.string.nav_shows), kind == KIND_SERIES) { kind = KIND_SERIES; rebuildChips(); reload() }
        }
        items += Chip(getString(R.string.browse_sort_recent), sort == SORT_NEWEST) { sort = SORT_NEWEST; rebuildChips(); reload() }
        items += Chip(getString(R.string.browse_sort_name), sort == SORT_NAME) { sort = SORT_NAME; rebuildChips(); reload() }
        items += Chip(getString(R.string.browse_sort_rating), sort == SORT_RATING) { sort = SORT_RATING; rebuildChips(); reload() }
        if (genres.isNotEmpty()) {
            items += Chip(getString(R.string.browse_genre_all), genre == null) { genre = null; rebuildChips(); reload() }
            genres.forEach { g -> items += Chip(g, genre == g) { genre = g; rebuildChips(); reload() } }
        }
        chips.submit(items)
    }

    private fun query(start: Int): ItemQuery {
        // Name sorts ascending. Rating and newest sort descending with SortName as a second key,
        // and the single sortOrder applies to that key too.
        val (sortBy, order) = when (sort) {
            SORT_NAME -> "SortName" to "Ascending"
            SORT_RATING -> "CommunityRating,SortName" to "Descending"
            else -> "DateCreated,SortName" to "Descending"
        }
        return when (mode) {
            MODE_MOVIES -> ItemQuery(
                types = "Movie", startIndex = start, limit = PAGE, sortBy = sortBy, sortOrder = order, genres = genre
            )
            MODE_SHOWS -> ItemQuery(
                types = "Series", startIndex = start, limit = PAGE, sortBy = sortBy, sortOrder = order, genres = genre
            )
            // Service mode lists only the collection's direct children, and kind narrows the
            // types.
            MODE_SERVICE -> ItemQuery(
                parentId = parentId,
                types = when (kind) { KIND_MOVIES -> "Movie"; KIND_SERIES -> "Series"; else -> "Movie,Series" },
                startIndex = start, limit = PAGE, sortBy = sortBy, sortOrder = order, recursive = false, genres = genre
            )
            else -> ItemQuery(
                types = "Movie,Series", startIndex = start, limit = PAGE, sortBy = sortBy, sortOrder = order, genres = genre
            )
        }
    }

    private fun reload() {
        val s = requireSession() ?: return
        exhausted = false
        // The grid is cleared before the fetch, so old results never sit beside the new filter's
        // results.
        adapter.submit(emptyList())
        if (firstLoad) state.showLoading()
        // Cancels a page that is still loading. Otherwise its append could land on top of the new
        // first page.
        pageJob?.cancel()
        loading = true
        pageJob = launchUi {
            try {
                val page = api.items(s.userId, query(0))
                total = page.totalRecordCount
                adapter.submit(page.items)
                // The first page can hold everything. For example, total 45 with 45 items sets
                // exhausted, while total 200 with 60 items leaves paging open.
                exhausted = page.items.size >= total || page.items.isEmpty()
                updateCount()
                state.hide()
                when {
                    // An empty result shows a state whose retry clears the genre and kind filters
                    // and reloads; its second action closes the screen.
                    page.items.isEmpty() -> state.showError(
                        getString(R.string.browse_empty) + "\n" + getString(R.string.browse_empty_body),
                        { genre = null; kind = KIND_ALL; rebuildChips(); reload() },
                        { finish() }, getString(R.string.state_back)
                    )
                    // Focus moves to the grid only on the first successful load, after layout, so
                    // later reloads leave focus on the chip that was pressed.
                    firstLoad -> binding.grid.post { binding.grid.requestFocus() }
                }
                firstLoad = false
            } catch (e: Throwable) {
                // The retry passed in repeats the same reload with the current filters.
                handleError(e, state, { reload() })
            } finally {
                // A cancelled reload leaves the flag to the reload that replaced it.
                if (isActive) loading = false
            }
        }
    }

    private fun loadMore() {
        // The loading flag keeps overlapping fetches from appending the same page twice. reload()
        // also sets it, so scrolling during a reload fetches nothing, and cancels a fetch under way.
        if (loading || exhausted) return
        val s = session ?: return
        loading = true
        pageJob = launchUi {
            runCatching {
                // The next page starts at the adapter's size. For example, 60 posters shown
                // fetches indices 60 to 119.
                val page = api.items(s.userId, query(adapter.itemCount))
                if (page.items.isEmpty()) exhausted = true else adapter.append(page.items)
                // With total 130, pages of 60, 60 and 10 reach 130, and exhausted stops further
                // fetches.
                if (adapter.itemCount >= total) exhausted = true
            }
            // This sits outside runCatching so a failed page still clears the flag. The next
            // selection near the end then retries it. A cancelled fetch leaves it to the reload.
            if (isActive) loading = false
        }
    }

    /** Show the library total, with the genre called out when one is applied. */
    private fun updateCount() {
        // In service mode the count line holds the movie and show totals from loadServiceHeader,
        // so it is not overwritten here.
        if (mode == MODE_SERVICE) return
        val nf = NumberFormat.getInstance()
        binding.count.text = when {
            genre != null -> getString(R.string.browse_count_in_genre, nf.format(total), genre)
            total == 1 -> getString(R.string.browse_count_one)
            else -> getString(R.string.browse_count, nf.format(total))
        }
    }

    private data class Chip(val label: String, val selected: Boolean, val onSelect: () -> Unit)

    private class ChipAdapter : RecyclerView.Adapter<ChipAdapter.Holder>() {
        private val data = mutableListOf<Chip>()
        class Holder(val button: Button) : RecyclerView.ViewHolder(button)

        /**
         * Replaces the whole list and redraws every chip. This fits a short list rebuilt on every
         * tap.
         */
        fun submit(list: List<Chip>) { data.clear(); data += list; notifyDataSetChanged() }

        override fun getItemCount() = data.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_chip, parent, false) as Button
        )
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val chip = data[position]
            holder.button.text = chip.label
            holder.button.isSelected = chip.selected
            // The listener is set again on each bind, so a recycled button always runs the lambda
            // of the chip it shows now.
            holder.button.setOnClickListener { chip.onSelect() }
        }
    }

    companion object {
        const val MODE_MOVIES = "movies"
        const val MODE_SHOWS = "shows"
        const val MODE_SERVICE = "service"
        const val MODE_GENRE = "genre"

        private const val EXTRA_MODE = "mode"
        private const val EXTRA_PARENT = "parent"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_GENRE = "genre"
        private const val KIND_ALL = "all"
        private const val KIND_MOVIES = "movies"
        private const val KIND_SERIES = "series"
        private const val SORT_NEWEST = "newest"
        private const val SORT_NAME = "name"
        private const val SORT_RATING = "rating"
        /**
         * The page size for every request, both the first page and each appended one.
         */
        private const val PAGE = 60
        /**
         * How many positions before the end of the loaded items a selection triggers loadMore.
         */
        private const val LOAD_AHEAD = 30

        /**
         * A caller may pass its own Intent, which gets only the mode extra added. By default a
         * fresh Intent for this screen is used.
         */
        fun movies(ctx: Context, base: Intent = Intent(ctx, BrowseActivity::class.java)): Intent =
            base.putExtra(EXTRA_MODE, MODE_MOVIES)

        fun shows(ctx: Context, base: Intent = Intent(ctx, BrowseActivity::class.java)): Intent =
            base.putExtra(EXTRA_MODE, MODE_SHOWS)

        /**
         * Carries the collection id, which becomes parentId for queries, and its name for the
         * title shown before the header loads.
         */
        fun service(ctx: Context, collection: EmbyItem): Intent =
            Intent(ctx, BrowseActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_SERVICE)
                .putExtra(EXTRA_PARENT, collection.id)
                .putExtra(EXTRA_TITLE, collection.name)

        /**
         * The genre passed here becomes both the title and the fixed filter for the whole screen.
         */
        fun genre(ctx: Context, genre: String): Intent =
            Intent(ctx, BrowseActivity::class.java)
                .putExtra(EXTRA_MODE, MODE_GENRE)
                .putExtra(EXTRA_GENRE, genre)
    }
}
