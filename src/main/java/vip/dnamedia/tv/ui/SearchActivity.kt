package vip.dnamedia.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.EmbyItem
import vip.dnamedia.tv.core.HomeComposer
import vip.dnamedia.tv.databinding.ActivitySearchBinding

/**
 * Search across the library in one grid, plus the genre row.
 */
class SearchActivity : BaseActivity() {

    /**
     * When non-null this search is *choosing something for that room* rather
     * than browsing: picking a film loads it straight into the room and
     * returns there (see [loadIntoRoom]). Without it the activity behaves as
     * ordinary search and opens the details page.
     */
    private val pickRoomId: String? by lazy { intent.getStringExtra(EXTRA_PICK_ROOM) }

    private lateinit var binding: ActivitySearchBinding
    private lateinit var nav: NavBar
    private lateinit var adapter: CardAdapter
    private val genres = GenreAdapter {
        startActivity(BrowseActivity.genre(this, it))
    }

    /**
     * Main looper, so the debounced search runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var job: Job? = null
    private var lastTerm = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        nav = NavBar(this, binding.nav, NavDest.SEARCH)
        nav.contentView(binding.query)

        adapter = CardAdapter(api.images, CardKind.POSTER, { chosen(it) })
        if (pickRoomId != null) {
            binding.resultsLabel.text = getString(R.string.room_pick_body)
        }
        binding.grid.adapter = adapter
        binding.grid.setNumColumns(5)
        binding.grid.alignToStart(binding.grid.paddingTop)

        binding.genres.adapter = genres
        binding.genres.alignToStart(binding.genres.paddingStart)
        // Pin the genre row to the genre card height.
        binding.genres.fixRowHeight(resources.getDimensionPixelSize(R.dimen.card_genre_height))

        binding.openRequests.setOnClickListener {
            startActivity(NavBar.intentFor(this, NavDest.REQUESTS))
        }

        binding.query.doAfterTextChanged { schedule(it?.toString() ?: "") }
        binding.query.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
            if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnter) {
                hideKeyboard()
                runSearch(binding.query.text?.toString().orEmpty(), immediate = true)
                if (adapter.itemCount > 0) binding.grid.requestFocus()
                true
            } else false
        }

        // Start on the query box.
        binding.query.post { binding.query.requestFocus() }
        loadGenres()
    }

    private fun loadGenres() {
        val s = session ?: return
        launchUi {
            // A failed genre fetch leaves the row empty instead of surfacing an error. At most 14
            // genres are shown.
            val all = runCatching { api.genres(s.userId) }.getOrDefault(emptyList())
            genres.submit(HomeComposer.pickGenres(all, emptyList(), 14))
        }
    }

    private fun schedule(term: String) {
        // Each keystroke drops the previous pending search, so only the term left standing for 450
        // ms is searched.
        pending?.let(handler::removeCallbacks)
        val r = Runnable { runSearch(term, immediate = false) }
        pending = r
        handler.postDelayed(r, 450L)   // debounce typing
    }

    private fun runSearch(raw: String, immediate: Boolean) {
        val term = raw.trim()
        // A debounced rerun of the unchanged term is skipped, while an explicit search action
        // always runs again. lastTerm is updated before launching so an older in-flight result can
        // recognise it is stale.
        if (term == lastTerm && !immediate) return
        lastTerm = term
        job?.cancel()

        // Below two characters nothing is searched. The grid empties and the genre row and prompt
        // come back. Because lastTerm already holds the short term, any late result for an older
        // term is discarded.
        if (term.length < 2) {
            adapter.submit(emptyList())
            showMessage(null, null, requests = false)
            binding.progress.isVisible = false
            binding.genres.isVisible = true
            binding.grid.isVisible = false
            binding.resultsLabel.text = getString(R.string.search_prompt)
            return
        }

        val s = requireSession() ?: return
        binding.progress.isVisible = true
        showMessage(null, null, requests = false)

        job = launchUi {
            try {
                val page = api.search(s.userId, term, limit = 60)
                // Cancelling the old job may not stop a request already under way, so its result
                // is dropped if the user has since typed something else.
                if (term != lastTerm) return@launchUi   // a newer search won
                adapter.submit(page.items)
                // The genre row is offered only as a fallback when the search finds nothing.
                binding.genres.isVisible = page.items.isEmpty()
                // An empty grid is hidden, so focus passes it on to the message's Open Requests.
                binding.grid.isVisible = page.items.isNotEmpty()
                binding.resultsLabel.text = getString(R.string.search_results_for, page.items.size.toString())
                if (page.items.isEmpty()) {
                    showMessage(
                        title = getString(R.string.search_no_results, term),
                        body = getString(R.string.search_no_results_body),
                        requests = true,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val err = AppError.from(t)
                // An expired session leaves for the login screen instead of showing an inline
                // message.
                if (err is AppError.Unauthorized) return@launchUi goToLogin(err.message)
                // Being offline is reported in place of whatever error the request produced.
                showMessage(if (!app.isOnline()) getString(R.string.state_offline) else err.message, null, requests = false)
            } finally {
                // The spinner is hidden on every exit path but cancellation: a cancelled search
                // leaves it to the newer search or the cleared box that replaced it.
                if (isActive) binding.progress.isVisible = false
            }
        }
    }

    /**
     * Series are never loaded into a room directly, because a room plays a single item.
     */
    private fun chosen(item: EmbyItem) {
        val roomId = pickRoomId
        when {
            roomId == null -> startActivity(DetailsActivity.intent(this, item.id))
            // A series opens its details page so an episode can be chosen
            // there, still carrying the room.
            item.isSeries -> startActivity(DetailsActivity.intent(this, item.id, roomId))
            else -> loadIntoRoom(roomId, item)
        }
    }

    /**
     * Put [item] in [roomId]'s live screening and step back into the room.
     */
    private fun loadIntoRoom(roomId: String, item: EmbyItem) = launchUi {
        runCatching {
            // A failed account check or a missing room ends up as an inline message here, not a
            // jump to login.
            if (!app.ensureAccount()) throw AppError.Unauthorized()
            val room = app.cloud.room(roomId) ?: throw AppError.NotFound()

            // Publish a fresh screening playing from position 0.
            app.cloud.publishState(
                room,
                positionSeconds = 0.0,
                isPlaying = true,
                item = item,
                posterUrl = api.images.poster(item, maxWidth = 400),
                backdropUrl = api.images.backdrop(item),
            )
            // The room is reopened only after the new state has been published. A failure keeps
            // the user on search.
            returnToRoom(roomId)
        }.onFailure { t ->
            val error = AppError.from(t)
            showMessage(error.message, null, requests = false)
        }
    }

    private fun showMessage(title: String?, body: String?, requests: Boolean) {
        if (title == null) {
            binding.messageGroup.isVisible = false
            return
        }
        binding.message.text = title
        binding.messageBody.text = body.orEmpty()
        binding.messageBody.isVisible = !body.isNullOrBlank()
        binding.openRequests.isVisible = requests
        binding.messageGroup.isVisible = true
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.query.windowToken, 0)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from the results or genres returns focus to the query box. Only Back from
            // elsewhere leaves the screen.
            return if (binding.grid.hasFocus() || binding.genres.hasFocus()) {
                binding.query.requestFocus()
                true
            } else super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /** The room to load whatever the user picks here into, if any. */
        private const val EXTRA_PICK_ROOM = "pick_room"

        fun pickForRoom(ctx: Context, roomId: String): Intent =
            Intent(ctx, SearchActivity::class.java).putExtra(EXTRA_PICK_ROOM, roomId)
    }
}
