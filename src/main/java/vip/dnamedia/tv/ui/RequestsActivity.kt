/*
 * Builds a two-column requests screen entirely in code. The left column searches a catalogue and
 * turns a picked title into a request. The right column shows the user's own requests and a
 * numbered board of requested titles that can be backed. All work runs in one main-thread
 * coroutine scope that onDestroy cancels, and searchJob and listsJob each hold the newest job of
 * their kind so a later one replaces the earlier. loadLists runs on every onResume and after a
 * request is sent, refreshing the mine list that findMine reads to badge search results.
 */
package vip.dnamedia.tv.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.MediaRequest
import vip.dnamedia.tv.core.RequestBoardRow
import vip.dnamedia.tv.databinding.ViewNavBinding
import vip.dnamedia.tv.ext.CatalogSearch
import vip.dnamedia.tv.ext.CatalogTitle
import vip.dnamedia.tv.ext.Keyboard
import vip.dnamedia.tv.ext.Ui

/**
 * Movie + TV-series requests: search the catalogue, send a request, follow your
 * own requests and back the most requested titles.
 */
class RequestsActivity : BaseActivity() {

    /**
     * Inflated into the shell in onCreate and handed to NavBar, which also supplies the requests
     * tab id for chip focus.
     */
    private lateinit var navBinding: ViewNavBinding
    private lateinit var nav: NavBar
    /**
     * Wraps the view_state layout, which is added to the root FrameLayout after the shell and so
     * sits above it.
     */
    private lateinit var state: StateView
    /**
     * MainScope dispatches on the main thread, so code inside launched blocks can touch views
     * directly; onDestroy cancels the whole scope.
     */
    private val scope = MainScope()
    /**
     * Maps a kind key to its chip. Insertion order is all, movie, series, and setKind walks every
     * entry to mark exactly one chip selected.
     */
    private val chips = LinkedHashMap<String, Button>()

    /**
     * Lazy, so the catalogue search object is only built when runSearch first needs it.
     */
    private val catalog by lazy { CatalogSearch(app) }

    private lateinit var searchField: EditText
    private lateinit var searchButton: Button
    private lateinit var searchStatus: TextView
    private lateinit var resultsBox: LinearLayout
    private lateinit var mineBox: LinearLayout
    private lateinit var mineCount: TextView
    private lateinit var boardBox: LinearLayout
    private lateinit var accountNote: TextView

    /**
     * Either KIND_ALL or a kind key; runSearch sends null to the catalogue for KIND_ALL and the
     * key otherwise.
     */
    private var kindFilter: String = KIND_ALL
    /**
     * The user's requests from the last successful load. findMine matches against it, so until the
     * first load returns every result badges as a plain request.
     */
    private var mine: List<MediaRequest> = emptyList()
    /**
     * Starts true so picks are not blocked before the first check. Only loadLists can set it back
     * to true; submit and failed loads set it false.
     */
    private var hasAccount = true
    /**
     * Kept so submit can redraw the last results with fresh badges after sending.
     */
    private var lastResults: List<CatalogTitle> = emptyList()
    /**
     * Set only once a query passes the two-letter check; setKind re-runs it when it is not blank.
     */
    private var lastQuery: String = ""
    /**
     * Blocks a second submit while one is in flight; the finally block in submit clears it.
     */
    private var submitting = false
    /**
     * Cancelled by the next runSearch so a slow earlier search cannot overwrite newer results.
     */
    private var searchJob: Job? = null
    /**
     * Newest list load. submit joins it to wait for the refreshed mine list before redrawing
     * results.
     */
    private var listsJob: Job? = null

    /**
     * Cancelling first stops pending searches, loads, submits and votes, so none of them update
     * views of a destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Order matters: every view field is assigned before setKind and the render calls at the end
     * read them, and the lists start in their loading state until onResume calls loadLists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this

        val root = FrameLayout(ctx).apply { setBackgroundColor(Ui.color(ctx, R.color.dna_ink)) }
        val shell = Ui.vertical(ctx)
        navBinding = ViewNavBinding.inflate(layoutInflater, shell, false)
        shell.addView(navBinding.root)

        val sidePad = resources.getDimensionPixelSize(R.dimen.overscan_horizontal)
        val bottomPad = resources.getDimensionPixelSize(R.dimen.overscan_vertical)
        val body = Ui.horizontal(ctx).apply {
            gravity = Gravity.TOP
            setPadding(sidePad, Ui.dp(ctx, 6), sidePad, bottomPad)
            // Without baseline alignment the two columns are not shifted to line up text
            // baselines, so both start at the top.
            isBaselineAligned = false
        }
        // Height 0 with weight 1 makes the body take all the height the nav bar leaves.
        shell.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // ---- Left: search ----
        val left = Ui.vertical(ctx).apply {
            addView(Ui.text(ctx, R.style.Text_Display, getString(R.string.requests_title)).apply { textSize = 34f })
            addView(Ui.text(ctx, R.style.Text_Body, getString(R.string.requests_subtitle), R.color.dna_text_muted), Ui.matchWrap(6, ctx))
            // Hidden until a list load, a submit or an Unauthorized error finds there is no
            // account.
            accountNote = Ui.text(ctx, R.style.Text_Body, getString(R.string.requests_needs_account), R.color.dna_warning).apply { visibility = View.GONE }
            addView(accountNote, Ui.matchWrap(12, ctx))
        }

        // --- Search panel ---
        val searchPanel = Ui.panel(ctx).apply {
            addView(Ui.text(ctx, R.style.Text_Section, "Find a movie or TV show"))

            // Movies / TV shows / everything.
            val kinds = Ui.horizontal(ctx)
            // Each pair is a filter key and its chip label. Only the KIND_ALL key is special,
            // becoming a null kind in runSearch.
            listOf(KIND_ALL to "All", "movie" to getString(R.string.requests_kind_movie), "series" to getString(R.string.requests_kind_series)).forEach { (kind, label) ->
                val chip = Ui.chip(ctx, label) { setKind(kind) }
                chips[kind] = chip
                kinds.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = Ui.dp(ctx, 8) })
            }
            addView(Ui.swipeRow(ctx, kinds), Ui.matchWrap(14, ctx))

            val searchRow = Ui.horizontal(ctx)
            searchField = EditText(ctx, null, 0, R.style.Widget_DnaTv_EditText).apply {
                // A generated id lets linkColumn, renderMine and renderBoard point nextFocus ids
                // back at this field.
                id = View.generateViewId()
                hint = "Type a title, then press Search"
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen
                // editor.
                imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
                // The keyboard's search action runs the search.
                Keyboard.prepare(this) { runSearch(focusResults = true) }
            }
            searchRow.addView(searchField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The button hides the keyboard before searching, so the results are not covered.
            searchButton = Ui.button(ctx, "Search", true) { Keyboard.hide(searchField); runSearch(focusResults = true) }
            searchRow.addView(searchButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(ctx, 10) })
            addView(searchRow, Ui.matchWrap(12, ctx))

            // Shared status line: runSearch, renderResults and submit all write it, and every
            // renderResults call overwrites it.
            searchStatus = Ui.text(ctx, R.style.Text_Caption, "Search our catalogue, then select a title to request it.")
            addView(searchStatus, Ui.matchWrap(10, ctx))

            // Cleared and refilled by runSearch and renderResults; the first row is where focus
            // goes after an explicit search.
            resultsBox = Ui.vertical(ctx)
            addView(resultsBox, Ui.matchWrap(4, ctx))
        }
        left.addView(searchPanel, Ui.matchWrap(18, ctx))

        // --- Yours ---
        val rightPanel = Ui.vertical(ctx)
        val minePanel = Ui.panel(ctx).apply {
            addView(Ui.text(ctx, R.style.Text_Section, getString(R.string.requests_yours)))
            mineCount = Ui.text(ctx, R.style.Text_Caption, "")
            addView(mineCount, Ui.matchWrap(4, ctx))
            mineBox = Ui.vertical(ctx)
            addView(mineBox, Ui.matchWrap(6, ctx))
        }
        rightPanel.addView(minePanel, Ui.matchWrap())

        // --- Most requested ---
        val boardPanel = Ui.panel(ctx).apply {
            addView(Ui.text(ctx, R.style.Text_Section, getString(R.string.requests_most)))
            addView(Ui.text(ctx, R.style.Text_Caption, getString(R.string.requests_most_body)), Ui.matchWrap(4, ctx))
            boardBox = Ui.vertical(ctx)
            addView(boardBox, Ui.matchWrap(6, ctx))
        }
        rightPanel.addView(boardPanel, Ui.matchWrap(18, ctx))

        // Search gets the wider column.
        Ui.columns(ctx, body, listOf(left to 1.15f, rightPanel to 1f))

        root.addView(shell, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val stateRoot = layoutInflater.inflate(R.layout.view_state, root, false)
        // Added after the shell, so in the FrameLayout the state overlay is drawn on top of the
        // content.
        root.addView(stateRoot)
        state = StateView(stateRoot)
        setContentView(root)

        nav = NavBar(this, navBinding, NavDest.REQUESTS)
        // getValue cannot fail here because the KIND_ALL chip is always added above.
        nav.contentView(chips.getValue(KIND_ALL))
        val requestsTabId = navBinding.navRequests.id
        // Pressing up from any chip moves focus to the requests tab of the nav bar.
        chips.values.forEach { it.nextFocusUpId = requestsTabId }
        // Left and right move between the field and the Search button.
        searchField.nextFocusRightId = searchButton.id
        searchButton.nextFocusLeftId = searchField.id

        // Marks the All chip selected; lastQuery is still empty, so no search runs.
        setKind(KIND_ALL)
        // Both lists show a loading state until the loadLists call from onResume replaces them.
        renderMine(emptyList(), loading = true)
        renderBoard(emptyList(), loading = true)
        // Focus lands on the search field so the keyboard is one OK press away.
        searchField.post { searchField.requestFocus() }
    }

    /**
     * Runs on every return to the screen, for example back from DetailsActivity, so statuses and
     * votes stay current.
     */
    override fun onResume() { super.onResume(); loadLists() }

    // While our keyboard is on screen, Back closes the keyboard and nothing else.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the up event of Back is consumed, and only while keyboardVisible reports the
        // keyboard on screen; any other key goes to the default dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && keyboardVisible()) {
            Keyboard.hide(searchField)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // ---------------------------------------------------------------- search

    private fun setKind(kind: String) {
        kindFilter = kind
        // Keys are unique, so exactly one chip ends up selected.
        chips.forEach { (k, v) -> v.isSelected = (k == kind) }
        // A filter change re-runs the current search, replacing any pending one.
        if (lastQuery.isNotBlank()) runSearch(focusResults = false)
    }

    /**
     * "series", "tv" and "show" label as a series; anything else, null included, labels as a
     * movie, so "episode" shows the movie label.
     */
    private fun kindLabel(raw: String?) = when (raw) {
        "series", "tv", "show" -> getString(R.string.requests_kind_series)
        else -> getString(R.string.requests_kind_movie)
    }

    private fun runSearch(focusResults: Boolean) {
        val q = searchField.text.toString().trim()
        // The trimmed text must have at least two characters; " a " trims to "a" and only gets the
        // warning. lastQuery, the results and any running search are left as they were.
        if (q.length < 2) {
            searchStatus.text = "Type at least two letters of the title."
            searchStatus.setTextColor(Ui.color(this, R.color.dna_warning))
            return
        }
        // Stored before the search runs, so a chip change re-runs this query even if the search
        // fails.
        lastQuery = q
        // Cancelling the older job keeps its results from landing after this one's.
        searchJob?.cancel()
        searchStatus.setTextColor(Ui.color(this, R.color.dna_text_muted))
        searchStatus.text = "Searching for “$q”…"
        // Old rows go at once, so stale results do not stay selectable while the new search runs.
        resultsBox.removeAllViews()

        val kind = if (kindFilter == KIND_ALL) null else kindFilter
        searchJob = scope.launch {
            try {
                // lastResults is updated only on success; on failure it keeps the previous
                // results.
                val results = catalog.search(q, kind)
                lastResults = results
                renderResults(q, results)
                // An explicit search moves focus to the first row, which is the first result or,
                // with no results, the first manual row. A chip change passes false so focus stays
                // on the chip.
                if (focusResults) resultsBox.getChildAt(0)?.requestFocus()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a replaced search ends quietly without painting the
                // error status over the newer one.
                throw e
            } catch (_: Throwable) {
                // On failure the manual request rows are still offered for the typed text. They
                // go first, since renderResults writes its own status line.
                renderResults(q, emptyList())
                searchStatus.setTextColor(Ui.color(this@RequestsActivity, R.color.dna_error))
                searchStatus.text = if (!app.isOnline()) getString(R.string.state_offline)
                else "Search isn't responding right now. You can still request “$q” below."
            }
        }
    }

    /**
     * Always starts from an empty box. The status text pluralises the count: 1 gives "1 result", 3
     * gives "3 results".
     */
    private fun renderResults(q: String, results: List<CatalogTitle>) {
        resultsBox.removeAllViews()
        searchStatus.text = when {
            results.isEmpty() -> "No matches for “$q”. You can still send it as a request."
            else -> "${results.size} result${if (results.size == 1) "" else "s"}. Select one to request it."
        }

        results.forEach { title ->
            val mine = findMine(title.kind, title.title, title.year)
            val (badge, badgeColor) = when {
                title.libraryItem != null -> "On DNA Media" to R.color.dna_success
                mine != null -> statusLabel(mine.status) to statusColor(mine.status)
                else -> "Request" to R.color.dna_red_bright
            }
            // For kind "tv" and year 2019 this gives the series label, a dot, then 2019; a null
            // year is dropped.
            val meta = listOfNotNull(kindLabel(title.kind), title.year?.toString()).joinToString(" · ")
            resultsBox.addView(Ui.row(this, title.title, meta, title.overview, badge, badgeColor) {
                onPick(title)
            })
        }

        // Always offer the typed text as a request too, for titles the catalogue lacks.
        val kinds = if (kindFilter == KIND_ALL) listOf("movie", "series") else listOf(kindFilter)
        kinds.forEach { k ->
            resultsBox.addView(Ui.row(
                this,
                "Request “$q” as a ${if (k == "series") "TV series" else "movie"}",
                "Not listed? Send it exactly as typed.",
                null, null, 0
            ) {
                // A synthetic entry is built from this row's kind and the typed text, so titles
                // missing from the catalogue can still be requested.
                onPick(CatalogTitle(k, q, null, null, "manual", null, null))
            })
        }
        // Focus links are set after all rows exist, since linkColumn walks every child.
        linkColumn(resultsBox)
    }

    // Wires D-pad focus from a result column up to the search field and right to the lists.
    private fun linkColumn(box: LinearLayout) {
        // An empty box gets no links.
        val first = box.getChildAt(0) ?: return
        first.nextFocusUpId = searchField.id
        for (i in 0 until box.childCount) {
            // The right target is the first row of the user's requests, or the first board row
            // when that box is empty; when both boxes are empty no right link is set.
            val right = mineBox.getChildAt(0) ?: boardBox.getChildAt(0)
            if (right != null) box.getChildAt(i).nextFocusRightId = right.id
        }
    }

    private fun onPick(t: CatalogTitle) {
        // A title already in the library offers watch or request anyway. Index 2 matches no
        // branch, so Cancel does nothing.
        t.libraryItem?.let { item ->
            Ui.choose(
                this, t.title,
                listOf("Watch it now", "Request it anyway (different version)", "Cancel")
            ) { which ->
                when (which) {
                    0 -> startActivity(DetailsActivity.intent(this, item.id, null))
                    1 -> confirmRequest(t)
                }
            }
            return
        }
        // An open request for the same title only shows its status, so no duplicate is sent.
        val mine = findMine(t.kind, t.title, t.year)
        if (mine != null) {
            Ui.confirm(
                this, "Already requested",
                "You asked for ${t.title}${t.year?.let { " ($it)" } ?: ""} on your list. Status: ${statusLabel(mine.status)}.",
                "OK", "Close"
            ) {}
            return
        }
        confirmRequest(t)
    }

    private fun confirmRequest(t: CatalogTitle) {
        // Stops before any dialog when no account is known; hasAccount only turns true again in
        // loadLists.
        if (!hasAccount) {
            Ui.confirm(this, "Sign in needed", getString(R.string.requests_needs_account), "OK", "Close") {}
            return
        }
        // "Dune" with year 2021 becomes "Dune (2021)"; with a null year just "Dune".
        val title = t.title + t.year?.let { " ($it)" }.orEmpty()
        Ui.choose(
            this, "Request $title?",
            listOf("Send request", "Add a note, then send", "Cancel")
        ) { which ->
            when (which) {
                0 -> submit(t, null)
                // The prompt starts empty; submit trims the note and drops it when blank.
                1 -> Ui.prompt(
                    this, "Note for the DNA Media team",
                    getString(R.string.requests_notes_hint), "", true
                ) { note -> submit(t, note) }
            }
        }
    }

    private fun submit(t: CatalogTitle, note: String?) {
        // Re-entry while a request is in flight returns at once, so a double press sends one
        // request.
        if (submitting) return
        submitting = true
        searchStatus.setTextColor(Ui.color(this, R.color.dna_text_muted))
        searchStatus.text = getString(R.string.requests_sending)

        // Carry the chosen title's source identity where we have one.
        val detail = when (t.source) {
            "itunes" -> "iTunes #${t.sourceId}"
            "tvmaze" -> "TVMaze #${t.sourceId}"
            "library" -> "Emby #${t.sourceId}"
            else -> null
        }
        // A note "  4K please " with a known source gives "4K please" and the tagged source line
        // joined by a newline. A blank note with an unknown source gives null, so the request
        // carries no notes.
        val combined = listOfNotNull(
            note?.trim()?.takeIf { it.isNotEmpty() },
            detail?.let { "[$it · sent from TV]" }
        ).joinToString("\n").takeIf { it.isNotBlank() }

        scope.launch {
            try {
                // No account: the note is shown and the coroutine ends; the finally block still
                // clears submitting.
                if (!app.ensureAccount()) {
                    hasAccount = false; accountNote.visibility = View.VISIBLE
                    searchStatus.setTextColor(Ui.color(this@RequestsActivity, R.color.dna_warning))
                    searchStatus.text = getString(R.string.requests_needs_account)
                    return@launch
                }
                // combined may be null when there is neither a note nor a source detail.
                app.cloud.createRequest(t.kind, t.title, t.year, combined)
                // The results are drawn again once the lists hold the new request, then the status
                // line (which drawing them rewrites) reports it.
                loadLists()
                // loadLists has just replaced listsJob, so this waits for the new load and the
                // refreshed mine list before badges are redrawn.
                listsJob?.join()
                // Only redrawn when the last successful search had results, using lastQuery as the
                // heading text.
                if (lastResults.isNotEmpty()) renderResults(lastQuery, lastResults)
                searchStatus.setTextColor(Ui.color(this@RequestsActivity, R.color.dna_success))
                searchStatus.text = "${getString(R.string.requests_sent)}: ${t.title}"
                Ui.toast(this@RequestsActivity, "${getString(R.string.requests_sent)} — ${t.title}")
            } catch (e: CancellationException) {
                // Rethrown so a cancelled submit shows no error; finally still runs.
                throw e
            } catch (e: Throwable) {
                // The status text is chosen in order: Unauthorized, then offline, then the error's
                // own non-blank message, then the generic failure text.
                val err = AppError.from(e)
                if (err is AppError.Unauthorized) {
                    hasAccount = false; accountNote.visibility = View.VISIBLE
                }
                searchStatus.setTextColor(Ui.color(this@RequestsActivity, R.color.dna_error))
                searchStatus.text = when {
                    err is AppError.Unauthorized -> getString(R.string.requests_needs_account)
                    !app.isOnline() -> getString(R.string.state_offline)
                    else -> err.message?.takeIf { it.isNotBlank() } ?: getString(R.string.requests_failed)
                }
            } finally {
                // Runs on success, failure, the early return and cancellation, so submitting never
                // stays set.
                submitting = false
            }
        }
    }

    // ------------------------------------------------------------------ lists

    // Cancels any earlier load so only the newest one renders.
    private fun loadLists() {
        // Cancelling the earlier load stops it from rendering over this one.
        listsJob?.cancel()
        listsJob = scope.launch {
            // Any failure of ensureAccount other than cancellation falls back to app.hasAccount.
            hasAccount = try {
                app.ensureAccount()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                app.hasAccount
            }
            accountNote.visibility = if (hasAccount) View.GONE else View.VISIBLE
            // Without an account both lists show their empty states rather than error rows.
            if (!hasAccount) {
                renderMine(emptyList(), loading = false)
                renderBoard(emptyList(), loading = false)
                return@launch
            }
            // Each list is loaded on its own, so a failure renders as a failure
            // instead of an empty list.
            val mine = runCatching { app.cloud.myRequests() }
            val board = runCatching { app.cloud.requestBoard() }
            // runCatching also swallows CancellationException, so this check stops a cancelled
            // load from rendering; isActive catches a cancel that arrived without either call
            // throwing.
            if (mine.exceptionOrNull() is CancellationException ||
                board.exceptionOrNull() is CancellationException ||
                !isActive
            ) return@launch

            // If either call failed as Unauthorized the account note is shown, but both lists
            // still render below, with failures as retry rows.
            val unauthorized = listOfNotNull(mine.exceptionOrNull(), board.exceptionOrNull())
                .any { AppError.from(it) is AppError.Unauthorized }
            if (unauthorized) {
                hasAccount = false; accountNote.visibility = View.VISIBLE
            }

            // The field is replaced only on success, so a failed load keeps the previous list for
            // findMine.
            mine.onSuccess { list -> this@RequestsActivity.mine = list; renderMine(list, loading = false) }
                .onFailure { renderListError(mineBox, mineCount) }
            board.onSuccess { list -> renderBoard(list, loading = false) }
                .onFailure { renderListError(boardBox, null) }
        }
    }

    // A visible, retryable dead-end — never a list mislabelled as empty.
    private fun renderListError(box: LinearLayout, count: TextView?) {
        box.removeAllViews()
        // Only the user's list has a count to clear; the board passes null.
        count?.text = ""
        val msg = getString(if (!app.isOnline()) R.string.state_offline else R.string.requests_failed)
        // Retry reruns the whole load, both lists, not just the one that failed.
        box.addView(Ui.row(this, msg, "Select to try again", null, "Retry", R.color.dna_warning) { loadLists() })
    }

    private fun renderMine(list: List<MediaRequest>, loading: Boolean) {
        mineBox.removeAllViews()
        // While loading the count shows a loading caption and the box stays empty.
        if (loading) { mineCount.text = "Loading…"; return }
        // The count string is formatted with the list size, so an empty list shows a zero count
        // plus the empty caption.
        mineCount.text = getString(R.string.requests_yours_count, list.size)
        if (list.isEmpty()) {
            mineBox.addView(Ui.text(this, R.style.Text_Caption, getString(R.string.requests_yours_empty)), Ui.matchWrap(8, this))
            return
        }
        list.forEach { request ->
            val meta = listOfNotNull(
                kindLabel(request.kind),
                request.year?.toString()
            ).joinToString(" · ")
            // Surface what the team wrote back, when they wrote it.
            val admin = request.adminNote?.takeIf { it.isNotBlank() }
            // Select opens details: status plus both notes.
            mineBox.addView(Ui.row(
                this, request.title, meta, admin?.let { "DNA Media: $it" },
                statusLabel(request.status), statusColor(request.status)
            ) {
                // Blank notes and replies are dropped from the dialog text, which always holds at
                // least the status.
                val notes = request.notes?.takeIf { it.isNotBlank() }?.let { "Your note: $it" }
                val reply = request.adminNote?.takeIf { it.isNotBlank() }?.let { "From DNA Media: $it" }
                Ui.confirm(
                    this, request.title,
                    listOfNotNull("Status: ${statusLabel(request.status)}", notes, reply).joinToString("\n\n"),
                    "OK", "Close"
                ) {}
            }.apply { nextFocusLeftId = searchField.id })
        }
    }

    private fun renderBoard(list: List<RequestBoardRow>, loading: Boolean) {
        boardBox.removeAllViews()
        // While loading, the board box is simply empty; it has no count caption.
        if (loading) return
        if (list.isEmpty()) {
            boardBox.addView(Ui.text(this, R.style.Text_Caption, getString(R.string.requests_most_empty)), Ui.matchWrap(8, this))
            return
        }
        list.forEachIndexed { i, r ->
            val heat = if (r.requesters == 1) getString(R.string.requests_requested_by, 1)
            else getString(R.string.requests_requested_by_many, r.requesters)
            // For a movie with no year, 3 requesters and r.mine, this gives the movie label and
            // the plural requested-by text with the including-you suffix, joined by a dot.
            val meta = listOf(kindLabel(r.kind), r.year?.toString(), heat + if (r.mine) " " + getString(R.string.requests_including_you) else "")
                .filterNotNull().joinToString(" · ")
            // Badge priority: own request shows its status, then already backed, then the back
            // action.
            val badge = when {
                r.mine -> statusLabel(r.status)
                r.voted -> getString(R.string.requests_backed)
                else -> getString(R.string.requests_back)
            }
            val badgeColor = when {
                r.mine -> statusColor(r.status)
                r.voted -> R.color.dna_success
                else -> R.color.dna_red_bright
            }
            // Rows are numbered from 1 in the order the board arrives.
            boardBox.addView(Ui.row(this, "${i + 1}. ${r.title}", meta, null, badge, badgeColor) {
                toggleVote(r)
            }.apply { nextFocusLeftId = searchField.id })
        }
    }

    private fun toggleVote(r: RequestBoardRow) {
        // The user's own request cannot be backed; only its status is shown.
        if (r.mine) {
            // Nothing to vote on — it's already your request.
            Ui.confirm(this, r.title, "This is on your list already. Status: ${statusLabel(r.status)}.", "OK", "Close") {}
            return
        }
        if (!hasAccount) {
            Ui.confirm(this, "Sign in needed", getString(R.string.requests_needs_account), "OK", "Close") {}
            return
        }
        // Index of the focused board row, or 0 when none has focus, so focus can be restored after
        // the redraw.
        val index = (0 until boardBox.childCount).firstOrNull { boardBox.getChildAt(it).hasFocus() } ?: 0
        scope.launch {
            try {
                // Sends the opposite of r.voted, so each press flips backing on or off.
                app.cloud.voteRequest(r.requestId, !r.voted)
                // The whole board is fetched again, so counts, order and vote flags come from
                // app.cloud rather than a local patch.
                val fresh = app.cloud.requestBoard()
                renderBoard(fresh, loading = false)
                // coerceAtMost keeps the index inside the new board: focus on row 7 with 5 fresh
                // rows lands on row index 4. An empty board still holds its caption, so the index
                // becomes 0.
                boardBox.getChildAt(index.coerceAtMost(boardBox.childCount - 1))?.requestFocus()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // On failure the board is left as drawn and only a toast reports it.
                Ui.toast(this@RequestsActivity, getString(if (!app.isOnline()) R.string.state_offline else R.string.requests_failed))
            }
        }
    }

    // --------------------------------------------------------------- mapping

    private fun findMine(kind: String?, title: String?, year: Int?): MediaRequest? {
        // Matches on the normalised title. Requests with a declined, denied, rejected or cancelled
        // status are ignored, so those titles can be requested again.
        val wanted = CatalogTitle.norm(title)
        // The first match in list order wins. A search year 2021 matches a request without a year,
        // but not one for 1984.
        return mine.firstOrNull { m ->
            CatalogTitle.norm(m.title) == wanted &&
                sameKind(m.kind, kind) &&
                // Year is only a discriminator when both sides have one.
                (year == null || m.year == null || m.year == year) &&
                m.status.lowercase() !in setOf("declined", "denied", "rejected", "cancelled", "canceled")
        }
    }

    /**
     * Null and unknown kinds both count as movie, so null matches "movie" and "tv" matches
     * "series".
     */
    private fun sameKind(a: String?, b: String?): Boolean {
        fun norm(k: String?) = when (k) {
            "series", "tv", "show" -> "series"
            else -> "movie"
        }
        return norm(a) == norm(b)
    }

    // Maps a raw server status to the label the user reads.
    private fun statusLabel(status: String?): String = when (status?.lowercase()) {
        "accepted", "approved" -> getString(R.string.requests_status_approved)
        "fulfilled", "added", "completed", "done" -> getString(R.string.requests_status_fulfilled)
        "declined", "denied", "rejected" -> getString(R.string.requests_status_declined)
        "processing", "downloading", "in_progress" -> getString(R.string.requests_status_approved)
        "available" -> getString(R.string.requests_status_fulfilled)
        else -> getString(R.string.requests_status_pending)
    }

    /**
     * Statuses that are approved or in progress share the plain text colour; null or unknown
     * statuses get the warning colour, matching their pending label.
     */
    private fun statusColor(status: String?): Int {
        return when (status?.lowercase()) {
            "fulfilled", "added", "available", "completed", "done" -> R.color.dna_success
            "declined", "denied", "rejected" -> R.color.dna_error
            "processing", "downloading", "in_progress" -> R.color.dna_text
            "accepted", "approved" -> R.color.dna_text
            else -> R.color.dna_warning
        }
    }

    companion object {
        /**
         * The key for no kind filter. runSearch never sends it to the catalogue, and renderResults
         * expands it into both manual rows.
         */
        private const val KIND_ALL = "all"
    }
}
