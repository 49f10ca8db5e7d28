/*
 * Holds one decoded media item as an immutable value with scalar fields, nested tag, rating, role,
 * marker and media lists. Every property has a default of zero, an empty string or an empty list,
 * so a payload that leaves a key out still decodes, and callers cannot tell an absent key from a
 * real zero or empty value.
 */
package tv.soldefen.plex.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses each property name as its key verbatim, so guid and Guid are two
 * separate keys that differ only in case; renaming either changes which key it reads.
 */
@Serializable
data class Metadata(
    val librarySectionID: Long = 0,
    val ratingKey: String = "",
    val key: String = "",
    val guid: String = "",
    val Guid: List<TagItem> = emptyList(),
    val title: String = "",
    val type: String = "",
    val year: Int = 0,
    val thumb: String = "",
    val parentThumb: String = "",
    val grandparentThumb: String = "",
    val art: String = "",
    val summary: String = "",
    val tagline: String = "",
    val contentRating: String = "",
    val theme: String = "",
    val duration: Long = 0,
    val rating: Float = 0f,
    val audienceRating: Float = 0f,
    val userRating: Float = 0f,
    val ratingImage: String = "",
    val viewCount: Int = 0,
    val viewOffset: Long = 0,
    val addedAt: Long = 0,
    val lastViewedAt: Long = 0,
    val index: Int = 0,
    val parentIndex: Int = 0,
    val leafCount: Int = 0,
    val added: Int = 0,
    val viewedLeafCount: Int = 0,
    val childCount: Int = 0,
    val grandparentRatingKey: String = "",
    val parentRatingKey: String = "",
    val grandparentTitle: String = "",
    val parentTitle: String = "",
    val grandparentTheme: String = "",
    val grandparentArt: String = "",
    val extraType: Int = 0,
    val Genre: List<TagItem> = emptyList(),
    val Label: List<TagItem> = emptyList(),
    val Rating: List<RatingItem> = emptyList(),
    val Media: List<MediaInfo> = emptyList(),
    val Role: List<RoleItem> = emptyList(),
    val Director: List<TagItem> = emptyList(),
    val Producer: List<TagItem> = emptyList(),
    val Writer: List<TagItem> = emptyList(),
    val Marker: List<MarkerItem> = emptyList()
)
