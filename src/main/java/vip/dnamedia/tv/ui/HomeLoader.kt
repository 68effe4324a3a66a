package vip.dnamedia.tv.ui

import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vip.dnamedia.tv.DnaApp
import vip.dnamedia.tv.core.EmbyApi
import vip.dnamedia.tv.core.HomeComposer
import vip.dnamedia.tv.core.HomepageConfig
import vip.dnamedia.tv.core.ServicesConfig

/**
 * Builds the home dashboard: the account's homepage layout, services, rows and hero.
 */
object HomeLoader {

    /** Pull the DNA account's homepage + services config and backfill the display
     *  name. Falls back to the defaults when no account is available, and per
     *  config when its fetch fails. */
    suspend fun accountConfigs(app: DnaApp): Pair<HomepageConfig, ServicesConfig> = coroutineScope {
        // Without an account no cloud call is made, and the display name keeps its current value.
        if (!app.ensureAccount()) {
            return@coroutineScope HomepageConfig.DEFAULT to ServicesConfig.DEFAULT
        }
        // The three fetches run concurrently, and each is wrapped on its own, so one failing never
        // discards the others' results.
        val homeD = async { runCatching { app.cloud.homepageConfig() }.getOrDefault(HomepageConfig.DEFAULT) }
        val servicesD = async { runCatching { app.cloud.servicesConfig() }.getOrDefault(ServicesConfig.DEFAULT) }
        val nameD = async { runCatching { app.cloud.displayName() }.getOrNull() }
        // The name is only overwritten on a non-null success; a failed fetch keeps the previous
        // name.
        nameD.await()?.let { app.session.displayName = it }
        homeD.await() to servicesD.await()
    }

    /** Compose the dashboard for [userId] using the account's homepage layout
     *  and services config (from accountConfigs). */
    suspend fun load(app: DnaApp, userId: String, api: EmbyApi = app.api): HomeData {
        val (homepage, servicesConfig) = accountConfigs(app)
        val views = api.views(userId).items
        val services = HomeComposer.services(api, userId, servicesConfig)
        val rows = HomeComposer.compose(api, userId, views, homepage, services, servicesConfig)
        // A missing heroItemId or a failed item lookup both pass null here.
        val hero = HomeComposer.heroItem(
            rows,
            homepage.heroItemId?.let { runCatching { api.item(userId, it) }.getOrNull() },
        )
        return HomeData(homepage, servicesConfig, views, services, rows, hero)
    }

    /** Warm the image cache for the hero backdrop plus the first 8 art cards of the
     *  top 2 shelves, so they are already cached when the home screen shows them.
     *  Purely a prefetch. */
    fun prefetchArtwork(app: DnaApp, data: HomeData) {
        val loader = Coil.imageLoader(app)
        fun warm(url: String) {
            loader.enqueue(ImageRequest.Builder(app).data(url).build())
        }
        val urls = mutableListOf<String?>()
        data.hero?.let { urls += app.api.images.backdrop(it) }
        data.rows.take(2).forEach { row ->
            row.items.take(8).forEach { item ->
                urls += if (row.wide) app.api.images.thumb(item)
                        else app.api.images.poster(item)
            }
        }
        // Items without artwork yield null and are dropped; distinct stops an item shown in both
        // shelves, or as hero, being requested twice.
        urls.filterNotNull().distinct().forEach(::warm)
    }
}
