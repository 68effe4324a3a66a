/*
 * Holds homepage layout choices, with DEFAULT supplying five rows in a fixed order, an auto hero
 * and no picks or collections.
 */
package vip.dnamedia.tv.core

/**
 * Row and library entries are plain string keys, such as "continue" or "trending" in DEFAULT.
 */
data class HomepageConfig(
    val rows: List<String>,
    val libraries: List<String>,
    val heroMode: String,
    val heroItemId: String?,
    val staffPicks: List<String>,
    val featuredCollections: List<String>,
    val allLibraries: Boolean,
) {
    /**
     * DEFAULT leaves libraries empty while setting allLibraries to true.
     */
    companion object {
        /** Default homepage layout. */
        val DEFAULT = HomepageConfig(
            rows = listOf("continue", "recently-added", "trending", "popular-movies", "popular-tv"),
            libraries = emptyList(),
            heroMode = "auto",
            heroItemId = null,
            staffPicks = emptyList(),
            featuredCollections = emptyList(),
            allLibraries = true,
        )
    }
}
