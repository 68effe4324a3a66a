/*
 * Shows the Friends screen: a view tree built in code with three columns, for your identity and
 * search, for pending requests and for accepted friends. Each resume calls refresh, which loads
 * one FriendsOverview through friendsApi, caches it in overview and rebuilds every row with
 * renderOverview. Member search runs as its own job and is run again after a refresh while a query
 * is remembered. Dialog actions go through act, which guards with the busy flag and remembers the
 * focused row's tag so focus can land on it again after rows are rebuilt. All coroutines run in
 * one MainScope, which onDestroy cancels.
 */
package vip.dnamedia.tv.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.AppError
import vip.dnamedia.tv.core.WatchRoom
import vip.dnamedia.tv.databinding.ViewNavBinding
import vip.dnamedia.tv.ext.FriendsApi
import vip.dnamedia.tv.ext.FriendsNotInstalled
import vip.dnamedia.tv.ext.FriendsOverview
import vip.dnamedia.tv.ext.Keyboard
import vip.dnamedia.tv.ext.Member
import vip.dnamedia.tv.ext.Presence
import vip.dnamedia.tv.ext.Ui

/**
 * Friends screen: find members, answer requests, manage friends and invite
 * them into Watch Together rooms.
 */
class FriendsActivity : BaseActivity() {

    private lateinit var navBinding: ViewNavBinding
    private lateinit var nav: NavBar
    private lateinit var state: StateView
    /**
     * Every load, search, invite and action is launched here, so cancelling it in onDestroy stops
     * all of them together.
     */
    internal val scope = MainScope()

    /**
     * Created on first use, not at construction.
     */
    internal val friendsApi by lazy { FriendsApi(app) }

    /**
     * Last overview that loaded; null until the first success, and kept through later failed
     * refreshes.
     */
    private var overview: FriendsOverview? = null
    /**
     * Held so a new refresh can cancel one still running.
     */
    private var loadJob: Job? = null
    /**
     * Held so a newer search can cancel an older one before it redraws results.
     */
    private var searchJob: Job? = null
    /**
     * Set by act; while true, further act calls return without doing anything.
     */
    internal var busy = false
    /**
     * Last query that passed the length check; a successful refresh runs the search again when it
     * is not blank.
     */
    private var lastQuery = ""

    private lateinit var meLine: TextView
    private lateinit var notice: TextView
    private lateinit var usernameButton: Button
    private lateinit var privacyButton: Button
    private lateinit var blockedButton: Button
    internal lateinit var searchField: EditText
    private lateinit var searchStatus: TextView
    private lateinit var resultsBox: LinearLayout
    private lateinit var requestsBox: LinearLayout
    private lateinit var friendsBox: LinearLayout
    private lateinit var friendsCount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The root is a FrameLayout so the state view added later can lie over the whole content.
        val root = FrameLayout(this).apply { setBackgroundColor(Ui.color(this@FriendsActivity, R.color.dna_ink)) }
        val content = Ui.vertical(this)
        // Inflated without attaching so it can be added as the first child of the vertical content
        // column.
        navBinding = ViewNavBinding.inflate(layoutInflater, content, false)
        content.addView(navBinding.root)

        val sideM = resources.getDimensionPixelSize(R.dimen.overscan_horizontal)
        val bottomM = resources.getDimensionPixelSize(R.dimen.overscan_vertical)
        val panes = Ui.horizontal(this).apply {
            gravity = Gravity.TOP
            // Turning baseline alignment off keeps the three columns aligned to their tops rather
            // than to the first line of text.
            isBaselineAligned = false
            setPadding(sideM, Ui.dp(this@FriendsActivity, 6), sideM, bottomM)
        }
        // Height 0 with weight 1 gives the panes all the height left below the nav bar.
        content.addView(panes, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Left: identity, privacy and search
        val leftPane = Ui.vertical(this).apply {
            addView(Ui.text(this@FriendsActivity, R.style.Text_Display, "Friends").apply { textSize = 34f })
            meLine = Ui.text(this@FriendsActivity, R.style.Text_Body, "", R.color.dna_text_muted)
            addView(meLine, Ui.matchWrap(6, this@FriendsActivity))
            // Hidden until showNotice sets text; a successful refresh hides it again.
            notice = Ui.text(this@FriendsActivity, R.style.Text_Body, "", R.color.dna_warning).apply {
                visibility = View.GONE
            }
            addView(notice, Ui.matchWrap(10, this@FriendsActivity))

            val identity = Ui.horizontal(this@FriendsActivity)
            usernameButton = Ui.button(this@FriendsActivity, "Set username") { editUsername() }
            privacyButton = Ui.button(this@FriendsActivity, "Online status: shown") { togglePrivacy() }
            blockedButton = Ui.button(this@FriendsActivity, "Blocked (0)") { showBlocked() }
            // All three buttons start with placeholder labels; renderOverview rewrites them and
            // enables them only once an overview exists.
            for (button in listOf(usernameButton, privacyButton, blockedButton)) {
                identity.addView(button, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = Ui.dp(this@FriendsActivity, 8) })
            }
            addView(Ui.swipeRow(this@FriendsActivity, identity), Ui.matchWrap(14, this@FriendsActivity))

            val searchPanel = Ui.panel(this@FriendsActivity)
            searchPanel.addView(Ui.text(this@FriendsActivity, R.style.Text_Section, "Find members"))
            val row = Ui.horizontal(this@FriendsActivity)
            // A generated id is needed because the first search result points its nextFocusUpId at
            // this field.
            searchField = EditText(this@FriendsActivity, null, 0, R.style.Widget_DnaTv_EditText).apply {
                id = View.generateViewId()
                hint = "Username or name"
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            }
            // The callback given to Keyboard.prepare and the Search button both call search(true),
            // so focus moves to the first result.
            Keyboard.prepare(searchField) { search(true) }
            row.addView(searchField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Ui.button(this@FriendsActivity, "Search", true) {
                Keyboard.hide(searchField); search(true)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = Ui.dp(this@FriendsActivity, 10) })
            searchPanel.addView(row, Ui.matchWrap(12, this@FriendsActivity))
            searchStatus = Ui.text(
                this@FriendsActivity, R.style.Text_Caption,
                "Search by username to send a friend request."
            )
            searchPanel.addView(searchStatus, Ui.matchWrap(10, this@FriendsActivity))
            resultsBox = Ui.vertical(this@FriendsActivity)
            searchPanel.addView(resultsBox, Ui.matchWrap(4, this@FriendsActivity))
            addView(searchPanel, Ui.matchWrap(16, this@FriendsActivity))
        }

        // Centre: incoming and outgoing requests
        val middlePane = Ui.vertical(this)
        val requests = Ui.panel(this)
        requests.addView(Ui.text(this, R.style.Text_Section, "Friend requests"))
        requestsBox = Ui.vertical(this)
        requests.addView(requestsBox, Ui.matchWrap(6, this))
        middlePane.addView(requests, Ui.matchWrap())

        // Right: accepted friends
        val rightPane = Ui.vertical(this)
        val friends = Ui.panel(this)
        friends.addView(Ui.text(this, R.style.Text_Section, "Your friends"))
        friendsCount = Ui.text(this, R.style.Text_Caption, "")
        friends.addView(friendsCount, Ui.matchWrap(4, this))
        friendsBox = Ui.vertical(this)
        friends.addView(friendsBox, Ui.matchWrap(6, this))
        rightPane.addView(friends, Ui.matchWrap())

        // Column widths are shared by weight 1.1 : 0.9 : 1.0 across left, centre and right.
        Ui.columns(this, panes, listOf(leftPane to 1.1f, middlePane to 0.9f, rightPane to 1f))

        root.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Added after the content, so loading and error states are drawn over it.
        val stateView = layoutInflater.inflate(R.layout.view_state, root, false)
        root.addView(stateView)
        state = StateView(stateView)
        setContentView(root)

        nav = NavBar(this, navBinding, null)
        nav.contentView(usernameButton)
        // UP from the action buttons goes to this screen's tab when the nav layout has one.
        val navFriendsId = resources.getIdentifier("navFriends", "id", packageName)
        if (navFriendsId != 0) {
            for (button in listOf(usernameButton, privacyButton, blockedButton)) button.nextFocusUpId = navFriendsId
        }
        // Posted so the focus request runs once the new view tree is attached.
        searchField.post { searchField.requestFocus() }
    }

    /**
     * Reloading on every resume picks up changes made on other screens.
     */
    override fun onResume() { super.onResume(); refresh() }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /** While the search keyboard is showing, BACK only hides it. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the key-up of BACK is taken; the key-down and every other key still go to the
        // normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP && keyboardVisible()) {
            Keyboard.hide(searchField)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // ---- Loading ----

    internal fun refresh(): Job {
        // A newer refresh replaces an older one, so an earlier load cannot render after a later
        // one.
        loadJob?.cancel()
        return scope.launch {
            // The loading state shows only before the first successful load; later refreshes
            // update the panes in place.
            if (overview == null) state.showLoading()
            try {
                if (!app.ensureAccount()) {
                    state.hide()
                    // Reuses the requests string and swaps the phrase "Requests use" for "Friends
                    // use"; if the phrase is absent the text is shown unchanged.
                    showNotice(getString(R.string.requests_needs_account).replace("Requests use", "Friends use"))
                    renderOverview(null)
                    return@launch
                }
                val loaded = friendsApi.overview()
                // This flag is set only after an overview has loaded without error.
                Presence.available = true
                overview = loaded
                state.hide()
                notice.visibility = View.GONE
                renderOverview(loaded)
                // search(false) reads the field again and leaves focus alone unless it already sat
                // in the results.
                if (lastQuery.isNotBlank()) search(false)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded or destroyed load ends quietly instead
                // of falling into the generic handler below.
                throw e
            } catch (e: FriendsNotInstalled) {
                state.hide()
                showNotice("Friends isn't switched on for your Lumen TV account server yet. Please try again after the next server update.")
                renderOverview(null)
            } catch (t: Throwable) {
                state.hide()
                val error = AppError.from(t)
                // An unauthorized error leaves for the login screen and shows no notice.
                if (error is AppError.Unauthorized) {
                    goToLogin(error.message)
                    return@launch
                }
                // Offline wins over the error's own message; an error with a null message falls
                // back to the generic failure string.
                val text = if (!app.isOnline()) getString(R.string.state_offline)
                    else error.message ?: getString(R.string.requests_failed)
                showNotice(text)
                // A failure after an earlier success keeps the old panes on screen and only adds
                // the notice.
                if (overview == null) renderOverview(null)
            }
        }.also { loadJob = it }
    }

    private fun showNotice(msg: String) { notice.text = msg; notice.visibility = View.VISIBLE }

    /**
     * Called with null to draw the empty state: placeholder texts, disabled buttons and no friend
     * count.
     */
    private fun renderOverview(o: FriendsOverview?) {
        // The name comes from the overview first, then the session's display name, then the
        // current user's name; if all are null the text says "you".
        val name = o?.myDisplayName ?: app.session.displayName ?: app.session.current()?.userName
        meLine.text = when {
            o == null -> "Add friends to watch together and see who is online."
            o.myUsername == null -> "Signed in as ${name ?: "you"}. Set a username so friends can find you."
            else -> "Signed in as ${name ?: "you"} · @${o.myUsername}"
        }
        usernameButton.text = if (o?.myUsername == null) "Set username" else "Username: @${o.myUsername}"
        privacyButton.text = if (o == null || o.showOnline) "Online status: shown" else "Online status: hidden"
        blockedButton.text = "Blocked (${o?.blocked?.size ?: 0})"
        // The three action buttons read overview, so they stay disabled until one has loaded.
        val ready = o != null
        for (button in listOf(usernameButton, privacyButton, blockedButton)) button.isEnabled = ready

        // Requests
        requestsBox.removeAllViews()
        // orEmpty turns a missing overview or list into an empty list, so the loops below draw no
        // rows.
        val incoming = o?.incoming.orEmpty()
        val outgoing = o?.outgoing.orEmpty()
        if (incoming.isEmpty() && outgoing.isEmpty()) {
            requestsBox.addView(Ui.text(this, R.style.Text_Caption, "No requests right now."),
                Ui.matchWrap(8, this))
        }
        for (m in incoming) {
            // Rows are tagged "m:" plus the user id; act and the search use these tags to find the
            // same member's row after a rebuild.
            requestsBox.addView(Ui.row(this, m.name,
                listOfNotNull(m.handle, "wants to be friends").joinToString(" · "),
                null, "Respond", R.color.dna_red_bright
            ) { respondDialog(m) }.apply { tag = "m:${m.userId}" })
        }
        for (m in outgoing) {
            requestsBox.addView(Ui.row(this, m.name,
                listOfNotNull(m.handle, "request sent").joinToString(" · "),
                null, "Pending", R.color.dna_warning
            ) {}.apply {
                tag = "m:${m.userId}"
                setOnClickListener(RowClickListener(m, this@FriendsActivity))
            })
        }

        // Friends
        friendsBox.removeAllViews()
        val friends = o?.friends.orEmpty()
        // Example: three friends with one online gives "3 friends · 1 online"; exactly one friend
        // drops the plural "s".
        friendsCount.text = when {
            o == null -> ""
            else -> {
                val online = friends.count { it.presence == "online" }
                "${friends.size} friend${if (friends.size == 1) "" else "s"} · $online online"
            }
        }
        // The empty-friends hint appears only for a loaded overview, not while nothing has loaded.
        if (o != null && friends.isEmpty()) {
            friendsBox.addView(Ui.text(this, R.style.Text_Caption,
                "No friends yet. Search for a username to send your first request."),
                Ui.matchWrap(8, this))
        }
        // compareBy uses OnlineFirstKey first and NameSortKey only to break ties.
        for (m in friends.sortedWith(compareBy(OnlineFirstKey, NameSortKey))) {
            val row = Ui.row(this, m.name,
                listOfNotNull(m.handle, presenceText(m)).joinToString(" · "),
                null, null, 0) { friendDialog(m) }
            // Any presence other than "online" or "hidden", null included, gets the outline
            // colour.
            val dotColor = when (m.presence) {
                "online" -> R.color.dna_success
                "hidden" -> R.color.dna_text_dim
                else -> R.color.dna_outline
            }
            // Inserted at index 0 so the dot comes before the row's other children.
            row.addView(Ui.dot(this, dotColor), 0)
            row.tag = "m:${m.userId}"
            friendsBox.addView(row)
        }
    }

    /**
     * Presence decides first, so a hidden or online member never shows a last-seen time even when
     * lastSeenAt is set.
     */
    private fun presenceText(m: Member): String = when {
        m.presence == "online" -> "Online"
        m.presence == "hidden" -> "Status hidden"
        m.lastSeenAt != null -> lastSeen(m.lastSeenAt)
        else -> "Offline"
    }

    /** "Last seen … ago" for a timestamp; times without an offset are read as UTC. */
    private fun lastSeen(iso: String): String = try {
        // Accepts either a space or "T" between date and time and keeps the first 19 characters,
        // dropping any fractional seconds and offset before parsing.
        val base = iso.replace(' ', 'T').take(19)
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The base is parsed as UTC; a parse that gives null shows "Offline".
        val utcMillis = fmt.parse(base)?.time ?: return "Offline"
        // Apply a trailing +hh:mm / -hhmm offset when there is one.
        val offsetMillis = Regex("""([+-])(\d{2}):?(\d{2})$""").find(iso)?.let { match ->
            val sign = if (match.groupValues[1] == "-") -1L else 1L
            // Example: "-05:30" gives sign -1 and 5 × 3,600,000 + 30 × 60,000 = 19,800,000 ms, so
            // the offset is -19,800,000; a trailing "Z" does not match and leaves 0.
            sign * ((match.groupValues[2].toLong() * 3_600_000L) +
                (match.groupValues[3].toLong() * 60_000L))
        } ?: 0L
        // Subtracting the offset turns local wall time into the real instant: with "+02:00", 14:00
        // local becomes 12:00 UTC.
        val instant = utcMillis - offsetMillis
        // Whole minutes round down, and anything under one minute, or in the future, shows as 1
        // min.
        val minutes = ((System.currentTimeMillis() - instant) / 60_000L).coerceAtLeast(1)
        // Example: 90 minutes gives "1 h ago" and 1,500 minutes gives 1,500 / 1,440 = "1 d ago";
        // both divisions round down.
        when {
            minutes < 60 -> "Last seen $minutes min ago"
            minutes < 24 * 60 -> "Last seen ${minutes / 60} h ago"
            else -> "Last seen ${minutes / (24L * 60L)} d ago"
        }
    } catch (e: Exception) {
        "Offline"
    }

    // ---- Search ----

    private fun search(focusFirst: Boolean) {
        // A leading "@" is removed, so "@ab" searches for "ab" while "@a" leaves one letter and is
        // refused.
        val query = searchField.text.toString().trim().removePrefix("@")
        if (query.length < 2) {
            searchStatus.text = "Type at least two letters."
            return
        }
        // Saved before the request, so a refresh runs it again even if this search fails.
        lastQuery = query
        searchStatus.text = "Searching…"
        // Only the latest search may redraw the results box.
        searchJob?.cancel()
        searchJob = scope.launch {
            try {
                val results = friendsApi.search(query)
                // Keep focus on the same member row when the results are redrawn.
                val focused = resultsBox.findFocus()
                // Looks from the focused view through the chain ParentLookup gives for the first
                // view with a tag, which is a result row tagged "s:" plus the user id.
                val focusKey = generateSequence(focused, ParentLookup)
                    .firstOrNull { it.tag != null }?.tag
                resultsBox.removeAllViews()
                // The curly quotes are part of the message shown to the user.
                searchStatus.text = if (results.isEmpty()) "No members match “$query”."
                    else "Select a member to add them."
                for (m in results) resultsBox.addView(resultRow(m))
                // DPAD_UP from the first result should go back to the field.
                resultsBox.getChildAt(0)?.nextFocusUpId = searchField.id
                // An explicit search moves focus to the first result; a rerun after refresh
                // restores focus only if it was in the results, trying the same member, then the
                // first row, then the field.
                when {
                    focusFirst -> resultsBox.getChildAt(0)?.requestFocus()
                    focused != null -> {
                        (focusKey?.let { resultsBox.findViewWithTag<View>(it) }
                            ?: resultsBox.getChildAt(0)
                            ?: searchField).requestFocus()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: FriendsNotInstalled) {
                searchStatus.text = "Friends isn't switched on for this server yet."
            } catch (e: Throwable) {
                searchStatus.text = if (!app.isOnline()) getString(R.string.state_offline)
                    else AppError.from(e).message ?: getString(R.string.requests_failed)
            }
        }
    }

    private fun resultRow(m: Member): View {
        // Maps the member's relation to the row's button label and colour; a null or unknown
        // relation shows "Add friend".
        val (button, color) = when (m.relation) {
            "friends" -> "Friends" to R.color.dna_success
            "incoming" -> "Accept" to R.color.dna_red_bright
            "outgoing" -> "Requested" to R.color.dna_warning
            "blocked" -> "Blocked" to R.color.dna_error
            else -> "Add friend" to R.color.dna_red_bright
        }
        // The row's click goes to RowClickListener, which wants the clicked view.
        return Ui.row(this, m.name, m.handle, null, button, color) {}.apply {
            // The "s:" prefix keeps search rows apart from the "m:" rows in the requests and
            // friends lists.
            tag = "s:${m.userId}"
            setOnClickListener(RowClickListener(m, this@FriendsActivity))
        }
    }

    // ---- Actions ----

    internal fun respondDialog(m: Member) = Ui.choose(this, "${m.name} wants to be friends", listOf(
        "Accept", "Decline", "Block", "Not now"), onPick = RespondChoice(m, this))

    /**
     * Indexes follow the option order; "Close" (3) and any other index do nothing.
     */
    internal fun friendDialog(m: Member) = Ui.choose(this, m.name, listOf(
        "Invite to Watch Together", "Remove friend", "Block", "Close")
    ) { index ->
        when (index) {
            0 -> inviteToRoom(m)
            1 -> Ui.confirm(this, "Remove ${m.name}?", "You can send a new request later.",
                "Remove") {
                act("${m.name} was removed") { friendsApi.remove(m.userId) }
            }
            2 -> confirmBlock(m)
        }
    }

    /**
     * Nothing happens until the user confirms; act then runs blockFriend and shows the name in the
     * success message.
     */
    internal fun confirmBlock(m: Member) = Ui.confirm(this, "Block ${m.name}?",
        "They won't be able to find you, send requests or invite you. Any friendship is removed.",
        "Block") {
        act("${m.name} is blocked") { blockFriend(this, m) }
    }

    /**
     * Returns the launched Job; a failure to load rooms shows a toast built by errorText.
     */
    private fun inviteToRoom(m: Member) = scope.launch {
        try {
            // myRooms is called on every invite, so the list reflects rooms opened since the
            // screen loaded.
            val all = app.cloud.myRooms()
            // Only rooms that haven't ended can take an invitation.
            val active = all.filter { !it.isEnded }
            if (active.isEmpty()) {
                // Without an open room, offer to open Watch Together instead.
                Ui.confirm(
                    this@FriendsActivity,
                    "No room open",
                    "Start a Watch Together room first, then invite ${m.name} from here.",
                    "Open Watch Together",
                ) { OpenTogether(this@FriendsActivity)() }
                return@launch
            }
            // One list feeds both the labels and InviteRoomPick, so a picked index refers to the
            // same room.
            val rooms = active
            Ui.choose(this@FriendsActivity, "Invite ${m.name} to…",
                rooms.map { room -> roomLabel(room) }, onPick = InviteRoomPick(rooms, this@FriendsActivity, m))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Ui.toast(this@FriendsActivity, errorText(e))
        }
    }

    private fun roomLabel(room: WatchRoom): String {
        // A null or blank title falls back to a generic room name.
        val title = room.title?.takeIf(String::isNotBlank) ?: "Watch Together room"
        // Example: season 2 and episode 5 give " · S2 E5"; if either is null the part is left out.
        val episode = if (room.seasonNumber != null && room.episodeNumber != null)
            " · S${room.seasonNumber} E${room.episodeNumber}" else ""
        // Season and episode appear only when both are present.
        return "$title$episode · code ${room.code}"
    }

    private fun editUsername() {
        // The current username, or an empty string, fills the prompt and goes to the handler for
        // comparison.
        val current = overview?.myUsername ?: ""
        Ui.prompt(this, "Choose a username", "3–24 letters, numbers, . or _", current, false,
            EditUsernameHandler(current, this))
    }

    private fun togglePrivacy() {
        // A missing overview counts as shown: null makes showOnline true, so the dialog offers
        // Hide; only an explicit false offers Show.
        val showOnline = !(overview?.showOnline == false)
        val target = !showOnline
        val message = if (target) "Friends will see when you're online."
            else "Friends will see “Status hidden” instead of when you're online."
        Ui.confirm(this, if (target) "Show your online status?" else "Hide your online status?",
            message, if (target) "Show" else "Hide") {
            // No success text is passed, so act runs the toggle without a message of its own.
            act { TogglePrivacyAction(this, showOnline).invoke() }
        }
    }

    private fun showBlocked() {
        // An empty list, including before any overview has loaded, opens a plain information
        // dialog and no picker.
        val blocked = overview?.blocked.orEmpty()
        if (blocked.isEmpty()) {
            Ui.confirm(this, "Blocked members", "You haven't blocked anyone.",
                "OK", "Close", ShowBlockedNoOp)
            return
        }
        // Labels read "name (handle)", or only the name when handle is null; BlockedItemClick gets
        // the same list so indexes match.
        Ui.choose(this, "Select someone to unblock",
            blocked.map { m -> "${m.name}${m.handle?.let { " ($it)" } ?: ""}" }, onPick = BlockedItemClick(blocked, this))
    }

    /**
     * Wraps each action: it blocks overlapping actions, notes where focus was and hands the rest
     * to actRun.
     */
    internal fun act(success: String? = null, work: suspend () -> Unit) {
        // A second action started while one is running is dropped rather than queued.
        if (busy) return
        busy = true
        // Remember the focused row and the list it sits in, so focus can return there afterwards.
        var focused = currentFocus
        // Climbs from the focused view to the nearest ancestor with a tag, the row, because focus
        // may sit on the row's button. The tag has to be read now, since the refresh after it
        // rebuilds every row.
        while (focused != null && focused.tag == null) focused = focused.parentView
        // Example: focus on a friend row's button climbs to the row and keeps a tag such as "m:"
        // plus that user id.
        val beforeTag = focused?.tag
        // The list is remembered so focus can fall back to its first row when the tag is gone.
        val box = generateSequence(currentFocus, ParentLookup)
            .firstOrNull { it === resultsBox || it === requestsBox || it === friendsBox } as? LinearLayout
        // Launched in the activity scope, so leaving the screen cancels the work.
        scope.launch { actRun(this@FriendsActivity, success, beforeTag, box, work) }
    }

    /**
     * Turns any failure into user text, in this order: the FriendsNotInstalled message, the
     * offline string, the AppError message if not blank, then the generic failure string.
     */
    internal fun errorText(error: Throwable): String {
        // A FriendsNotInstalled with a null message gets a short fixed fallback.
        if (error is FriendsNotInstalled) return error.message ?: "Friends isn't available yet."
        if (!app.isOnline()) return getString(R.string.state_offline)
        // A blank message is treated like a missing one.
        return AppError.from(error).message?.takeIf(String::isNotBlank)
            ?: getString(R.string.requests_failed)
    }
}
