/*
 * Describes one item-listing request and flattens it into name/value pairs: paging, sorting,
 * recursion, fields and image-limit params are always emitted, while the optional filters appear
 * only when set.
 */
package vip.dnamedia.tv.core

/** Query for item listings. Serialized into query params by [toParams]. */
data class ItemQuery(
    val parentId: String? = null,
    val types: String? = null,
    val startIndex: Int = 0,
    val limit: Int = 60,
    val sortBy: String = "SortName",
    val sortOrder: String = "Ascending",
    val recursive: Boolean = true,
    val searchTerm: String? = null,
    val genres: String? = null,
    val filters: String? = null,
    val fields: String = "PrimaryImageAspectRatio,Overview,Genres,RunTimeTicks,OfficialRating,CommunityRating,ProductionYear,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag,ParentThumbItemId,ParentThumbImageTag,ChildCount,Status,Taglines,PremiereDate,ProviderIds",
    val ids: String? = null
) {
    fun toParams(): Array<Pair<String, String>> {
        // Booleans and ints are sent as their Kotlin string forms, so the defaults give
        // "Recursive" = "true" and "Limit" = "60"; "ImageTypeLimit" is fixed at "1".
        val p = mutableListOf<Pair<String, String>>(
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "SortBy" to sortBy,
            "SortOrder" to sortOrder,
            "Recursive" to recursive.toString(),
            "Fields" to fields,
            "ImageTypeLimit" to "1"
        )
        // A null optional is left out rather than sent empty, so with defaults plus searchTerm
        // "star" the result holds eight pairs, the seven fixed ones then "SearchTerm".
        ids?.let { p += "Ids" to it }
        parentId?.let { p += "ParentId" to it }
        types?.let { p += "IncludeItemTypes" to it }
        searchTerm?.let { p += "SearchTerm" to it }
        genres?.let { p += "Genres" to it }
        filters?.let { p += "Filters" to it }
        return p.toTypedArray()
    }
}
