package vip.dnamedia.tv.core

import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Emby library item (film, series, season, episode, collection, library view or genre).
 * JSON keys are PascalCase; the model is partial, so absent fields decode to null or empty.
 */
@Serializable
data class EmbyItem(
    @SerialName("Id") val id: String,
    @SerialName("Name") val name: String = "",
    @SerialName("Type") val type: String? = null,
    @SerialName("CollectionType") val collectionType: String? = null,
    @SerialName("ChildCount") val childCount: Int? = null,
    @SerialName("Overview") val overview: String? = null,
    @SerialName("ImageTags") val imageTags: Map<String, String> = emptyMap(),
    @SerialName("BackdropImageTags") val backdropImageTags: List<String> = emptyList(),
    @SerialName("ParentBackdropItemId") val parentBackdropItemId: String? = null,
    @SerialName("ParentBackdropImageTags") val parentBackdropImageTags: List<String> = emptyList(),
    @SerialName("ParentThumbItemId") val parentThumbItemId: String? = null,
    @SerialName("ParentThumbImageTag") val parentThumbImageTag: String? = null,
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("SeriesName") val seriesName: String? = null,
    @SerialName("SeriesPrimaryImageTag") val seriesPrimaryImageTag: String? = null,
    @SerialName("SeasonId") val seasonId: String? = null,
    @SerialName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerialName("IndexNumber") val indexNumber: Int? = null,
    @SerialName("Genres") val genres: List<String> = emptyList(),
    @SerialName("CommunityRating") val communityRating: Double? = null,
    @SerialName("ProductionYear") val productionYear: Int? = null,
    @SerialName("OfficialRating") val officialRating: String? = null,
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("Status") val status: String? = null,
    @SerialName("Taglines") val taglines: List<String> = emptyList(),
    @SerialName("MediaSources") val mediaSources: List<MediaSource> = emptyList(),
    @SerialName("ProviderIds") val providerIds: Map<String, String> = emptyMap(),
    @SerialName("UserData") val userData: UserData? = null,
) {
    val isMovie: Boolean get() = type == "Movie"
    val isSeries: Boolean get() = type == "Series"
    val isEpisode: Boolean get() = type == "Episode"

    /** "S1 E3" for an episode; "E3" when the season is unknown; null without an episode number. */
    val episodeCode: String?
        get() = indexNumber?.let { e -> parentIndexNumber?.let { "S$it E$e" } ?: "E$e" }

    /** Saved position in ms, or null when nothing was played yet. */
    val resumePositionMs: Long?
        get() = userData?.playbackPositionTicks?.takeIf { it > 0 }?.let(Ticks::toMillis)

    /** Whole percent played, or null when nothing was played yet. */
    val progressPercent: Int?
        get() = userData?.playedPercentage?.takeIf { it > 0 }?.roundToInt()

    /**
     * The same key for copies of one title in several libraries: a provider id when the server
     * knows one, else the type, normalised name (with the series and episode code for episodes)
     * and year.
     */
    val canonicalKey: String
        get() {
            val provider = providerIds["Tmdb"] ?: providerIds["Imdb"] ?: providerIds["Tvdb"]
            if (provider != null) return "$type:$provider"
            val title = if (isEpisode) "$seriesName $episodeCode $name" else name
            return "$type|${title.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()}|${productionYear ?: 0}"
        }
}

/** The signed-in user's play state of an item. */
@Serializable
data class UserData(
    @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long? = null,
    @SerialName("PlayedPercentage") val playedPercentage: Double? = null,
    @SerialName("Played") val played: Boolean = false,
)
