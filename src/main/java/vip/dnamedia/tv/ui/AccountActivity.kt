/*
 * Builds the account screen: it fills the cloud and streaming account labels from the session,
 * wires two poster grids that open details on click, loads their contents asynchronously and
 * offers sign-out. onCreate creates both lateinit adapters before calling loadLists, which submits
 * into them, so that order must hold. loadLists fetches watchlist and favorite entries from the
 * cloud service, resolves up to 30 ids of each into items through the api, and hides grids that
 * come back empty. Sign-out logs out of the api and, when a cloud session exists, out of the cloud
 * service, then goes to login.
 */
package vip.dnamedia.tv.ui

import android.os.Bundle
import android.view.View
import vip.dnamedia.tv.R
import vip.dnamedia.tv.databinding.ActivityAccountBinding

/**
 * Account screen: shows the cloud account, the Emby account used to stream,
 * the user's "My List" and favorites, and a sign-out action.
 */
class AccountActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountBinding
    private lateinit var nav: NavBar
    private lateinit var myList: CardAdapter
    private lateinit var favorites: CardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        nav = NavBar(this, binding.nav, NavDest.ACCOUNT)
        nav.contentView(binding.signOut)

        val session = session
        val cloud = app.session.cloud()
        // Falls back from cloud email to remembered email to the streaming user name, and shows
        // empty text when all three are null.
        binding.email.text = cloud?.email
            ?: app.session.rememberedEmail
            ?: session?.userName.orEmpty()
        binding.displayName.text = app.session.displayName
            ?: cloud?.email?.substringBefore('@')
            ?: session?.userName.orEmpty()
        binding.accountStatus.text = getString(
            if (cloud != null) R.string.account_connected else R.string.account_not_connected
        )
        binding.accountStatus.setTextColor(
            getColor(if (cloud != null) R.color.dna_success else R.color.dna_warning)
        )
        binding.streamingName.text = session?.userName.orEmpty()
        binding.streamingStatus.text = getString(R.string.account_connected)
        binding.streamingStatus.setTextColor(getColor(R.color.dna_success))
        binding.version.text = getString(R.string.account_version, "1.0.14")

        binding.signOut.setOnClickListener { signOut() }

        myList = CardAdapter(api.images, CardKind.POSTER, { item ->
            startActivity(DetailsActivity.intent(this, item.id))
        })
        favorites = CardAdapter(api.images, CardKind.POSTER, { item ->
            startActivity(DetailsActivity.intent(this, item.id))
        })
        // Both grids get the same start alignment and a fixed row height equal to poster height
        // plus label height.
        listOf(binding.myList to myList, binding.favorites to favorites).forEach { (grid, adapter) ->
            grid.adapter = adapter
            grid.alignToStart(grid.paddingStart)
            grid.fixRowHeight(
                resources.getDimensionPixelSize(R.dimen.card_poster_height) +
                    resources.getDimensionPixelSize(R.dimen.card_label_height),
            )
        }

        // Posting defers the focus request until the button is attached and laid out.
        binding.signOut.post { binding.signOut.requestFocus() }
        loadLists()
    }

    private fun loadLists() {
        // Without a session there is no user id for item lookups, so the lists keep their inflated
        // state.
        val session = session ?: return
        launchUi {
            // If ensureAccount fails, both titles and both grids are hidden.
            if (!app.ensureAccount()) {
                hideLists()
                return@launchUi
            }
            // A failure in either fetch becomes an empty list, so one failing source does not
            // block the other.
            val entries = runCatching { app.cloud.watchlist() }.getOrDefault(emptyList())
            val favoriteEntries = runCatching { app.cloud.favorites() }.getOrDefault(emptyList())
            val items = if (entries.isEmpty()) emptyList()
            else runCatching {
                // Only the first 30 entry ids are looked up; 45 watchlist entries show at most 30
                // items, and the title counts resolved items, not entries.
                api.itemsByIds(session.userId, entries.map { it.embyItemId }.take(30))
            }.getOrDefault(emptyList())
            val favoriteItems = if (favoriteEntries.isEmpty()) emptyList()
            else runCatching {
                api.itemsByIds(session.userId, favoriteEntries.map { it.embyItemId }.take(30))
            }.getOrDefault(emptyList())
            myList.submit(items)
            favorites.submit(favoriteItems)
            binding.myListTitle.text =
                getString(R.string.account_my_list) + "  ·  " + getString(R.string.account_items, items.size)
            binding.favoritesTitle.text =
                getString(R.string.account_favorites) + "  ·  " + getString(R.string.account_items, favoriteItems.size)
            // Only the grid is hidden here; its title stays and shows a count of 0.
            if (items.isEmpty()) binding.myList.visibility = View.GONE
            if (favoriteItems.isEmpty()) binding.favorites.visibility = View.GONE
        }
    }

    private fun hideLists() {
        listOf(binding.myListTitle, binding.myList, binding.favoritesTitle, binding.favorites)
            .forEach { it.visibility = View.GONE }
    }

    private fun signOut() {
        // Disabling the button blocks repeat clicks from starting a second sign-out.
        binding.signOut.isEnabled = false
        launchUi {
            // Api logout failure is swallowed, so navigation still happens.
            runCatching { api.logout() }
            val cloud = app.session.cloud()
            if (cloud == null) {
                goToLogin()
                return@launchUi
            }
            // Cloud sign-out errors are swallowed too, so goToLogin is reached either way.
            runCatching { app.supabase.signOut(cloud.accessToken) }
            goToLogin()
        }
    }
}
