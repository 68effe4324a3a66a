package vip.dnamedia.tv.core

/** Compose les rangées de l'accueil et les fiches services depuis la structure Emby. */
object HomeComposer {

    /** Bibliothèque principale d'un type (films/séries), en préférant la vue nommée sans « ( ». */
    fun primaryLibrary(views: List<EmbyItem>, type: String): EmbyItem? =
        views.firstOrNull { it.collectionType == type && !it.name.contains("(") }
            ?: views.firstOrNull { it.collectionType == type }

    /**
     * Classe les genres d'après les titres des rangées : on les compte sur tous les médias
     * des rangées puis on garde les plus fréquents (3 à 24 caractères).
     * Sans intersection serveur : les genres viennent des titres mêmes, donc ils existent forcément.
     */
    fun rankGenres(rows: List<HomeRow>, limit: Int = 12): List<String> =
        rows.flatMap { it.items }
            .flatMap { it.genres }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
            .filter { it.length in 3..24 }
            .take(limit)

    // ── Ordre/épinglage/masquage des fiches Mes services (collections) ──────────

    /** Masque les fiches cachées ou vides, puis trie : épinglées d'abord, puis par nombre, puis par nom. */
    fun orderServices(all: List<Service>, config: ServicesConfig): List<Service> {
        val hidden = config.hidden.toSet()
        val visible = all.filter {
            // Hidden entries match the exact id or the exact raw name, with case kept. Cards with
            // a count of zero are always removed.
            !hidden.contains(it.id) && !hidden.contains(it.name) && it.count > 0
        }
        // Parcours inversé : pour une clé épinglée en double, la première position l'emporte.
        val pinIndex = config.pinned.withIndex().reversed().associate { (i, k) -> k.lowercase() to i }
        return visible.sortedWith(
            PinRankComparator(pinIndex).thenByDescending { it.count }.thenBy { it.name }
        )
    }

    // Rang d'une fiche : plus petit index parmi ses clés présentes dans l'index (id, slug du nom,
    // nom brut, slug du nom simplifié, marque canonique).
    fun orderServicesRank(pinIndex: Map<String, Int>, s: Service): Int {
        val id = s.id.lowercase()
        // Example: "Apple TV+" slugs to "apple-tv-plus", so a pinned key written that way
        // still matches.
        val shown = slug(s.displayName)
        val raw = s.name.lowercase()
        val rawShown = slug(ServiceBrands.plainName(s.name))
        val canon = ServiceBrands.of(s.name)?.key
        // Pin keys are lowercased, so every candidate key is lowercase too. An unpinned card
        // ranks Int.MAX_VALUE and sorts after every pinned one.
        return listOfNotNull(id, shown, raw, rawShown, canon).mapNotNull { pinIndex[it] }.minOrNull()
            ?: Int.MAX_VALUE
    }

    /** Slug de comparaison : minuscules, « + » sémantique → « -plus », non-alnum → « - ». */
    fun slug(name: String): String = name.lowercase()
        .replace("+", "-plus")
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')

    /** Charge les BoxSets, les ordonne/masque d'après la config, avec leur comptage réel. */
    suspend fun services(api: EmbyApi, userId: String, config: ServicesConfig): List<Service> {
        // Only the "collections" source produces service cards; any other source gives an empty
        // list.
        if (config.source != "collections") return emptyList()
        val q = ItemQuery(
            types = "BoxSet", limit = 300, sortBy = "SortName",
            fields = "PrimaryImageAspectRatio,Overview,Genres,RunTimeTicks,OfficialRating,CommunityRating," +
                "ProductionYear,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag," +
                "ParentThumbItemId,ParentThumbImageTag,ChildCount,Status,Taglines,PremiereDate,ProviderIds,ChildCount,RecursiveItemCount",
        )
        // Any failure of the request gives an empty list instead of throwing. At most 300 BoxSets
        // are fetched, so any beyond that never appear.
        val page = runCatching { api.items(userId, q) }.getOrNull() ?: return emptyList()
        // A null childCount becomes 0, so orderServices drops that card as empty.
        return orderServices(
            page.items.map { Service(it.id, it.name, it.childCount ?: 0, it.overview, it) },
            config,
        )
    }

    /** Compose les rangées de l'accueil à partir des fiches services déjà chargées. */
    suspend fun compose(
        api: EmbyApi, userId: String, views: List<EmbyItem>,
        config: HomepageConfig, services: List<Service>, servicesConfig: ServicesConfig,
    ): List<HomeRow> = composeHomeRows(views, config, services, servicesConfig, api, userId)

    /**
     * Genres préférés présents sur le serveur d'abord, puis le classement dynamique restreint
     * aux genres du serveur (tous acceptés si le serveur n'en a remonté aucun).
     */
    fun pickGenres(serverGenres: List<String>, ranked: List<String>, limit: Int = 12): List<String> {
        val preferred = listOf(
            "Action", "Comedy", "Drama", "Horror", "Thriller",
            "Science Fiction", "Sci-Fi", "Fantasy", "Animation", "Documentary",
            "Romance", "Crime", "Family", "Adventure", "Mystery",
            "Western", "War", "Music", "Reality", "Kids",
        )
        val available = serverGenres.toSet()
        val out = LinkedHashSet<String>()
        preferred.forEach { if (available.contains(it)) out.add(it) }
        // If the server returned no genres, every ranked genre is accepted. The LinkedHashSet
        // keeps preferred genres first and drops a ranked genre already added.
        ranked.forEach { if (available.contains(it) || available.isEmpty()) out.add(it) }
        // The limit applies after the preferred genres, so twelve preferred matches leave no room
        // for ranked ones.
        return out.take(limit)
    }

    /**
     * Article de tête pour le héros : l'élément [pinned] prime toujours ; à défaut, repli sur
     * « Reprendre » puis sur le 1er titre « Tendances » avec backdrop, puis sur le 1er titre
     * de la première rangée en affiches.
     */
    fun heroItem(rows: List<HomeRow>, pinned: EmbyItem?): EmbyItem? =
        pinned
            ?: rows.firstOrNull { it.key == "continue" }?.items?.firstOrNull()
            ?: rows.firstOrNull { it.key == "trending" }
                ?.items?.firstOrNull { it.backdropImageTags.isNotEmpty() || it.parentBackdropImageTags.isNotEmpty() }
            ?: rows.firstOrNull { it.style == RailStyle.POSTER }?.items?.firstOrNull()
}
