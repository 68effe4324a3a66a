package vip.dnamedia.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import coil.load
import java.text.NumberFormat
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeRow
import vip.dnamedia.tv.core.ItemQuery
import vip.dnamedia.tv.core.ServiceBrands
import vip.dnamedia.tv.core.ServiceComposer
import vip.dnamedia.tv.databinding.ActivityServiceBinding

/**
 * A streaming service's hub (an Emby collection): the collection's artwork, read-only totals, then
 * its rails. Focus enters the rails on open (collection id arrives via intent extra `EXTRA_ID`).
 */
class ServiceActivity : BaseActivity() {

    private lateinit var binding: ActivityServiceBinding
    private lateinit var nav: NavBar
    private lateinit var state: StateView
    private lateinit var rails: RailsAdapter
    /**
     * A missing extra becomes an empty id, which load() treats as blank and closes the screen.
     */
    private val collectionId by lazy { intent.getStringExtra(EXTRA_ID).orEmpty() }
    private val collectionName by lazy { intent.getStringExtra(EXTRA_NAME).orEmpty() }

    /** Composed rails. */
    private var rows: List<HomeRow> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)
        nav = NavBar(this, binding.nav, NavDest.SERVICES)
        nav.contentView(binding.rows)

        // The title from the intent shows at once. The header replaces it if the provider returns
        // a non-blank name.
        binding.serviceTitle.text = CardAdapter.serviceName(collectionName)

        rails = RailsAdapter(
            api.images,
            onOpen = { startActivity(DetailsActivity.intent(this, it.id)) },
        )
        binding.rows.adapter = rails
        binding.rows.setItemViewCacheSize(4)
        binding.rows.alignToStart(binding.rows.paddingTop)
        load()
    }

    /** Header + rails; focus moves into the rails once they've composed. */
    private fun load() {
        val s = requireSession() ?: return
        // Checked before showing the loading state, so a hub with no id never issues a request.
        if (collectionId.isBlank()) { finish(); return }
        state.showLoading()
        launchUi {
            try {
                // Header and rails load in parallel inside one scope, so the rails are shown only
                // after the header has finished too. If composing the rails throws, the header
                // request is cancelled and the error goes to handleError.
                coroutineScope {
                    // The header (art + totals) is off the critical path - the rails load next to it.
                    val header = async { loadHeader(s.userId) }
                    rows = ServiceComposer.compose(api, s.userId, collectionId)
                    header.await()
                }
                rails.submit(rows)
                state.hide()
                if (rows.isEmpty()) {
                    state.showError(
                        getString(R.string.browse_empty) + "\n" +
                            getString(R.string.browse_empty_body),
                        { load() }, { finish() }, getString(R.string.state_back),
                    )
                } else {
                    // Posted so focus is requested after the submitted rows have been laid out.
                    binding.rows.post { binding.rows.requestFocus() }
                }
            } catch (e: Throwable) {
                handleError(e, state, { load() })
            }
        }
    }

    /**
     * The service hub's header: the collection's art and title, and Movies/Series totals. Each
     * request falls back on its own if the provider errors (no item, zero counts).
     */
    private suspend fun loadHeader(userId: String) = coroutineScope {
        // Each request falls back on its own: a failed item lookup gives null, and a failed count
        // shows as 0.
        val itemDeferred = async { runCatching { api.item(userId, collectionId) }.getOrNull() }
        val movies = async { runCatching { api.count(userId, ItemQuery(collectionId, "Movie", recursive = false)) }.getOrDefault(0) }
        val series = async { runCatching { api.count(userId, ItemQuery(collectionId, "Series", recursive = false)) }.getOrDefault(0) }
        val item = itemDeferred.await()
        if (item != null) {
            // Only collections that aren't a known brand take the provider's poster and backdrop.
            if (ServiceBrands.of(item.name) == null) {
                api.images.poster(item, 480)?.let { poster ->
                    binding.serviceArt.visibility = View.VISIBLE
                    binding.serviceArt.load(poster)
                }
                api.images.backdrop(item)?.let { backdrop ->
                    binding.backdrop.load(backdrop)
                }
            }
            if (item.name.isNotBlank()) {
                binding.serviceTitle.text = CardAdapter.serviceName(item.name)
            }
        }
        // Locale-aware grouping, e.g. 12345 shows as "12,345" in an English locale.
        val fmt = NumberFormat.getInstance()
        binding.serviceCount.text = getString(
            R.string.service_totals,
            fmt.format(movies.await()), fmt.format(series.await()),
        )
    }

    /** Inside the rails, D-pad BACK snaps to rail 0 before leaving. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_BACK &&
            !state.isShowingError &&
            binding.rows.hasFocus() && binding.rows.selectedPosition > 0
        ) {
            // Consuming the key keeps the activity open. A later BACK at rail 0 falls through and
            // leaves.
            binding.rows.setSelectedPositionSmooth(0)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val EXTRA_ID = "collection"
        private const val EXTRA_NAME = "name"

        fun intent(ctx: Context, collection: EmbyItem): Intent =
            Intent(ctx, ServiceActivity::class.java)
                .putExtra(EXTRA_ID, collection.id)
                .putExtra(EXTRA_NAME, collection.name)
    }
}
