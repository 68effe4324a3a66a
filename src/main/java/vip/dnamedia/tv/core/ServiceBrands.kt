package vip.dnamedia.tv.core

/**
 * Known streaming-service brands, matched by collection name. Names carrying
 * a "By Streamer:" prefix are matched with the prefix stripped; unknown names
 * fall back to their prefix-stripped plain name.
 */
object ServiceBrands {

    data class Brand(
        /** Canonical lowercase key. */
        val key: String,
        val displayName: String,
        /** All collection names (lowercase) that belong to this service. */
        val collectionNames: Set<String>,
    )

    /**
     * The known brands. Collection names are matched lowercase and
     * prefix-stripped.
     */
    val ALL: List<Brand> = listOf(
        Brand("crunchyroll", "Crunchyroll", setOf("best of anime")),
   )

    /**
     * Anchored at the start, so "By Streamer:" later in a name is kept. Whitespace after the colon
     * is removed too.
     */
    private val PREFIX = Regex("^By Streamer:\\s*", RegexOption.IGNORE_CASE)

    /**
     * The collection's name with any leading "By Streamer:" prefix stripped
     * (case-insensitive). If nothing is left, the raw name is returned.
     */
    fun plainName(raw: String): String =
        raw.replace(PREFIX, "").trim().ifBlank { raw }

    /** The brand this collection belongs to, or null for unknown names. */
    fun of(rawName: String): Brand? {
        val plain = plainName(rawName).lowercase()
        // Entries in collectionNames must be lowercase, because plain is lowercased and an
        // uppercase entry would never match. If names overlap, the first brand in ALL wins.
        return ALL.firstOrNull { plain in it.collectionNames }
    }

    /** Display name for any service collection: the brand's name if known,
     *  otherwise the prefix-stripped collection name. */
    fun displayName(rawName: String): String =
        of(rawName)?.displayName ?: plainName(rawName)
}
