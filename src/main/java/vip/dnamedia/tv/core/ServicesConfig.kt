package vip.dnamedia.tv.core

/**
 * The services config: which source populates the services row, the home-row
 * cap, pinned services and hidden service names.
 */
data class ServicesConfig(
    val source: String,
    val homeCount: Int,
    val pinned: List<String>,
    val hidden: List<String>,
) {
    /**
     * DEFAULT is one shared instance. Derive variants with copy(). Its lists are empty and
     * read-only.
     */
    companion object {
        /** Default config: "collections" source, 12 on home, nothing pinned or hidden. */
        val DEFAULT = ServicesConfig(
            source = "collections",
            homeCount = 12,
            pinned = emptyList(),
            hidden = emptyList(),
        )
    }
}
