package vip.dnamedia.tv.ui

import android.os.Bundle
import vip.dnamedia.tv.R
import vip.dnamedia.tv.core.HomeComposer
import vip.dnamedia.tv.core.ServicesConfig
import vip.dnamedia.tv.databinding.ActivityServicesBinding

/** Services hub: a grid of service cards, each opening its service screen. */
class ServicesActivity : BaseActivity() {
    private lateinit var binding: ActivityServicesBinding
    private lateinit var nav: NavBar
    private lateinit var adapter: CardAdapter
    private lateinit var state: StateView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        state = StateView(binding.state.root)
        nav = NavBar(this, binding.nav, NavDest.SERVICES).also { it.contentView(binding.grid) }

        adapter = CardAdapter(api.images, CardKind.SERVICE, { startActivity(ServiceActivity.intent(this, it)) })
        binding.grid.adapter = adapter
        binding.grid.setNumColumns(4)
        binding.grid.alignToStart(binding.grid.paddingTop)
        load()
    }

    private fun load() {
        // Without a session nothing loads and the spinner is never shown.
        val s = requireSession() ?: return
        state.showLoading()
        launchUi {
            try {
                // An unregistered device falls back to the built-in defaults
                // instead of asking the cloud.
                val registered = app.ensureAccount()
                // The cloud config, with DEFAULT as the fallback when the fetch fails.
                val config = if (!registered) ServicesConfig.DEFAULT
                else runCatching { app.cloud.servicesConfig() }.getOrElse { ServicesConfig.DEFAULT }
                val cards = HomeComposer.services(api, s.userId, config)
                adapter.submit(cards.map { it.item })
                state.hide()
                if (cards.isEmpty()) {
                    // An empty hub still offers Back so the user is not stranded.
                    state.showError(getString(R.string.services_empty), { load() }, { finish() })
                } else {
                    // Posted so focus is requested after the grid has laid out the submitted
                    // cards.
                    binding.grid.post { binding.grid.requestFocus() }
                }
            } catch (t: Throwable) {
                // Reached when ensureAccount or composing the cards fails. A failed config fetch
                // never gets here because it falls back to DEFAULT. Retry re-runs the whole load.
                handleError(t, state, { load() })
            }
        }
    }
}
